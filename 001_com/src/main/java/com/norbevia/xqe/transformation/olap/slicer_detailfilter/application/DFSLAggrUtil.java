/*
 * Supports rewriting an MDX query tree so that member detail filters (MDFs) and value detail
 * filters (VDFs) are applied by reaggregating measures. The flow has four steps: find filter
 * T-nodes not yet handled, decide whether reaggregation is needed, build the aggregation set or
 * condition, and mark the nodes as applied. The decision compares level indexes of the filter set
 * with those of the projected edge detail sets, the value expressions and the calculated members.
 * The built expressions wrap an Aggregate in a numeric IIF guarded by a Count compared with 0.
 * Shared state lives in string-keyed node properties, and failures raise XQERuntimeException.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXCompleteTuple;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.MDXTupleItem;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.TNodeApplyORdMDFsOnDiffHiersToSet;
import com.norbevia.xqe.ast.olap.TNodeApplyVDFToSet;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helper holder; abstract plus a private constructor means it cannot be instantiated or
 * subclassed outside this class.
 */
public abstract class DFSLAggrUtil
{
	private DFSLAggrUtil ()
	{
	}

	/**
	 * Property keys on filter T-nodes; readers compare by reference with Boolean.FALSE/TRUE, so an
	 * absent AggregationRequired counts as required and an absent AggregationApplied counts as not
	 * yet applied.
	 */
	public static final String PROP_AGGREGATION_REQUIRED = "AggregationRequired";
	public static final String PROP_AGGREGATION_APPLIED = "AggregationApplied";

	/**
	 * Read as Boolean.TRUE by generateSingleMDFAggregationSet and buildMDFReaggregationExpression
	 * to choose the projected-set path.
	 */
	public static final String PROPERTY_AGGR_PROJECTED_SET = "AggregationProjectedSet";
	/**
	 * Holds an Integer level index read by buildMDFReaggregationExpression and passed to
	 * buildMDFReaggregationExpressionProjectedSet.
	 */
	public static final String PROPERTY_HIGHEST_AGGREGATION_LEVEL = "HighestAggregationLevel";

	public static final String PROPERTY_DFSL_AGGR_SET = "DFSLAggrSet";
	/**
	 * Set to Boolean.TRUE on the IIF returned by buildVDFReaggregationExpression and by the
	 * aggregation-set overload of buildMDFReaggregationExpression.
	 */
	public static final String PROPERTY_DFSL_AGGR_IIF = "DFSLAggrIIF";

	/**
	 * Stores a String; isMDFReadyToBeApplied requires it to be non-null.
	 */
	public static final String PROPERTY_REAGGREGATION_HOST = "reaggregationHost";
	public static final String REAGGREGATION_HOST_MEASURE  = "reaggregationHostMeasure";
	public static final String REAGGREGATION_HOST_DIMENSION_LINE = "reaggregationHostDimensionLine";
	
	/**
	 * Equals the child index that getSingleMDFAggregationSet reads the aggregation set from.
	 */
	public static final int SINGLE_MDF_REAGGREGATION_SET_CHILD_INDEX 	= 1;

