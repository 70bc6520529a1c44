/*
 * Rewrites a slicer on a referenced hierarchy into an aggregating calculated member placed first
 * in the query's DimensionLine tuple. passesNodeCondition gates this: the node must target the
 * dimension line, AddCountForSLOnRefHierToMeasures must already have marked it, no slicer on an
 * unreferenced hierarchy may remain, and some other hierarchy must be available to host the
 * member. apply then expands the slicer set to leaf members and gives it the host member as
 * context. It builds an IIF that aggregates only where the count of matching members is above
 * zero, then detaches the slicer node.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractSlicer;
import com.norbevia.xqe.ast.olap.TNodeSlicerOnReferencedHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.optimization.ReplaceTNodeTrueFalse;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Replaces a slicer on a referenced hierarchy with an aggregating calculated member on the DimensionLine.
 */
public final class AddAggrForSLOnRefHierToSlicer extends Transformation
{
	/**
	 * Registers the transformation for pass 18 on slicer nodes; mName is also reused in the
	 * exception text raised when no hierarchy can host the member.
	 */
	public AddAggrForSLOnRefHierToSlicer()
	{
	    mName = "Add Aggregation for V5 Slicer On Referenced Hierarchy To MDX Slicer.";
	    mPassNumbers = new int[] {18};
	    mTypes = new int[] {OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{			
		TNodeAbstractSlicer tNodeSlicer = (TNodeAbstractSlicer)node;
		IXQENodeFactory factory = environment.getNodeFactory();
		AbstractMDXSet slicerSet = (AbstractMDXSet)tNodeSlicer.getChild(0);
		
		// An empty slicer set filters out everything, so the enclosing query is cleared and a
		// warning is issued instead of building a member; the slicer node is left in place on this
		// path.
		if(slicerSet.getType()==OLAPNodeTypeEnum.COGMDX_EMPTYSET)
		{
			MDXQuery query = (MDXQuery) tNodeSlicer.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
			ReplaceTNodeTrueFalse.clearQuery(factory, query);
			
			emptySetInFilteringExpressionWarning(environment, tNodeSlicer.getOriginalExpression());
			return;
		}
		
		if (!slicerSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
		{
			MDXSet set = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
			slicerSet.insertParent(set);
			slicerSet = set;
		}
		
		// Needs an enclosing MDXQuery; passesNodeCondition reports an internal error when there is
		// none.
		MDXQuery mdxQuery = (MDXQuery)tNodeSlicer.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		MDXHierInfo slicerSetHierInfo = slicerSet.getHierarchyInfo();
		
		IHierarchy slicerHierarchy = slicerSetHierInfo.getProjectedHierarchy(0);
		
		MDXLevelInfo levelInfo = mdxQuery.getSlicerContextLevelInfo(slicerHierarchy);
		ILevel lowestReferencedLevel = mdxQuery.getLowestReferencedLevel(slicerHierarchy);
		
		MDXTuple dimLineTuple = getDimensionLineTuple(factory, mdxQuery);
		
		IHierarchy cmHierarchy = null;
		AbstractMDXMember hierarchyMember = null;
		
		// Generating the leaf member set to the lowest reference level.
		// This is required to handle the case when summary is requested on multiple slicer details.
		// if we pick up cancestor of slicer set, it may produce incorrect result(resolved in next block)
		// as we might be loosing the non ancestral members of leaf level, if other slicer details are also present
		//for different hiearchy(different from slicer hierarchy in question).
		slicerSet = MDXBuilder.generateLeafMembersToLevel(factory,mdxQuery, slicerSet,lowestReferencedLevel);
		
		// When the dimension line tuple already holds members, its first member is detached and
		// becomes both the context and the host hierarchy of the calculated member; the member is
		// inserted back into that same position at the end. Otherwise the default member of an
		// unreferenced hierarchy takes that role and must also join the context-independent sets.
		if(dimLineTuple!=null && dimLineTuple.getNumberChildren()>0){
			
			hierarchyMember = (AbstractMDXMember)dimLineTuple.detachChild(0);
			cmHierarchy = hierarchyMember.getHierarchyInfo().getProjectedHierarchy(0);	
		}else{
			
			cmHierarchy =  mdxQuery.getUnreferencedHierarchy();
			hierarchyMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, cmHierarchy);
			
			DFSLAggrUtil.addMemberToContextIndependentSets(factory, mdxQuery, tNodeSlicer, hierarchyMember);
		}
		
		//Adding context to slicer Set
		slicerSet.addMemberToContext(factory,hierarchyMember,true);
		slicerSet.setPropertyValue("DFSLAggrSet", true);
		
		// Read before the set is wrapped in a named set, because it decides both the intersection
		// and the aggregate built below.
		boolean slOrMDFOnhigherLevel = slicerSet.slicerOrMDFOnHigherlevelOnly();
		
		// An unnamed set gets an empty name here, so later steps can refer to it instead of
		// repeating the expression.
		if(slicerSet.getType() != OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE)
			slicerSet = MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", slicerSet);
		
		//Intersecting with ancestors or descendants of CurrentMember
		AbstractMDXSet aggrSet = null;
		
		// Higher-level details are matched against the ancestors of the current member, whereas
		// the else branch matches against the current member itself or its descendants.
		if(slOrMDFOnhigherLevel)
			aggrSet = MDXBuilder.intersectSetWithAncestorsOfCurrentMember(factory, slicerSet);
			
		else
		{
			ILevel highestProjectedLevel = levelInfo.getHighestProjectedLevel(slicerHierarchy);

			// If the highest projected level is the lowest referenced level, the current member
			// can only match directly, so a plain intersect with {CurrentMember} is enough; a null
			// highest level falls through to the descendants case.
			if(null != highestProjectedLevel && highestProjectedLevel.equals(lowestReferencedLevel))
			{
				AbstractMDXSet currentMemberSetExpr = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, slicerHierarchy));
				aggrSet= MDXBuilder.buildMDXIntersectExpr(factory, currentMemberSetExpr, slicerSet, false);
			}
			else{
				//Intersect with desc of current member
				aggrSet = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(factory, (AbstractMDXSet)factory.deepCopyNode(slicerSet));
			}
		}
		
		MDXCount mdxCount  = MDXBuilder.buildMDXCountExpr(factory, aggrSet, true);
		// Compares the count of aggrSet with the numeric constant 0, using comparison operator
		// code 3; this comparison becomes the IIF condition below.
		MDXComparisonOperator gtExpr = MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount,MDXBuilder.buildMDXNumericConstant(factory, 0));
		
