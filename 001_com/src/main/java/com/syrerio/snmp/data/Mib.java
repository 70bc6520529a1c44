package com.syrerio.snmp.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of objects keyed by OID and kept in OID order, so that an object can be found
 * by its exact OID or by the OID that follows another (GET-NEXT). Agents use it both as a
 * MIB view and as the map of behaviours of a view.
 */
public class Mib
{
    /**
     * Kept sorted in OID order and holding exactly the keys of objects; every binary search here
     * relies on both.
     */
    private final List oids = new ArrayList();
    private final Map objects = new HashMap();

    /**
     * Returns the object stored at exactly this OID, or null.
     */
    public synchronized Object getObject(OID oid)
    {
        return objects.get(oid);
    }

    /**
     * Returns the first object stored after this OID in OID order, or null. When one is found,
     * its OID is written into the argument, so a GET-NEXT answers with it.
     */
    public synchronized Object getNextObject(OID oid)
    {
        int index = indexOfNext(oid);
        if (index < 0)
            return null;
        OID found = (OID) oids.get(index);
        // The argument is overwritten with a clone of the found value, so later changes to either
        // array don't reach the other.
        oid.value = found.value.clone();
        return objects.get(found);
    }

    /**
     * Stores the object at the OID, replacing any object already there.
     */
    public synchronized void setObject(OID oid, Object object)
    {
        // The key is a copy, so a caller changing its OID afterwards can't break the order of
        // oids.
        OID key = new OID(oid.value.clone());
        if (!objects.containsKey(key))
        {
            // The key is absent here, so binarySearch returns -(insertion point) - 1. For example,
            // searching 1.2 in [1.1, 1.3] gives -2, and the key goes in at 1.
            int pos = Collections.binarySearch(oids, key);
            oids.add(-pos - 1, key);
        }
        objects.put(key, object);
    }

    /**
     * Stores the object at the OID unless one is there already.
     *
     * @return true if the object was stored
     */
    public boolean createObject(OID oid, Object object)
    {
        return createObject(oid, object, false);
    }

    /**
     * Stores the object at the OID.
     *
     * @param replace whether an object already at the OID is replaced
     * @return true if the object was stored
     */
    public synchronized boolean createObject(OID oid, Object object, boolean replace)
    {
        if (!replace && objects.containsKey(oid))
            return false;
        setObject(oid, object);
        return true;
    }

    /**
     * Removes the object at the OID, if any.
     *
     * @return the removed object or null
     */
    public synchronized Object deleteObject(OID oid)
    {
        if (!objects.containsKey(oid))
            return null;
        oids.remove(Collections.binarySearch(oids, oid));
        return objects.remove(oid);
    }

    /**
     * Index (in OID order) of the first object whose OID is greater than the given one,
     * or -1 if there is none.
     */
    public synchronized int indexOfNext(OID oid)
    {
        int pos = Collections.binarySearch(oids, oid);
        // An exact hit steps one past it; a miss gives the insertion point, which already is the
        // first greater OID.
        int next = pos >= 0 ? pos + 1 : -pos - 1;
        return next < oids.size() ? next : -1;
    }

    /**
     * Index of the object at exactly this OID, or -1.
     */
    public synchronized int indexOf(OID oid)
    {
        int pos = Collections.binarySearch(oids, oid);
        return pos >= 0 ? pos : -1;
    }

    public synchronized OID getOidAt(int index)
    {
        return new OID(((OID) oids.get(index)).value.clone());
    }

    public synchronized Object getValueAt(int index)
    {
        return objects.get(oids.get(index));
    }

    public synchronized int size()
    {
        return oids.size();
    }
}
