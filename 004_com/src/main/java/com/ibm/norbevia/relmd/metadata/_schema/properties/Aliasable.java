/*
 * Exposes an object's alternate names as strings; getAliasCollection is the deprecated form.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import java.util.Collection;

public interface Aliasable
{

    // Getters
    public Collection<String> aliasCollection();
    @Deprecated
    public Collection<String> getAliasCollection();
}
