package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyRowDecoration;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.OLAPEmptyRowDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEmptyRowDecoration;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Generates the XOLAPEmptyRowDecoration runtree node based on the optimized query.
 */
public final class GenerateXOLAPEmptyRowDecorationNode extends Transformation
{
    /**
     *  Constructor.
     */
    public GenerateXOLAPEmptyRowDecorationNode()
    {
        mName = "Generate The XOLAPEmptyRowDecoration node, the runtree" +
            " node executing an OLAPEmptyRowDecoration.";
        mPassNumbers = new int[]{9};
        mTypes = new int[]{LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW};
    }

    /**
     * Applies the transformation to the query.
     * @param ASTNode where to apply the transformation (OLAPEmptyRowDecoration)
     * @param environment The PlanningEnvironment used for the planning process
     */
    @Override
    public void apply(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        // generates the runtree counterpart
        IXQENodeFactory nFactory = environment.getNodeFactory();
        XOLAPEmptyRowDecoration aXEmptyRowNode;
        aXEmptyRowNode = (XOLAPEmptyRowDecoration)nFactory.createXNode(
            XNodeTypeEnum.XOLAPEMPTYROWDECORATION);
 
        OLAPEmptyRowDecoration olapEmptyRowDecoration =
            (OLAPEmptyRowDecoration)ASTNode;
        
        RSAPIEdgeRowset rsapiRowset =
                (RSAPIEdgeRowset) olapEmptyRowDecoration.getRSAPIRowsetProperty();
        
        IHierarchy emptyRowSetDecoHier = olapEmptyRowDecoration.getHierarchy();
        
        // get all XOLAPEdgeMappingNodes
        IXQEQueryNode[] xEdgeMappingNodes = olapEmptyRowDecoration.getDescendantsOfType(XNodeTypeEnum.XOLAPEDGEMAPPING,false);
        
        // Index 0 holds the edge ordinal and index 1 the tuple position, both taken from this
        // first decoration.
        int edgeTupleOrdinals[] = getTupleEdgeOrdinals(rsapiRowset,emptyRowSetDecoHier,xEdgeMappingNodes);
        aXEmptyRowNode.setEdgeOrdinal(edgeTupleOrdinals[0]);
        aXEmptyRowNode.setTuplePosition(edgeTupleOrdinals[1]);
        
        IXQEQueryNode parent = null;
        
        // This loop combines consecutive OLAPEmptyRowDecorations if they are in the same axis and tuple position
        // It continuously goes up the runtree collecting OLAPEmptyRowDecorations that are applicable and creating
        // XOLAPEmptyRowDecorations.
        do 
        {	        	
        	// Each decoration in the chain adds its own rule; inserting at index 0 puts the rules
        	// of outer decorations first.
        	OLAPEmptyRowDecorationRules deco = (OLAPEmptyRowDecorationRules)environment.getRuleFactory().createRule(3);
        	RSAPIEdgeRowset emptyRowset = (RSAPIEdgeRowset) olapEmptyRowDecoration.getRSAPIRowsetProperty();
        	deco.setEmptyRowset(emptyRowset);
        	RSAPIEdgeRowset aNearestRowset = emptyRowset.getGroupingRowset();
        	deco.setRowset(aNearestRowset);
        	int dataItemIndex = -1;
        	// A data item index of 0 is used only when the grouping rowset has data items;
        	// otherwise it stays -1.
        	if (aNearestRowset.getNumDataItems() > 0) {
        		dataItemIndex = 0;
        	}
        	// Subtypes other than these two leave the empty row type unset on the rule.
        	if (olapEmptyRowDecoration.getSubType() == OLAPEmptyRowDecoration.GROUPHEADER) {
        		deco.setEmptyRowType(OLAPEmptyRowDecorationRules.EmptyRowEnum.HEADER);
        	} else if (olapEmptyRowDecoration.getSubType() == OLAPEmptyRowDecoration.GROUPFOOTER) {
        		deco.setEmptyRowType(OLAPEmptyRowDecorationRules.EmptyRowEnum.FOOTER);
        	}	        	
        	deco.setDataItemIndex(dataItemIndex);     

        	aXEmptyRowNode.insertDecorationRules(0,deco);
        	deco.setOwner(aXEmptyRowNode);

        	parent = olapEmptyRowDecoration.getParent();
        	
        	// A parent decoration is merged only if its edge and tuple match the first
        	// decoration's; otherwise the loop ends.
        	if ((parent != null) && ( parent.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW))
        	{
        		OLAPEmptyRowDecoration parentEmptyDeco = (OLAPEmptyRowDecoration) parent;
	        	RSAPIEdgeRowset parentEmptyDecoRowset = 
	                (RSAPIEdgeRowset) parentEmptyDeco.getRSAPIRowsetProperty();
		        IHierarchy parentEmptyDecoDecoHier = parentEmptyDeco.getHierarchy();
		        edgeTupleOrdinals = getTupleEdgeOrdinals(parentEmptyDecoRowset,parentEmptyDecoDecoHier,xEdgeMappingNodes);
		        if ((edgeTupleOrdinals[0] == aXEmptyRowNode.getEdgeOrdinal()) && (edgeTupleOrdinals[1] == aXEmptyRowNode.getTuplePosition()))
		        {
		        	// OLAPEmptyRowDecoration is applicable for this collection of OLAPEmptyRowDecoration rules;
		        	// Remove it.
		    		olapEmptyRowDecoration.extract();
		    		// Moving to the parent makes the loop condition true, so the next pass adds
		    		// the parent's rule; without a match the loop exits.
		    		olapEmptyRowDecoration = parentEmptyDeco;
		        }
        	}
        }
        while (olapEmptyRowDecoration == parent);
       
        // replace the planning OLAPEmptyRowDecoration node with the
        // runtree counterpart
        parent.exchangeChildNode(olapEmptyRowDecoration, aXEmptyRowNode, true);
    }
    
