package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPComputeCellOrdinalDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation inject a OLAP Compute Cell Ordinal in presence of report summary.
 *
 */
public class AddComputeCellOrdinalDecorationForSummary extends Transformation
{
    /**
     * Constructor. Defines the passes and node types for which this
     * transformation should be applied.
     */
    public AddComputeCellOrdinalDecorationForSummary()
    {
        mName = "This transformation inject a OLAP Compute Cell Ordinal in presence report summary.";

        mPassNumbers = new int[] { 34 };
        
        mTypes = new int[] { LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL };
    }
    
    /**
     * @param node
     *            The node to apply the transformation to.
     * @param environment
     *            The planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        //inject the computeCellOrdinalNode above hier deco for compute cell ordinal
        OLAPComputeCellOrdinalDecoration computeCellOrdinaNode = 
        	(OLAPComputeCellOrdinalDecoration) nodeFactory.createNode(
                LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);
        
    	IXQEQueryNode parentDeco = node.getParent();
        
        OLAPHierarchyCalculationDecoration decorationNode = (OLAPHierarchyCalculationDecoration) node;
        
    	IXQEQueryNode lastFound = node;
        // Same climb as the non-summary variant: the new node is placed above the topmost of the
        // consecutive enclosing decorations.
        while (parentDeco != null
        		&& (parentDeco.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE) 
        				|| parentDeco.getType() == LocalProcessingNodeTypeEnum.V5_POSITION_ROW))
        {
    		lastFound = parentDeco;
        	parentDeco = parentDeco.getParent();
        }
    	lastFound.insertParent(computeCellOrdinaNode);
    	
    	//we have special handling for summary hier deco as the tuple and edge ordinal might have changed
    	//as part of prepare stage. Use the original tuple ordinal if available
    	int tupleOrdinal = decorationNode.getOriginalTupleOrdinalProperty();
    	// -1 marks no original tuple ordinal recorded, so the current one is used; for example an
    	// original of 2 is used even if the current ordinal became 0.
    	if (tupleOrdinal == -1)
    	{
    		tupleOrdinal = decorationNode.getTupleOrdinalProperty();	
    	}    	
        computeCellOrdinaNode.setTupleOrdinal(tupleOrdinal);
        computeCellOrdinaNode.setEdgeOrdinal(decorationNode.getEdgeOrdinalProperty());
    }

    /**
     * Check the global condition required for this transformation:
     * <ul>
     * <li>There is no OLAP Compute Cell Ordinal nodes.</li>
     * </ul>
     * 
     * @param node
     *            The node to check the conditions for.
     * @param environment
     *            The planning environment.
     * @return <code>true</code> if the node and global conditions are
     *         satisified; <code>false</code> otherwise.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Get the messages trace
        XQETrace trace = environment.getTrace();
        IXQEQueryNode parentDeco = node.getAncestorOfType(
                LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);

        if (parentDeco != null)
        {
            traceQueryCondition(false, "The OLAP Compute Cell Ordinal node is already "
                    + "in the plan.", trace);

            return false;
        }

        traceQueryCondition(true, "There is no OLAP Compute Cel Ordinal " 
        		+ "node.", trace);
        return true;
    }

    /**
     * Check the node condition required for this transformation:
     * <ul>
     * <li>The target node is a hierarchy calculation decoration and is 
     * being used for a report summary.</li>
     * </ul>
     * 
     * @param node
     *            The node to check the conditions for.
     * @param environment
     *            The planning environment.
     * @return <code>true</code> if all conditions are
     *         satisified; <code>false</code> otherwise.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Get the messages trace
        XQETrace trace = environment.getTrace();

        OLAPHierarchyCalculationDecoration decorationNode = (OLAPHierarchyCalculationDecoration) node;
        decorationNode.validateChildren();

        // Determines that the position of measures using 
        // OLAP compute cell ordinal is needed
        if (decorationNode.isSummaryRowset())
        {
        	//handling for summary Hieriarchy calculation deco. This node's tuple and edge ordinal might
        	//change as part of prepare phase. If there is a valid original tuple ordinal, then use it.
        	int tupleOrdinal = decorationNode.getOriginalTupleOrdinalProperty();    		
        	// This must match the choice made in apply, otherwise the check could pass or fail on
        	// an ordinal that apply does not use.
        	if (tupleOrdinal == -1)
        	{
        		tupleOrdinal = decorationNode.getTupleOrdinalProperty();	
        	}    	

            int edgeOrdinal = decorationNode.getEdgeOrdinalProperty();

            // Rejected only if both ordinals are negative; a valid edge ordinal alone still allows
            // the insert.
            if (edgeOrdinal < 0 && tupleOrdinal < 0)
            {
                traceNodeCondition(false, "The target decoration has no valid "
                        + "edgeOrdinal and tupleOrdinal values.", trace);

                return false;
            }

            traceNodeCondition(true, "There is a projected summary expression.", trace);
            return true;
        }
        traceNodeCondition(false, "There decoration is not for a report summary.", trace);
        return false;
    }
}
