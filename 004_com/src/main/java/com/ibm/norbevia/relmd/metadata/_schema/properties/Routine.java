/*
 * Gives a routine its signatures, each listing one set of arguments.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;

import java.util.Collection;

public interface Routine
{

    // Getters
    public Collection<Signature> routineSignaturesCollection();
}
