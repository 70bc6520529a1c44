/*
 * Namespace metadata node that adds only the isCube flag.
 */
package com.norbevia.xqe.metadata;

public interface INamespace extends IMetadata {
    
    public boolean isCube();
}
