/*
 * Sets the include-calculated-members option on an MDXQuery during planning pass 2. It does so
 * only when the query sits inside an MA metadata query, its intent is metadata, and the flag is
 * not yet set. Because of the flag check, the transformation stops matching a query once it has
 * been applied.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class IncludeCalculatedMembers extends Transformation
{	
	//================================================================
	// Construction
	//================================================================
	public IncludeCalculatedMembers()
	{
		mName = "Include calculated members.";
		mPassNumbers = new int[] {2};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
	}
	
	//================================================================
	// Overriden Methods
	//================================================================
	@Override
	public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
	{
		MDXQuery query = (MDXQuery) node;
		// The option is only switched on here; nothing in this class switches it off.
		query.setIncludeCalculatedMembers();
	}

	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
	{
        XQETrace trace = env.getTrace();

		// Don't add 'include calculated members' if the flag is already on
		MDXQuery query = (MDXQuery) node;
		if (query.getIncludeCalculatedMembers()) {
            traceQueryCondition(false, "The 'includeCalculatedMembers' flag is already set on the MDXQuery node.", trace);
			return false;
        }

		// The query has to be inside a MAMetadataQuery node.
		if (node.getAncestorsOfType(MANodeTypeEnum.MA_METADATA_QUERY) == null) {
            traceQueryCondition(false, "The MDXQuery node is not within a MAMetadataQuery.", trace);
			return false;
        }
		
		// We only add the option if the query intent is 'metadata'.
		if (!query.isQueryIntentMetadata()) {
            traceQueryCondition(false, "The query intent property is not set to 'metadata'.", trace);
			return false;
        }
		
        // Reached only when all three checks pass, so the trace records a positive result.
        traceQueryCondition(true, "The 'includeCalculatedMembers' flag needs to be set for the MDXQuery.", trace);
		return true;
	}
}