	/**
	 * Returns the first child of the query's dimension line, cast to a tuple. When the query has
	 * no dimension line, one holding an empty tuple is created and attached first, so callers
	 * always get a tuple to add members to.
	 */
	protected static MDXTuple getCreateDimLineTuple (IXQENodeFactory factory, MDXQuery mdxQuery)
	{
		IXQEQueryNode		dimLine;
		dimLine = mdxQuery.getDimensionLine();
		if (dimLine == null)
		{
			dimLine = factory.createNode(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
			dimLine.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE));
			mdxQuery.addChild(dimLine);
		}
		return (MDXTuple)(dimLine.getChild(0));
	}

	/**
	 * Collects the single-hierarchy MDF T-nodes (all three node types) that still need aggregation
	 * and that filter the given hierarchy. Because the flags are compared by reference, they must
	 * be stored as the Boolean constants, as flagNodesWithAggregationApplied does.
	 */
	public static List<TNodeAbstractMDXNode> getUnprocessedMDFsOnHierarchy (MDXQuery mdxQuery, IHierarchy hierarchy)
	{
		List<TNodeAbstractMDXNode> 		mDFs			= new ArrayList<TNodeAbstractMDXNode>();
		int[]							types			= {OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY};
		IXQEQueryNode[]					tNodes			= mdxQuery.getDescendantsOfTypes(types, false);
		for (int j = 0; j < tNodes.length; j++)
		{
			if (tNodes[j].getPropertyValue(PROP_AGGREGATION_REQUIRED) != Boolean.FALSE)
			{
				if (tNodes[j].getPropertyValue(PROP_AGGREGATION_APPLIED) != Boolean.TRUE)
				{
					((AbstractMDXNode)tNodes[j]).throwOnInvalidChildCategories();
					// Child categories are validated first so these casts hold. The first
					// grandchild's hierarchy info decides whether the filter concerns the
					// hierarchy; the second grandchild is the filter set used by
					// generateSingleMDFAggregationSet.
					MDXHierInfo 	hierInfo		= ((AbstractMDXSet)tNodes[j].getChild(0).getChild(0)).getHierarchyInfo();
					if (hierInfo.projectsHierarchy(hierarchy))
						mDFs.add((TNodeAbstractMDXNode)tNodes[j]);
				}
			}
		}
		return mDFs;
	}

	/**
	 * Same flag rules as getUnprocessedMDFsOnHierarchy, applied to every value detail filter
	 * T-node in the query and with no hierarchy test.
	 */
	public static List<TNodeAbstractMDXNode> getUnprocessedVDFs (MDXQuery mdxQuery)
	{
		List<TNodeAbstractMDXNode> 		vDFs			= new ArrayList<TNodeAbstractMDXNode>();
		IXQEQueryNode[]					tNodes			= mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false);
		for (int j = 0; j < tNodes.length; j++)
		{
			if (tNodes[j].getPropertyValue(PROP_AGGREGATION_REQUIRED) != Boolean.FALSE)
				if (tNodes[j].getPropertyValue(PROP_AGGREGATION_APPLIED) != Boolean.TRUE)
					vDFs.add((TNodeValueDetailFilter)tNodes[j]);
		}
		return vDFs;
	}

	/**
	 * Builds the set an MDF aggregation ranges over. It returns null for an empty list. One filter
	 * yields that filter's set, either expanded to leaf members at the lowest referenced level of
	 * the hierarchy or, for a projected set, the set above that level. Several filters are each
	 * expanded to leaf members and intersected.
	 */
	public static AbstractMDXSet generateSingleMDFAggregationSet (IXQENodeFactory factory, MDXQuery mdxQuery, IHierarchy hierarchy, List<TNodeAbstractMDXNode> tNodeMemberDetailFilterNodes)
	{
		AbstractMDXSet 					result			= null;
		AbstractMDXSet 					dfSet			= null;
		ILevel 							lowestReferencedLevel = mdxQuery.getLowestReferencedLevel(hierarchy);
		if (tNodeMemberDetailFilterNodes.size() > 1)
		{
			result = (AbstractMDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
			IXQEQueryNode parent = result;
			for (Iterator<TNodeAbstractMDXNode> it = tNodeMemberDetailFilterNodes.iterator(); it.hasNext();)
			{
				TNodeAbstractMDXNode memberDetailFilterNode = it.next();
				dfSet 			= (AbstractMDXSet)memberDetailFilterNode.getChild(0).getChild(1);
				dfSet = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, dfSet, lowestReferencedLevel);
				// Builds a right-nested intersect chain. Example with A,B,C: A goes into the root;
				// on B the root has 1 child and C follows, so a new intersect is nested and B goes
				// there; C has no successor and joins B, giving Intersect(A, Intersect(B, C)).
				// With only A,B the result is Intersect(A, B).
				if (parent.getNumberChildren() == 1 && it.hasNext())
				{
					parent.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT));
					parent = parent.getChild(1); 
				}
				parent.addChild(dfSet);
			}
		}
		else if (tNodeMemberDetailFilterNodes.size() == 1)
		{
			AbstractMDXNode memberDetailFilterNode = (AbstractMDXNode)tNodeMemberDetailFilterNodes.get(0);
			dfSet 			= (AbstractMDXSet)memberDetailFilterNode.getChild(0).getChild(1);
	
			// The set-above-level form is used only for a flagged projected set that projects at
			// most one tuple and only when the provider is not a PowerCube provider; every other
			// single filter falls back to leaf members.
			if (memberDetailFilterNode.getPropertyValue(PROPERTY_AGGR_PROJECTED_SET) == Boolean.TRUE &&
					dfSet.projectsAtMostOneTuple() &&
					!mdxQuery.isPowerCubeProvider())
				result = MDXBuilder.generateSetAboveLevel(factory, mdxQuery, dfSet, lowestReferencedLevel);
			else
				result = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, dfSet, lowestReferencedLevel);
		}
		return result;
	}

	/**
	 * ANDs the conditions of the value detail filters into one left-deep expression, for example
	 * [c1,c2,c3] gives And(And(c1,c2),c3). An empty list gives null. Deep copies are used so each
	 * original condition stays under its T-node.
	 */
	public static AbstractMDXBooleanExpression generateSingleVDFCondition (IXQENodeFactory factory, List<TNodeAbstractMDXNode> tNodeValueDetailFilterNodes)
	{
		AbstractMDXBooleanExpression 	result 			= null;
		for (Iterator<TNodeAbstractMDXNode> it = tNodeValueDetailFilterNodes.iterator(); it.hasNext();)
		{
			TNodeValueDetailFilter 			tNode 			= (TNodeValueDetailFilter)it.next();
			AbstractMDXBooleanExpression	cond			= (AbstractMDXBooleanExpression) tNode.getChild(0);
			if (result == null)
				result = (AbstractMDXBooleanExpression)factory.deepCopyNode(cond);
			else
			{
				MDXAnd	andExpr			= (MDXAnd)factory.createNode(OLAPNodeTypeEnum.MDX_AND);
				andExpr.addChild(result);
				andExpr.addChild(factory.deepCopyNode(cond));
				result = andExpr;
			}
		}
		return result;
	}

	/**
	 * Marks the nodes so later calls to getUnprocessedMDFsOnHierarchy and getUnprocessedVDFs skip
	 * them; call it once their aggregation has been built.
	 */
	public static void flagNodesWithAggregationApplied (List<TNodeAbstractMDXNode> nodes)
	{
		for (Iterator<TNodeAbstractMDXNode> it = nodes.iterator(); it.hasNext();)
		{
			TNodeAbstractMDXNode	node = it.next();
			node.setPropertyValue(PROP_AGGREGATION_APPLIED, Boolean.TRUE);
		}
	}

	/**
	 * Reaggregation is required for an MDF when the projected details need it, or when value
	 * expressions reach past the MDF level. The checks run in that order and the first true result
	 * wins.
	 */
	public static boolean isAggrRequiredForMDF (MDXQuery mdxQuery, MDXLevelInfo mdfLevelInfo, boolean referencedHierarchy)
	{
		MDXHierInfo			mdxQueryHierInfo = mdxQuery.getHierarchyInfo();

		// Check whether the projected details require aggregation of the MDF
		if (projectedDetailsRequireAggregationForMDF(mdxQuery, mdxQueryHierInfo, mdfLevelInfo))
			return true;

		// Value expressions in the query whose granularity is below the MDF level require aggregation.
		if (queryContainsValueExpressionsThatRequireAggregation(mdxQuery, mdfLevelInfo, false))
			return true;
		// On a hierarchy the query does not reference, the presence of any value detail filter
		// T-node forces aggregation.
		if (!referencedHierarchy)
		{
			// Any value detail filter in the query requires aggregation in this case.
			if (mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false).length > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * True only when the query projects the MDF's hierarchy and nothing else triggered
	 * reaggregation: no value expression, calculated member or tuple member on that hierarchy and,
	 * for an unreferenced hierarchy, no value detail filter. The level index of the projected
	 * details is not compared here.
	 */
	public static boolean isAggrRequiredForMDFOnlyProjDetails (MDXQuery mdxQuery, MDXLevelInfo mdfLevelInfo, boolean referencedHierarchy)
	{
		MDXHierInfo			mdxQueryHierInfo = mdxQuery.getHierarchyInfo();
		IHierarchy			hierarchy = mdfLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);

		if (!mdxQueryHierInfo.projectsHierarchy(hierarchy)) return false;

		// Value expressions in the query that triggered reaggregation rule out the projected details only case.
		if (queryContainsValueExpressionsThatTriggeredReaggregation(mdxQuery, mdfLevelInfo, false)) return false;
		if (!referencedHierarchy)
		{
			// Any value detail filter in the query rules out the projected details only case.
			if (mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false).length > 0) return false;
		}
		return true;
	}

	/**
	 * Either trigger first runs validateReAggregationSupport, which may throw for non-additive
	 * measures, so a query can be rejected while this decision is being made.
	 */
	public static boolean isAggrRequiredForVDF (MDXQuery mdxQuery, MDXLevelInfo mdfLevelInfo)
	{
		MDXHierInfo				mdxQueryHierInfo = mdxQuery.getHierarchyInfo();

		if (projectedDetailsRequireAggregationForVDF(mdxQuery, mdxQueryHierInfo, mdfLevelInfo))
		{
			validateReAggregationSupport(mdxQuery);
			return true;
		}
		if (queryContainsValueExpressionsThatRequireAggregation(mdxQuery, mdfLevelInfo, true))
		{
			validateReAggregationSupport(mdxQuery);
			return true;
		}
		return false;
	}

	/**
	 * Several ORed MDFs on different hierarchies need aggregation at once when more than one
	 * non-measure hierarchy is projected and either measures are projected or the source is "BW"
	 * with null suppression. Otherwise each filtered set is tested as a single MDF, and the first
	 * hit wins after the support check.
	 */
	public static boolean isAggrRequiredForORdMDFsOnDiffHiers (MDXQuery mdxQuery, MDXLevelInfo[] filteredSetsLevelInfo)
	{
		MDXHierInfo				mdxQueryHierInfo = mdxQuery.getHierarchyInfo();
		boolean isSAPSemantic = mdxQuery.getDataSourceType().equals("BW") && mdxQuery.isSuppressNulls();
		if ((mdxQueryHierInfo.projectsMeasures() ||
		     isSAPSemantic) &&
		    mdxQueryHierInfo.getNumberOfNonMeasureHierarchiesProjected() > 1)
		{
			validateReAggregationSupport(mdxQuery);
			return true;
		}
		for (int i=0; i<filteredSetsLevelInfo.length; i++)
		{
			if (projectedDetailsRequireAggregationForMDF(mdxQuery, mdxQueryHierInfo, filteredSetsLevelInfo[i]))
			{
				validateReAggregationSupport(mdxQuery);
				return true;
			}
			if (queryContainsValueExpressionsThatRequireAggregation(mdxQuery, filteredSetsLevelInfo[i], true))
			{
				validateReAggregationSupport(mdxQuery);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false without projected measures and true when the query does not project the MDF's
	 * hierarchy. Otherwise it is true when the MDF's lowest level index exceeds the highest level
	 * index of some innermost detail set on that hierarchy. Example: MDF lowest index 3, detail
	 * set highest index 2, so 3 > 2 and the result is true. Detail sets with no level on the
	 * hierarchy are ignored.
	 */
	public static boolean projectedDetailsRequireAggregationForMDF (MDXQuery mdxQuery, MDXHierInfo mdxQueryHierInfo, MDXLevelInfo mdfLevelInfo)
	{
		if (!mdxQueryHierInfo.projectsMeasures()) return false;
		
		IHierarchy	 hierarchy 				= mdfLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		if (!mdxQueryHierInfo.projectsHierarchy(hierarchy)) return true;
		
		if (mdfLevelInfo.getNumProjectedLevels(hierarchy) == 0) return false;
		AbstractMDXSet[]	detailSets 				= getGroupNestDetailSets(mdxQuery, hierarchy);
		if (detailSets == null)
			throw new XQERuntimeException();

		int					mdfSetLowestLevelIndex 	= mdfLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();
		for (int i = 0; i < detailSets.length; i++)
		{
			ILevel hierHighestProjLevel = detailSets[i].getLevelInfo().getHighestProjectedLevel(hierarchy);
			if (( hierHighestProjLevel != null ) && (mdfSetLowestLevelIndex > hierHighestProjLevel.getIndex())) return true;
		}
		return false;
	}

	/**
	 * VDF counterpart of projectedDetailsRequireAggregationForMDF. It returns true as soon as more
	 * than one non-measure hierarchy is projected. Calculation levels are removed before levels
	 * are counted, from the caller's mdfLevelInfo and from each detail set's level info. If the
	 * MDF then has no level left, the result is false.
	 */
	public static boolean projectedDetailsRequireAggregationForVDF (MDXQuery mdxQuery, MDXHierInfo mdxQueryHierInfo, MDXLevelInfo mdfLevelInfo)
	{
		if (!mdxQueryHierInfo.projectsMeasures()) return false;
		// If multiple non-measure hierarchies are projected then require aggregation.
		if (mdxQueryHierInfo.getNumberOfNonMeasureHierarchiesProjected() > 1) return true;
		
		IHierarchy	 		hierarchy 				= mdfLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		if (!mdxQueryHierInfo.projectsHierarchy(hierarchy)) return true;
		
		AbstractMDXSet[]	detailSets 				= getGroupNestDetailSets(mdxQuery, hierarchy);		
		if (detailSets == null)
			throw new XQERuntimeException();

		mdfLevelInfo.removeCalculationLevels(hierarchy);
		if (mdfLevelInfo.getNumProjectedLevels(hierarchy) == 0) return false;

		int					mdfSetLowestLevelIndex 	= mdfLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();
		for (int i = 0; i < detailSets.length; i++)
		{
			MDXLevelInfo detailSetLevelInfo = detailSets[i].getLevelInfo();
			detailSetLevelInfo.removeCalculationLevels(hierarchy);
			if (detailSetLevelInfo.getNumProjectedLevels(hierarchy) == 0) continue;
	
			// Example: MDF lowest index 4 against a detail set whose highest remaining index is 2
			// gives true; against one at index 4 the loop continues.
			if (mdfSetLowestLevelIndex > detailSetLevelInfo.getHighestProjectedLevel(hierarchy).getIndex()) return true;
		}
		return false;
	}

	/**
	 * Uses only the first edge that projects the hierarchy. With no such edge, the null edge
	 * yields an empty array.
	 */
	public static AbstractMDXSet[] getGroupNestDetailSets (MDXQuery mdxQuery, IHierarchy hierarchy)
	{
		MDXEdge							edge							= null;
		MDXEdge[]						edges							= mdxQuery.getEdges();
		for (int i = 0; i < edges.length; i++)
		{
			MDXHierInfo		edgeHierInfo = edges[i].getHierarchyInfo();
			if (edgeHierInfo.projectsHierarchy(hierarchy))
			{
				edge = edges[i];
				break;
			}
		}
		return getGroupNestDetailSets(edge, hierarchy);
	}

	/**
	 * Returns, in descendant order, the first-child sets of group and nest nodes on the edge that
	 * project the hierarchy and are innermost for it. Groups without a ref data item and with
	 * detail "false", and hierarchy-normalization groups, are skipped. A null edge gives an empty
	 * array, never null.
	 */
	public static AbstractMDXSet[] getGroupNestDetailSets (MDXEdge edge, IHierarchy hierarchy)
	{
		List<AbstractMDXSet>			innermostProjectedSetsInHierarchy	= new ArrayList<AbstractMDXSet>();
		if (edge != null)
		{
			int[]							types							= {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
			IXQEQueryNode[]			cogMDXGroupNestNodes  			= edge.getDescendantsOfTypes(types, false);
	
			for (int j = 0; j < cogMDXGroupNestNodes.length; j++)
			{
				AbstractMDXSet group = ((AbstractMDXSet)cogMDXGroupNestNodes[j]);
				// A group with no ref data item and detail "false" is excluded entirely, together
				// with its sets.
				if (!(group.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
				      && ((CogMDXGroup)group).getRefDataItemProperty() == null
				      && "false".equals(((CogMDXGroup)group).getDetailProperty())))
				{
					// skip any CogMDXGroup objects that are internal for hier norm
					if (!(group.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
					      && (BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup((CogMDXGroup)group)
					          || (BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup((CogMDXGroup)group)
					              && ((CogMDXGroup)group).getRSAPIDataItemList() != null))))
					{
						// Only the first child is the candidate set; a second child, when present,
						// is the nested set tested below.
						AbstractMDXSet aSet = (AbstractMDXSet)group.getChild(0);
						if (aSet.getHierarchyInfo().projectsHierarchy(hierarchy))
						{
							// the set is innermost unless a nested set on the same hierarchy follows,
							// except for an internal hier norm group
							if (!
							    (group.getNumberChildren() > 1)
							    ||
							    !(((AbstractMDXSet)group.getChild(1)).getHierarchyInfo().projectsHierarchy(hierarchy))
							    ||
							    ((((AbstractMDXSet)group.getChild(1)).getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
							     && ((CogMDXGroup)group.getChild(1)).getRefDataItemProperty() == null
							     && "false".equals(((CogMDXGroup)group.getChild(1)).getDetailProperty())
							     && (BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup((CogMDXGroup)group.getChild(1))
							         || BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup((CogMDXGroup)group.getChild(1)))
							     && ((CogMDXGroup)group.getChild(1)).getRSAPIDataItemList() != null))
							{
								// Under a report summary, a set whose only child is a default
								// member flagged as no member is not treated as a detail set.
								if (aSet.isOfCategory(OLAPNodeTypeEnum.MDX_SET) && aSet.getAncestorsOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY).length != 0)
								{
									MDXSet set = (MDXSet)aSet;
									if (!(set.getNumberChildren() == 1 && set.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) && ((MDXDefaultMember)set.getChild(0)).getPropertyIsNoMember()))
									{
										innermostProjectedSetsInHierarchy.add(aSet);
									}
								}
								else if (aSet.isOfCategory(OLAPNodeTypeEnum.MDX_SET))
								{
									MDXSet set = (MDXSet)aSet;
									// Elsewhere, a set whose only child is a calculated member
									// reference inside a group with detail "false" is likewise
									// left out.
									if (!(set.getNumberChildren() == 1 && set.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) && group.getType() == OLAPNodeTypeEnum.COGMDX_GROUP && "false".equals(((CogMDXGroup)group).getDetailProperty())))
									{
										innermostProjectedSetsInHierarchy.add(aSet);
									}
								}
								else
								{
									innermostProjectedSetsInHierarchy.add(aSet);
								}
							}
						}
					}
				}
			}
		}
		return innermostProjectedSetsInHierarchy.toArray(new AbstractMDXSet[innermostProjectedSetsInHierarchy.size()]);
	}
	
	/**
	 * Variant over the query's V5 edges that, unlike getGroupNestDetailSets, scans every edge and
	 * skips null entries. A first-child set counts when it projects the hierarchy and no second
	 * child projects the same hierarchy; there are no group exclusions.
	 */
	public static AbstractMDXSet[] getGroupNestDetailSetsFromV5Edges (MDXQuery mdxQuery, IHierarchy hierarchy)
	{
		List<AbstractMDXSet>			innermostProjectedSetsInHierarchy	= new ArrayList<AbstractMDXSet>();
		V5Edge[]						edges							= mdxQuery.getV5Edges();
		for (int i = 0; i < edges.length; i++)
		{
			V5Edge edge = edges[i];			
			if (edge != null)
			{
				int[]							types							= {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
				IXQEQueryNode[]			cogMDXGroupNestNodes  			= edge.getDescendantsOfTypes(types, false);
		
				for (int j = 0; j < cogMDXGroupNestNodes.length; j++)
				{
					MDXHierInfo		set1HierInfo = ((AbstractMDXSet)cogMDXGroupNestNodes[j].getChild(0)).getHierarchyInfo();
					if (set1HierInfo.projectsHierarchy(hierarchy)
						&& !
						(	(cogMDXGroupNestNodes[j].getNumberChildren() > 1)
							&&
							((AbstractMDXSet)cogMDXGroupNestNodes[j].getChild(1)).getHierarchyInfo().projectsHierarchy(hierarchy)
						)        
					)
					{
						innermostProjectedSetsInHierarchy.add((AbstractMDXSet)cogMDXGroupNestNodes[j].getChild(0));
					}
				}
			}
		}
		return innermostProjectedSetsInHierarchy.toArray(new AbstractMDXSet[innermostProjectedSetsInHierarchy.size()]);
	}

	/**
	 * True when some value expression needs the MDF aggregated; the measureFilter flag does not
	 * affect the result. An MDF with no level on its hierarchy is always true. Three passes
	 * follow: edge value expressions, calculated members other than those at slicer or cube solve
	 * order, and members used directly as tuples in value expressions.
	 */
	public static boolean queryContainsValueExpressionsThatRequireAggregation (MDXQuery mdxQuery, MDXLevelInfo mdfLevelInfo, boolean measureFilter)
	{
		IHierarchy hierarchy = mdfLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		
		if (mdfLevelInfo.getNumProjectedLevels(hierarchy) == 0) return true;
		int dfLowestProjLevelInx = mdfLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();

		// compare MDF level info with edge level info
		MDXEdge[]		edges		= mdxQuery.getEdges();
		for(int i=0; i< edges.length; i++)
		{
			MDXEdge			edge			= edges[i];
			Set<MDXLevelInfo> veLevelInfoSet = edge.getContextDependentValueExpressionLevelInfo(edge);
			Iterator<MDXLevelInfo> it = veLevelInfoSet.iterator();
			while(it.hasNext())
			{
				MDXLevelInfo veLevelInfo = it.next();
				// Calculation levels are removed before the hierarchy test here; the
				// calculated-member pass below tests first and removes afterwards.
				veLevelInfo.removeCalculationLevels(hierarchy);
				// A value expression that does not touch the MDF's hierarchy at all forces
				// aggregation.
				if (!veLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
				{
					return true;
				}
				if (veLevelInfo.getNumProjectedLevels(hierarchy) == 0) continue;
				int veHighestProjLevelInx = veLevelInfo.getHighestProjectedLevel(hierarchy).getIndex();
				// If any value expression in the query contains levels that are below the MDF detail level, then 
				// aggregation of the MDF is required.
				if (veHighestProjLevelInx < dfLowestProjLevelInx)
				{
					return true;
				}
			}
		}
		// compare MDF level info with calculation level info
		MDXCalculatedMemberDefinition[] calcDefs		= mdxQuery.getCalcMemberDefinitions();
		for(int i=0; i< calcDefs.length; i++)
		{
			MDXCalculatedMemberDefinition		calcDef			= calcDefs[i];
			// Calculations at the slicer or cube solve order are not compared.
			if (calcDef.getSolveOrder() == SolveOrderUtil.getSlicerCalcSolveOrder()) continue;
			if (calcDef.getSolveOrder() == SolveOrderUtil.getCubeCalcSolveOrder()) continue;
			Set<MDXLevelInfo> veLevelInfoSet = calcDef.getContextDependentValueExpressionLevelInfo(mdxQuery);
			Iterator<MDXLevelInfo> it = veLevelInfoSet.iterator();
			while(it.hasNext())
			{
				MDXLevelInfo veLevelInfo = it.next();
				if (!veLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
				{
					return true;
				}
				veLevelInfo.removeCalculationLevels(hierarchy);
				if (veLevelInfo.getNumProjectedLevels(hierarchy) == 0) continue;

				int veHighestProjLevelInx = veLevelInfo.getHighestProjectedLevel(hierarchy).getIndex();
				// If any calculation in the query contains levels that are below the MDF detail level, then 
				// aggregation of the MDF is required.
				if (veHighestProjLevelInx < dfLowestProjLevelInx) return true;		    
			}	
		}
		// compare MDF level info with members used in value expression tuples
		for(int i=0; i< edges.length; i++)
		{
			List<AbstractMDXNode> memberExprs = edges[i].getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, true, true, true, true, false);
			Iterator<AbstractMDXNode> it = memberExprs.iterator();
			while(it.hasNext())
			{
				AbstractMDXMember memberExpr = (AbstractMDXMember)it.next();
				// Only plain members count: calculated member references and current members are
				// skipped, as are members whose parent is not a tuple used as a value expression
				// operand, and members of other hierarchies.
				if (memberExpr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE || memberExpr.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) continue;
				if (memberExpr.getParent().getType() != OLAPNodeTypeEnum.MDX_TUPLE) continue;
				if (!((MDXTuple)memberExpr.getParent()).isValueExpressionOperand()) continue;
				MDXLevelInfo memberLevelInfo = memberExpr.getLevelInfo();
				if (!memberLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) continue;
				int memberHighestProjLevelInx = memberLevelInfo.getHighestProjectedLevel(hierarchy).getIndex();
				// Uses less-or-equal, unlike the passes above: a member at index 3 against an MDF
				// lowest index 3 triggers.
				if (memberHighestProjLevelInx <= dfLowestProjLevelInx) return true;
			}
		}
		return false;
	}

	/**
	 * Looser variant used by isAggrRequiredForMDFOnlyProjDetails. The edge pass matches
	 * queryContainsValueExpressionsThatRequireAggregation. However, any counted calculated member
	 * that references any level of the hierarchy, and any plain member of the hierarchy in a
	 * value-expression tuple, returns true whatever its level.
	 */
	public static boolean queryContainsValueExpressionsThatTriggeredReaggregation (MDXQuery mdxQuery, MDXLevelInfo mdfLevelInfo, boolean measureFilter)
	{
		IHierarchy hierarchy = mdfLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		
		if (mdfLevelInfo.getNumProjectedLevels(hierarchy) == 0) return true;
		int dfLowestProjLevelInx = mdfLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();

		// compare MDF level info with edge level info
		MDXEdge[]		edges		= mdxQuery.getEdges();
		for(int i=0; i< edges.length; i++)
		{
			MDXEdge			edge			= edges[i];
			Set<MDXLevelInfo> veLevelInfoSet = edge.getContextDependentValueExpressionLevelInfo(edge);
			Iterator<MDXLevelInfo> it = veLevelInfoSet.iterator();
			while(it.hasNext())
			{
				MDXLevelInfo veLevelInfo = it.next();
				veLevelInfo.removeCalculationLevels(hierarchy);
				if (!veLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
				{
					return true;
				}
				if (veLevelInfo.getNumProjectedLevels(hierarchy) == 0) continue;
				int veHighestProjLevelInx = veLevelInfo.getHighestProjectedLevel(hierarchy).getIndex();
				// If any value expression in the query contains levels that are below the MDF detail level, then 
				// aggregation of the MDF is required.
				if (veHighestProjLevelInx < dfLowestProjLevelInx)
				{
					return true;
				}
			}
		}
		// compare MDF level info with calculation level info
		MDXCalculatedMemberDefinition[] calcDefs		= mdxQuery.getCalcMemberDefinitions();
		for(int i=0; i< calcDefs.length; i++)
		{
			MDXCalculatedMemberDefinition		calcDef			= calcDefs[i];
			if (calcDef.getSolveOrder() == SolveOrderUtil.getSlicerCalcSolveOrder()) continue;
			if (calcDef.getSolveOrder() == SolveOrderUtil.getCubeCalcSolveOrder()) continue;
			// A non-null highest referenced level means the calculation references the hierarchy
			// at some level.
			if(calcDef.getHighestReferencedLevel(hierarchy) != null) return true;
		}
		// any member of the hierarchy used in a value expression tuple counts
		for(int i=0; i< edges.length; i++)
		{
			List<AbstractMDXNode> memberExprs = edges[i].getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, true, true, true, true, false);
			Iterator<AbstractMDXNode> it = memberExprs.iterator();
			while(it.hasNext())
			{
				AbstractMDXMember memberExpr = (AbstractMDXMember)it.next();
				if (memberExpr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE || memberExpr.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) continue;
				if (memberExpr.getParent().getType() != OLAPNodeTypeEnum.MDX_TUPLE) continue;
				if (!((MDXTuple)memberExpr.getParent()).isValueExpressionOperand()) continue;
				MDXLevelInfo memberLevelInfo = memberExpr.getLevelInfo();
				if (memberLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) return true;
			}
		}
		return false;
	}

	/**
	 * Builds the VDF aggregation set from the filter's level info, one part per non-measure
	 * hierarchy that needs reaggregation. Each part holds the leaf descendants of the current
	 * member down to the lowest non-calculation level; parts are crossjoined left-deep in
	 * iteration order. The result is null when no hierarchy qualifies. Calculation levels are
	 * removed from the passed levelInfo as a side effect.
	 */
	public static AbstractMDXSet constructVDFAggregationSet (IXQENodeFactory factory, MDXQuery mdxQuery, MDXLevelInfo levelInfo)
	{
		List<IHierarchy> hierarchies = levelInfo.getHierarchyInfo().getProjectedHierarchies();
		Iterator<IHierarchy> it = hierarchies.iterator();
		AbstractMDXSet result = null;
		while (it.hasNext())
		{
			IHierarchy hierarchy = it.next();
			if (hierarchy.getDimension().isMeasuresDimension())	continue;
			
			levelInfo.removeCalculationLevels(hierarchy);
			ILevel hierLowestProjLevel = levelInfo.getLowestProjectedLevel(hierarchy);
			if (hierLowestProjLevel == null) continue;
			// A single-hierarchy level info is built because
			// queryContainsValueExpressionsThatRequireAggregation reads the hierarchy as projected
			// hierarchy 0.
			MDXLevelInfo hierLevelInfo = new MDXLevelInfo();
			hierLevelInfo.addProjectedHierarchy(hierLowestProjLevel);
			boolean hierSetRequired = false;
			AbstractMDXSet[]	detailSets 				= getGroupNestDetailSets(mdxQuery, hierarchy);
			if (detailSets != null)
			{
				for (int i = 0; i < detailSets.length; i++)
				{
					MDXLevelInfo detailSetLevelInfo = detailSets[i].getLevelInfo();
					detailSetLevelInfo.removeCalculationLevels(hierarchy);
					if (detailSetLevelInfo.getNumProjectedLevels(hierarchy) == 0) continue;
					ILevel detailSetHighestProjectedLevel = detailSetLevelInfo.getHighestProjectedLevel(hierarchy);
					int detailSetHighestProjectedLevelIndex = detailSetHighestProjectedLevel.getIndex();
					// Example: the filter's lowest level index is 3 and a detail set's highest
					// index is 1, so 3 > 1 and this hierarchy needs its own aggregation set.
					if (hierLowestProjLevel.getIndex() > detailSetHighestProjectedLevelIndex)
					{
						hierSetRequired = true;
						break;
					}
				}
			}
			if (!hierSetRequired && queryContainsValueExpressionsThatRequireAggregation(mdxQuery, hierLevelInfo, false))
			{
				hierSetRequired = true;
			}
			if (hierSetRequired)
			{
				// Throws when the hierarchy's members do not roll up, before any set is built for
				// it.
				checkHierarchyRollup(hierarchy);
				AbstractMDXSet hierSet = MDXBuilder.createLeafDescendantsOfCurrentMemberToLevel(factory, mdxQuery, hierLowestProjLevel);
				
				if (result == null)
					result = hierSet;
				else
				{
					MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
					mdxCrossjoin.addChild(result);
					mdxCrossjoin.addChild(hierSet);
					result = mdxCrossjoin;
				}
			}
		}
		return result;
	}

	/**
	 * Builds Aggregate(Filter(set, condition)) for ORed MDFs against the slicer context level info
	 * with calculation levels removed. createAggrCondExpression fills the aggregation set list as
	 * it goes. If it adds nothing, the set is just the current-member tuple of the first context
	 * hierarchy. A context with no hierarchies throws.
	 */
	public static MDXSummaryFunction constructMDFAggregationCalc (IXQENodeFactory factory, MDXQuery mdxQuery, MDXOr dfORCondition)
	{
		MDXLevelInfo levelInfo = mdxQuery.getSlicerContextLevelInfo(null);
		levelInfo.removeCalculationLevels();
		List<IHierarchy> hierarchies = levelInfo.getHierarchyInfo().getProjectedHierarchies();
		if (hierarchies.size() == 0) throw new XQERuntimeException();
		
		AbstractMDXBooleanExpression aggrCondExpr;
		AbstractMDXSet aggregationSet;
		List<AbstractMDXSet> aggregationSets = new ArrayList<AbstractMDXSet>();
		aggrCondExpr = createAggrCondExpression(dfORCondition, levelInfo, hierarchies, aggregationSets, mdxQuery, factory);
		
		if (aggregationSets.size() == 0)
		{
			List<IHierarchy> firstHierarchy = new ArrayList<IHierarchy>();
			firstHierarchy.add(hierarchies.get(0));
			aggregationSet = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildCurrentMemberTuple(factory, mdxQuery, firstHierarchy));
		}
		else
		{
			aggregationSet = aggregationSets.get(0);
		}
	
		MDXFilter mdxFilter = MDXBuilder.buildMDXFilterExpr(factory, aggregationSet, aggrCondExpr);		
		MDXSummaryFunction aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, mdxFilter, null);
		return aggrExpr;
		
	}

    /**
     * Turns one IN test into a count condition on its filter set (child 1), which must reference
     * exactly one hierarchy. With more than one it throws; with none, iterator().next() throws
     * NoSuchElementException. When reaggregation is needed, it also contributes an aggregation set
     * through addHierSetToAggregationSet.
     */
    private static AbstractMDXBooleanExpression createAggrCondExpressionForCogMDXIn(CogMDXIn cogMDXIn, MDXLevelInfo levelInfo, List<IHierarchy> hierarchies, List<AbstractMDXSet> aggregationSets, MDXQuery mdxQuery, IXQENodeFactory factory)
	{
		AbstractMDXSet dfSet = (AbstractMDXSet)cogMDXIn.getChild(1);
		
		Set<IHierarchy>referencedHierarchies = dfSet.getReferencedHierarchies();
		if (referencedHierarchies.size() > 1)
		{
			throw new XQERuntimeException();
		}
		IHierarchy referencedHierarchy = referencedHierarchies.iterator().next();
		MDXLevelInfo dfLevelInfo = dfSet.getLevelInfo();
		ILevel lowestProjectedLevel = null;
		ILevel highestProjectedLevel = null;
		
		if(levelInfo.getHierarchyInfo().projectsHierarchy(referencedHierarchy))
		{
			lowestProjectedLevel = levelInfo.getLowestProjectedLevel(referencedHierarchy);
			highestProjectedLevel = levelInfo.getHighestProjectedLevel(referencedHierarchy);
		}
		else
		{
			// no members selected
			lowestProjectedLevel = referencedHierarchy.getLevel(0);
			highestProjectedLevel = lowestProjectedLevel;
		}
		
		AbstractMDXSet adjustedDfSet = null;
		
		ILevel lowestFilterLevel = dfLevelInfo.getLowestProjectedLevel(referencedHierarchy);
		ILevel highestFilterLevel = dfLevelInfo.getHighestProjectedLevel(referencedHierarchy);
		
		// Example: filter lowest index 4 against context highest index 2 needs reaggregation; the
		// set reaches index max(4, context lowest), so a context lowest of 5 gives level 5.
		boolean needToReAggregateReferencedHierarchy = (lowestFilterLevel.getIndex() > highestProjectedLevel.getIndex());
		boolean singleLevelFilter = (lowestFilterLevel.getIndex() == highestFilterLevel.getIndex());
		if (needToReAggregateReferencedHierarchy)
		{
			AbstractMDXSet hierSet = null;
			ILevel reAggregationLevel = lowestFilterLevel;
			if (lowestFilterLevel.getIndex() < lowestProjectedLevel.getIndex())
				reAggregationLevel = lowestProjectedLevel;

			hierSet = MDXBuilder.createLeafDescendantsOfCurrentMemberToLevel(factory, mdxQuery, reAggregationLevel);
			addHierSetToAggregationSet(factory, hierSet, aggregationSets);
		}

		// The filter set is deep-copied so the original stays inside the input condition.
		AbstractMDXSet dfSetCopy = (AbstractMDXSet)factory.deepCopyNode(dfSet);
		AbstractMDXSet countDfSet = null;
		if(singleLevelFilter)
		{
			// For a single-level filter: with filter index 2 and context lowest 3, it intersects
			// with ancestors of the current member; with filter index 3 or more, it intersects
			// with the current member.
			if(highestFilterLevel.getIndex() < lowestProjectedLevel.getIndex())
				countDfSet = MDXBuilder.intersectSetWithAncestorsOfCurrentMember(factory, dfSetCopy);
			else
				countDfSet = MDXBuilder.buildMDXIntersectCurrentMemberExpr(factory, referencedHierarchy, dfSetCopy);
		}
		else
		{
			// Multi-level filters are used as they are when their highest index reaches the
			// context's lowest level; otherwise they are correlated to that level first, then
			// intersected with descendants of the current member.
			if(highestFilterLevel.getIndex() >= lowestProjectedLevel.getIndex())
				adjustedDfSet = dfSetCopy;
			else
			{
				MDXLevelInfo lowestLevelInfo = new MDXLevelInfo();
				lowestLevelInfo.addProjectedHierarchy(lowestProjectedLevel);
				adjustedDfSet = MDXBuilder.correlateSetToLevels(factory, dfSetCopy, lowestLevelInfo);
			}

			countDfSet = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(factory, adjustedDfSet);
		}
		MDXComparisonOperator compExpr = buildCountCompareToZeroExpr(factory, cogMDXIn, countDfSet);
		return compExpr;
	}

    /**
     * Wraps Count(countDfSet, true) in a comparison with the numeric constant 0 using operator
     * code 3, the same form the reaggregation builders below use; cogMDXIn does not affect the
     * result.
     */
    private static MDXComparisonOperator buildCountCompareToZeroExpr(IXQENodeFactory factory, CogMDXIn cogMDXIn, AbstractMDXSet countDfSet)
    {
    	MDXCount mdxCount = MDXBuilder.buildMDXCountExpr(factory, countDfSet, true);		    	
    	MDXComparisonOperator compExpr = MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount, MDXBuilder.buildMDXNumericConstant(factory, 0));
    	return compExpr;
    }

    /**
     * Keeps at most one aggregation set, at index 0. The first set is stored as a deep copy. A
     * later set whose hierarchy info differs is crossjoined, without copying, onto the stored one.
     * A later set with equal hierarchy info is dropped.
     */
    private static void addHierSetToAggregationSet(IXQENodeFactory factory, AbstractMDXSet hierSet, List<AbstractMDXSet> aggregationSets)
    {
		if(aggregationSets.size() == 0) aggregationSets.add((AbstractMDXSet)factory.deepCopyNode(hierSet));
		else
		{
			AbstractMDXSet aggregationSet = aggregationSets.get(0);
	        if (!hierSet.getHierarchyInfo().equals(aggregationSet.getHierarchyInfo()))
	        {
		        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
		        mdxCrossjoin.addChild(aggregationSet);
		        mdxCrossjoin.addChild(hierSet);
		        aggregationSets.set(0, mdxCrossjoin);
	        }
		}
    }

    /**
     * Recursively maps a detail filter condition. Each IN leaf becomes a count condition; any
     * other node has each operand returned by getAssociativeOperands converted and recombined with
     * a node of its own type. A leaf with invalid child categories throws.
     */
    private static AbstractMDXBooleanExpression createAggrCondExpression(AbstractMDXBooleanExpression dfCondition, MDXLevelInfo levelInfo, List<IHierarchy> hierarchies, List<AbstractMDXSet> aggregationSets, MDXQuery mdxQuery, IXQENodeFactory factory)
	{
		if (dfCondition.getType() == OLAPNodeTypeEnum.COGMDX_IN)
		{
			if (!dfCondition.validateChildCategories())
			{
				throw new XQERuntimeException();
			}
			return createAggrCondExpressionForCogMDXIn((CogMDXIn)dfCondition, levelInfo, hierarchies, aggregationSets, mdxQuery, factory);
		}
		else
		{
			AbstractMDXBooleanExpression[] operands = dfCondition.getAssociativeOperands(false);
			List<IXQEQueryNode> childrenExprList = new ArrayList<IXQEQueryNode>();
			for(int i=0; i<operands.length; i++)
			{
	        	IXQEQueryNode childExpr = createAggrCondExpression(operands[i], levelInfo, hierarchies, aggregationSets, mdxQuery, factory);        	
	        	childrenExprList.add(childExpr);
			}
			return buildFilterExpression(dfCondition, childrenExprList, factory);
		}
	}

	/**
	 * Combines the converted operands left-deep under new nodes of the condition's type, for
	 * example [a,b,c] under OR gives Or(Or(a,b),c). A single operand is returned as it is, and an
	 * empty list gives null.
	 */
	public static AbstractMDXBooleanExpression buildFilterExpression(AbstractMDXBooleanExpression dfCondition, List<IXQEQueryNode> childrenExprList, IXQENodeFactory factory)
	{
		Iterator<IXQEQueryNode> it = childrenExprList.iterator();
    	AbstractMDXBooleanExpression filterCondition = null;
		while(it.hasNext())
		{
			IXQEQueryNode condition = it.next();
			if(filterCondition == null) filterCondition = (AbstractMDXBooleanExpression)condition;
			else
			{
				AbstractMDXBooleanExpression mdxExpr = (AbstractMDXBooleanExpression)factory.createNode(dfCondition.getType());
				mdxExpr.addChild(filterCondition);
				filterCondition = mdxExpr;
				filterCondition.addChild(condition);
			}
		}
		return filterCondition;
	}

	protected static void addMemberToContextIndependentSets(IXQENodeFactory factory, MDXQuery mdxQuery, IXQEQueryNode node, AbstractMDXMember hierarchyMember)
	{
		// add the member to the context of all context independent set expressions outside the node
		List<IXQEQueryNode> allMDXSets = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET, true);
		
		Iterator<IXQEQueryNode> it = allMDXSets.iterator();
		while(it.hasNext())
		{
			AbstractMDXSet setNode = (AbstractMDXSet)it.next();
			// Sets for which setNode.isAncestor(node) holds are left unchanged.
			if(setNode.isFlaggedContextIndependent() && !setNode.isAncestor(node))
			{
				setNode.addMemberToContext(factory, hierarchyMember, false);
			}
		}
	}

	/**
	 * Unlike addMemberToContextIndependentSets, every complete tuple in the query gets the member,
	 * with no test against the node.
	 */
	protected static void addMemberToContextDependentCompleteTuples(IXQENodeFactory factory, MDXQuery mdxQuery, IXQEQueryNode node, AbstractMDXMember hierarchyMember)
	{
		// add the member to the context of all complete tuples in the query
		IXQEQueryNode[] completeTuples = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE, true);
		for (IXQEQueryNode completeTuple : completeTuples)
		{
			CogMDXCompleteTuple tuple = (CogMDXCompleteTuple) completeTuple;
			tuple.addMemberToContext(factory, hierarchyMember, true);
		}
	}
	
	/**
	 * Returns false as soon as any apply-filter T-node of the three types still lists detail
	 * filter ids; a query with no such nodes counts as fully applied.
	 */
	protected static boolean isAllDFEdgeFiltertingApplied(IXQEQueryNode mdxQuery)
	{
		int[]							types				= {OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET, OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET, OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET};
		IXQEQueryNode[] 				tNodes 				= mdxQuery.getDescendantsOfTypes(types, false);
		for (int idx = 0;idx<tNodes.length;idx++)
		{
			boolean unproceesed = false;
			IXQEQueryNode tNode = tNodes[idx];
			switch (tNode.getType())
			{
			case OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET:
				if (((TNodeApplyMDFOnSingleHierarchyToSet)tNode).getDetailFilterIds().size() > 0)
				{
					unproceesed = true;
				}
				break;
			case OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET:
				if (((TNodeApplyVDFToSet)tNode).getDetailFilterIds().size() > 0)
				{
					unproceesed = true;
				}
				break;
			case OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET:
				if (((TNodeApplyORdMDFsOnDiffHiersToSet)tNode).getDetailFilterIds().size() > 0)
				{
					unproceesed = true;
				}
				break;
			default:
				break;
			}
			if (unproceesed)
				return false;
		}
		return true;
	}

	/**
	 * Builds IIF(Count(Filter(aggregationSet, dfCond)) compared with 0, Aggregate(...)). The
	 * filter is already handed to the count, so the aggregate gets a copy, a set alias or a
	 * Generate over it. The IIF is flagged with DFSLAggrIIF.
	 */
	public static MDXNumericIIF buildVDFReaggregationExpression (IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXSet aggregationSet, AbstractMDXBooleanExpression dfCond, AbstractMDXSet generateAggregationSet, boolean usingSetAlias)
	{
		MDXNumericIIF 					iifExpr			= null;

		AbstractMDXSet mdxFilter = MDXBuilder.buildMDXFilterExpr(factory, aggregationSet, dfCond);
		MDXCount mdxCount = MDXBuilder.buildMDXCountExpr(factory, mdxFilter, true);
		MDXComparisonOperator gtExpr = MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount, MDXBuilder.buildMDXNumericConstant(factory, 0));
		MDXSummaryFunction aggrExpr = null;
		if (generateAggregationSet != null)
		{
			AbstractMDXSet generateSet = null;
			// Each hierarchy of the filter that the generate aggregation set does not project adds
			// its current member to the generate set. Example: the filter projects A, B and C and
			// the generate set projects B, so the current members of A and C are combined, then
			// crossjoined with the generate set.
			for (IHierarchy hier : mdxFilter.getHierarchyInfo().getProjectedHierarchies())
			{
				if (!generateAggregationSet.getHierarchyInfo().projectsHierarchy(hier))
				{
					if (generateSet == null)
					{
						generateSet = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hier));
					}
					else
					{
						generateSet = MDXBuilder.buildMDXCrossjoinCurrentMemberExpr(factory, hier, generateSet);	
					}
					
				}
			}
			if (generateSet == null)
			{
				generateSet = generateAggregationSet;
			}
			else
			{
				generateSet = MDXBuilder.buildMDXCrossjoinExpr(factory, generateSet, generateAggregationSet);
				
			}
			// Generate repeats a copy of the filter for each tuple of generateSet, and Aggregate
			// runs over the combined result.
			mdxFilter = MDXBuilder.buildMDXGenerateExpr(factory, (AbstractMDXSet) factory.deepCopyNode(mdxFilter),generateSet);
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, mdxFilter, null);
		}
		else if (usingSetAlias)
		{
			MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias(factory, mdxQuery, mdxFilter);
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, aliasRef, null);		
		}
		else
		{
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, (AbstractMDXSet) factory.deepCopyNode(mdxFilter), null);
		}
		
		iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(factory, gtExpr, aggrExpr);
		iifExpr.setPropertyValue(PROPERTY_DFSL_AGGR_IIF, Boolean.TRUE);
		return iifExpr;
	}

	/**
	 * Builds the reaggregation expression for one MDF T-node. The aggregation set is detached from
	 * child 1 first, so the node needs one (see isMDFReadyToBeApplied) and afterwards reports
	 * itself as not ready. Flagged projected sets take a special path; everything else goes to the
	 * set-based overload.
	 */
	public static MDXNumericIIF buildMDFReaggregationExpression (IXQENodeFactory factory, MDXQuery mdxQuery, TNodeAbstractDetailFilter tNodeMDF, boolean usingSetAlias)
	{
		AbstractMDXSet aggregationSet = (AbstractMDXSet)getSingleMDFAggregationSet(tNodeMDF).detach();

		IHierarchy hierarchy = aggregationSet.getHierarchyInfo().getProjectedHierarchy(0);
		checkHierarchyRollup(hierarchy);		
		if (tNodeMDF.getPropertyValue(PROPERTY_AGGR_PROJECTED_SET) == Boolean.TRUE)
		{
			if (aggregationSet.getType() == OLAPNodeTypeEnum.MDX_SET_IIF)
			{
				// Child 1 is detached before child 0, so index 0 still refers to the condition
				// whether or not removal shifts later children. The result is IIF(condition, value
				// of the first item of the filter set's first tuple, value of the current member).
				AbstractMDXSet dfSet = (AbstractMDXSet)aggregationSet.detachChild(1);
				MDXTupleItem dfTupleItem = MDXBuilder.buildMDXTupleItem(factory, 
						MDXBuilder.buildMDXSetItem(factory, dfSet, 0),
						0);
				IXQEQueryNode dfSetItemValue = MDXBuilder.coerceToNumericValueExpression(dfTupleItem, factory);
				IXQEQueryNode lessThan = aggregationSet.detachChild(0);
				IXQEQueryNode currentMemberValue = MDXBuilder.coerceToNumericValueExpression(
						MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy),
						factory);
				MDXNumericIIF numericIIF = (MDXNumericIIF) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
				numericIIF.addChild(lessThan);
				numericIIF.addChild(dfSetItemValue);
				numericIIF.addChild(currentMemberValue);
				return numericIIF;
			}
			else
			{
				// Without a stored highest aggregation level, a flagged projected set falls
				// through to the general overload below.
				if (tNodeMDF.getPropertyValue(PROPERTY_HIGHEST_AGGREGATION_LEVEL) != null)
				{
					int highestLevelIndex = ((Integer)tNodeMDF.getPropertyValue(PROPERTY_HIGHEST_AGGREGATION_LEVEL)).intValue();
					return buildMDFReaggregationExpressionProjectedSet(factory, mdxQuery, aggregationSet, highestLevelIndex);
				}
			}
		}
		
		return buildMDFReaggregationExpression(factory, mdxQuery, aggregationSet, usingSetAlias);
	}

	/**
	 * The reaggregation expression of a member detail filter from its (detached) aggregation set.
	 */
	public static MDXNumericIIF buildMDFReaggregationExpression (IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXSet aggregationSet, boolean usingSetAlias)
	{
		IHierarchy hierarchy = aggregationSet.getHierarchyInfo().getProjectedHierarchy(0);
		// Read before the set is wrapped, since wrapping may change the node the flag is taken
		// from.
		boolean slicerOrMemberDetailFilterOnHigherLevel = aggregationSet.slicerOrMDFOnHigherlevelOnly();
		if (aggregationSet.getType() != OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE)
			aggregationSet = MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", aggregationSet);

		AbstractMDXSet aggrSet = null;			
		// Filters on a higher level only test the ancestors of the current member and aggregate
		// just the current member. Otherwise, after a rollup check, the descendants of the current
		// member are tested and aggregated.
		if (slicerOrMemberDetailFilterOnHigherLevel)
		{
			// use MDF expression in aggregation expression
			aggrSet = MDXBuilder.intersectSetWithAncestorsOfCurrentMember(factory, aggregationSet);
		}
		else
		{
			checkHierarchyRollup(hierarchy);
			aggrSet = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(factory, aggregationSet);
		}

		// The aggregate runs only when the count passes its comparison with 0 (operator code 3);
		// otherwise the IIF built with buildMDXNumericIIFExprWithNull supplies its null branch.
		MDXCount mdxCount = MDXBuilder.buildMDXCountExpr(factory, aggrSet, true);
		MDXComparisonOperator gtExpr = MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount, MDXBuilder.buildMDXNumericConstant(factory, 0));		
		MDXSummaryFunction aggrExpr = null;
		if (slicerOrMemberDetailFilterOnHigherLevel)
		{
			AbstractMDXSet currentMemberSet = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy));
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, currentMemberSet, null);
		}
		else
		if (usingSetAlias)
		{
			MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias(factory, mdxQuery, aggrSet);
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, aliasRef, null);		
		}
		else
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, (AbstractMDXSet) factory.deepCopyNode(aggrSet), null);
		MDXNumericIIF iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(factory, gtExpr, aggrExpr);		
		iifExpr.setPropertyValue(PROPERTY_DFSL_AGGR_IIF, Boolean.TRUE);
		return iifExpr;
	}
	
	/**
	 * Builds IIF(level ordinal of current member LT highestLevelIndex, Aggregate(copy of the set
	 * intersected with descendants of the current member), value of the current member). Example:
	 * with index 2, members that pass the level test are reaggregated and the rest keep their own
	 * value. Unlike the other builders, the result is not flagged with DFSLAggrIIF.
	 */
	public static MDXNumericIIF buildMDFReaggregationExpressionProjectedSet(IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXSet aggregationSet, int highestLevelIndex)
	{
		IHierarchy hierarchy = aggregationSet.getHierarchyInfo().getProjectedHierarchy(0);
		AbstractMDXSet aggrSet = null;			
		checkHierarchyRollup(hierarchy);
		aggrSet = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(factory, aggregationSet);
		MDXSummaryFunction aggrExpr = null;
		aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, (AbstractMDXSet) factory.deepCopyNode(aggrSet), null);
		
		MDXNumericConstant levelIndex = (MDXNumericConstant) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
		levelIndex.setConstantValue(highestLevelIndex);
		MDXComparisonOperator lessThan  = MDXBuilder.buildMDXCurrentMemberLevelOrdinalLTExpr(factory, hierarchy, levelIndex);
		
		MDXCurrentMember currentMember = MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy);
		IXQEQueryNode currentMemberValue = MDXBuilder.coerceToNumericValueExpression(currentMember, factory);
		
		MDXNumericIIF mdxIIF = (MDXNumericIIF) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
		mdxIIF.addChild(lessThan);
		mdxIIF.addChild(aggrExpr);
		mdxIIF.addChild(currentMemberValue);
		return mdxIIF;
	}

	/**
	 * The replacement must be a calculated member reference, or an internal error is raised. The
	 * base measure's caption, V5 unique name and rollup aggregate are copied over before exchange,
	 * because the base measure is read while still in place.
	 */
	public static void replaceBaseMeasureWithReaggregationCalculatedMeasure (BaseMember baseMeasure, MDXCalculatedMemberReference calculatedMeasure, IXQENodeFactory factory)
	{
		if (calculatedMeasure.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
			calculatedMeasure.throwInternalError("Applying reaggregation to measure does not create a calculated measure");
		calculatedMeasure.getDefinition().setPropertyValue("v5Caption", baseMeasure.getMember().getCaptionValue().getString());
		calculatedMeasure.getDefinition().setPropertyValue("v5Name", baseMeasure.getMember().getV5UniqueName());
		calculatedMeasure.setRollupAggregate(baseMeasure.getRollupAggregate());
		baseMeasure.exchange(calculatedMeasure, true);
	}

	public static void setReaggregationHostName(TNodeAbstractMDXNode tnode, String locationName)
	{
		tnode.setPropertyValue(PROPERTY_REAGGREGATION_HOST, locationName);
	}

	/**
	 * Returns null when no host was set through setReaggregationHostName.
	 */
	public static String getReaggregationHostName (TNodeAbstractMDXNode tnode)
	{
		Object result = tnode.getPropertyValue(PROPERTY_REAGGREGATION_HOST);
		if (result == null)
			return null;
		return (String)result;
	}

	/**
	 * The aggregation set is child 1 of the T-node; with fewer than two children there is none,
	 * and null is returned.
	 */
	public static AbstractMDXSet getSingleMDFAggregationSet (TNodeAbstractMDXNode tnode)
	{
		if (tnode.getNumberChildren() < 2)
			return null;
		return (AbstractMDXSet)tnode.getChild(1);
	}

	/**
	 * An MDF is ready once both its aggregation set and its reaggregation host are present.
	 */
	public static boolean isMDFReadyToBeApplied (TNodeAbstractMDXNode mdf )
	{
		boolean bResult =	getSingleMDFAggregationSet (mdf) != null && getReaggregationHostName(mdf) != null;
		return bResult;
	}
	
	/**
	 * Allows reaggregation when the provider supports non-additive reaggregation or when no
	 * Aggregate summary function appears in the query. Otherwise the first measure whose regular
	 * aggregate is non-additive makes it throw PLN_UnsupportedReAggregation; base members that are
	 * not measures are skipped.
	 */
	public static void validateReAggregationSupport (MDXQuery mdxQuery)
	{
		if (mdxQuery.getCapabilities().isSupported("mdx.support.reaggregationNonAdditive"))
			return;

		// Check to see if aggregates are being applied anywhere.  If not then don't reject the query.
		boolean foundAggregate = false;
				
		List<IXQEQueryNode> summaryFns = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, false);
		for(IXQEQueryNode summaryFn : summaryFns)
		{
			if (((MDXSummaryFunction)summaryFn).getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE)
			{
				foundAggregate = true;
				break;
			}
		}
		if (! foundAggregate)
			return;

		List<IXQEQueryNode> baseMembers = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);

		for (IXQEQueryNode member : baseMembers)
		{
			BaseMember measure = (BaseMember) member;
			if(! measure.isMeasure())
			{
				continue;
			}
			AggregateTypeEnum regularAggregate = measure.getMember().getRegularAggregate();
	
			if(regularAggregate.isAdditive())
			{
				continue;
			}
	
			throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedReAggregation);
		}
	}

	/**
	 * Throws PLN_HierarchyDoesNotRollup when the hierarchy's dimension does not roll up its
	 * members. For ROLAP cubes, the answer comes from the ROLAP dimension looked up by name inside
	 * a ROLAP query context. A dimension not found there is not checked. Other cubes ask the
	 * dimension directly.
	 */
	public static void checkHierarchyRollup(IHierarchy hierarchy)
	{
		boolean rollup;
		IDimension dim = hierarchy.getDimension();
		ICube cube = dim.getCube();
		if ( cube.getType() == ICube.CubeTypeEnum.ROLAP )
		{
			ROLAPCube rolapCube = ROLAPCubeManager.getInstance().getCube(cube.getUniqueName());
			// The context is entered before the lookup, and the finally block exits it even when
			// the rollup check throws.
			ROLAPContext.queryEnter(
					ExecutionEnvironmentContext.getExecutionEnvironment(),
					rolapCube);
			try
			{
				IROLAPDimension rolapDim = (IROLAPDimension)rolapCube.getDimension(dim.getName());
				if (rolapDim != null)
				{
					rollup = rolapDim.getMembersRollup(rolapCube, true);
					if ( !rollup )
						throw new XQERuntimeException(XQEMessageKeys.PLN_HierarchyDoesNotRollup, hierarchy.toString());
				}
			} finally
			{
				// exit query
				ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
			}
		}
		else
		{
			rollup = dim.getMembersRollup();
			if ( !rollup )
				throw new XQERuntimeException(XQEMessageKeys.PLN_HierarchyDoesNotRollup, hierarchy.toString());
		}
	}
	
	
}
