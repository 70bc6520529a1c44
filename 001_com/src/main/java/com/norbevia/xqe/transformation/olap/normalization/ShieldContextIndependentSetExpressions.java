package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeShieldContextDependentSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Optimize context independent set expressions.
 * 
 * All descendant MDX Sets of the TNodeShieldContextDependentSet
 * will be flagged context independent.
 * 
 * If the TNodeShieldContextDependentSet is then no longer
 * context dependent it is simply removed from the query.
 * Otherwise the default members of all hierarchies referenced
 * by the query are added to its context before it is removed.
 */

public final class ShieldContextIndependentSetExpressions extends Transformation
{
	/**
	 * Constructor
	 */
	public ShieldContextIndependentSetExpressions()
	{
		mName = "Shield Context Independent Set Expressions.";
		mPassNumbers = new int[] {5};
		mTypes = new int[] {OLAPNodeTypeEnum.TNODE_SHIELD_CONTEXT_DEPENDENT_SET};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{ 
		final IXQENodeFactory factory = env.getNodeFactory();
		
		final List<IXQEQueryNode> descendants = 
			node.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET, true);
		
		for(IXQEQueryNode descendant:descendants)
		{
			((AbstractMDXSet)descendant).flagContextIndependent();
		}
		final TNodeShieldContextDependentSet shieldNode =((TNodeShieldContextDependentSet)node);
		// Flagging the descendant sets first can make the shield itself context independent; in
		// that case it is removed without adding any default members.
		if(shieldNode.isContextDependent(true) == false)
		{
			node.extract();
			return;
		}
			
		final MDXQuery mdxQuery = 
			(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// throwInternalError is expected to abort; the code below relies on mdxQuery being non
		// null.
		if(mdxQuery == null)
		{
			node.throwInternalError("Unable to find the ancestor MDXQuery node.");
		}
		final Set<IHierarchy> hierarchies = mdxQuery.getReferencedHierarchies();
		final Iterator<IHierarchy> hIt = hierarchies.iterator();
		while(hIt.hasNext())
		{
			final IHierarchy hierarchy = hIt.next();	
			// build the default member of the hierarchy
			final MDXDefaultMember defaultmember = MDXBuilder.buildMDXDefaultMemberExpr(factory, hierarchy);
			
			// add to ctx		
			MDXBuilder.insertTNodeAddMemberToContext(factory,
					(AbstractMDXSet)node,
					defaultmember);
		}
		
		// The shield is extracted only after its context has been populated, because the inserts
		// use it as their anchor.
		node.extract();
		env.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET);
	}
}
