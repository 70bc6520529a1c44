/*
 * Copies the tuple ordinal of a hierarchy or compute-cell-ordinal decoration into summary rules of
 * enclosing nodes, running in pass 31. The target rules must name the same rowset and data item as
 * the decoration, compared by reference. passesQueryCondition rejects a node that already carries
 * the listReportSummaryInitialized marker, or whose own rowset and data item match no rule in an
 * enclosing V5_MASTERDETAIL_WINDOW node. apply first updates the rules for the decoration's own
 * rowset and data item. It then repeats this for the edge rowset at each group index in the
 * associated data item indices, together with that rowset's referenced data item. Finally it sets
 * the marker, so each decoration node is processed once.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummary;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummaryRule;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Description: Transformation to initialize the tuple ordinal of hierarchy decoration
 * for the rules in the List Report Summary that are marked "for <rsdl item>".
 */
public class InitializeListReportSummaryTupleOrdinal  extends Transformation {
	/**
	 * Only the presence of this property is checked; the stored string value "true" is never read.
	 */
	private static final String PROPERTY_LISTREPORTSUMMARY_INITIALIZED = "listReportSummaryInitialized"; 
	
	/**
	 * Constructor.
	 */
	public InitializeListReportSummaryTupleOrdinal (  ) {

		super ( );

		// Set Descriptive Name
        mName = "Propage the tuple ordinal of the rowset/dataitem through the ListReportSummary.";
        
        // Set Appropriate Pass Numbers
        mPassNumbers = new int [] { 31 };
		
		// Set Transformation Node Type(s)
	    mTypes = new int [] { 
	    			LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY, LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL
	             };
	}
	
    
    /*
     * Propagates the tuple ordinal to the matching List Report Summary rules.
     */     
    public void apply ( IXQEQueryNode node , PlanningEnvironment environment ) {
    	// Both registered node types are cast to OLAPHierarchyDecoration, so both must be
    	// subclasses of it.
    	OLAPHierarchyDecoration currentDeco = (OLAPHierarchyDecoration)node;
    	int tupleOrdinal = currentDeco.getTupleOrdinalProperty();
        RSAPIRowset currentRowset = currentDeco.getRSAPIRowsetProperty ( );
        RSAPIDataItem currentDataItem = currentDeco.getDataItemProperty ( );

 		// find and update V5ListReportSummary  
 		updateV5ListReportSummary(node, tupleOrdinal, currentRowset, currentDataItem);
 		
 		//for grouping info make sure each of the involved groups is updated
    	if (currentDeco.getAssociatedDataItemIndices() != null ){
        	// Only the keys, which are group indices, are used; the lists of data item indices are
        	// not read here.
        	Iterator<Map.Entry<Integer,List<Integer>>> diEntry = currentDeco.getAssociatedDataItemIndices().entrySet().iterator();
        	while ( diEntry.hasNext ( ) ) {
        		Map.Entry<Integer,List<Integer>> entry = diEntry.next ( );

        		Integer groupIndex = entry.getKey();
        		// Each group index selects a rowset on the same edge as the decoration's rowset;
        		// for example, key 2 selects that edge's rowset 2 and its referenced data item.
        		RSAPIEdgeRowset rowset = currentRowset.getEdge().getRowset(groupIndex.intValue());
                RSAPIDataItem dataItem = rowset.getRefDataItem ( );
                // find and update V5ListReportSummary  
         		updateV5ListReportSummary(node, tupleOrdinal, rowset, dataItem);        		
        	}
    	}
    	
    	// The marker is set only after all rowsets have been handled, and passesQueryCondition
    	// checks it to stop reprocessing.
    	node.setPropertyValue(PROPERTY_LISTREPORTSUMMARY_INITIALIZED, "true");
    }

