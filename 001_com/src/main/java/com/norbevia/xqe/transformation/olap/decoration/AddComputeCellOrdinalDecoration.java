package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPComputeCellOrdinalDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation inject a OLAP Compute Cell Ordinal in presence 
 * of projected measure.
 *
 */
public class AddComputeCellOrdinalDecoration extends Transformation
{
    /**
     * Constructor. Defines the passes and node types for which this
     * transformation should be applied.
     */
    public AddComputeCellOrdinalDecoration()
    {
        mName = "This transformation inject a OLAP Compute Cell Ordinal in presence of projected measure.";

        mPassNumbers = new int[] { 32 };
        
        mTypes = new int[] {
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY,
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL};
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
        OLAPComputeCellOrdinalDecoration computeCellOrdinaNode = 
        	(OLAPComputeCellOrdinalDecoration) nodeFactory.createNode(
                LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);
        
        IXQEQueryNode parentDeco = node.getParent();
        
        OLAPEdgeDecoration decorationNode = (OLAPEdgeDecoration) node;
        
        // Walk up past the enclosing decoration nodes
    	IXQEQueryNode lastFound = node;
        // The climb stops at the first ancestor that is neither in category 601008 nor of type
        // 601016, so the new node ends up above the whole run of consecutive decorations, not just
        // the target's parent.
        while (parentDeco != null
        		&& (parentDeco.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE) 
        				|| parentDeco.getType() == LocalProcessingNodeTypeEnum.V5_POSITION_ROW))
        {
    		lastFound = parentDeco;
        	parentDeco = parentDeco.getParent();
        }
    	lastFound.insertParent(computeCellOrdinaNode);
    	
        computeCellOrdinaNode.setTupleOrdinal(decorationNode.getTupleOrdinalProperty());
        computeCellOrdinaNode.setEdgeOrdinal(decorationNode.getEdgeOrdinalProperty());
    }

    /**
     * Check the global condition required for this transformation:
     * <ul>
     * <li>There is at least one OLAP Measure Decoration and no 
     * OLAP Compute Cel Ordinal nodes.</li>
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

        // Summary hierarchy calculation decorations are left to the summary variant, which runs in
        // a later pass and prefers the original tuple ordinal.
        if (node.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL
        		&& ((OLAPHierarchyCalculationDecoration) node).isSummaryRowset())
        {
            traceQueryCondition(false, "Another Transformation "
                    + "will handle this.", trace);
            return false;
        }

        // Only an ancestor compute cell ordinal node blocks this; one elsewhere in the plan does
        // not stop another from being inserted.
        IXQEQueryNode parentDeco = node.getAncestorOfType(
                LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);

        if (parentDeco == null)
        {
            traceQueryCondition(true, "There is at least one OLAP Measure Decoration " 
            		+ "and no OLAP Compute Cel Ordinal node.", trace);

            return true;
        }

        traceQueryCondition(false, "The OLAP Compute Cel Ordinal node is already "
                + "in the plan.", trace);

        return false;
    }

    /**
     * Check the node condition required for this transformation:
     * <ul>
     * <li>The target node is a measure decoration.</li>
     * </ul>
     * 
     * @param node
     *            The node to check the conditions for.
     * @param environment
     *            The planning environment.
     * @return <code>true</code> if the node and global conditions are
     *         satisified; <code>false</code> otherwise.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Get the messages trace
        XQETrace trace = environment.getTrace();

        OLAPHierarchyDecoration decoNode = (OLAPHierarchyDecoration) node;
        decoNode.validateChildren();

        // Determines that the position of measures using 
        // OLAP compute cell ordinal is needed
        if (node.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY))
        {
        	decoNode = (OLAPHierarchyDecoration) node;
            if (decoNode.getHierarchy() != null 
                && decoNode.getHierarchy().getDimension().isMeasuresDimension())
            {
                int tupleOrdinal = decoNode.getTupleOrdinalProperty();
                int edgeOrdinal = decoNode.getEdgeOrdinalProperty();

                // The node is rejected only when both ordinals are negative; one valid ordinal is
                // enough.
                if (edgeOrdinal < 0 && tupleOrdinal < 0)
                {
                    traceNodeCondition(false, "The target decoration has no valid "
                            + "edgeOrdinal and tupleOrdinal values.", trace);

                    return false;
                }

                traceNodeCondition(true, "There is projected measure.", trace);
                return true;
            }

            traceNodeCondition(false, "The node is not projecting measure.", trace);
            return false;
        }

        traceNodeCondition(true, "The decoration is a measure decoration, i.e. there is "
                + "projected measure.", trace);
        return true;
    }
}
