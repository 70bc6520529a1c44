package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToProjectedMeasure;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.slicer_detailfilter.application.DFSLAggrUtil;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SFUtil {
	//private constructor to avoid objects creation of this class
	private SFUtil() {
		
	}

	/**
	 * Property key that holds a summary filter id (an Integer) on condition expressions, or -1 for
	 * a combined condition.
	 */
	public static final String SUMMARY_FILTER_CONDITION = "summaryFilterCondition";
	public static final String POST_SUMMARY_FILTER_MEASURE = "postSummaryFilterMeasure";
	public static final String PRE_SUMMARY_FILTER_MEASURE = "preSummaryFilterMeasure";
	private static final String INVALID_POST_SUMMARY_FILTER_MEASURE = "Invalid Post Summary Filter Measure Expression.";
    public final static String PROP_DISTRIBUTED = "SummaryFilterDistributed";

	/**
	 * Counts the edges that project at least one non-measure hierarchy. It returns 0 for a query
	 * with no edges.
	 */
	public static int getNumEdgesThatProjectNonMeasureHierachies(MDXQuery mdxQuery) {
		int result = 0;
		MDXEdge[] edges = mdxQuery.getEdges();
		for(int i=0; i<edges.length; i++) {
			MDXHierInfo hierInfo = edges[i].getHierarchyInfo();
			if(hierInfo.getNumberOfNonMeasureHierarchiesProjected() > 0) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * The innermost sets of the edge that project details, for each non-measure hierarchy the
	 * edge projects (see DFSLAggrUtil.getGroupNestDetailSets); empty when the edge projects no
	 * details.
	 */
	public static AbstractMDXSet[] getProjectedDetails(MDXEdge edge) {
		List<AbstractMDXSet> result = new ArrayList<AbstractMDXSet>();
		MDXHierInfo hierInfo = edge.getHierarchyInfo();
		for (int i = 0; i < hierInfo.getNumProjectedHierarchies(); i++) {
			IHierarchy hierarchy = hierInfo.getProjectedHierarchy(i);
			if (hierarchy.getDimension().isMeasuresDimension()) {
				continue;
			}
			for (AbstractMDXSet set : DFSLAggrUtil.getGroupNestDetailSets(edge, hierarchy)) {
				if (!result.contains(set)) {
					result.add(set);
				}
			}
		}
		return result.toArray(new AbstractMDXSet[result.size()]);
	}

	/**
	 * Counts the edges that project details. It returns 0 for a query with no edges.
	 */
	public static int getNumEdgesThatProjectDetails(MDXQuery mdxQuery) {
		int result = 0;
		MDXEdge[] edges = mdxQuery.getEdges();
		for (int i = 0; i < edges.length; i++) {
			if (getProjectedDetails(edges[i]).length != 0) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Adds aggregates to any condition value expression operands that are context dependent (have a projected level)
	 * @param env
	 * @param set
	 * @param condition
	 * @param applyLockOnRemoveNonDetailSets
	 * @param unbalancedSet
	 * @param tNode
	 */
	public static void aggrCtxtDepValExprCondOperands(PlanningEnvironment env,
			AbstractMDXSet set, AbstractMDXBooleanExpression condition, boolean applyLockOnRemoveNonDetailSets
			,AbstractMDXSet unbalancedSet, TNodeApplySummaryFilterToSet tNode) {
		XQENodeFactory factory = env.getNodeFactory();

		boolean enableLockOnRemoveNonDetailSets = true;

		//condition value expr operands
		List<AbstractMDXValueExpression> valueExprOperands = condition.getContextDependentValueExpressionConditionOperands();
		//if we have one or more than one value expr operands that are context dependent
		//we need a separate deep copy of the set. this is managed with this boolean
		boolean copySet = false;
		boolean copyUnbalancedSet =false;
		for(AbstractMDXValueExpression valueExpr : valueExprOperands) {
            IXQEQueryNode cogMDXAggregate = factory.createNode(OLAPNodeTypeEnum.COGMDX_AGGREGATE, tNode);
			//created new aggregate node is the parent of the value expression node
			valueExpr.insertParent(cogMDXAggregate);

			//the first value expr operand takes the set itself
			//every further operand gets a deep copy of the set
			if(!copySet) {
				// The original set is consumed by the first aggregate. A second operand that
				// reused it would move the node, so each later operand gets a deep copy instead.
				cogMDXAggregate.addChild(set, 0);
				copySet=true;
			} else {
				cogMDXAggregate.addChild(factory.deepCopyNode(set), 0);
			}

            // The set is wrapped in a new group node (type 1139) inside the aggregate. This is the
            // node that the lock below protects.
            cogMDXAggregate.getChild(0).insertParent(factory.createNode(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS, tNode));

			//lock this group node against removal in query planning
			if (applyLockOnRemoveNonDetailSets && enableLockOnRemoveNonDetailSets) {
                // The lock is enabled at most once per call, even when there are several operands.
                env.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
				enableLockOnRemoveNonDetailSets = false;
			}

			//with unbalanced groupings we need to treat them differently.
			//if our condition does not match any detail members for an unbalanced hierarchy
			//then we should return the result value for that unbalanced set directly.
			// so the operand becomes IIF(Count(set) > 0, Aggregate(set), Aggregate(unbalancedSet))
			// if we match no records for set then the unbalanced aggregate is returned
			if(unbalancedSet !=null) {
				IXQEQueryNode aggrParent= cogMDXAggregate.getParent();
				int position = aggrParent.getPositionOfChild(cogMDXAggregate);
				// The IIF replaces the aggregate at the same child position in its parent, so the
				// operand order of the condition is kept.
				MDXNumericIIF mdxNumericIIF = (MDXNumericIIF)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF, tNode);
				//create mdx count function to determine existance of records  - > 0
				MDXCount mdxCount = (MDXCount)factory.createNode(OLAPNodeTypeEnum.MDX_COUNT);
				// Count works on its own deep copy, because the aggregate still owns the set.
				mdxCount.addChild(factory.deepCopyNode(set));
				MDXComparisonOperator gtExpr = MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount, MDXBuilder.buildMDXNumericConstant(factory, 0));
				mdxNumericIIF.addChild(gtExpr);
                IXQEQueryNode unbalancedAggregate = factory.createNode(OLAPNodeTypeEnum.COGMDX_AGGREGATE, tNode);
				// As with set, the unbalanced set itself goes to the first IIF and deep copies go
				// to the later ones.
				if(!copyUnbalancedSet) {
					unbalancedAggregate.addChild(unbalancedSet, 0);
					copyUnbalancedSet=true;
				} else {
					unbalancedAggregate.addChild(factory.deepCopyNode(unbalancedSet), 0);
				}
				//if count is greater than zero use the cogMDXAggregate value, else
				// the unbalancedAggregate
				mdxNumericIIF.addChild(cogMDXAggregate.detach());
				mdxNumericIIF.addChild(unbalancedAggregate);
				//put the IIF where the aggregate was in the execution tree
				aggrParent.addChild(mdxNumericIIF, position);
			}

		}
	}

	/**
	 * For all of the context dependent value expression operands add context tuples
	 * that restrict expressions to the context (projected levels) of the scoped levels
	 * @param factory
	 * @param mdxQuery
	 * @param condition
	 * @param contextLevels
	 */
	public static void addCtxtForCtxtDepValExprCondOperands(IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXBooleanExpression condition
			, List<MDXLevelInfo> contextLevels) {

		//if there are no context use only defaults
		if (contextLevels.isEmpty())
		{	return;
		}

		//condition value expr operands
		List<AbstractMDXValueExpression> valueExprOperands = condition.getContextDependentValueExpressionConditionOperands();
		for (Iterator<AbstractMDXValueExpression> it = valueExprOperands.iterator(); it.hasNext();) {
			MDXTuple mdxTuple = null;
			AbstractMDXValueExpression valueExpr = it.next();
			//a value tuple already holding a tuple is extended directly
			if(valueExpr.getType() == OLAPNodeTypeEnum.MDX_VALUE && valueExpr.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
				mdxTuple = (MDXTuple)valueExpr.getChild(0);
			} else {
				//create an MDXTuple and replace this value expression
				mdxTuple = (MDXTuple)factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
				//a new value tuple node becomes the immediate parent of the tuple
				valueExpr.exchange(mdxTuple, false);
				mdxTuple.insertParent(factory.createNode(OLAPNodeTypeEnum.MDX_VALUE));
				//create a calculated measure
	            MDXCalculatedMemberReference cm =
	                MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, mdxQuery.getMeasuresHierarchy(),
	                        "_SF",
	                        valueExpr,
	                        SolveOrderUtil.getCubeCalcSolveOrder());
	            //place the calculated measure into the tuple
	            mdxTuple.addChild(cm);
			}
			//for each hierachy add a current member expression to the tuple
			for (MDXLevelInfo contextLevel : contextLevels) {
				// Only the first projected hierarchy of each context level is used for its
				// current-member entry.
				IHierarchy contextHierarchy = contextLevel.getHierarchyInfo().getProjectedHierarchy(0);
				mdxTuple.addChild(MDXBuilder.buildMDXCurrentMemberExpr(factory, contextHierarchy, contextLevel.getHighestProjectedLevel(contextHierarchy)));
				
			}
		}
	}

	/**
	 * Flags every CogMDXGroup that is a projected descendant of the set
	 * to project its details only.
	 * @param set
	 */
	public static void setProjectDetailsOnlyOnCogMDXGroups(AbstractMDXSet set) {
        IXQEQueryNode[] cogMDXGroupNodes = set.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
		for(int i=0; i < cogMDXGroupNodes.length; i++) {
			CogMDXGroup cogMDXGroup = (CogMDXGroup) cogMDXGroupNodes[i];
			if(set.isProjectedDescendant(cogMDXGroup)) {
				cogMDXGroup.setProjectDetailsOnly();
			}
		}
	}

	/**
	 * Removes from the aggregation set every CogMDXGroup that projects the scoped item's hierarchy
	 * only at levels above the scoped item's lowest projected level, and returns the resulting
	 * set. It may return a different node than it was given, or null when a root group had no
	 * child left.
	 */
	public static AbstractMDXSet removeSetFromAncestorLevels(AbstractMDXSet aggrSet, TNodeApplySummaryFilterToSet tNode) {
		IXQEQueryNode[] groups = aggrSet.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
		//levels of the scoped item, without calculation levels
		MDXLevelInfo scopedItemLevelInfo = ((AbstractMDXSet)tNode.getChild(0)).getLevelInfo();
		IHierarchy scopedItemHier = scopedItemLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		// Calculation levels are stripped from both the scoped item and each group before the
		// level indexes are compared, so calculated levels never decide whether a group is
		// removed.
		scopedItemLevelInfo.removeCalculationLevels(scopedItemHier);
		for (IXQEQueryNode group: Arrays.asList(groups)) {
			CogMDXGroup aGroup = (CogMDXGroup)group;
			MDXLevelInfo groupLeveInfo = ((AbstractMDXSet)aGroup.getChild(0)).getLevelInfo();
			groupLeveInfo.removeCalculationLevels(scopedItemHier);
			//if we project members from same hierarchy above the scoped item's levels
			if( groupLeveInfo.getHierarchyInfo().projectsHierarchy(scopedItemHier)
					&& groupLeveInfo.getNumProjectedLevels(scopedItemHier) > 0
					&& groupLeveInfo.getHighestProjectedLevel(scopedItemHier).getIndex() <
							scopedItemLevelInfo.getLowestProjectedLevel(scopedItemHier).getIndex())
			{
				// The child set is detached before the group is extracted, so the group node
				// leaves the tree without its set.
				aGroup.detachChild(0);
				//if the group has a parent remove the group node itself
				if( aGroup.getParent() != null )
				{	aGroup.extract();

				}
				//if the group is the root replace aggrSet
				//with just group's child
				else
				{	if( aGroup.getNumberChildren()>0 )
					{	aggrSet = (AbstractMDXSet)(aGroup.getChild(0)).detach();
					}
					else
					{	aggrSet = null;
					}
				}
			}
		}
		return aggrSet;
	}


	/**
	 * Cross joins a deep copy of each opposite edge set onto the aggregation set, left to right,
	 * and returns the new root. With a null aggrSet the first copy becomes the set. With no
	 * opposite edge sets the input is returned unchanged, even when it is null.
	 */
	public static AbstractMDXSet applyOppositeEdgeTransformation(
			PlanningEnvironment env, TNodeApplySummaryFilterToSet tNode, AbstractMDXSet aggrSet ) {

		XQENodeFactory factory = env.getNodeFactory();
		
		//add the projected sets from opposite edges
		AbstractMDXSet[] oppositeEdgeSets = tNode.getOppositeEdgeSets();
		for (int i = 0; i < oppositeEdgeSets.length; i++) {
			AbstractMDXSet oppositeEdgeSet = (AbstractMDXSet)factory.deepCopyNode(
					oppositeEdgeSets[i]);
			//use the current agg set as the left side of cross join
			//and the opposite edge as the right
			//if no filter on actual measure then we have a null aggrSet
			if( aggrSet == null )
			{
				aggrSet = oppositeEdgeSet;
			}
			else
			{	MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
				mdxCrossjoin.addChild(aggrSet);
				// aggrSet is reassigned after the old set is added as the left child, so that each
				// further opposite edge set nests the previous cross join. For sets A, B, C the
				// result is Crossjoin(Crossjoin(A,B),C).
				aggrSet=mdxCrossjoin;
				mdxCrossjoin.addChild(oppositeEdgeSet);
			}
		}
		return aggrSet;
	}
	
	/**
	 * Replaces the base measure with the calculated measure. The base measure's decoration, or
	 * failing that the decoration of its enclosing group, is swapped for a calculation decoration
	 * that decorationMap caches. The cache means several measures that share one decoration share
	 * one replacement node.
	 */
	public static void replaceProjectedBaseMeasureWithPostSummaryFilterCalculatedMeasure(BaseMember baseMeasure
			, MDXCalculatedMemberReference calculatedMeasure, IXQENodeFactory factory) {
		replaceProjectedBaseMeasureWithPostSummaryFilterCalculatedMeasure(baseMeasure, calculatedMeasure, factory,
				new HashMap<OLAPHierarchyDecoration, OLAPHierarchyCalculationDecoration>());
	}

	public static void replaceProjectedBaseMeasureWithPostSummaryFilterCalculatedMeasure(BaseMember baseMeasure
			, MDXCalculatedMemberReference calculatedMeasure, IXQENodeFactory factory, Map<OLAPHierarchyDecoration, OLAPHierarchyCalculationDecoration> decorationMap) {
		//replace decoration
		OLAPHierarchyDecoration origDeco = (OLAPHierarchyDecoration)baseMeasure.getPropertyValue(
				"olapDecorationRef");
		CogMDXGroup group = null;
		if(origDeco == null)
		{	group = (CogMDXGroup)baseMeasure.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
			if( group!=null )
			{
				origDeco =
					(OLAPHierarchyDecoration)group.getPropertyValue("olapDecorationRef");
				
			}
		}
		if (origDeco != null) {
			OLAPHierarchyCalculationDecoration newDecoNode = decorationMap.get(origDeco);
			if (newDecoNode == null) {
				newDecoNode = (OLAPHierarchyCalculationDecoration) factory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL);
				newDecoNode.setRSAPIRowsetProperty(origDeco.getRSAPIRowsetProperty());
				newDecoNode.setDataItemProperty(origDeco.getDataItemProperty());
				if (origDeco.getIsGroupedDecoration()) {
					newDecoNode.setIsGroupedDecoration(true);
				}
				newDecoNode.updateAssociatedDecorations(origDeco);
				origDeco.exchange(newDecoNode, true);
				decorationMap.put(origDeco, newDecoNode);
			}
			calculatedMeasure.addOlapDecorationRef(newDecoNode);
			// The group is only repointed to the new decoration when it projects exactly one
			// tuple. Otherwise the group's decoration also covers other members.
			if( group!=null
					&& ((AbstractMDXSet)group.getChild(0)).getNumberOfProjectedTuples() ==1 )
			{	group.setPropertyValue("olapDecorationRef", newDecoNode);
			}
		}

		//Add caption and name properties
		calculatedMeasure.getDefinition().setPropertyValue("v5Caption", baseMeasure.getMember().getCaptionValue().getString());
		calculatedMeasure.getDefinition().setPropertyValue("v5Name", baseMeasure.getMember().getV5UniqueName());
		
		calculatedMeasure.setRollupAggregate(baseMeasure.getRollupAggregate());
		// Caption, name and rollup are read from baseMeasure before the exchange removes it from
		// the tree.
		baseMeasure.exchange(calculatedMeasure, true);
	}
	
	/**
	 * Attaches the summary filter id and scoped level to every projected measure, and to
	 * unprojected measures that are used under a detail summary or count. Measures get an existing
	 * or new apply-to-measure node (type 1175) for this.
	 */
	protected static void flagApplySummaryFilterToProjectedMeasures(IXQENodeFactory factory, MDXQuery mdxQuery
			,Integer summaryFilterID, MDXLevelInfo scopedLevel, AbstractMDXBooleanExpression sfCondition) {
		//flag the sf condition expressions with the sf Id
		sfCondition.setPropertyValue(SUMMARY_FILTER_CONDITION, summaryFilterID);
		//iterate over each projected measure gathering summary filter ids and scoped levels
		List<AbstractMDXMember> measures = mdxQuery.collectMeasures();
		for(AbstractMDXMember measure: measures) {
			//skip measures not projected on an edge unless they are used within a detail summary
			MDXEdge edge = (MDXEdge) measure.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
			boolean isWithinDetailSummary = false;
			if(edge == null || !edge.isProjectedDescendant(measure)) {
				//check if this is used with a detail summary, if so always apply to it
				//the measure will have a decoration, but is not projected in this situation
				//because it is always filtered
				if(((AbstractMDXNode)measure.getParent()).isValueExpressionOperand()) {
					// The summary function is expected three levels above the measure when the
					// measure's parent is a value expression operand.
					IXQEQueryNode summaryFn = measure.getParent().getParent().getParent();
					if(summaryFn.isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION) && ((MDXSummaryFunction) summaryFn).isWithinDetailCalc()) {
						isWithinDetailSummary = true;
					}
					if(summaryFn.isOfCategory(OLAPNodeTypeEnum.MDX_COUNT) && ((MDXCount) summaryFn).isWithinDetailCalc()) {
						isWithinDetailSummary = true;
					}
				}

				if(!isWithinDetailSummary) {
					continue;
				}
			}

			CogMDXSummaryFilter cogMDXSummaryFilter =(CogMDXSummaryFilter)factory.getNodeIndex().getNodeByID(summaryFilterID);
			// throwInternalError is expected not to return. If it did return, the next line would
			// dereference null.
			if (cogMDXSummaryFilter == null)
				mdxQuery.throwInternalError("Unable to find summary filter id:"+summaryFilterID);
            // A filter whose value is a single-member tuple equal to this measure, as in SF
            // [sales] > 50, needs no per-measure application, so the measure is skipped.
            if(cogMDXSummaryFilter.getChild(0).getType() == OLAPNodeTypeEnum.MDX_NOT
                    && cogMDXSummaryFilter.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_IS_EMPTY) {
                IXQEQueryNode value = cogMDXSummaryFilter.getChild(0).getChild(0).getChild(0);
                //if this is just a single member that matches the measure name then let it happen
                //we do not need to filter as this is the same as having   SF [sales] > 50
                if(value.getType() == OLAPNodeTypeEnum.MDX_VALUE && value.getNumberChildren() == 1
                        && value.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
                    MDXTuple mdxTuple = (MDXTuple) value.getChild(0);
                    if (mdxTuple.getNumberChildren() == 1 && measure.isSameExpression(mdxTuple.getChild(0))) {
                        continue;
                    }
                }
            }

			TNodeApplySummaryFilterToProjectedMeasure tnodeApplySFToMeasure = null;
			//we should not have the same node with two parents with the same summary filter ID - so we should only have one
			//in most cases the measure will have the same parent
			tnodeApplySFToMeasure = (TNodeApplySummaryFilterToProjectedMeasure)measure.getAncestorOfType(OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET);

			if(tnodeApplySFToMeasure == null) {
				tnodeApplySFToMeasure = (TNodeApplySummaryFilterToProjectedMeasure) factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET);
				measure.insertParent(tnodeApplySFToMeasure);
			}
			tnodeApplySFToMeasure.addSummaryFilterID(summaryFilterID, scopedLevel);
		}
	}

	/**
	 * Builds one condition from every summary filter id on the tnode. Each matching condition is
	 * deep copied, given context, has its id property removed, and is ANDed left to right. The
	 * result is tagged with -1 to mark a combined condition.
	 */
	public static AbstractMDXBooleanExpression buildSingleSummaryFilterConditionExpression(IXQENodeFactory factory, MDXQuery mdxQuery
			, TNodeApplySummaryFilterToProjectedMeasure tnode) {
		//gather all conditions
		List<IXQEQueryNode> conditions = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION, true);
		List<AbstractMDXBooleanExpression> sfConditionList = new ArrayList<AbstractMDXBooleanExpression>();
		for(Integer sfID: tnode.getSummaryFilterIDs().keySet()) {
			for(IXQEQueryNode conditionExpr: conditions) {
				//find matching condition
				if(SFUtil.isMatchingSummaryFilterCondition((AbstractMDXBooleanExpression) conditionExpr, sfID)) {
					AbstractMDXBooleanExpression aCondition = (AbstractMDXBooleanExpression)factory.deepCopyNode(conditionExpr);
					//add context
					SFUtil.addCtxtForCtxtDepValExprCondOperands(factory, mdxQuery
							, aCondition, tnode.getSummaryFilterIDs().get(sfID));
					sfConditionList.add(aCondition);
					// Only the first condition found for each id is used.
					break;
				}
			}
		}
		if(sfConditionList.isEmpty()) {
			// An empty list must stop here, because it.next() below would otherwise throw
			// NoSuchElementException.
			tnode.throwInternalError("Can not find summary filte condition in the query.");
		}
		//since we are associating more than one summary filter we need to return a single condition
		//so bind these together with a boolean expression using an MDX And
		AbstractMDXBooleanExpression result = null;
		Iterator<AbstractMDXBooleanExpression> it = sfConditionList.iterator();
		AbstractMDXBooleanExpression aCondition = it.next();
		// The id is removed from each copy so that the copies are not later taken for the original
		// per-filter conditions.
		aCondition.removeProperty(SFUtil.SUMMARY_FILTER_CONDITION);
		result = aCondition;
		while(it.hasNext()) {
			aCondition = it.next();
			aCondition.removeProperty(SFUtil.SUMMARY_FILTER_CONDITION);
			result = MDXBuilder.buildMDXAndExpr(factory, result, aCondition);
		}
		//add our special value that indicates we have a combined expression from more than one SF
		result.setPropertyValue(SUMMARY_FILTER_CONDITION, -1);
		return result;
	}
	
	public static boolean isMatchingSummaryFilterCondition(AbstractMDXBooleanExpression node, Integer summaryFilterID) {
		Integer sfID = (Integer)node.getPropertyValue(SUMMARY_FILTER_CONDITION);
		if(sfID != null && sfID.equals(summaryFilterID)) {
			return true;
		}
		return false;
	}

	public static boolean isSummaryFilterCondition(AbstractMDXBooleanExpression node) {
		Integer sfID = (Integer)node.getPropertyValue(SUMMARY_FILTER_CONDITION);
		if(sfID != null) {
			return true;
		}
		return false;
	}

	/**
	 * For a calculated member reference (type 1013) the flag is stored on its definition, not on
	 * the reference. The matching getter reads it from the same place.
	 */
	public static void setPostSummaryFilterMeasureFlag(IXQEQueryNode node) {
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
			((MDXCalculatedMemberReference) node).getDefinition().setPropertyValue(POST_SUMMARY_FILTER_MEASURE, Boolean.TRUE);
		} else {
			node.setPropertyValue(POST_SUMMARY_FILTER_MEASURE, Boolean.TRUE);
		}
	}
	
	public static boolean isPostSummaryFilterMeasure(IXQEQueryNode node) {
		Boolean result = null;
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
			result = (Boolean)((MDXCalculatedMemberReference) node).getDefinition().getPropertyValue(POST_SUMMARY_FILTER_MEASURE);
		} else {
			result = (Boolean)node.getPropertyValue(POST_SUMMARY_FILTER_MEASURE);
		}
		if(result != null && Boolean.TRUE == result) {
			return true;
		}
		return false;
	}

	public static void setPreSummaryFilterMeasureFlag(IXQEQueryNode node) {
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
			((MDXCalculatedMemberReference) node).getDefinition().setPropertyValue(PRE_SUMMARY_FILTER_MEASURE, Boolean.TRUE);
		} else {
			node.setPropertyValue(PRE_SUMMARY_FILTER_MEASURE, Boolean.TRUE);
		}
	}
	
	public static boolean isPreSummaryFilterMeasure(IXQEQueryNode node) {
		Boolean result = null;
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
			result = (Boolean)((MDXCalculatedMemberReference) node).getDefinition().getPropertyValue(PRE_SUMMARY_FILTER_MEASURE);
		} else {
			result = (Boolean)node.getPropertyValue(PRE_SUMMARY_FILTER_MEASURE);
		}
		if(result != null && Boolean.TRUE == result) {
			return true;
		}
		return false;
	}


	/**
	 * Returns the unique summary filter condition from a post summary filter measure expression.
	 * If there is not exactly one then an internal error is thrown.
	 * @param node
	 * @return
	 */
	public static AbstractMDXBooleanExpression getSummaryFilterConditionFromPostSummaryFilterMeasure(AbstractMDXMember node) {
		List<IXQEQueryNode> conditions = null;
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
			conditions = ((MDXCalculatedMemberReference) node).getDefinition().getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION, true);
		} else {
			conditions = node.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION, true);
		}

		ArrayList<IXQEQueryNode> result = new ArrayList<IXQEQueryNode>();
		for(IXQEQueryNode aCondition: conditions) {
			if(SFUtil.isSummaryFilterCondition((AbstractMDXBooleanExpression)aCondition)) {
				result.add(aCondition);
			}
		}
		// The internal error is expected to stop here. Otherwise result.get(0) would fail on an
		// empty list.
		if(result.size() != 1) {
			node.throwInternalError(INVALID_POST_SUMMARY_FILTER_MEASURE);
		}
		return (AbstractMDXBooleanExpression) result.get(0);
	}

	/**
	 * Returns the measure from pre summary filter measure that is used in the expression. If there is not
	 * exactly one then an internal error is thrown.
	 * @param node
	 * @return
	 */
	public static AbstractMDXMember getPreSummaryFilterMeasureFromPostSummaryFilterMeasureExpression(AbstractMDXMember node) {
		List<IXQEQueryNode> members = null;
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
			members = ((MDXCalculatedMemberReference) node).getDefinition().getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, true);
		} else {
			members = node.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, true);
		}

		ArrayList<IXQEQueryNode> result = new ArrayList<IXQEQueryNode>();
		for(IXQEQueryNode aMember: members) {
			if(SFUtil.isPreSummaryFilterMeasure(aMember)) {
				// Repeats of the first match are dropped, so one measure used several times still
				// counts as one. Only the first entry is compared, so two different measures give
				// a size of 2 and raise the error.
				if((result.isEmpty() || !result.get(0).isSameExpression(aMember))) {
					result.add(aMember);
				}
			}
		}
		if(result.size() != 1) {
			node.throwInternalError(INVALID_POST_SUMMARY_FILTER_MEASURE);
		}
		return (AbstractMDXMember) result.get(0);
	}

	
}
