/*
 * Describes one procedure parameter: its name, mode, size, precision, scale and value.
 */
package com.norbevia.xqe.metadata;

public interface IProcParameter extends IMetadata {
    String getParameterName();
    
    String getMode();
    
    int getPrecision();
    
    int getScale();
    
    int getSize();

    String getValue();
}
