package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Class to represent a locale-specific query item which is the only DataItem on
 * a locale-specific query-only template's level and member keys.
 * 
 */
public class ROLAPMetaLocaleQueryItemRef extends ROLAPMetaAttributeRef {

}
