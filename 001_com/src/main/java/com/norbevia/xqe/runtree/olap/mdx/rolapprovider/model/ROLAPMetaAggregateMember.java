/*
 * Adds nothing to ROLAPMetaObject; slice code reads only its inherited getName.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaAggregateMember extends ROLAPMetaObject
{
}
