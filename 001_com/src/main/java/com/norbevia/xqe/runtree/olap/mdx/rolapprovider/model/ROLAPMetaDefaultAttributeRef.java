package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents a reference to the default
 * attribute for a level.
 */
public class ROLAPMetaDefaultAttributeRef extends ROLAPMetaAttributeRef {

}
