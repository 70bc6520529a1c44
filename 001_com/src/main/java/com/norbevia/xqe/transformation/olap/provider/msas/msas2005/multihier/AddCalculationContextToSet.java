package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonCalculationContext;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

/**
 * Wraps a MDXExist node around the child of a set with nested hierarchies.
 * This is to bring the set into the context of a calculated measure
 * if it needs context.
 *
 */
final public class AddCalculationContextToSet
	extends 
		YukonTransformation
{

	//  The node types on which this transformation can possibly apply;
	// the types listed here must be the same as the ones listed in AddCalculationContextToCalculatedMember.
	static int[] typesNeedContext =
		{OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
		 OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
		 OLAPNodeTypeEnum.MDX_FILTER,
		 OLAPNodeTypeEnum.MDX_ORDER};
		 
	/**
	 * The Constructor
	 */
	public AddCalculationContextToSet()
	{
		// Shares the name and pass 43 with AddCalculationContextToCalculatedMember, so both handle
		// the same calculation context.
		mName = "Add Context From Calculated Member."; //$NON-NLS-1$

		mPassNumbers = new int[] { 43 };
		// Shares the static array, so the types this rule runs on always match those
		// setNeedsContext checks for nested children.
		mTypes = typesNeedContext;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQENodeFactory nf = env.getNodeFactory();
		TNodeYukonCalculationContext tNode =
			(TNodeYukonCalculationContext)node.getAncestorOfType(
				OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT);

		// Walk the chain of EXISTS before adding a new EXISTS;
		// if one exists with a member of the context hierarchy, replace it by the context
		IXQEQueryNode exists = node.getChild(0);
		// Walks down the chain of EXISTS nodes (1128) through child 0; child 1 of each is the set
		// it exists with.
		while (exists.getType() == OLAPNodeTypeEnum.MDX_EXISTS)
		{
			AbstractMDXSet existsWith = (AbstractMDXSet)exists.getChild(1);
			
			if (existsWith.getType() == OLAPNodeTypeEnum.MDX_SET &&
				existsWith.getNumberChildren() == 1 &&
				existsWith.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
			{
				MDXHierInfo existsWithHierInfo = existsWith.getHierarchyInfo();
				MDXHierInfo tNodeHierInfo = ((AbstractMDXSet)tNode.getChild(1)).getHierarchyInfo();
				
				// Only a single current-member set (1076) on the same hierarchy as the context is
				// replaced; anything else gets a new EXISTS wrapped around it.
				if (existsWithHierInfo.getNumProjectedHierarchies() == 1 &&
					existsWithHierInfo.getProjectedHierarchy(0) == tNodeHierInfo.getProjectedHierarchy(0))
				{
					exists.exchangeChildNode(existsWith, 
						nf.deepCopyNode(tNode.getChild(1)));
					return;
				}
			}

			exists = exists.getChild(0);
		}
		
		
		// The context node is by design an EXISTS
		exists = nf.createNode(OLAPNodeTypeEnum.MDX_EXISTS);
		// The new EXISTS is placed over the original child, so the chain walked above ends up
		// below the new node.
		node.getChild(0).insertParent(exists);
		exists.addChild(nf.deepCopyNode(tNode.getChild(1)));
	}

	/**
	 * Check if a set needs to be put in the context of another set
	 * @param node the set
	 * @param context the context
	 * @param sb receives the reason when no context is needed; may be null
	 * @return if the set is not in the context then return true, false otherwise
	 */
	
	public static boolean setNeedsContext(AbstractMDXSet node, AbstractMDXNode context, StringBuilder sb)
	{
		MDXHierInfo contextHierInfo = context.getHierarchyInfo();
		// The context must project exactly one hierarchy; any other count is an internal error.
		if (contextHierInfo.getNumProjectedHierarchies() != 1)
			node.throwInternalError("Second child projects more than one hierarchy."); //$NON-NLS-1$
		MDXLevelInfo projectedLevelInfo = node.getLevelInfo();
		MDXHierInfo projectedHierInfo = projectedLevelInfo.getHierarchyInfo();

		IHierarchy contextHierarchy = contextHierInfo.getProjectedHierarchy(0);
		if (projectedHierInfo.projectsHierarchy(contextHierarchy))
		{
			if (sb != null)
				sb.append("The node already projects the hierarchy " + contextHierarchy.getName()); //$NON-NLS-1$
			return false;
		}
		// Context is needed only when the set projects a different hierarchy of the same dimension
		// as the context.
		if (!projectedHierInfo.projectsSameDimensionDiffHierarchy(contextHierarchy))
		{
			if (sb != null)
				sb.append("The node does not project the dimension " + contextHierarchy.getDimension().getName()); //$NON-NLS-1$
			return false;
		}
		// is there a non-root member projected?
		boolean projectsNonRootLevel = false;
		for (IHierarchy projHier : projectedHierInfo.getProjectedHierarchies())
		{
			if (projHier.getDimension() == contextHierarchy.getDimension() &&
				!projectedLevelInfo.getLowestProjectedLevel(projHier).isRootLevel())
			{
				projectsNonRootLevel = true;
				break;
			}
		}
		
		// A set projecting only root-level members of that dimension is unaffected by the context.
		if (!projectsNonRootLevel)
		{
			if (sb != null)
				sb.append("The node does not project non-root members from the dimension " + //$NON-NLS-1$
						contextHierarchy.getDimension().getName());

			return false;
		}

		// Is there a nested set that needs this context
		if (node.getChild(0).isOfTypes(typesNeedContext))
		{
			// We can add the context to the child instead
			if (sb != null)
				sb.append("The conext will be added to the child node"); //$NON-NLS-1$

			return false;
		}
		
		if (node.getChild(0).isOfTypes(new int[] {
				OLAPNodeTypeEnum.MDX_EXISTS,
				OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT }))
		{
			// Walks the EXISTS and context chain; finding the same context expression at child 1
			// means it was already added, which keeps this rule from applying twice.
			for (IXQEQueryNode exists = node.getChild(0);
				 exists.isOfTypes(
					new int[] {
						OLAPNodeTypeEnum.MDX_EXISTS,
						OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT });
				 exists = exists.getChild(0))
			{
				if (exists.getChild(1).isSameExpression(context, false))
				{
					// Context has already been added to this node
					if (sb != null)
						sb.append("The conext has already beeen added to this node"); //$NON-NLS-1$

					return false;
				}
			}
		}

		// A set holding a single calculated member reference needs no context
		AbstractMDXNode child = (AbstractMDXNode)node.getChild(0);
		// A set that only wraps one calculated member reference (1013) is handled by
		// AddCalculationContextToCalculatedMember instead.
		if (child.getType() == OLAPNodeTypeEnum.MDX_SET && child.getNumberChildren() == 1 &&
			child.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
		{
			if (sb != null)
				sb.append("Adding context to a calculated member is not required"); //$NON-NLS-1$
			return false;
		}
		
		return true;
	}

	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		TNodeYukonCalculationContext tNode =
			(TNodeYukonCalculationContext)node.getAncestorOfType(
				OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT);
		
		if (tNode == null)
		{
			traceNodeCondition(false,
				"The node does not have an ancestor TNodeYukonCalculationContext node.", //$NON-NLS-1$
				trace);
			return false;
		}

		StringBuilder sb = new StringBuilder();
		// The reason written to sb is not traced; the trace records only the generic message.
		if (!setNeedsContext((AbstractMDXSet)node, (AbstractMDXNode)tNode.getChild(1), sb))
		{
			traceNodeCondition(false, "No descendant set nodes require context.", //$NON-NLS-1$
				 trace);
			return false;
		}

		traceNodeCondition(true, "The conext must be added to this node.", //$NON-NLS-1$
				trace);

		return true;
	}
}
