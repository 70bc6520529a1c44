/*
 * Gives an object its name as a string; Referenceable builds on it.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface Labeled
{

    // Getters
    public String objectName();
}
