package com.norbevia.xqe.data.providers.olap.tm1.metadata;

/**
 * Types of objects in TM1 metadata.
 */
public enum TM1MetadataType {
    /**
     * Each constant is one kind of object in TM1 metadata.
     */
    ATTRIBUTE,
    CUBE,
    DIMENSION,
    HIERARCHY,
    LEVEL,
    MEMBER    
}
