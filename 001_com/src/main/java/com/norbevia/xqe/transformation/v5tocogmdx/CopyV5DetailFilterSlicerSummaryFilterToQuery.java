package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXSlicer;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Slicer;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;

import java.util.List;
import java.util.Set;

/*****************************************************************************
 * Performs the transformation of moving copies of all V5 Detail Filter, Slicer and Summary Filter nodes 
 * contained within a V5 QUERY node to the destination CogMDX MDXQuery node so that they will be available 
 * for translation into CogMDX.  This transformation will not remove the 
 * original V5Slicer, V5DetailFilter or V5SummaryFilter nodes from the V5Query node; rather, it will create a 
 * deep copy of the V5Slicer, V5DetailFilter, and V5SummaryFilter nodes and it will attach this deep copy
 * as a child of the MDXQuery node.
 *****************************************************************************/
public final class CopyV5DetailFilterSlicerSummaryFilterToQuery extends Transformation 
{
	//==============================================================================
	// Constructor
	//==============================================================================
	public CopyV5DetailFilterSlicerSummaryFilterToQuery()
	{
		mName = "Copy V5 detail filters and Slicer within a CogMDX query as Cog MDX detail filter and Slicer.";
		
		// The transformation runs only in pass 2.
		mPassNumbers = new int [] {2};

		// Restricts the transformation to MDXQuery nodes
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};	
	}
	
	//==============================================================================
	// Public methods (overriding the abstract Transformation base class methods)
	//==============================================================================
	@Override
	public void apply(IXQEQueryNode inInputNode, PlanningEnvironment inEnv)
	{		
		final IXQENodeFactory nodeFactory = inEnv.getNodeFactory();

		MDXQuery mdxQuery = (MDXQuery)inInputNode;
		
		// Get the property value of "refQuery".
		String refQuery = mdxQuery.getRefQueryProperty();
	
		// Get to the query-set and the referenced V5Query.
		V5QuerySet v5QuerySet = (V5QuerySet)inInputNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5Query v5Query = v5QuerySet.getV5Query(refQuery);
		
		// flag indicating whether or not there are any applicable filters.
		boolean isFiltering = false;
		
		IXQEQueryNode [] v5DetailFilters = v5Query.getV5DetailFilters();

		for (IXQEQueryNode v5DetFilter : v5DetailFilters)
		{
			V5DetailFilter v5DetailFilter = (V5DetailFilter) v5DetFilter;
			CogMDXDetailFilter cogMDXDetailFilter;
			
			if (isFilterApplicable(v5DetFilter, mdxQuery) == true)
			{
				// The new node is attached to the MDXQuery before its properties are set.
				// duplicateDMRDetailFilterOnHierarchy later looks up the MDXQuery ancestor, so
				// this order is required.
				cogMDXDetailFilter = (CogMDXDetailFilter)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, v5DetailFilter);		
				inInputNode.addChild(cogMDXDetailFilter);
				
				isFiltering = true;
				
				// The predicate is deep-copied so the V5DetailFilter keeps its own child; this
				// transformation never detaches anything from the V5Query.
				cogMDXDetailFilter.addChild(nodeFactory.deepCopyNode(v5DetailFilter.getChild(0)), 0);
				boolean postAggr = v5DetailFilter.getPostAutoAggregation();
				cogMDXDetailFilter.setPostAutoAggregation(postAggr);
	
				// The link description is copied only when the "masterDetailDFilter" property is
				// present, whether it holds true or false.
				Boolean isMasterDetailFilter = (Boolean) v5DetailFilter.getPropertyValue("masterDetailDFilter");
				if (isMasterDetailFilter != null)
				{
					cogMDXDetailFilter.setMasterDetailFilter(isMasterDetailFilter);
					cogMDXDetailFilter.setMasterDetailLinkDescription(v5DetailFilter.getMasterDetailLinkDescription());
				}
	
				// Copy any "timing" property value into the CogMDXDetailFilter node.
				String timing = (String)v5DetailFilter.getPropertyValue("timing");
				if (timing != null)
				{
					cogMDXDetailFilter.setPropertyValue("timing", timing);
				}
	
				// These three properties are copied unconditionally, so a missing source value is
				// written through as whatever the getter returns.
				cogMDXDetailFilter.setPropertyValue("dmrSlicer", v5DetailFilter.getBooleanPropertyValue("dmrSlicer"));
				cogMDXDetailFilter.setPropertyValue("dmrSlicerSet", v5DetailFilter.getPropertyValue("dmrSlicerSet"));
				cogMDXDetailFilter.setPropertyValue("DMRSkipMembers", v5DetailFilter.getPropertyValue("DMRSkipMembers"));
	
				cogMDXDetailFilter.setOriginalExpression(v5DetailFilter.getOriginalExpression());
				// The order nodes are removed only from the deep copy attached to the CogMDX
				// filter; the V5 filter keeps them.
				removeOrderFunction(cogMDXDetailFilter);
	
				// Copy the filter actuator property
				if (v5DetailFilter.getPropertyValue("showall") == Boolean.TRUE)
				{
					cogMDXDetailFilter.setPropertyValue("showall", Boolean.TRUE);
				}
	
				// The introducing owner takes precedence. The plain filter owner is used only when
				// there is no introducing owner.
				IMetadata metadata = v5DetailFilter.getIntroducingFilterOwner();
				if (metadata == null)
				{
					metadata = v5DetailFilter.getFilterOwner();
				}
				
				if ((metadata != null) && (metadata instanceof IDimension == true))
				{
					IDimension dimension = (IDimension)metadata;
					// Only filters owned by a dimension become model filters; every other filter
					// goes through the complete-tuple check instead.
					cogMDXDetailFilter.setIsModelFilter();
					
					if (mdxQuery.isDMR() == true)
					{
						// For DMR queries the dimension must be swapped for the cube's wrapper
						// before its hierarchies are collected. A missing wrapper is treated as an
						// internal error, not skipped.
						CubeWrapper cube = DMRUtilities.findCubeWrapper(inInputNode, inEnv, true);
						
						IMetadata metadataWrapper = cube.getWrapper(dimension);
						if (metadataWrapper == null)
						{
							throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Failed to create metadata wrapper.");
						}
						dimension = (IDimension)metadataWrapper;
					}
	
					Set<IHierarchy> hierarchies = cogMDXDetailFilter.getReferencedDMRHierarchies();
					hierarchies.addAll(dimension.getHierarchies());
					cogMDXDetailFilter.setReferencedDMRHierarchies(hierarchies);
					cogMDXDetailFilter.setPropertyValue("usingDimensionalObjs", "true");

					// Keep the dimension from the model
					cogMDXDetailFilter.setDimensionFromModel((IDimension) metadata);
					
					cogMDXDetailFilter.setFilterOwner(v5DetailFilter.getFilterOwner());
				}
				else
				{
					// Mark the detail filter as supported by the MDX query when it is restricted
					// to a complete tuple and does not depend on relational items.
					setSupportedByMDXIfCompleteTuple(v5Query, cogMDXDetailFilter);
				}
	
				// Duplicate DMR detail filters on hierarchies for the relational query.
				CogMDXDetailFilter f = duplicateDMRDetailFilterOnHierarchy(v5Query, cogMDXDetailFilter, inEnv);
	
				Boolean b = (Boolean) v5DetailFilter.getPropertyValue("DMRMandatoryEmbeddedFilter");
				if (Boolean.TRUE == b)
				{
					f.setPropertyValue("DMRMandatoryEmbeddedFilter", Boolean.TRUE);
				}
				
				String applyToDSQS = (String)v5DetailFilter.getPropertyValue("applyToDSQS");
				if (applyToDSQS != null)
				{
					f.setPropertyValue("applyToDSQS", applyToDSQS);
				}	
			}			
		}
		
		// Get the V5Slicer node. If there is exactly one, copy each of its children as a 
		// CogMDXSlicer and attach it as a child of the MDXQuery node.
		IXQEQueryNode [] v5Slicers = v5Query.getV5Slicers();

		if (v5Slicers.length == 1)
		{
			V5Slicer v5Slicer = (V5Slicer)v5Slicers[0];

			// The slicer array is reused for the single slicer's children; each child becomes its
			// own CogMDXSlicer that shares the V5Slicer's original expression. When there are zero
			// or several V5Slicer nodes, no slicer is copied.
			v5Slicers = v5Slicers[0].getChildren();
			
			IXQEQueryNode filterExpression = null;
			// Children are walked from last to first, so the CogMDXSlicer nodes are appended to
			// the MDXQuery in reverse child order.
			for (int idx = v5Slicers.length-1; idx >= 0; idx-- )
			{
				filterExpression = nodeFactory.deepCopyNode(v5Slicers[idx]);
				CogMDXSlicer cogMDXSlicer = (CogMDXSlicer)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_SLICER, v5Slicer);		
				inInputNode.addChild(cogMDXSlicer);
				
				isFiltering = true;
				
				cogMDXSlicer.addChild(filterExpression, 0);
	
				cogMDXSlicer.setOriginalExpression(v5Slicer.getOriginalExpression());
			}
		}

		IXQEQueryNode [] v5SummaryFilterNodes = v5Query.getV5SummaryFilters();
		for (IXQEQueryNode v5SummaryFilterNode : v5SummaryFilterNodes)
		{
			if (isFilterApplicable(v5SummaryFilterNode, mdxQuery) == true)
			{
				V5SummaryFilter summaryFilter = (V5SummaryFilter) v5SummaryFilterNode;
				CogMDXSummaryFilter cogMDXSummaryFilter = (CogMDXSummaryFilter)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, summaryFilter);		
				cogMDXSummaryFilter.setPropertyValue("defaultScope", summaryFilter.getPropertyValue("defaultScope"));
				
				inInputNode.addChild(cogMDXSummaryFilter);
	
				cogMDXSummaryFilter.setOriginalExpression(summaryFilter.getOriginalExpression());
				
				IXQEQueryNode facts = nodeFactory.deepCopyNode(summaryFilter.getChild(0));
				
				cogMDXSummaryFilter.addChild(facts, 0);
				
				IXQEQueryNode [] v5SummaryFilterLevelNodes = summaryFilter.getChildrenOfType(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
				for (IXQEQueryNode level : v5SummaryFilterLevelNodes)
				{
					// The query is flagged as filtering only when the summary filter has at least
					// one level child; a summary filter with no levels is still copied but does
					// not set the flag.
					isFiltering = true;
					V5SummaryFilterLevel v5SummaryFilterLevel = (V5SummaryFilterLevel)level;
					cogMDXSummaryFilter.addScopedDateItemName(v5SummaryFilterLevel.getRefDataItem());
				}
			}
		}
		
		// Record on the query that it contains filtering.
		if (isFiltering)
		{
			mdxQuery.setFiltering();
		}
	}

	/**
	 * If there is an DMR detail filter that has an hierarchy operand, duplicate it from MDXQuery to RelationalQuery.
	 * 
	 * @param inRountripQuery
	 * @param inCogMDXDetailFilter
	 * @param inEnv
	 */
	protected CogMDXDetailFilter duplicateDMRDetailFilterOnHierarchy(
			V5Query inRountripQuery, CogMDXDetailFilter inCogMDXDetailFilter, PlanningEnvironment inEnv)
	{
		final IXQENodeFactory nodeFactory = inEnv.getNodeFactory();

		if (inRountripQuery.isDMR() == false)
		{
			return inCogMDXDetailFilter;
		}
		
		// A filter is split only when it has a hierarchy expression and is not already pushed to
		// the MDX query. The original stays on the MDX side and the deep copy goes to the
		// relational side.
		if (inCogMDXDetailFilter.containsHierarchyExpression()
				&& inCogMDXDetailFilter.shouldBePushedToMDXQuery() == false)
		{
			MDXQuery query = (MDXQuery) inCogMDXDetailFilter.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

			CogMDXDetailFilter filterForOLAP = inCogMDXDetailFilter;
			CogMDXDetailFilter filterForRelational = (CogMDXDetailFilter) nodeFactory.deepCopyNode(inCogMDXDetailFilter);
			// The copy is added to the filter's MDXQuery ancestor, so the filter must already be
			// attached there; apply adds it before this call.
			query.addChild(filterForRelational);

			filterForOLAP.setSupportedBy(CogMDXDetailFilter.TypeOfQuery.MDXQUERY);
			filterForOLAP.setPropertyValue("isDMRDuplicateFilterOnHierarchy", Boolean.TRUE);
			// The OLAP side is marked as a duplicate that needs no aggregation, so the hierarchy
			// restriction is not applied twice.
			filterForOLAP.setPropertyValue("AggregationRequired", Boolean.FALSE);
			filterForRelational.setSupportedBy(CogMDXDetailFilter.TypeOfQuery.RELATIONALQUERY);
			return filterForRelational;
		}

		return inCogMDXDetailFilter;
	}

	/**
	 * If the detail filter references a "complete" tuple, mark it as supported by the MDX query.
	 * 
	 * @param inRoundtripQuery The V5Query node.
	 * @param cogMDXDetailFilter The CogMDXDetailFilter node.
	 */
	protected void setSupportedByMDXIfCompleteTuple(V5Query inRoundtripQuery,
			CogMDXDetailFilter cogMDXDetailFilter) 
	{
		if (inRoundtripQuery.isDMR() == false)
		{
			return;
		}
		
		// Each early return leaves the support type unchanged. The filter is marked MDXQUERY only
		// after passing every check below.
		if (cogMDXDetailFilter.getPropertyValue("dmrSlicer") == Boolean.TRUE)
		{
			return;
		}

		CogMDXDetailFilter.TypeOfQuery tp = cogMDXDetailFilter.getSupportedBy();
		// A support type that is already decided is never overwritten.
		if (tp != CogMDXDetailFilter.TypeOfQuery.NOT_DEFINED)
		{
			return;
		}

		// If there isn't a complete tuple in the query, we're not supporting it in MDX for a DMR query. 
		IXQEQueryNode[] completeTuples = inRoundtripQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN, false);
		if (completeTuples.length == 0)
		{
			return;
		}

		// Check if this filter pushes to MDX.
		if (cogMDXDetailFilter.pushDetailFiltertoMDXQuery() == true)
		{
			return;
		}

		IXQEQueryNode[] relWrappers = cogMDXDetailFilter.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
		if (relWrappers.length > 0)
		{
			return;
		}

		// See if this query mixes DMR and relational, if so return.
		if (MixedDMRRelUtil.containRelationals(cogMDXDetailFilter, null) == true)
		{
			return;
		}

		// See if this filter contains any aggregates, if so, return.
		IXQEQueryNode[] v5Aggregates = cogMDXDetailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH, false);
		if (v5Aggregates.length > 0)
		{
			return;
		}

		// Only mark the filter when every bound identifier refers to DMR metadata.
		boolean useDimensionalObj = false;
		IXQEQueryNode[] boundIds = cogMDXDetailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		for (IXQEQueryNode node : boundIds)
		{
			V5BoundModelIdentifier boundId = (V5BoundModelIdentifier) node;
			IMetadata metadata = boundId.getMetadata();

			// If any of the referred item is not allowed in MDX, we are done.
			if (metadata == null || metadata.isDMR() == false)
			{
				return;
			}
			
			useDimensionalObj = true;
			
			// Measure is not allowed in MDX filter
			if (metadata.getObjectType() == MetadataType.MEMBER
					&& ((IMember) metadata).isMeasure())
			{
				return;
			}
		}
		
		// A filter with no bound identifiers stays NOT_DEFINED even when every other check passes.
		if (useDimensionalObj)
		{
			cogMDXDetailFilter.setSupportedBy(CogMDXDetailFilter.TypeOfQuery.MDXQUERY);
		}
	}
	
	// Remove all order component in the filter.
	private void removeOrderFunction(IXQEQueryNode detailFilter)
	{
		List<IXQEQueryNode> v5Nodes = detailFilter.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER, false);
		// Both category lists are merged into one list, so a node found in both categories is
		// visited twice.
		v5Nodes.addAll(detailFilter.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET, false));
		for (IXQEQueryNode v5AbsNode : v5Nodes)
		{
			if (v5AbsNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN)
			{
				// Keep only the first child, then replace the order node by it.
				int childCount = v5AbsNode.getNumberChildren();
				// Detaches from the highest index down so the indexes still to visit stay valid.
				// With 3 children, index 2 goes, then index 1, leaving only child 0 before
				// extract() replaces the node.
				for (int i=childCount; i>1; i--)
				{
					v5AbsNode.detachChild(i - 1);
				}
				
				v5AbsNode.extract();
			}
		}
	}
	
	//==============================================================================
	// Public methods (overriding the base Transformation class methods)
	//==============================================================================
	@Override
	public boolean passesQueryCondition(IXQEQueryNode inQueryNode, PlanningEnvironment inEnv)
	{
		final XQETrace trace = inEnv.getTrace();								

		// Make sure that the V5 detail filter, slicer and summary filter 
		// nodes are present as children of the MDX query. If so, do not apply the transformation. 
		IXQEQueryNode[] cogMDXDetailFilterNodes = inQueryNode.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
		IXQEQueryNode[] cogMDXSlicerNodes = inQueryNode.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_SLICER);
		IXQEQueryNode[] cogMDXSummaryFilterNodes = inQueryNode.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER);
		
		// The transformation runs only once per MDXQuery. Any CogMDX detail filter, slicer or
		// summary filter child means it has already been applied.
		if ((cogMDXDetailFilterNodes.length == 0) && (cogMDXSlicerNodes.length == 0) && (cogMDXSummaryFilterNodes.length == 0))
		{
			traceQueryCondition(true, "The V5 slicer, detail filter, and summary filter nodes have not yet been moved to the target MDXQuery"
					+ " node.", trace);
			return true;
		}
		traceQueryCondition(false, "The V5 slicer, detail filter, and summary filter nodes have already been moved to the target MDXQuery"
				+ " node.", trace);
		return false;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode inTargetNode, PlanningEnvironment inEnv)
	{
		final XQETrace trace = inEnv.getTrace();								
		IXQEQueryNode[] v5DetailFilterNodes;
		IXQEQueryNode[] v5SummaryFilterNodes;
		IXQEQueryNode[] v5SlicerNodes;

		// Get the property value of "refQuery".
		MDXQuery mdxQuery = (MDXQuery)inTargetNode;
		String refQuery = mdxQuery.getRefQueryProperty();
		// When refQuery is null or no V5Query matches, the node condition fails, so apply() can
		// assume the lookup succeeds.
		if (refQuery != null)
		{		
			// Ensure a V5Query node was found.
			V5QuerySet v5QuerySet = (V5QuerySet)inTargetNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
			V5Query v5Query = v5QuerySet.getV5Query(refQuery);
			if(v5Query != null)
			{
				// Ensure the V5Query contains at least one applicable V5DetailFilter child node.
				v5DetailFilterNodes = v5Query.getV5DetailFilters();
				if (v5DetailFilterNodes != null && v5DetailFilterNodes.length > 0
						&& hasApplicableFilters(v5DetailFilterNodes, mdxQuery))
				{
					traceNodeCondition(true, "V5 Query contains at least one V5 detail filter.", trace);
					return true;
				}

				// Ensure the V5Query contains at least one V5Slicer node. There will only be one V5Slicer node, but 
				// may be multiple children.
				v5SlicerNodes = v5Query.getV5Slicers();
				// Slicers are not checked for applicability, unlike detail and summary filters.
				// This matches apply(), which copies slicers unconditionally.
				if (v5SlicerNodes != null && v5SlicerNodes.length > 0)
				{
					traceQueryCondition(true, "V5 Query contains at least one V5 slicer.", trace);
					return true;
				}
 
				// Ensure the V5Query contains at least one applicable V5SummaryFilter node.
				v5SummaryFilterNodes = v5Query.getV5SummaryFilters();
				if (v5SummaryFilterNodes != null && v5SummaryFilterNodes.length > 0
						&& hasApplicableFilters(v5SummaryFilterNodes, mdxQuery))
				{
					traceQueryCondition(true, "V5 Query contains at least one V5 summary filter.", trace);
					return true;
				}
			}
		}
		traceNodeCondition(false, "V5 Query has no V5 detailFilter, slicer, or summaryFilter nodes.", trace);
		return false;
	}

	private static boolean hasApplicableFilters(IXQEQueryNode[] v5FilterNodes, MDXQuery mdxQuery)
    {
		boolean hasFilters = false;
		for (IXQEQueryNode v5FilterNode : v5FilterNodes)
		{
			if (isFilterApplicable(v5FilterNode, mdxQuery) == true)
			{
				hasFilters = true;
				break;
			}
		}
		return hasFilters;
    }

	private static boolean isFilterApplicable(IXQEQueryNode v5FilterNode, MDXQuery mdxQuery)
    {
		boolean result = false;

		// Filter types other than detail and summary filters are rejected.
		switch (v5FilterNode.getType())
		{
		case V5NodeTypeEnum.DETAILFILTER:
		{
			V5DetailFilter detailFilter = (V5DetailFilter) v5FilterNode;

			// Filters that belong to another query are excluded.
			String qrdName = (String)detailFilter.getPropertyValue("qrdName");
			// A filter without a "qrdName" applies to every MDX query. A filter with a name
			// applies only where it equals the query's V5 name.
			if (qrdName != null && qrdName.compareTo(mdxQuery.getV5NameProperty()) != 0)
			{
				return false;
			}

			String v5DetailFilterUsage = detailFilter.getUseProperty();
			// Only the exact usage "prohibited" excludes a filter. A null usage would throw here,
			// because compareTo is called on the literal with a null argument.
			result = ("prohibited".compareTo(v5DetailFilterUsage) != 0) ? true : false;
			break;
		}
		case V5NodeTypeEnum.SUMMARYFILTER:
		{
			V5SummaryFilter summaryFilter = (V5SummaryFilter) v5FilterNode;

			// summaryFilter overall 'usage' property overrides that of its component dataItems 
			String v5SummaryFilterUsage = summaryFilter.getUseProperty();
			result = ("prohibited".compareTo(v5SummaryFilterUsage) != 0) ? true : false;

			break;
		}
		default:
			break;
		}
		
		return result;
    }

}
