package com.syrerio.snmp.metadata;

import com.syrerio.snmp.data.OID;

import java.util.List;

/**
 * A named OID of a MIB module, as assigned by "name ... ::= { parent 4 }".
 */
public class MibObjectIdentifierValue
{
    public String name;

    /** The module that assigns it. */
    public String module;

    /** The parts of the value as written: names, numbers, or name(number). */
    List components;

    /** The numeric OID, once resolved. */
    public OID oid;

    /**
     * components holds parts such as "mib-2", "4" or "org(3)". Only the first may be a bare name.
     */
    MibObjectIdentifierValue(String name, String module, List components)
    {
        this.name = name;
        this.module = module;
        this.components = components;
    }

    public String toString()
    {
        // Shows the raw parts until the OID is resolved.
        return name + "=" + (oid != null ? oid.toString() : components.toString());
    }
}
