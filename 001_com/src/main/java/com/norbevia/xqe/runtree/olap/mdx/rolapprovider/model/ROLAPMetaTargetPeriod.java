/*
 * Marks a target period level reference; all of its behavior comes from ROLAPMetaLevelRef.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaTargetPeriod extends ROLAPMetaLevelRef
{
}
