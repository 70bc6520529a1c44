/*
 * Holds one pass's transformations grouped by integer node type, with flags recording whether the
 * pass has top-down, bottom-up or indexed transformations. Entries added to the map returned by
 * getTransformationMap reach getTransformationsForNodeType only after
 * createTransformationListForNodeType copies them into a second map for that type.
 * targetNodeExists checks only the first map's keys against a node index.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.util.pool.XQEIntegerPoolForNodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QTEPassTransformations {
    
    private boolean mContainsTopDownTransformations = false;

    private boolean mContainsBottomUpTransformations = false;

    private boolean mContainsIndexedTransformations = false;

    /**
     * getTransformationMap returns this same instance, so additions made through it land here
     * directly.
     */
    private Map<Integer, List<QTETransformation>> mTransformationMap = null;

    /**
     * Only types whose source list was nonempty when copied get an entry here.
     */
    private Map<Integer, List<QTETransformation>> mTransformationsForNodeType;

    QTEPassTransformations() {
        mTransformationMap = new HashMap<Integer, List<QTETransformation>>();
        mTransformationsForNodeType = new HashMap<Integer, List<QTETransformation>>();
    }


    void setContainsTopDownTransformations( boolean value ) {
        mContainsTopDownTransformations = value;
    }

    void setContainsBottomUpTransformations( boolean value ) {
        mContainsBottomUpTransformations = value;
    }

    void setContainsIndexedTransformations( boolean value ) {
        mContainsIndexedTransformations = value;
    }

    boolean getContainsTopDownTransformations() {
        return mContainsTopDownTransformations;
    }

    boolean getContainsBottomUpTransformations() {
        return mContainsBottomUpTransformations;
    }

    boolean getContainsIndexedTransformations() {
        return mContainsIndexedTransformations;
    }

    Map<Integer, List<QTETransformation>> getTransformationMap() {
        return mTransformationMap;
    }

    protected List<QTETransformation> getTransformationsForNodeType(int nodeType) {

        Integer nodeTypeInteger = XQEIntegerPoolForNodeType.getInteger(nodeType);

        List<QTETransformation> transformsStoredInMap = mTransformationsForNodeType.get(nodeTypeInteger);               

        // Types that were never copied have no entry, and the shared immutable empty list is
        // returned, so callers must not add to the result.
        if (transformsStoredInMap == null) {
            return Collections.emptyList();
        }

        // The stored list itself is returned, so a caller's changes to it persist for later
        // lookups.
        return transformsStoredInMap;                  
    }
    
    protected void createTransformationListForNodeType( Integer nodeTypeInteger ) {

        List<QTETransformation> transformsForNode = mTransformationMap.get(nodeTypeInteger );

        int listSize = 0;

        if( transformsForNode != null ) {
            listSize = transformsForNode.size();
        }


        if( listSize == 0 ) {
            return;
        }

        // The copy is a snapshot: items added to the source list afterward stay unseen until this
        // method runs again and replaces the entry.
        List<QTETransformation> transformsStoredInMap  = new ArrayList<QTETransformation>(listSize);
        if( transformsForNode != null ) {
            transformsStoredInMap.addAll(transformsForNode);
        }

        mTransformationsForNodeType.put(nodeTypeInteger, transformsStoredInMap);
    }

    public boolean targetNodeExists(XQENodeIndex nodeIndex ) {
        
        // Any key counts, even one mapped to an empty list. Example: with keys 3 and 7 and an
        // index holding only type-7 nodes, the type-7 check returns true in whatever order the
        // keys come. An empty map gives false.
        for (Integer aType : getTransformationMap().keySet()) {
            if (!nodeIndex.getNodesByType(aType).isEmpty()) {
                return true;
            }
        }
        
        return false;
    }

}
