package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
<pre>
Merge two CogMDXDetailFilter conditions. It is only applied if both CogMDXDetailFilter conditions apply to value
expressions. The condition of the target node is combined with the condition of the other node under an MDXAnd,
and the target node is removed.
</pre>
 */
public class MergeValueDetailFilters extends Transformation
{
	public MergeValueDetailFilters()
    {
		mName = "Merge Value Detail Filters";
		mPassNumbers = new int[] { 7 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
		IXQENodeFactory factory = environment.getNodeFactory();
		// The target and the other filter are taken from the same MDXQuery; the first
		// value-expression filter with valid children receives the target's condition.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		IXQEQueryNode[] cogMDXDetailFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);
		for(int i=0; i<cogMDXDetailFilterNodes.length; i++)
        {
			if(cogMDXDetailFilterNodes[i] == node)
            {
				continue;
			}

			if (cogMDXDetailFilterNodes[i].validateChildCategories() == true &&
                ((AbstractMDXBooleanExpression)cogMDXDetailFilterNodes[i].getChild(0)).isConditionsOnValueExpressions() == true)
            {
				IXQEQueryNode mdxAnd = factory.createNode(OLAPNodeTypeEnum.MDX_AND);
				cogMDXDetailFilterNodes[i].getChild(0).insertParent(mdxAnd);
				// This node's condition becomes the second operand of the new MDXAnd, next to the
				// other filter's condition.
				mdxAnd.addChild( node.detachChild(0));
				break;
			}
		}
		// The node is detached even when no partner was found, so apply relies on
		// passesNodeCondition having found one.
		node.detach();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

		CogMDXDetailFilter targetCogMDXDetailFilter = (CogMDXDetailFilter)node;
       	// A filter handed to the relational provider is not an MDX condition here and must stay
       	// separate.
       	if(targetCogMDXDetailFilter.pushDetailFilterToRelationalProvider() == true)
        {
    	    traceQueryCondition(false, "Detail filter pushed to the relational query, not applicable.", trace);
    	    return false;
    	}

       	//Make sure the child categories are valid
        if(targetCogMDXDetailFilter.validateChildCategories() == false)
        {
            traceQueryCondition( false, "The child categories of the target node are invalid.", trace );
            return false;
        }

        //Does this CogMDXDetailFilter apply to value expressions.
        if(((AbstractMDXBooleanExpression)targetCogMDXDetailFilter.getChild(0)).isConditionsOnValueExpressions() == false)
        {
		    traceQueryCondition(false, "The target node condition is not comprised entirely of conditions " +
		                               "on value expressions.", trace);
		    return false;
		}

        // Make sure that a CogMDXIn node based merge cannot be made for this node.
        if(DropDuplicateDetailFilter.requiresCoercePropertyComparisonToCogMDXIn(targetCogMDXDetailFilter) == true)
        {
            // The CoercePropertyComparisonToCogMDXIn transformation needs to be applied to the target node first.
            traceNodeCondition(false, "CoercePropertyComparisonToCogMDXIn needs to be applied first.", trace);
            return false;
        }

		MDXQuery mdxQuery = (MDXQuery)targetCogMDXDetailFilter.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if(mdxQuery == null)
        {
            targetCogMDXDetailFilter.throwInternalError("Internal Error.");
        }
		IXQEQueryNode[] cogMDXDetailFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);

		//If there is only one CogMDXDetailFilter in the query, don't bother because there is nothing to merge with.
		if(cogMDXDetailFilterNodes.length == 1)
        {
		    traceNodeCondition(false,"There is no other CogMDXDetailFilter condition.", trace);
		    return false;
		}

		//Are there any duplicate conditions in the query
		for(int i=0; i<cogMDXDetailFilterNodes.length; i++)
        {
			CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter)cogMDXDetailFilterNodes[i];

			for(int j=i+1; j<cogMDXDetailFilterNodes.length; j++)
            {
				CogMDXDetailFilter cogMDXDetailFilterNext = (CogMDXDetailFilter)cogMDXDetailFilterNodes[j];
				if(((AbstractMDXBooleanExpression)cogMDXDetailFilterNext.getChild(0)).isLogicallyEquivalent(
						(AbstractMDXBooleanExpression)cogMDXDetailFilter.getChild(0)) == true)
                {
    			    traceQueryCondition(false, "There is CogMDXDetailFilter condition that is logically equivalent " +
    										   "to another CogMDXDetailFilter condition and should be removed.", trace);
    			    return false;
    			}
			}
		}

		for(int i=0; i<cogMDXDetailFilterNodes.length; i++)
        {
			CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter)cogMDXDetailFilterNodes[i];
			if(cogMDXDetailFilter == targetCogMDXDetailFilter ||
				cogMDXDetailFilter.validateChildCategories() == false)
            {
					continue;
			}

            // Make sure that a CogMDXIn node based merge cannot be made for this node for every existing
            // CogMDXDetailFilter within this query.
            if(DropDuplicateDetailFilter.requiresCoercePropertyComparisonToCogMDXIn(cogMDXDetailFilter) == true)
            {
                // The CoercePropertyComparisonToCogMDXIn transformation needs to be applied to the target node first.
                traceNodeCondition(false, "CoercePropertyComparisonToCogMDXIn needs to be applied first.", trace);
                return false;
            }
		}

		//Is there another CogMDXDetailFilter that applies to value expressions.
		for(int i=0; i<cogMDXDetailFilterNodes.length; i++)
        {
			if(cogMDXDetailFilterNodes[i] != targetCogMDXDetailFilter &&
			   cogMDXDetailFilterNodes[i].validateChildCategories() == true)
    		{
    			if(((AbstractMDXBooleanExpression)cogMDXDetailFilterNodes[i].getChild(0)).isConditionsOnValueExpressions() == true)
                {
    			    traceNodeCondition(true, "The target CogMDXDetailFilter condition can be merged with " +
    										 "another CogMDXDetailFilter condition.", trace);
    				return true;
    			}
    		}
		}

        traceNodeCondition(false, "The target CogMDXDetailFilter condition cannot be merged with " +
								  "another CogMDXDetailFilter condition.", trace);
		return false;
	}
}
