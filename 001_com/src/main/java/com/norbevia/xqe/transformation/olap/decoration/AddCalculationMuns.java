package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.AbstractOLAPDecoration;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation adds the MUNs of the projected MDXCalculatedMemberReference nodes.
 *
 */
public class AddCalculationMuns extends Transformation
{
    public static final String PROPERTY_CALC_MUNS_APPLIED = "calcMUNsApplied";

	/**
	 * Constructor. Defines the passes and node types for which this query should be applied.
	 */
	public AddCalculationMuns()
	{
		mName = "This transformation adds the MUNs of the projected MDXCalculatedMemberReference nodes.";

        mPassNumbers = new int[] { 41 };

		mTypes = new int[] {
		        LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL,
		        LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE,
		        LocalProcessingNodeTypeEnum.V5_POSITION_ROW,
		        LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY};
	}

    /**
     * @param node The node to apply the transformation to.
     * @param environment The planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        // Add the projected calculations' MUNs
        ((AbstractOLAPDecoration) node).applyCalculatedMemberUNs(null);
        // Setting this marker makes passesNodeCondition return false on the next visit, so the
        // MUNs are applied once per node.
        node.setPropertyValue(PROPERTY_CALC_MUNS_APPLIED, Boolean.TRUE);
    }

	/**
	 * Check the global condition required for this transformation:
	 * <li>The target node is inside a RSAPIDataset node that contains a MDXQuery node.</li>
	 *
	 * @param node The node to check the conditions for.
	 * @param environment The planning environment.
	 * @return <code>true</code> if the node and global conditions are satisified; <code>false</code> otherwise.
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    // Get the messages trace
	    XQETrace trace = environment.getTrace();

		// Query Condition - The target node is inside of a RSAPIDataset node.
		IXQEQueryNode rsapiDataset = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

		// A null result from the descendant lookup is read as no MDXQuery under the dataset; an
		// empty, non-null result would still pass.
		if (rsapiDataset == null || rsapiDataset.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false) == null)
		{
		    traceQueryCondition(false, "Could not find the MDXQuery node.", trace);
			return false;

		}
		traceQueryCondition(true, "Found the MDXQuery node.", trace);
		return true;
	}

    /**
     * Check the node condition required for this transformation:
     * <li>The target node does not have the MUNs of the projected MDXCalculatedMemberReference nodes applied.</li>
     *
     * @param node The node to check the conditions for.
     * @param environment The planning environment.
     * @return <code>true</code> if the node and global conditions are satisified; <code>false</code> otherwise.
     */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{

	    // Get the messages trace
	    XQETrace trace = environment.getTrace();

        AbstractOLAPDecoration calculationDecoration = (AbstractOLAPDecoration) node;
        // Only Boolean.TRUE counts as applied; a missing property or any other value lets the
        // transformation run.
        if (calculationDecoration.getPropertyValue(PROPERTY_CALC_MUNS_APPLIED) != Boolean.TRUE)
        {
	        traceNodeCondition(true, "The MUNs have not been set yet.", trace);
            return true;
        }
		traceNodeCondition(false, "The MUNs have been set yet.", trace);
		return false;
    }
}
