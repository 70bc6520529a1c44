package com.norbevia.xqe.transformation.olap.sort;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.summaryfilter.SFUtil;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.MiscellaneousUtilities;

/**
 * Convert a value sort item on a measure in a non detail group into an
 * aggregate of the measure over the nested and opposite edge sets.
 */
public class ConvertValueSortItemInNonDetailGroup extends Transformation {
	
	public ConvertValueSortItemInNonDetailGroup(){
		mName = "Convert a value sort item in a non detail group";
		mPassNumbers = new int[]{19};
		mTypes = new int[]{OLAPNodeTypeEnum.TNODE_SORTITEM};
	}
	
	/** 
	 * Remove all TNodeSort nodes below node(including itself) in the tree.
	 * 
	 * @param node TNodeSort nodes below this node will be removed.
	 */
	private void removeTNodeSort(IXQEQueryNode node){
		// Children are handled first, so nested sorts are removed before their parent is
		// extracted.
		for(int idx = 0; idx < node.getNumberChildren(); idx++)
			removeTNodeSort(node.getChild(idx));
		if(node.getType() == OLAPNodeTypeEnum.TNODE_SORT){
			// Only the first child of a sort survives extraction; its sort items are dropped.
			node.detachChildrenExceptFirst();
			node.extract();
		}
	}
	/**
	 * Cross join all non-measure projection expr of all edges except the one which contains given aggr.
	 * 
	 * @param aggr the aggregate whose own edge is skipped.
	 * @param aggrSet save the projection expr generated this time
	 * @param planEnv PlanningEnvironment
	 * @return the projection expr may be built by this function
	 */
	private AbstractMDXSet crossjoinOppositeEdgeSets(CogMDXAggregate aggr, AbstractMDXSet aggrSet, PlanningEnvironment planEnv){
		XQENodeFactory factory = planEnv.getNodeFactory();
		MDXQuery mdxQuery = (MDXQuery)aggr.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		MDXEdge[] edges = mdxQuery.getEdges();
		for(int i = 0; i < edges.length; i++){
			// The aggregate's own edge is skipped; only the other edges contribute their sets.
			if(!aggr.isAncestor(edges[i])){
				MDXHierInfo hierInfo = edges[i].getHierarchyInfo();
				if(hierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0){
					// A deep copy is used so removing sorts does not change the edge itself.
					IXQEQueryNode edgeSet = factory.deepCopyNode(edges[i].getChild(0));
					removeTNodeSort(edgeSet);
					if(edgeSet != null){
						if(aggrSet == null){
							aggrSet = (AbstractMDXSet) edgeSet;
						}
						else{
							MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
							// Each further edge set is crossjoined under the accumulated set, so
							// the result grows left to right in edge order.
							aggrSet.insertParent(mdxCrossjoin);
							mdxCrossjoin.addChild(edgeSet);
							aggrSet = mdxCrossjoin;
						}
					}
				}
			}
		}
		return aggrSet;
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planEnv) {
		IXQENodeFactory factory = planEnv.getNodeFactory();
		TNodeSort tNode = (TNodeSort) node.getParent();

		// Generate CogMDXAggregate node and add measure expression to it...
		AbstractMDXNode valueExpr = (AbstractMDXNode)node.getChild(0);
		// Non-value expressions are coerced so the aggregate always wraps a value.
		if(!valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)){
			valueExpr = MDXBuilder.coerceToValueExpression(valueExpr, factory);
		}
		CogMDXAggregate cogMDXAggregate = (CogMDXAggregate) factory.createNode(OLAPNodeTypeEnum.COGMDX_AGGREGATE, tNode);
		valueExpr.insertParent(cogMDXAggregate);
		
		// Copy nestedgroup if it exists and add it as the first child of CogMDXAggregate node. 
		IXQEQueryNode parentGroup = tNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		AbstractMDXSet nestedSet = null;
		// A group with a second child has a nested set; the copy has its sorts stripped so the
		// aggregate does not sort again.
		if(parentGroup.getNumberChildren() == 2){
			nestedSet = (AbstractMDXSet) factory.deepCopyNode(parentGroup.getChild(1));
			removeTNodeSort(nestedSet);
		}
		
