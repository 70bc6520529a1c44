package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;

/**
 * When a set projects a hierarchy of a dimension whose other hierarchy is projected in the outer
 * context, this transformation places the set into that context by wrapping its child in an EXISTS
 * with the current member of the context hierarchy.
 *
 */

final public class AddContextForNestedHierarchies
		extends
			YukonTransformation
{
	/**
	 * Unlike the calculation-context rules, this list also includes 1057, whose projected
	 * hierarchies are taken from its child set.
	 */
	int[] typesNeedContext = { OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
			OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_ORDER,
			OLAPNodeTypeEnum.MDX_GENERATE };

	public static final String PROP_BOOLEAN_YUKON_NESTED_CONTEXT_ADDED = "yukonNestedContextAdded"; //$NON-NLS-1$
	

	/**
	 * The Constructor
	 */
	public AddContextForNestedHierarchies()
	{
		mName = "Add Context For Nested Hierarchies."; //$NON-NLS-1$

		mPassNumbers = new int[] { 44 };
		mTypes = typesNeedContext;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQENodeFactory nf = env.getNodeFactory();
		AbstractMDXNode boundary = (AbstractMDXNode)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		AbstractMDXSet set = (AbstractMDXSet)node;
		// The context is computed relative to the nearest 1005 ancestor, which bounds how far
		// outward the search goes.
		MDXHierInfo contextHierInfo = set.getContextHierarchyInfo(boundary);

		// projected outer hierarchies are of the child set
		MDXHierInfo projectedHierInfo;
		if (node.getType() == OLAPNodeTypeEnum.MDX_GENERATE)
		{
			projectedHierInfo = ((AbstractMDXSet)set.getChild(0)).getHierarchyInfo();
		}
		else
		{
			projectedHierInfo = set.getHierarchyInfo();
		}

		for (Iterator<IHierarchy> contextIt = contextHierInfo.getProjectedHierarchies().iterator(); contextIt
				.hasNext();)
		{
			IHierarchy contextHier = contextIt.next();

			// One EXISTS with the current member is added for each context hierarchy that shares a
			// dimension with the set but is not itself projected; several qualifying hierarchies
			// produce nested EXISTS nodes.
			if (!projectedHierInfo.projectsHierarchy(contextHier))
			{
				if (projectedHierInfo.projectsSameDimensionDiffHierarchy(contextHier))
				{
					IXQEQueryNode exists = nf.createNode(OLAPNodeTypeEnum.MDX_EXISTS);
					IXQEQueryNode currentMember = MDXBuilder.buildMDXCurrentMemberExpr(nf, contextHier);
					IXQEQueryNode mdxSet = nf.createNode(OLAPNodeTypeEnum.MDX_SET);
					mdxSet.addChild(currentMember);

					set.getChild(0).insertParent(exists);

					exists.addChild(mdxSet);
				}
			}
		}
		
		// The marker stops passesNodeCondition from choosing this node again, even when no EXISTS
		// was added.
		node.setPropertyValue(PROP_BOOLEAN_YUKON_NESTED_CONTEXT_ADDED, Boolean.TRUE);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// A null MDXQuery ancestor is treated as hierarchy relationships not yet being applied.
		if (mdxQuery != null && node.getPropertyValue(PROP_BOOLEAN_YUKON_NESTED_CONTEXT_ADDED) == null)
		{
			if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_EXISTS)
			{
				traceNodeCondition(false, "The context has already been added to the node.", trace);
				return false;
			}

			// Context goes on the innermost qualifying set, so a parent whose children qualify is
			// skipped.
			if (node.getChildrenOfTypesOrdered(typesNeedContext).length > 0)
			{
				traceNodeCondition(false,
					"The context will be added to a child node, this node can be skipped.", trace);
				return false;
			}
			
			if (node.isOfCategory(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION))
			{
				MDXHeadTailFunction hd = (MDXHeadTailFunction) node;
				if (hd.getHeadSuppression())
				{
					// EXISTS context was already applied for this HEAD suppression node
					traceNodeCondition(false,
						"This node is used for HEAD suppression, so EXISTS context has already been applied.", 
						trace);
					return false;
				}
			}

			AbstractMDXNode boundary = (AbstractMDXNode)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

			// Get the levelinfo' 
			AbstractMDXSet set = (AbstractMDXSet)node;
			MDXLevelInfo contextLevelInfo = set.getContextLevelInfo(boundary);

			// projected outer hierarchies are of the child set
			MDXLevelInfo setLevelInfo;
			if (node.getType() == OLAPNodeTypeEnum.MDX_GENERATE)
			{
				setLevelInfo = ((AbstractMDXSet)set.getChild(0)).getLevelInfo();
			}
			else
			{
				setLevelInfo = set.getLevelInfo();
			}

			for (Iterator<IHierarchy> contextIt = contextLevelInfo.getHierarchyInfo().getProjectedHierarchies()
					.iterator(); contextIt.hasNext();)
			{
				IHierarchy contextHierarchy = contextIt.next();

				// A count of 0 means the context projects no levels for this hierarchy, so it
				// cannot constrain the set.
				int lowestLevel = contextLevelInfo.getNumProjectedLevels(contextHierarchy);

				// Skip contexts for root members
				if (lowestLevel == 0 || contextLevelInfo.getLowestProjectedLevel(contextHierarchy).isRootLevel())
					continue;

				for (Iterator<IHierarchy> nodeIt = setLevelInfo.getHierarchyInfo().getProjectedHierarchies()
						.iterator(); nodeIt.hasNext();)
				{
					IHierarchy projectedHierarchy = nodeIt.next();

					// If contextHierarchy is not the same but a nested dimension
					// of a non root level is projected for it
					// then it is required to have context of contextHierarchy applied
					if (!contextHierarchy.equals(projectedHierarchy) &&
						contextHierarchy.getDimension().equals(projectedHierarchy.getDimension()) &&
						!setLevelInfo.getHierarchyInfo().projectsHierarchy(contextHierarchy))
					{
						// Check if the lowest level of the projected Hierarchy is the root
						// of the projected hierarchy
						if (setLevelInfo.getLowestProjectedLevel(projectedHierarchy).isRootLevel())
							continue;

						// Skip when a crossjoin in the child already holds a single member
						// of the context hierarchy
						IXQEQueryNode crossjoin = set.getChild(0);
						// Walks the right spine of the crossjoins (child 1). Breaking out with a
						// 1030 node still in hand means a left operand already holds the current
						// member of the context hierarchy.
						while (crossjoin.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
						{
							IXQEQueryNode firstChild = crossjoin.getChild(0);
							if (firstChild.getType() == OLAPNodeTypeEnum.MDX_SET &&
								firstChild.getNumberChildren() == 1 &&
								firstChild.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
							{
								AbstractMDXMember setChild = (AbstractMDXMember)firstChild.getChild(0);

								if (setChild.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER &&
									setChild.getHierarchy() == contextHierarchy)
								{
									break;
								}
							}

							crossjoin = crossjoin.getChild(1);
						}

						// The walk stopped early on a matching crossjoin, so the context is
						// already present and this hierarchy pair is skipped.
						if (crossjoin.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
						{
							continue;
						}

						traceNodeCondition(true,
							"Outer nested hierarchies from the same dimension must be put in context.",
							trace);
						return true;
					}
				}
			}
			
			traceNodeCondition(false,
					"There are no outer nested hierarchies from the same dimension.", trace);
				return false;
		}
		
		traceNodeCondition(false,
				"Hierarchy relationships have not been applied yet.", trace);
		return false;
	}
}
