package com.ibm.cognos.relmd.metadata.browse.rules.systemObjects;

/**
 * Common base of system catalogs, schemas and objects.
 * 
 */
public interface SystemObjectBase {
    //XML element name for the name property
    public static final String NAME = "name";

    /**
     * @return The name of this object
     */
    abstract public String getName();
}
