package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * If the MDX engine does not support namedset with dynamic string expression, 
 * this rule will flag all the descendant set nodes as context independent. 
 * Otherwise, the expression is flagged as dynamic and kept.
 * In both cases the TNodeNamedSetExpression wrapper is removed.
 */
public final class FlagContextIndependentNamedSetExpression extends Transformation
{
	/**
	 * Default constructor
	 */
	public FlagContextIndependentNamedSetExpression()
	{
		mName = "Flagged the named set expression as context independent and remove wrapper";
		mPassNumbers = new int[] {3};
		mTypes = new int[] {OLAPNodeTypeEnum.TNODE_NAMEDSET_EXPRESSION_WRAPPER};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		// The MDXQuery ancestor and the MDX child are both checked in passesNodeCondition, so the
		// casts and getChild(0) rely on that check having passed first.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		IXQEQueryNode enode = node.getChild(0);
		if ( !mdxQuery.getCapabilities().isSupported(
				"mdx.support.namedSetDynamic") )
		{
			// The true argument includes enode itself when it is a set, so the top-level
			// expression is flagged too.
			List<IXQEQueryNode> descendants = enode.getDescendantsOfCategory(
					OLAPNodeTypeEnum.ABSTRACT_MDX_SET, true);
			Iterator<IXQEQueryNode> it = descendants.iterator();
			while ( it.hasNext() )
			{
				AbstractMDXSet set = (AbstractMDXSet)it.next();
				set.flagContextIndependent();
			}
		}
		else
		{
			// The dynamic expression will be kept.
			enode.setPropertyValue(
					"mdx.support.namedSetDynamic",
					Boolean.TRUE);
		}
		// The wrapper is extracted in both branches, leaving enode directly under the wrapper's
		// parent.
		node.extract();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if ( mdxQuery == null )
		{
			traceNodeCondition(false, "The target node is not a descendant of an MDXQuery node.", trace);
			return false;
		}

		IXQEQueryNode enode = node.getChild(0);
		if ( !enode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) )
		{
			// This failure is traced as a query condition although the method tests a node
			// condition.
			traceQueryCondition(false, "The namedset expression node is not a MDX node.", trace);
			return false;
		}
		
		traceQueryCondition(true, "The node TNodeNamedSetExpression will be removed ", trace);
		return true;
	}

}
