package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents the description of an attribute.
 *
 */
public class ROLAPMetaDescriptionAttributeRef extends ROLAPMetaAttributeRef {
	
}