		// Cross join the non-measure sets of the opposite edges into nestedSet
		nestedSet = crossjoinOppositeEdgeSets(cogMDXAggregate, nestedSet, planEnv);
		if(nestedSet != null)
			cogMDXAggregate.addChild(nestedSet, 0);
		else{	// If nestedSet is null, create one from the current member of the group's first hierarchy
			IHierarchy hierarchy = ((CogMDXGroup)parentGroup).getFirstSetHierarchy();
			nestedSet = MDXBuilder.buildMDXSetExpr(factory, 
					MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy));
			cogMDXAggregate.addChild(nestedSet, 0);
		}
		
		// Project only the details of the groups in nestedSet
		SFUtil.setProjectDetailsOnlyOnCogMDXGroups(nestedSet);
		// The wrapper node is created under the sort node.
		nestedSet.insertParent(factory.createNode(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS,tNode));
	}
	
	public static boolean nodeCondition(IXQEQueryNode node, StringBuilder traceMsg)
	{
		IXQEQueryNode sortItem = node.getChild(0);
		MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// Summary values are already aggregated, so they are not converted.
		if (sortItem.isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION))
		{
			if( traceMsg != null )
				traceMsg.append("sort is on a summary value.");
			return false;
		}

		MDXHierInfo itemHier = ((AbstractMDXNode)sortItem).getHierarchyInfo();
		if( !itemHier.projectsMeasures() ) {
			if( traceMsg != null )
				traceMsg.append("there is no sort item on a measure hierarchy.");
			return false;
		}

		IXQEQueryNode tNodeSort = node.getParent();
		// A group as the sort's first child is a detail sort and needs no aggregate.
		if( tNodeSort.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_GROUP ) {
			if( traceMsg != null )
				traceMsg.append("sort is on a detail group.");
			return false;
		}

		IXQEQueryNode parentGroup = tNodeSort.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		// List reports need a nested group; other reports may fall back on the opposite edges.
		if( parentGroup == null || (parentGroup.getNumberChildren() == 1 && query.isListReport()) ) {
			if( traceMsg != null )
				traceMsg.append("can not find nested group.");
			return false;
		}

		boolean foundNonMeasureDetailSetOnOppositeEdge = false;

		if( !query.isListReport() ) {
			MDXEdge[] edges = query.getEdges();
			for( MDXEdge edge : edges ) {
				if (!node.isAncestor(edge)) {
					MDXHierInfo hierInfo = edge.getHierarchyInfo();
					boolean isDetail = MiscellaneousUtilities.hasDetailSet((AbstractMDXSet) edge.getChild(0));
					if( hierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0 && isDetail )  {
						foundNonMeasureDetailSetOnOppositeEdge = true;
						break;
					}
				}
			}
		}

		// A nested set holding only measures counts only when an opposite edge has a non-measure
		// detail set.
		if (parentGroup.getNumberChildren() > 1) {
			AbstractMDXSet nestedSet = (AbstractMDXSet) parentGroup.getChild(1);
			MDXHierInfo nestedHierInfo = nestedSet.getHierarchyInfo();
			if (nestedHierInfo!= null && nestedHierInfo.getNumberOfNonMeasureHierarchiesProjected() == 0) {
				if( foundNonMeasureDetailSetOnOppositeEdge == false ) {
					if( traceMsg != null )
						traceMsg.append("nested set has only measures.");
					return false;
				}
			}
		}
		else if( foundNonMeasureDetailSetOnOppositeEdge == false ) {
			if( traceMsg != null )
				traceMsg.append("opposite edge set has only measures.");
			return false;
		}

		if( traceMsg != null )
			traceMsg.append("the sorting measure has to be converted.");

		return true;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv) {
		XQETrace trace = planEnv.getTrace();
		StringBuilder builder = new StringBuilder();
		boolean ret = nodeCondition(node, builder);
		traceNodeCondition( ret, builder.toString(), trace);
		return ret;
	}
}
