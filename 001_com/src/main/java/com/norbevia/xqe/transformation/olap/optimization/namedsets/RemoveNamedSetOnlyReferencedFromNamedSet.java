/*
 * Inlines a named set definition into the single place that uses it, when that one reference sits
 * inside another named set definition. passesNodeCondition scans every named set reference in the
 * enclosing MDXQuery, counts those bound to the target node, and records whether any of them lies
 * under a named set definition or under child index 1 of an MDX_GENERATE node. apply then swaps
 * each bound reference for a deep copy of the definition's child 0 and detaches the definition.
 * apply checks nothing itself: it reads child 0 and casts the MDX_QUERY ancestor as is.
 */
package com.norbevia.xqe.transformation.olap.optimization.namedsets;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will remove any named set that is referenced via a 
 * different dynamic named set.  The reference will be replaced with the 
 * named set definition. 
 * 
 * For example the following query: 
 * 
 *     WITH SET Show_Quarters AS Measures.[SalesCount] 
 *            SET Show_Years AS Show_Quarters.Children 
 *     SELECT Show_Years ON COLUMNS 
 *     
 *  Would be translated to this:
 *       
 *     WITH SET Show_Years AS [Measures].[SalesCount].Children 
 *     SELECT Show_Years ON COLUMNS 
 */
public final class RemoveNamedSetOnlyReferencedFromNamedSet extends Transformation
{
	/**
	 * Constructs an instance of this transformation.
	 * 
	 * @param sharedPassNumbers
	 */
	public RemoveNamedSetOnlyReferencedFromNamedSet(QTESharedPassNumbers sharedPassNumbers)
	{
		// Pass numbers come from the shared object; this constructor sets no mPassNumbers of its
		// own.
		super(sharedPassNumbers);
		mName = "RemoveNamedSetOnlyReferencedFromNamedSet";
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// Searches the whole query, not just this definition, because the reference to inline
		// lives inside a different definition.
		IXQEQueryNode[] nsRefNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
		
		for (int i = 0; i < nsRefNodes.length; i++)
		{
			// Matching is by node identity, so a reference bound to another definition is left
			// alone even if that definition has an equal expression.
			if ( ((MDXNamedSetReference)nsRefNodes[i]).getDefinition() == node )
			{
				// Each reference gets its own fresh deep copy, so no two places share one subtree,
				// and the copy stays in the tree after the definition is detached below.
				nsRefNodes[i].getParent().exchangeChildNode(nsRefNodes[i], nodeFactory.deepCopyNode(node.getChild(0)), false);			
			}
		}
		
		// Detaching happens only after the references are replaced; otherwise they would still be
		// bound to a definition that is no longer in the query.
		node.detach();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		boolean status = false;
		
		XQETrace trace = planningEnvironment.getTrace();
		
		// A definition whose children fail the category check is rejected before any reference
		// counting.
		if (!node.validateChildCategories())
		{
			traceNodeCondition(status, "The child categories of the target MDXNamedSetDefinition node are invalid.", trace);
			return false;
		}
		
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		IXQEQueryNode[] nsRefNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
		
		int numberOfReferences = 0;
		boolean isProjectedBySecondDescendantOfGenerate = false;
		boolean isProjectedByNamedSetDefinition = false;
		
		for (int i = 0; i < nsRefNodes.length; i++)
		{
			if (((MDXNamedSetReference)nsRefNodes[i]).getDefinition() == node)
			{
				numberOfReferences++;
				if (nsRefNodes[i].getAncestorOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION) != null)
				{
					isProjectedByNamedSetDefinition = true;
				}
				// A bound reference under child index 1 of an MDX_GENERATE node blocks the
				// rewrite, even when it also lies inside a named set definition.
				if (((MDXNamedSetReference)nsRefNodes[i]).isDescendantOfChildAtIndexForNodeOfType(OLAPNodeTypeEnum.MDX_GENERATE, 1, true))
				{
					isProjectedBySecondDescendantOfGenerate = true;
				}
			}
		}
		
		// Example: one bound reference inside another definition and outside any MDX_GENERATE
		// gives count 1, true, false, so the node passes. Zero references fails, and so do two
		// references, even if both sit inside definitions.
		if (numberOfReferences == 1 && isProjectedByNamedSetDefinition && !isProjectedBySecondDescendantOfGenerate)
		{
			status = true;
			traceNodeCondition(status, "The target MDXNamedSetDefinition node has a single MDXNamedSetReference that is " +
					                   "projected by another MDXNamedSetDefinition node and that is not part of the second " +
					                   "subtree of an MDXGenerate node.", trace);
		}
		else
		{
			status = false;
			traceNodeCondition(status, "The target MDXNamedSetDefinition node does not have a single MDXNamedSetReference " +
					                   "that is projected by another MDXNamedSetDefinition node and that is not part of the " +
					                   "second subtree of an MDXGenerate node.", trace);
		}
		
		return status;
	}
}