    /**
     * Starts at the nearest matching ancestor and then searches outward from each summary node
     * found, so every enclosing level with a matching rule is updated.
     */
    private void updateV5ListReportSummary(IXQEQueryNode node, int tupleOrdinal, RSAPIRowset currentRowset, RSAPIDataItem currentDataItem) {
    	V5ListReportSummary summaryNode =  getV5ListReportSummaryToUpdate(node, currentRowset, currentDataItem);
    	while (summaryNode  != null){
    		// Index 0 is skipped, and every later child is cast to V5ListReportSummaryRule, so all
    		// children after the first must be rules.
    		for(int idx=1; idx<summaryNode.getNumberChildren();idx++) {
    			V5ListReportSummaryRule rule = (V5ListReportSummaryRule)summaryNode.getChild(idx);
				RSAPIRowset rowset = rule.getSummaryForRSAPIRowset();
				RSAPIDataItem dataItem = rule.getSummaryForDataItem();
				// Matching uses reference equality, so a rule updates only when it refers to the
				// very same rowset and data item objects.
				if (rowset ==  currentRowset && dataItem == currentDataItem){
			        //update tuple ordinal
			       	rule.setTupleOrdinal(tupleOrdinal);
				}
    		 }
    		// continue with the next enclosing list report summary
			summaryNode =  getV5ListReportSummaryToUpdate(summaryNode, currentRowset, currentDataItem);
     	}

    }
    
    
    /**
     * Serves as the gate for apply: it returns true only when there is unprocessed work.
     */
    public boolean passesQueryCondition ( IXQEQueryNode node , PlanningEnvironment environment ) {
    	XQETrace trace = environment.getTrace ( );
    	Object ret = node.getPropertyValue(PROPERTY_LISTREPORTSUMMARY_INITIALIZED);

    	if (ret!=null){
    		traceQueryCondition ( false , "Already processed...", trace );
    		return false;
    	}
    	// check if there are any V5ListReportSummary nodes to process.
    	OLAPHierarchyDecoration currentDeco = (OLAPHierarchyDecoration)node;
        RSAPIRowset currentRowset = currentDeco.getRSAPIRowsetProperty ( );
        RSAPIDataItem currentDataItem = currentDeco.getDataItemProperty ( );
    	// Only the decoration's own rowset and data item are checked here. A node whose only
    	// matches come from associated group rowsets does not pass.
    	V5ListReportSummary deco =  getV5ListReportSummaryToUpdate(node, currentRowset, currentDataItem);

    	if ( deco == null ) {

    		traceQueryCondition ( false , "There is no V5ListReportSummary to update.", trace );
    		return false;
    	} else{
    		traceQueryCondition ( true , "There is at least a one rule of a V5ListReportSummary to update.", trace );
    		return true;
    	    	
    	}
    }    

    /*
     * Find the first ancestor that is a V5ListReportSummary node,
     * and has a rule pointed to the rowset/dataitem.
     *     
     */      
    private V5ListReportSummary getV5ListReportSummaryToUpdate ( IXQEQueryNode node, RSAPIRowset currentRowset, RSAPIDataItem currentDataItem ) {
    	// The search starts at the parent and moves one level up at a time, so the node itself is
    	// never returned.
    	for (IXQEQueryNode ancestorNode = node.getParent ( ); ancestorNode != null; ancestorNode = ancestorNode.getParent ( ) ) {
    		if ( ancestorNode.getType ( ) == LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW ) {
    			
        		// A window ancestor without a matching rule is passed over, and the search
        		// continues above it; the first one with a match is returned.
        		for(int idx=1; idx<ancestorNode.getNumberChildren();idx++) {
        			V5ListReportSummaryRule rule = (V5ListReportSummaryRule)ancestorNode.getChild(idx);
					RSAPIRowset rowset = rule.getSummaryForRSAPIRowset();
					RSAPIDataItem dataItem = rule.getSummaryForDataItem();
					if (rowset ==  currentRowset && dataItem == currentDataItem){
						return (V5ListReportSummary)ancestorNode;
   					}
        		 }
    			
    		}

    	}
    	// null means the walk reached the root without a match, which ends the loop in
    	// updateV5ListReportSummary.
    	return null;
    }

}
