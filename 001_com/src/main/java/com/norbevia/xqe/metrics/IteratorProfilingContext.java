/*
 * Files ProfileObject wrappers of profiled iterators into per-node lists keyed by the iterator's
 * Integer node id, inside a Context scope that the static enter and get helpers open and look up.
 * addProfileObject fills the lists, getProfileObjects and getKeys read them back, and clear
 * empties them. The context reports itself transferable, and its clone copies only the map, so
 * both contexts share the same inner lists.
 */
package com.norbevia.xqe.metrics;

import com.norbevia.xqe.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IteratorProfilingContext extends Context {

    private final HashMap<Integer, ArrayList<ProfileObject>> id2ProfileObj;

    public IteratorProfilingContext() {
        id2ProfileObj = new HashMap<Integer, ArrayList<ProfileObject>>();
    }

    private IteratorProfilingContext(HashMap<Integer, ArrayList<ProfileObject>> profileObjs) {
        id2ProfileObj = profileObjs;
    }

    public void addProfileObject(ProfileObject object) {
        // Objects whose data is not an IProfiledIterator, and iterators with a null node id, are
        // dropped without any signal.
        if (!(object.getData() instanceof IProfiledIterator)) {
            return;
        }
        IProfiledIterator ite = (IProfiledIterator) object.getData();
        Integer nodeId = ite.getNodeId();
        if (nodeId != null) {
            ArrayList<ProfileObject> profileObjects = id2ProfileObj.get(nodeId);
            // The list for a node is created on its first object, so every id in the map has at
            // least one entry until clear runs.
            if (profileObjects == null) {
                profileObjects = new ArrayList<ProfileObject>();
                id2ProfileObj.put(nodeId, profileObjects);
            }
            profileObjects.add(object);
        }
    }

    public void clear() {
        // Each list is emptied before the map is dropped, so a clone made earlier, which shares
        // these lists, also loses their entries.
        Iterator<ArrayList<ProfileObject>> ite = id2ProfileObj.values().iterator();
        while (ite.hasNext()) {
            ite.next().clear();
        }
        id2ProfileObj.clear();
    }

    public ProfileObject[] getProfileObjects(Object nodeId) {
        // A non-Integer key, null included, can never match a map key, so it yields an empty
        // array, as an unknown id does.
        if (!(nodeId instanceof Integer)) {
            return new ProfileObject[0];
        }
        ArrayList<ProfileObject> list = id2ProfileObj.get(nodeId);
        if (list != null) {
            return list.toArray(new ProfileObject[0]);
        }
        return new ProfileObject[0];
    }

    public Object[] getKeys() {
        return id2ProfileObj.keySet().toArray(new Object[0]);
    }

    @Override
    protected boolean isTransferable() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Context transferableClone() throws UnsupportedOperationException {
        // HashMap.clone is shallow: the clone gets its own map, but both maps point to the same
        // ArrayList instances.
        return new IteratorProfilingContext((HashMap<Integer, ArrayList<ProfileObject>>) id2ProfileObj.clone());
    }

    @Override
    protected void onEnter() {
        // Nothing to do
    }

    @Override
    protected void onExit() {
        // Nothing to do
    }

    /**
     * Creates a fresh context and enters it; call exit on the returned instance to leave the
     * scope.
     */
    public static IteratorProfilingContext enter() {
        IteratorProfilingContext context = new IteratorProfilingContext();
        Context.enter(context);
        return context;
    }

    public void exit() {
        exitContext(IteratorProfilingContext.class);
    }

    public static IteratorProfilingContext get() {
        return getCurrent(IteratorProfilingContext.class);
    }

}
