/*
 * A named object that reports whether it is a table, a view or a synonym.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface SqlObject extends Referenceable
{

    public static enum EType
    {
        table,
        view,
        synonym
    }

    // Getters
    public EType sqlObjectType();
}
