package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.ast.olap.TNodeHeadCount;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.MiscellaneousUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Transformation run on groups in pass 22, top down: a non-detail summary group gets a
 * head-suppression parent whose children reference its sibling detail sets.
 */
public final class SuppressNonDetail extends Transformation
{
	// Suppressed non-detail summary group.
	private final static String PROP_SUPPRESSED_NON_DETAILS = "prop_suppressed_non_details";

	public SuppressNonDetail()
	{
		super();
		mName = "Suppress non details when all details are empty.";
		mPassNumbers = new int[] { 22 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
	}

	/**
	 * Returns the set of detail sibling group of the input non detail group given as
	 * parameter. Found sibling detail group will be nephews of the non detail group
	 * parameter. They descend from a projected descendant set of an ancestor set
	 * of the non detail group.
	 * 
	 * @param group The non detail group from which we find sibling detail groups.
	 * @return The list of sibling detail groups of the non detail group itself.
	 */
	public List<IXQEQueryNode> findDetailSiblingGroups(IXQEQueryNode group)
	{
		List<IXQEQueryNode> siblings = new ArrayList<IXQEQueryNode>();

		IXQEQueryNode parentGroup = group.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
		MDXSet set = (MDXSet) group.getAncestorOfType(OLAPNodeTypeEnum.MDX_SET);
		if (set != null)
		{
			siblings = set.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
		}
		Iterator<IXQEQueryNode> siblingsIterator = siblings.iterator();

		while (siblingsIterator.hasNext())
		{
			CogMDXGroup sibling = (CogMDXGroup) siblingsIterator.next();
			if (sibling == group)
			{
				siblingsIterator.remove();
			}
			else if (sibling.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) == parentGroup && set.isProjectedDescendant(sibling))
			{
				String detailProperty = sibling.getDetailProperty();
				if (detailProperty != null && detailProperty.equalsIgnoreCase("true"))
				{
					continue;
				}
				siblingsIterator.remove();
			}
			else
			{
				siblingsIterator.remove();
			}

		}
		return siblings;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		CogMDXGroup group = (CogMDXGroup) node;

		List<IXQEQueryNode> siblings = findDetailSiblingGroups(group);

		TNodeApplyHeadSuppression tNodeApplyHeadSuppression = (TNodeApplyHeadSuppression) nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION);
		TNodeHeadCount tCount = (TNodeHeadCount) nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_HEAD_COUNT);

		// Head count derived from projected tuples: for "eachTuple", 3 tuples give 3*2-1 = 5; for
		// "firstTuple", 3 give 4. A count of 0 or less passes through unchanged.
		int numberOfProjectedTuples = ((CogMDXGroup) node).getNumberOfProjectedTuples();
		if (numberOfProjectedTuples > 0)
		{
			// Tag types are compared by reference, so a different String instance with the same
			// text falls through and leaves the count unadjusted.
			if (((CogMDXGroup) node).getTagType() == "eachTuple")
			{
				numberOfProjectedTuples = numberOfProjectedTuples * 2 - 1;
			}
			else if (((CogMDXGroup) node).getTagType() == "firstTuple")
			{
				numberOfProjectedTuples += 1;
			}
		}

		tCount.setConstantValue(numberOfProjectedTuples);
		tNodeApplyHeadSuppression.setTNodeHeadCount(tCount);
		// The suppression node must wrap the group before the detail aliases are attached below.
		group.insertParent(tNodeApplyHeadSuppression);

		IXQEQueryNode set;
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		IXQEQueryNode edge = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

		for (IXQEQueryNode sibling : siblings)
		{
			set = sibling;

			AbstractMDXSet projectedSet = (AbstractMDXSet) set;

			int order;

			// A group with one child is replaced by that child, so the order and alias logic works
			// on the set itself.
			if (projectedSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP && projectedSet.getNumberChildren() == 1)
			{
				projectedSet = (AbstractMDXSet) projectedSet.getChild(0);
			}
			
			order = MiscellaneousUtilities.getOrderOfNodesInSubtree(edge, node, projectedSet);
			// An order of 0 means the two nodes could not be placed relative to each other in the
			// edge subtree.
			if (order == 0)
			{
				node.throwInternalError("Error finding order of nodes in tree.");
			}

			MDXSetAliasReference aliasRef = null;			
			// When the set is already an alias definition or reference, a new reference to that
			// definition is built and the order is recomputed against the set underneath it.
			if (projectedSet.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)
			{
				aliasRef = (MDXSetAliasReference)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE);
				aliasRef.setDefinition(projectedSet);
				projectedSet = (AbstractMDXSet)projectedSet.getChild(0);
				order = MiscellaneousUtilities.getOrderOfNodesInSubtree(edge, node, projectedSet);
			}
			else if (projectedSet.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE)
			{
				MDXSetAliasDefinition aliasDef = ((MDXSetAliasReference)projectedSet).getDefinition();
				aliasRef = (MDXSetAliasReference)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE);
				aliasRef.setDefinition(aliasDef);
				projectedSet = (AbstractMDXSet)aliasDef.getChild(0);
				order = MiscellaneousUtilities.getOrderOfNodesInSubtree(edge, node, projectedSet);
			}
			else
			{
				aliasRef = MDXBuilder.buildMDXSetAlias(nodeFactory, mdxQuery, projectedSet);
			}

			// Depending on the order of the detail relative to the group, either reference the
			// alias under the suppression or move the alias definition itself under it.
			if (order > 0)
			{
				tNodeApplyHeadSuppression.addChild(aliasRef);
			}
			else
			{
				IXQEQueryNode aliasDef = projectedSet.getParent();
				aliasDef.getParent().exchangeChildNode(aliasDef, aliasRef);
				tNodeApplyHeadSuppression.addChild(aliasDef);
			}
		}
		// Marks the group so the node condition rejects it on later visits and suppression is not
		// added twice.
		group.setPropertyValue(PROP_SUPPRESSED_NON_DETAILS, true);
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		// Groups under the second child of an unbalanced compensation set are excluded; the loop
		// tolerates null entries and sets with fewer than two children.
		IXQEQueryNode[] unbalancedCompensations = node.getAncestorsOfType(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION);
		for (IXQEQueryNode unbalancedCompensation : unbalancedCompensations)
		{
			if (unbalancedCompensation != null && unbalancedCompensation.getNumberChildren() >= 2)
			{
				IXQEQueryNode secondChildOfUnbalancedCompensation = unbalancedCompensation.getChild(1);
				if (node.isAncestor(secondChildOfUnbalancedCompensation))
				{
					traceQueryCondition(status, "Group the descendant of the second child of an unbalanced compensation set and does not need suppression.", trace);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		// Check the group can be evaluated. We need to make sure the group is a non detail group.
		CogMDXGroup group = (CogMDXGroup) node;

		// Check the suppression has not already been created.
		status = group.getPropertyValue(PROP_SUPPRESSED_NON_DETAILS) == null;
		if (!status)
		{
			traceNodeCondition(status, "Non-Detail suppression already applied", trace);
			return status;
		}

		// Check we have a summary non detail group.
		String detailProp = group.getDetailProperty();
		// Only groups with detail property "false" that are not a non-detail group body value
		// qualify; a null property is rejected.
		status = detailProp != null && detailProp.equalsIgnoreCase("false") && !group.isNonDetailGroupBodyValue();
		if (!status)
		{
			traceNodeCondition(status, "Detail group does not need suppression", trace);
			return status;
		}

		// TODO: we do not support non-detail suppression when summary is in reportMode.
		status = group.getPropertyValue("treatedAsReportSummary") == null || !((Boolean) group.getPropertyValue("treatedAsReportSummary")).booleanValue();
		if (!status)
		{
			traceNodeCondition(status, "Suppression on ReporterMode summaries not supported yet.", trace);
			return status;
		}

		// Get the sibling detail groups.
		List<IXQEQueryNode> siblings = findDetailSiblingGroups(group);

		// Needs at least one detail sibling. This repeats the sibling search that apply runs
		// again.
		status = siblings.size() >= 1;
		if (!status)
		{
			traceNodeCondition(status, "Detail group has no associated detail", trace);
			return status;
		}

		// Suppression is only needed if every detail set could be empty.
		for (IXQEQueryNode sibling : siblings)
		{
			AbstractMDXSet siblingGroup = (AbstractMDXSet) sibling;
			// Every detail must be able to resolve to empty; one that cannot makes suppression
			// pointless.
			status = siblingGroup.couldResolveToEmptySet(true, false, false);
			if (!status)
			{
				traceNodeCondition(status, "Suppression not required: detail set cannot be empty", trace);
				return status;
			}
		}

		traceNodeCondition(status, "Non detail group sibling of some details, suppression will be applied", trace);

		return status;
	}
}
