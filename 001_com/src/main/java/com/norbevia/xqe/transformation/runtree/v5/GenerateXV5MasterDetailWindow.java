package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XDimensionalStore;
import com.norbevia.xqe.runtree.olap.XDimensionalStoreReference;
import com.norbevia.xqe.runtree.v5.XV5MasterDetailWindow;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Generates the XV5MasterDetailWindow node to perform local master detail optimization.
 * This transformation will replace the V5MasterDetailWindow node by the XV5MasterDetailWindow node.
 */ 
public final class GenerateXV5MasterDetailWindow extends Transformation {
	
	/**
	 * This property must be set, with any non-null value, on the decomposer node before this
	 * transformation applies.
	 */
	final static String PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY = "masterQueryIsCombinedQuery";

    /**
     * Constructor.
     */
    public GenerateXV5MasterDetailWindow() {
        mName = "Generates the XV5MasterDetailWindow node to perform local master detail optimization";
        mPassNumbers = new int[] 
        { 9 };
        mTypes = new int[] 
        { LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

    	IXQENodeFactory factory = env.getNodeFactory();
    	
    	V5MasterDetailWindow astLocalMasterDetailWindow = (V5MasterDetailWindow)node;
    	
    	XV5MasterDetailWindow xMasterDetailWindowNode = (XV5MasterDetailWindow)factory.createXNode(XNodeTypeEnum.XV5MASTERDETAILWINDOW);
       	
    	// This must be computed before exchange, because it reads the descendants of the
    	// decomposer node and exchange removes that node from the tree.
    	boolean hasExtraEdge = checkNewEdge(astLocalMasterDetailWindow, env);
    	    	
    	//specify the master node, detail node, combined node in this XV5MasterDetailWindow node
    	
    	xMasterDetailWindowNode.addMasterDetailWindowSpec(astLocalMasterDetailWindow.getMasterDetailWindowNodeIDMaster(), 
    			astLocalMasterDetailWindow.getMasterDetailWindowNodeIDDetail(), 
    			astLocalMasterDetailWindow.getMasterDetailWindowNodeIDCombined(),
    			node.getId(), astLocalMasterDetailWindow.getMasterDetailParameterNames(), hasExtraEdge);
    	
    	//give back the id of the generated xnode to recognize it in the runtree when merging local group.
    	astLocalMasterDetailWindow.setMasterDetailWindowXNodeID(xMasterDetailWindowNode.getId());	
    	// The generated X node and its id are stored back on the AST node so that later
    	// local-group merging can find it in the run tree.
    	astLocalMasterDetailWindow.setMasterDetailWindowXNode(xMasterDetailWindowNode);
    	
    	//replace the decomposer node by the new xnode.
    	node.exchange(xMasterDetailWindowNode, true);
    	
    }
    
    /**
     * to determine if a new edge should be added in the cubemdx query for local processing. 
     * if we detect an edge related node, then return true. 
     * 
     * @param mdw the master detail window node
     * @param env the planning environment
     * @return true if a new edge is needed
     */
    public boolean checkNewEdge(V5MasterDetailWindow mdw, PlanningEnvironment env){    	
    	boolean hasNewEdge = false;

    	int[] types = { LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE, XNodeTypeEnum.XREMOVEAXES };
    	// The answer depends on this node's role: a detail node searches its own descendants, a
    	// master node searches the ancestors of the store it references, and a combined node
    	// always gets false.
    	if(mdw.getId().intValue() == mdw.getMasterDetailWindowNodeIDDetail()){
    		IXQEQueryNode removeEdgeNodes[] = mdw.getDescendantsOfTypes(types, false);	
    		if(removeEdgeNodes.length > 0){
    			hasNewEdge = true;
    		}
    	}
    	
    	else if(mdw.getId().intValue() == mdw.getMasterDetailWindowNodeIDMaster()){
    				    		
    		IXQEQueryNode storeRefs[] = mdw.getDescendantsOfType(XNodeTypeEnum.XDIMENSIONALSTOREREF, false);
    		// Only the first store reference is examined; if there is none, the result stays
    		// false.
    		XDimensionalStoreReference storeRef = storeRefs.length > 0 ? (XDimensionalStoreReference) storeRefs[0] : null;
    		if(storeRef != null){
	    		XDimensionalStore refedStore = storeRef.getReferencedDimStore();	
	    		// For the master node, edge-related nodes of types 601011 and 501025 are searched
	    		// above the referenced store, not under this node.
	    		IXQEQueryNode removeEdgeNodes[] = refedStore.getAncestorsOfTypes(types);
	    		if(removeEdgeNodes.length > 0){
	    			hasNewEdge = true;
	    		}
    		} 
    	}
    	
    	return hasNewEdge;
    }
    
    /**
     * Return true if the query for this node has been replaced by the combined query.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
    	XQETrace trace = env.getTrace();
    	
    	boolean status = node.getPropertyValue(PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY) != null;
    	// There is no trace when the condition passes.
    	if(status == false){
    		traceNodeCondition(status, "Query for this node has not ben replaced by combined query yet.", trace);
    		return status;
    	}
    	
        return status;
    }
}
