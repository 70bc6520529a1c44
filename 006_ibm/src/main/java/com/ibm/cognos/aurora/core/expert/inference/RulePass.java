package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.core.expert.ast.XQENodeIndex;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPoolForNodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One pass of rules grouped by node type, with flags that record which traversal kinds the pass
 * contains.
 */
public final class RulePass
{

    // indicate if the pass would have top down transformations
    private boolean mContainsTopDownTransformations = false;

    // indicate if the pass would have bottom up transformations
    private boolean mContainsBottomUpTransformations = false;

    // indicate if the pass would have indexed transformations
    private boolean mContainsIndexedTransformations = false; 

    // a map of the node type and transformation 
    private Map<Integer,List<AbstractRule>> mTransformationMap = null; 
    
    // a map of the node type and a copy of its transformations
    private Map<Integer,List<AbstractRule>> mTransformationsForNodeType; 

    RulePass()
    {
        mTransformationMap = new HashMap<Integer,List<AbstractRule>>();
        mTransformationsForNodeType  = new HashMap<Integer,List<AbstractRule>>();
    }

    //package level as this is internal API only
    void setContainsTopDownTransformations(boolean rvalue){
        mContainsTopDownTransformations = rvalue;
    }

    //package level as this is internal API only
    void setContainsBottomUpTransformations(boolean rvalue){
        mContainsBottomUpTransformations = rvalue;
    }
    
    //package level as this is internal API only
    void setContainsIndexedTransformations(boolean rvalue){
        mContainsIndexedTransformations = rvalue;
    }

    public boolean getContainsTopDownTransformations(){
        return mContainsTopDownTransformations ;
    }

    public boolean getContainsBottomUpTransformations(){
        return mContainsBottomUpTransformations ;
    }

    public boolean getContainsIndexedTransformations(){
        return mContainsIndexedTransformations ;
    }

    /**
     * The live map is returned, and callers fill it in place.
     */
    public Map<Integer,List<AbstractRule>> getTransformationMap(){
        return mTransformationMap;
    }
    
    
    /**
     * Node types are boxed through a pool before lookup. An unknown type gives an immutable empty
     * list, which callers must not change.
     */
    public List<AbstractRule> getTransformationsForNodeType( int nodeType ) {
        final Integer      nodeTypeInteger =  XQEIntegerPoolForNodeType.getInteger(nodeType);
        List<AbstractRule> transformsStoredInMap =  mTransformationsForNodeType.get(nodeTypeInteger);
        if( transformsStoredInMap == null )
            return Collections.emptyList();
        return transformsStoredInMap;
    }
    
    /**
     * Creates the list of transforms that operate on the given node type, copied from the transformation map.
     */
    protected void createTransformationListForNodeType( Integer nodeTypeInteger  )
    {
        // The copy is a snapshot: rules added to the map later are not seen until this is called
        // again.
        List<AbstractRule> transformsForNode = mTransformationMap.get( nodeTypeInteger );
        if ( transformsForNode == null )
            return; // we know that mTransformationsForNodeType contains nothing then

        int listSize = 0;
        if ( transformsForNode != null )
            listSize = transformsForNode.size();
        if ( listSize == 0 )
            return; // no transforms were found in a rulelibrary for the given node type

        List<AbstractRule> transformsStoredInMap = new ArrayList<AbstractRule>( listSize );

        if ( transformsForNode != null )
            transformsStoredInMap.addAll( transformsForNode );
        
        mTransformationsForNodeType.put( nodeTypeInteger, transformsStoredInMap );
    }
    
    /**
     * Tells whether a pass needs to be executed: if there are no nodes which the pass has transformations apply on,
     * the pass execution can be skipped.
     */
    public boolean targetNodeExists( XQENodeIndex nodeIndex) {
        
        Iterator<Integer> itor = getTransformationMap().keySet().iterator();
        
        while( itor.hasNext() ) 
        {
            Integer aType = itor.next();
            if( nodeIndex.hasNodeOfType( aType) )
                return true;
        }   
        return false;
    }
}
