/*
 * Collects parsed MIB modules by name in reading order and, in resolveImports, turns named OID
 * definitions into numeric OIDs and type references into base type codes. Resolution makes three
 * passes over every object of every module: numeric OIDs and the dotted-OID index first, then
 * types and AUGMENTS index lists, then the table-column flag, which needs the index from the first
 * pass. Name lookups across modules follow local definitions, then imports, then reading order.
 * findOI only sees what the last resolveImports put in the index.
 */
package com.syrerio.snmp.metadata;

import com.syrerio.snmp.data.OID;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The MIB modules a parser has read. {@link #resolveImports()} must be called once all
 * modules are read: it gives every named node its numeric OID (following references across
 * modules) and every object its base type.
 */
public class MibMetadata
{
    /** The roots of the OID tree defined by ASN.1 and SNMPv2-SMI, known without a module. */
    private static final String[][] ROOTS = {
        { "ccitt", "0" }, { "zeroDotZero", "0.0" }, { "iso", "1" }, { "joint-iso-ccitt", "2" },
        { "org", "1.3" }, { "dod", "1.3.6" }, { "internet", "1.3.6.1" }, { "directory", "1.3.6.1.1" },
        { "mgmt", "1.3.6.1.2" }, { "mib-2", "1.3.6.1.2.1" }, { "transmission", "1.3.6.1.2.1.10" },
        { "experimental", "1.3.6.1.3" }, { "private", "1.3.6.1.4" }, { "enterprises", "1.3.6.1.4.1" },
        { "security", "1.3.6.1.5" }, { "snmpV2", "1.3.6.1.6" }, { "snmpDomains", "1.3.6.1.6.1" },
        { "snmpProxys", "1.3.6.1.6.2" }, { "snmpModules", "1.3.6.1.6.3" } };

    /**
     * Keeping insertion order makes getModules, getObject and the fallback search in moduleOf
     * follow reading order; adding a module under a name already present replaces it but keeps the
     * earlier position.
     */
    private final Map modules = new LinkedHashMap();

    /** Numeric OID (dotted) to its named value, filled by resolveImports. */
    private final Map byOid = new HashMap();

    void addModule(MibModule module)
    {
        modules.put(module.getName(), module);
    }

    public MibModule getModule(String name)
    {
        return (MibModule) modules.get(name);
    }

    /**
     * The modules read, in the order read.
     */
    public Enumeration getModules()
    {
        // Copies the values into a Vector, so the enumeration is a snapshot that later addModule
        // calls do not change.
        return new Vector(modules.values()).elements();
    }

    /**
     * Returns the object with this name from the first module that defines it, or null.
     */
    public MibObject getObject(String name)
    {
        for (Iterator it = modules.values().iterator(); it.hasNext();)
        {
            MibObject obj = ((MibModule) it.next()).getObject(name);
            if (obj != null)
                return obj;
        }
        return null;
    }

    /**
     * Returns the named value at exactly this numeric OID, or null.
     */
    public MibObjectIdentifierValue findOI(String oid)
    {
        String key = oid.startsWith(".") ? oid.substring(1) : oid;
        return (MibObjectIdentifierValue) byOid.get(key);
    }

    /**
     * Resolves the OIDs and types of all modules read so far.
     *
     * @throws IllegalStateException naming a symbol that no module defines
     */
    public void resolveImports()
    {
        // The index is rebuilt on each call, but ids already set on objects by an earlier call are
        // kept, because resolveOid returns a stored id without recomputing it.
        byOid.clear();
        for (Iterator m = modules.values().iterator(); m.hasNext();)
        {
            MibModule module = (MibModule) m.next();
            for (Iterator o = module.objects.values().iterator(); o.hasNext();)
            {
                MibObject obj = (MibObject) o.next();
                // A fresh visiting list per object scopes cycle detection to this one chain; the
                // id may already be set if an earlier object in the loop had this one as its
                // parent.
                obj.id = resolveOid(module, obj.name, new ArrayList());
                obj.value.oid = obj.id;
                // When two names resolve to the same numeric OID, the one reached later overwrites
                // the earlier entry.
                byOid.put(obj.id.toString(), obj.value);
            }
        }
        for (Iterator m = modules.values().iterator(); m.hasNext();)
        {
            MibModule module = (MibModule) m.next();
            for (Iterator o = module.objects.values().iterator(); o.hasNext();)
            {
                MibObject obj = (MibObject) o.next();
                if (obj.type != null)
                    obj.type.typeEnum = resolveType(module, obj.type, 0);
                // The base entry's Vector is assigned itself, not copied, so both entries then
                // share one index list; an unknown base leaves the list unchanged.
                if (obj.augments != null)
                {
                    MibObject base = lookupObject(module, obj.augments);
                    if (base != null)
                        obj.indexList = base.indexList;
                }
            }
        }
        // Columns are the objects whose parent is a table entry (a SEQUENCE).
        for (Iterator m = modules.values().iterator(); m.hasNext();)
        {
            MibModule module = (MibModule) m.next();
            for (Iterator o = module.objects.values().iterator(); o.hasNext();)
            {
                MibObject obj = (MibObject) o.next();
                // Plain OID nodes have no type and are skipped; the length check keeps the parent
                // array size from going negative.
                if (obj.type == null || obj.id.value.length == 0)
                    continue;
                // The parent is the OID minus its last arc, e.g. 1.3.6.1.2.1.2.2.1.1 gives
                // 1.3.6.1.2.1.2.2.1.
                long[] p = new long[obj.id.value.length - 1];
                System.arraycopy(obj.id.value, 0, p, 0, p.length);
                MibObjectIdentifierValue parent = (MibObjectIdentifierValue) byOid.get(new OID(p).toString());
                MibObject parentObj = parent == null ? null : getModule(parent.module).getObject(parent.name);
                obj.type.inTable = parentObj != null && parentObj.type != null
                    && parentObj.type.getTypeEnum() == MibType.SEQUENCE;
            }
        }
    }

    private MibModule moduleOf(MibModule from, String symbol)
    {
        // A symbol is sought in the module itself, then in the module it is imported from if that
        // module was read, then in the first module in reading order that defines it.
        if (from.objects.containsKey(symbol) || from.types.containsKey(symbol))
            return from;
        String imported = (String) from.imports.get(symbol);
        if (imported != null && modules.containsKey(imported))
            return (MibModule) modules.get(imported);
        // Not imported explicitly (or from a module not read): any module that defines it
        for (Iterator it = modules.values().iterator(); it.hasNext();)
        {
            MibModule m = (MibModule) it.next();
            if (m.objects.containsKey(symbol) || m.types.containsKey(symbol))
                return m;
        }
        return null;
    }

    private MibObject lookupObject(MibModule from, String name)
    {
        MibModule m = moduleOf(from, name);
        return m == null ? null : m.getObject(name);
    }

    private OID resolveOid(MibModule module, String name, List visiting)
    {
        // Root names such as "iso" or "enterprises" give fixed OIDs unless the module defines an
        // object of that name, which then takes precedence.
        for (int i = 0; i < ROOTS.length; i++)
            if (ROOTS[i][0].equals(name) && module.getObject(name) == null)
                return new OID(ROOTS[i][1]);
        MibModule owner = moduleOf(module, name);
        MibObject obj = owner == null ? null : owner.getObject(name);
        if (obj == null)
            throw new IllegalStateException("OID name " + name + " used in module " + module.getName() + " is not defined");
        if (obj.id != null)
            return obj.id;
        // visiting holds the names on the current resolution chain, so a name seen again means a
        // cycle, e.g. a ::= { b 1 } with b ::= { a 2 }.
        if (visiting.contains(name))
            throw new IllegalStateException("OID " + name + " is defined in terms of itself");
        visiting.add(name);
        List parts = obj.value.components;
        List arcs = new ArrayList();
        for (int i = 0; i < parts.size(); i++)
        {
            String part = (String) parts.get(i);
            // "name(number)" uses the number in parentheses, a digit string is used as is, and a
            // bare name is allowed only first, where its resolved arcs are spliced in: { mib-2 7 }
            // gives 1.3.6.1.2.1.7.
            int paren = part.indexOf('(');
            if (paren > 0)
                arcs.add(Long.valueOf(part.substring(paren + 1, part.length() - 1).trim()));
            else if (Character.isDigit(part.charAt(0)))
                arcs.add(Long.valueOf(part));
            else if (i == 0)
            {
                // The parent is resolved from the owning module, so that module's own imports
                // apply.
                long[] base = resolveOid(owner, part, visiting).value;
                for (int j = 0; j < base.length; j++)
                    arcs.add(Long.valueOf(base[j]));
            }
            else
                throw new IllegalStateException("Bad OID value for " + name + ": " + parts);
        }
        long[] v = new long[arcs.size()];
        for (int i = 0; i < v.length; i++)
            v[i] = ((Long) arcs.get(i)).longValue();
        // Storing the id before leaving the chain lets every later reference reuse it without
        // recomputing.
        obj.id = new OID(v);
        visiting.remove(name);
        return obj.id;
    }

    private int resolveType(MibModule module, MibType type, int depth)
    {
        // A non-negative typeEnum is treated as already resolved and returned as it is.
        if (type.typeEnum >= 0)
            return type.typeEnum;
        Integer builtIn = (Integer) MibType.BUILT_IN.get(type.name);
        if (builtIn != null)
            return builtIn.intValue();
        // Prefix checks catch constructed forms such as "INTEGER { up(1), down(2) }" or "OCTET
        // STRING (SIZE (0..255))" that are not in the built-in table.
        if (type.name.startsWith("SEQUENCE OF"))
            return MibType.SEQUENCEOF;
        if (type.name.startsWith("INTEGER"))
            return MibType.INTEGER;
        if (type.name.startsWith("OCTET STRING"))
            return MibType.OCTETSTRING;
        if (type.name.startsWith("BITS"))
            return MibType.BITS;
        // Once depth passes 20, a chain of type references, cyclic or not, ends as NONE instead of
        // recursing further.
        if (depth > 20)
            return MibType.NONE;
        MibModule owner = moduleOf(module, type.name);
        MibType def = owner == null ? null : (MibType) owner.types.get(type.name);
        if (def == null)
            return MibType.NONE;
        int base = resolveType(owner, def, depth + 1);
        // A referring type takes the named values of its definition only when it declares none
        // itself, and this copying repeats at each level on the way back up.
        if (type.enumerations.isEmpty())
            type.enumerations.putAll(def.enumerations);
        return base;
    }
}
