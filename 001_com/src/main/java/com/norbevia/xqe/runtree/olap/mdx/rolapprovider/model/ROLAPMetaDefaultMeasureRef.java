package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents the default measure
 * property.
 *
 */
public class ROLAPMetaDefaultMeasureRef extends ROLAPMetaMeasureRef {

}
