package com.norbevia.xqe.transformation.olap.optimization.namedsets;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will remove any duplicate named set definitions from 
 * an MDX query.  The named set reference will be rebound to eliminate the 
 * redundance. 
 * 
 * For example the following query: 
 * 
 *     WITH SET Show_Quarters AS Measures.[SalesCount]
 *     SET Show_Years AS Measures.[SalesCount]
 *     SELECT Show_Quarters ON COLUMNS,
 * 		 Show_Years ON ROWS    
 *     
 *  Would be translated to this: 
 *  
 *     WITH SET Show_Quarters AS Measures.[SalesCount] 
 *     SELECT Show_Quarters ON COLUMNS,
 * 		 Show_Quarters ON ROWS
 */
public final class RemoveDuplicateNamedSetDefinitions extends Transformation
{
	/**
	 * Default Constructor
	 */
	public RemoveDuplicateNamedSetDefinitions()
	{
		mName = "Remove Duplicate Named Set Definitions.";
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION};
		mPassNumbers = new int[] { 41 };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{		
		// Duplicates are looked for only among the direct named-set-definition children of the
		// enclosing MDXQuery.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);		
		IXQEQueryNode[] nsDefNodes = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
		
		for(int i=0; i < nsDefNodes.length; i++)
		{
			MDXNamedSetDefinition dupNSDef = (MDXNamedSetDefinition)nsDefNodes[i];
			
			// The target itself is excluded, and a candidate's first child is compared only after
			// its child categories check out.
			if((dupNSDef != node) && dupNSDef.validateChildCategories() && 
			    dupNSDef.getChild(0).isSameExpression(node.getChild(0)))
			{
				// References are re-collected for each matching duplicate. When more than one
				// definition matches, each one rebinds the references in turn, so the last match
				// in child order ends up holding them.
				IXQEQueryNode[] nsRefNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
				
				for (int j = 0; j < nsRefNodes.length; j++)
				{
					MDXNamedSetReference nsRef = (MDXNamedSetReference)nsRefNodes[j];
					
					// Identity comparison: only references bound to this exact definition node
					// move, not ones bound to another definition with equal text.
					if ( nsRef.getDefinition() == node)
					{
						nsRef.bind(dupNSDef);
					}
				}
			}
		}
		
		// The target is detached even when no duplicate matched, so this relies on
		// passesNodeCondition having already found at least one.
		node.detach();
	}
		

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		XQETrace trace = planningEnvironment.getTrace();
		
		// Any result other than -1 rejects the node before the sibling scan is done.
		if (node.isValidPlannedQuery() != -1 )
		{
			traceNodeCondition(false, "The target node expression is not a valid MDX expression.", trace);
			return false;
		}		

		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		IXQEQueryNode[] nSDefNodes = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
		
		for(int i=0; i < nSDefNodes.length; i++)
		{
			// This uses the same match rule as apply, so a node that passes here always finds at
			// least one rebind target there.
			if((nSDefNodes[i] != node) && nSDefNodes[i].validateChildCategories() && 
 			   nSDefNodes[i].getChild(0).isSameExpression(node.getChild(0)))
			{
				traceQueryCondition(true, "The MDXQuery contains an MDXNamedSetDefinition node with the same expression " +
						                  "as the target node.", trace);
				
				return true;
			}
		}
		
		traceQueryCondition(false, "The MDXQuery does not contain an MDXNamedSetDefinition node with the same expression " +
                                   "as the target node.", trace);
		return false;
	}

}
