/*
 * Describes a routine argument as a read-only view. It joins column-like type data, a name, a
 * description and the metadata element base, and adds a passing mode and a position.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.RoutineArgumentBase;

public interface Argument extends RoutineArgumentBase, DatabaseObject, Referenceable, MetadataElement
{

    public static enum EMode
    {
        in,
        out,
        inout,
        ret,
        both
    }

    // Getters
    public EMode mode();
    @Deprecated
    public EMode getMode();
    /**
     * The position is a boxed Integer, so callers must allow for null.
     */
    public Integer ordinalPosition();
}
