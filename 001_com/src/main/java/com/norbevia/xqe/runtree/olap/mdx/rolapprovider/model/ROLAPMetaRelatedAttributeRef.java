/*
 * Marks a related attribute reference; all of its behavior comes from ROLAPMetaAttributeRef.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaRelatedAttributeRef extends ROLAPMetaAttributeRef
{
}