		MDXSummaryFunction aggrExpr = null;
		
		// In the higher-level case the aggregate runs over {CurrentMember} itself; otherwise it
		// runs over an alias of the intersected set built above.
		if(slOrMDFOnhigherLevel)
		{
			AbstractMDXSet currentMemberSet = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, slicerHierarchy));
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE,
					currentMemberSet, null);
		}
		else
		{
			MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias(factory, mdxQuery, aggrSet);
			aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE,
				aliasRef, null);
		}
		
		// The detached or default host member is appended as the aggregate's value argument, so
		// the aggregation is evaluated in that member's context.
		aggrExpr.addChild(MDXBuilder.coerceToValueExpression(hierarchyMember, factory));
		
		// Built with a null branch, so cells whose slicer intersection is empty get null rather
		// than an aggregate.
		MDXNumericIIF iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(factory, gtExpr, aggrExpr);
		
		iifExpr.setPropertyValue("DFSLAggrIIF", true);
			
		// The calculated member lives on the host hierarchy, with name suffix "_SL" and the cube
		// calculation solve order.
		MDXCalculatedMemberReference cm = MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, cmHierarchy,
				"_SL", iifExpr, SolveOrderUtil.getCubeCalcSolveOrder());
		
		// Only possible when the query had no DimensionLine; a DimensionLine with an empty tuple
		// is reused as it is.
		if(dimLineTuple == null){
			dimLineTuple = createDimensionLineTuple(factory, mdxQuery);
		}
		
		// Inserted at position 0, where a detached host member came from, and the slicer node is
		// then removed because the member now carries its filtering.
		dimLineTuple.addChild(cm, 0);
		tNodeSlicer.detach();
	}

	/**
	 * Returns the first child of the DimensionLine as a tuple, or null when the query has none;
	 * passesNodeCondition has already checked that this child is the only one and is a tuple.
	 */
	private MDXTuple getDimensionLineTuple(IXQENodeFactory factory, MDXQuery mdxQuery){
		
		IXQEQueryNode dimLine = mdxQuery.getDimensionLine();
		if( dimLine !=null){
			return (MDXTuple)dimLine.getChild(0);
		}
		return null;
	}

	/**
	 * Builds an empty DimensionLine holding one empty tuple, appends it to the query, and returns
	 * the tuple for the caller to fill.
	 */
	private MDXTuple createDimensionLineTuple(IXQENodeFactory factory, MDXQuery mdxQuery) {

		IXQEQueryNode dimLine = factory.createNode(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
		dimLine.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE));	
		mdxQuery.addChild(dimLine);
		
		return (MDXTuple)dimLine.getChild(0);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		String reaggregationHostName =
			DFSLAggrUtil.getReaggregationHostName((TNodeSlicerOnReferencedHierarchy)node);

		// Only slicers whose reaggregation host is the dimension line are handled here; a null
		// host name is rejected as well.
		if (reaggregationHostName == null ||
			(reaggregationHostName.compareTo("reaggregationHostDimensionLine") != 0)) {
			this.traceNodeCondition(false, "The slicer is not set to be applied to dimension line.", trace);
			return false;
		}
		
		node.throwOnInvalidChildCategories();

		// Ordering rule: this property marks that AddCountForSLOnRefHierToMeasures has run on the
		// node, so returning false defers this transformation until then.
		if(node.getPropertyValue("AddCountForSLOnRefHierToMeasuresApplied") == null )
		{
			this.traceNodeCondition(false, "The transformation AddCountForSLOnRefHierToMeasures has not been applied yet.", trace);
			return false; // need to wait for AddCountForSLOnRefHierToMeasures to finish before doing agregation for Slicer.
		}
		
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if(mdxQuery == null)
		{
			node.throwInternalError("Internal Error."); //The TNodeSlicerOnReferencedHierarchy node does not reside in a MDXQuery node.
		}
		
		// All unreferenced-hierarchy slicers must be gone first; any that remain block this node.
		if(mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, false).length > 0)
		{
			this.traceNodeCondition(false, "There are TNodeSlicerOnUnReferencedHierarchy nodes in the query"
				+ " that must be processed before this transformation can be applied.", trace);
			return false;
		}
		
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		MDXTuple dimLineTuple = null;
		
		//If the current query in question doesn't have a dimension line slicers can simply be applied to a summary on the unreferenced hierarchy. 
		if(dimLine != null) {
			
			// apply reads child 0 of the DimensionLine as its tuple, so exactly one tuple child is
			// required.
			if(!(dimLine.getNumberChildren() == 1 && dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)))
			{
				this.traceNodeCondition(false, "The DimensionLine node does not contain a single MDXTuple child node.", trace);
				return false;
			}
			dimLineTuple = (MDXTuple)dimLine.getChild(0);
		}
		
		//If the slicer hierarchy is already projected on the DimensionLine, the transformation does not apply.
		MDXHierInfo targetHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
		IHierarchy slicerHierarchy = targetHierInfo.getProjectedHierarchy(0);
		MDXHierInfo dimLineHierInfo = null;
		
		if(dimLineTuple != null)
		{
			dimLineHierInfo = dimLineTuple.getHierarchyInfo();
			
			if(dimLineHierInfo.projectsHierarchy(slicerHierarchy))
			{
				this.traceNodeCondition(false, "The first child of the target TNodeSlicerOnReferencedHierarchy node projects a hierarchy"
					+ " that is already projected on the dimension line.", trace);
				return false;
			}
		}		
		
		// Aggregation is done if there is any other available hierarchy,
		// either on the dimension line or in one of the unreferenced projections.
		if(dimLineTuple != null && dimLineHierInfo.getNumProjectedHierarchies() != 0 || mdxQuery.getUnreferencedHierarchy() != null)
		{
			this.traceNodeCondition(true, "There is an available hierarchy that can be used to create a calculated member on the DimensionLine, "+
				"and some or all of the projected details in the slicer hierarchy are from levels that are higher than the lowest reference"+
				"level from that hierarchy in the query.", trace);
			return true;
		}
		else
		{
			// With no host hierarchy at all the query cannot be planned, so this throws rather
			// than returning false; the message carries the transformation name and the node id.
			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_TransformationFailNoUnrefHier, this.mName, XQEIntegerPool.getInteger(node.getId().intValue()).toString());
		}
	}
	
	private void emptySetInFilteringExpressionWarning(PlanningEnvironment environment, String expression)
	{
		// The warning quotes the original filter expression, so nothing is reported when that
		// expression is null.
		if(expression != null)
		{
			int severity = 1;		
			environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity,
			ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.WRN_EmptySetInFilteringExpression, expression));
		}
	}

}
