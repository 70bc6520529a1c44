/*
 * Groups edge update specs first by edge number, then by row number. An array holds one lazily
 * created holder per edge, and each holder maps a row to the specs added for it, in insertion
 * order. Lookups for an edge or row with no specs return null.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XEdgeUpdateForResult {
    
    private XEdgeUpdateSpecForEdge[] mEdgeSpecs;

    public XEdgeUpdateForResult(int numEdges) {
        // Edge numbers given to addUpdateSpec must lie in 0 to numEdges-1, or the array access
        // throws.
        mEdgeSpecs = new XEdgeUpdateSpecForEdge[numEdges];
    }
    
    public XEdgeUpdateSpecForEdge getSpecsForEdge(int edgeNum) {
        return mEdgeSpecs[edgeNum];
    }
    
    public void addUpdateSpec(XEdgeUpdateSpec updateSpec) {
        int edgeNum = updateSpec.getEdgeNumber();
        if (mEdgeSpecs[edgeNum] == null) {
            mEdgeSpecs[edgeNum] = new XEdgeUpdateSpecForEdge();
        }
        mEdgeSpecs[edgeNum].addUpdateSpec(updateSpec);
    }
    
    public final class XEdgeUpdateSpecForEdge {
                
        /**
         * Mapping of row # to List of XEdgeUpdateSpec objects.
         */
        private Map<Long, List<XEdgeUpdateSpec>> mEdgeUpdateSpecs = new HashMap<Long, List<XEdgeUpdateSpec>>();
        
        private XEdgeUpdateSpecForEdge() {
        }
        
        public List<XEdgeUpdateSpec> getSpecsForRow(long rowNumber) {
            // Returns null for a row with no specs; the key is boxed to Long to match the map.
            return mEdgeUpdateSpecs.get(rowNumber);
        }
        
        public void addUpdateSpec(XEdgeUpdateSpec updateSpec) {
            long rowNumber = updateSpec.getRowNumber();
            List<XEdgeUpdateSpec> rowSpecs = mEdgeUpdateSpecs.get(rowNumber);
            if (rowSpecs == null) {
                rowSpecs = new ArrayList<XEdgeUpdateSpec>();
                mEdgeUpdateSpecs.put(rowNumber, rowSpecs);
            }
            // Specs for the same row are appended, not replaced, so duplicates are kept.
            rowSpecs.add(updateSpec);
        }
    }
}
