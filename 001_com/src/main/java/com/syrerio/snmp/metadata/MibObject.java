package com.syrerio.snmp.metadata;

import com.syrerio.snmp.data.OID;

import java.util.Vector;

/**
 * A named node of a MIB: an OBJECT-TYPE (with its syntax, access and, for a table entry,
 * its index columns) or a plain OID node (module identity, group), which is not accessible.
 */
public class MibObject
{
    public String name;

    /** The module that defines it. */
    public String module;

    /** The numeric OID, set when the metadata resolves its imports. */
    public OID id;

    public MibType type;

    /** One of the MibAccess levels. */
    public int access = MibAccess.NOT_ACCESSIBLE;

    public String status;

    public String description;

    /** For a table entry, the names of its index columns. */
    public Vector indexList = new Vector();

    /** For an entry that AUGMENTS another, the other entry's name. */
    public String augments;

    /** The OBJECT-TYPE or other macro that defined it. */
    public String macro;

    /**
     * Holds the OID as written. resolveImports copies id into its oid.
     */
    MibObjectIdentifierValue value;

    /**
     * type, access, index and value are filled in by the parser after construction.
     */
    MibObject(String name, String module, String macro)
    {
        this.name = name;
        this.module = module;
        this.macro = macro;
    }

    public String toString()
    {
        // id prints as null until resolveImports has run.
        return name + " " + id + " " + type + " " + MibAccess.valToString(access);
    }
}
