package com.syrerio.snmp.metadata;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One MIB module ("NAME DEFINITIONS ::= BEGIN ... END"): its objects, OID values, types and
 * the symbols it imports.
 */
public class MibModule
{
    private final String name;

    /** Object name to MibObject, in the order defined. */
    final Map objects = new LinkedHashMap();

    /** Type name to MibType (textual conventions and other type assignments). */
    final Map types = new HashMap();

    /** Imported symbol to the module it comes from. */
    final Map imports = new HashMap();

    /**
     * Only the parser creates modules, one for each "NAME DEFINITIONS ::= BEGIN".
     */
    MibModule(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the object of this module with this name, or null.
     */
    public MibObject getObject(String objectName)
    {
        return (MibObject) objects.get(objectName);
    }

    /**
     * A live view in definition order, so objects added later appear in it.
     */
    public java.util.Collection getObjects()
    {
        return objects.values();
    }

    public String toString()
    {
        return name;
    }
}
