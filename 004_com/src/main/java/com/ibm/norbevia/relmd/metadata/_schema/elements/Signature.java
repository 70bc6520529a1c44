/*
 * Describes one routine signature as the collection of its arguments, each an Argument element.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;

import java.util.Collection;

public interface Signature extends MetadataElement
{

    // Getters
    public Collection<Argument> routineArgumentsCollection();
}
