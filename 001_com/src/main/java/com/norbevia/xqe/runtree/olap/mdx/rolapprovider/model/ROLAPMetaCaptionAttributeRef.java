package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Reference to the ROLAPMetaAttribute object that represents a caption.
 */
public class ROLAPMetaCaptionAttributeRef extends ROLAPMetaAttributeRef {

}
