/*
 * Lets another point in the run tree reuse a dimensional store node that is executed elsewhere.
 * Executing this node executes the referenced store, which hands back its shared,
 * reference-counted storage. setReferencedDimStore must be called before execution. A dump shows
 * only this node and, with runtime specifics, the referenced store's id.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Reference to an already executed dimensional store
 */
public class XDimensionalStoreReference extends XNode {
    
	private static final long serialVersionUID = 1L;

	// reference to the dimensional store
	XDimensionalStore referencedDimStore = null;

	/**
	 * get the referenced dimensional store
	 * @return the referenced dimensional store
	 */
	public XDimensionalStore getReferencedDimStore() { return referencedDimStore; }
	
	/**
	 * set the referenced dimensional store
	 * @param aDimStore
	 */
	public void setReferencedDimStore(final XDimensionalStore aDimStore) { referencedDimStore = aDimStore; }

	@Override
    protected IValue executeImpl(final XDataContext context) {
	    // Nothing is cached here. Each call goes to the referenced store, which creates its
	    // storage only when none exists and counts one more consumer.
	    return referencedDimStore.execute(context);
    }

	@Override
    public int getType() {
        return XNodeTypeEnum.XDIMENSIONALSTOREREF;
    }

    @Override
    public boolean isOfCategory(final int category) {
        if(category == XNodeTypeEnum.XDIMENSIONALSTOREREF) {
            return true;
        }
        return super.isOfCategory(category);
    }
    
    @Override
    public void dump(final XQETrace trace, final boolean includeRuntimeSpecifics)
    {
        // Without runtime specifics the element gets id -1, so the dump does not depend on
        // run-assigned ids.
        Integer nodeID = -1;
        if (includeRuntimeSpecifics) {
            nodeID = getId();
        }
        trace.beginElement(getNodeTypeName(), nodeID);
        
        // The reference is written only with runtime specifics and only when a store has been set.
        // The store's own content is not dumped here.
        if (includeRuntimeSpecifics && (getReferencedDimStore() != null)) {
            trace.attribute("referencedDimensionalStore", getReferencedDimStore().getId());
        }
        trace.endElement();
    } 
}
