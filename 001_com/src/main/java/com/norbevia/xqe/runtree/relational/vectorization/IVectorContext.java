/*
 * Exposes the XVectorContext held by the implementing object.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

public interface IVectorContext
{
    XVectorContext getVectorizationContext();

}
