/*
 * Marks an attribute reference as a level key for ROLAPMetaLevel.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaLevelKeyRef extends ROLAPMetaAttributeRef
{
}
