/*
 * Resolves this object's dimension reference and picks out, from its child joins, only those
 * categorised as dimension-to-fact or fact-to-dimension. Both results are worked out on first
 * request and cached in fields.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;
import java.util.Iterator;

// refers to the joins from the ref'ed dimensions to the facts table
public class CSMetaDimensionInfo extends CSMetaObject {
    private CSMetaDimensionRef metaDimensionRef = null;
	private ArrayList<CSMetaJoin> dimToFactJoins = null;

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);
        this.clearDOMNode();
    }
    public CSMetaDimensionRef getDimensionRef() {
        if (metaDimensionRef == null)
            metaDimensionRef = (CSMetaDimensionRef) this.getFirstChildByType(CSMetaDimensionRef.class);
        return metaDimensionRef;
    }

    /**
     * The category is compared in lower case, so "D:F", "d:f" and "F:D" all qualify. Any other
     * join is reported on standard error and left out. The filtered list is built once, and each
     * call returns a new array copied from it.
     */
    public CSMetaJoin[] getDimensionToFactJoins() {
        if (dimToFactJoins == null) {
            dimToFactJoins = new ArrayList<>();
            for (Iterator joinIter = children.iterator(); joinIter.hasNext();) {
                Object joinObj = joinIter.next();
				if (joinObj instanceof CSMetaJoin) {
                    if (((CSMetaJoin)joinObj).getCategory().toLowerCase().equals("d:f") ||
                        ((CSMetaJoin)joinObj).getCategory().toLowerCase().equals("f:d"))
                        dimToFactJoins.add((CSMetaJoin)joinObj);
                    else
                        System.err.println("getName(): " + getName() + " " + ((CSMetaJoin)joinObj).getCategory());
                }
            }
        }
        return dimToFactJoins.toArray(new CSMetaJoin[0]);
    }

}
