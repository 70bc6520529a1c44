package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Reference to the ROLAPMetaAttribute that represents a business key.
 */
public class ROLAPMetaBusinessKeyAttributeRef extends ROLAPMetaAttributeRef {
}
