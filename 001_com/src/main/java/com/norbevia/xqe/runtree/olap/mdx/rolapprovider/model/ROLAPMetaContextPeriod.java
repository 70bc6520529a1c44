package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * The Context Period meta object, a reference to a level.
 */
public class ROLAPMetaContextPeriod extends ROLAPMetaLevelRef {
}
