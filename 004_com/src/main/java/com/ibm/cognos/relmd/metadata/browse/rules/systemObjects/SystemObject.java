package com.ibm.cognos.relmd.metadata.browse.rules.systemObjects;

/**
 * A database object to be treated as a system object.
 * 
 */
public interface SystemObject
extends
SystemObjectBase {
    //XML element tag for this element
    public static final String TAGNAME = "systemObject";

    //XML element name for the name property
    public static final String NAME = "name";

    /**
     * @return The name of this system object
     */
    @Override
    abstract public String getName();
}