	/*
	 * Retrieves the edge ordinal and tuple position for the edge containing the empty row set deco
	 */ 
	public static int[] getTupleEdgeOrdinals(final RSAPIEdgeRowset pRSAPIRowset,final IHierarchy pHierarchy, IXQEQueryNode[] pXEdgeMappingNodes)
	{ 
		// -1 marks "not found"; an unresolved tuple position becomes 0 at the end, but the edge
		// ordinal is always overwritten.
		int[] edgeTupleOrdinals = {-1,-1};
		int rsapiEdgeOrdinal;
		rsapiEdgeOrdinal = pRSAPIRowset.getEdge().getOrdinal();
		edgeTupleOrdinals[0]=rsapiEdgeOrdinal;//case there is only one hierarchy and one level on that edge
		if (pXEdgeMappingNodes.length == 1)//this is a case where there is a single edge having one level on the column hierarchy.
		{
			// With exactly one edge mapping node, edge 0 is forced whatever the rowset's edge is.
			edgeTupleOrdinals[0] = 0;
		}
		if (pHierarchy!=null && pXEdgeMappingNodes.length > 0)
		{
			int tupleposition=-1;
			for (IXQEQueryNode xEdgeMappingNode:pXEdgeMappingNodes)
			{
				XOLAPEdgeMapping xOLAPEdgeMapping = (XOLAPEdgeMapping)xEdgeMappingNode;
				MDXHierInfo hierInfo = xOLAPEdgeMapping.getEdgeLevelInfo().getHierarchyInfo(); 

				if (hierInfo.projectsHierarchy(pHierarchy))
				{
					// A differing edge ordinal from the matching edge mapping replaces the
					// rowset's edge ordinal in index 0.
					if (xOLAPEdgeMapping.getEdgeOrdinal() != rsapiEdgeOrdinal)
					{
						edgeTupleOrdinals[0] = xOLAPEdgeMapping.getEdgeOrdinal();
					}
					tupleposition = hierInfo.getProjectedHierarchyIndex(pHierarchy);
					// A plain rowset with no reference data item, and not a header or footer,
					// moves to the next projected hierarchy; for index 1 of 3 it gives 2, but
					// index 2 of 3 stays at 2.
					if (pRSAPIRowset.getRefDataItem() == null && !pRSAPIRowset.isFooterRowset() 
							&& !pRSAPIRowset.isHeaderRowset() && ((tupleposition + 1) < hierInfo.getNumProjectedHierarchies()))
					{
						tupleposition++;
					}
					edgeTupleOrdinals[1] = tupleposition;
					break;
				}

			}
		}
		
		if (edgeTupleOrdinals[1] == -1)
		{
			edgeTupleOrdinals[1] = 0;
		}
		return edgeTupleOrdinals;
	}

    /**
     * Implements the condition for the transformation.
     * @param ASTNode the node on which the transformation is applyied
     * @param environment The PlanningEnvironment used for the planning process
     * @return true if the transformation is applicable on the node, false otherwise
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        OLAPEmptyRowDecoration aNode =
           (OLAPEmptyRowDecoration) ASTNode;
    	// A decoration already merged and extracted by an earlier apply has no parent, so it is
    	// skipped.
    	boolean aSuccess = aNode.getParent() != null;
        if (!aSuccess)
        {
        	traceNodeCondition(aSuccess, "The OLAPEmptyRowDecoration has been processed already.", trace);
        	return aSuccess;
        }
        
        // performs the check on the child
        aNode.validateChildren();
       	traceNodeCondition(aSuccess, "The transformation can be applyied upon the target OLAPEmptyRowDecoration.", trace);
        return aSuccess;
    }
}
