package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents a reference to the default
 * hierachy for a dimension. 
 */
public class ROLAPMetaDefaultHierarchyRef extends ROLAPMetaHierarchyRef {

}
