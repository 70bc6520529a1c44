/*
 * Pass-8 transformation that lets ReformInfo rearrange a crosstab MDXQuery's edges and edge
 * groups, then wraps the query in an XV5Reform node describing how the rearranged edges map to the
 * dataset's edges. passesNodeCondition accepts only crosstab queries whose reform state is above
 * zero and which have no XV5Reform parent yet. apply runs the ReformInfo steps in a fixed order:
 * move pure calculations to measures, resolve within-detail, place member-set edges, gather shared
 * hierarchies, and sort groups by pattern hierarchies. It then builds a source RSAPIDataset and
 * records target, report-measure and source specs on the reform node.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5Reform;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.ReformInfo;

import java.util.ArrayList;

/**
 * Normalizes the hierarchies of a crosstab MDXQuery and inserts an XV5Reform
 * node above it that maps the source edges to the target edges.
 * 
 */
public final class NormalizeQueryHierarchies extends Transformation {
	/**
	 * Default constructor.
	 */
	public NormalizeQueryHierarchies() {
		mName = "Normalize query hierarchies.";
		mPassNumbers = new int[] { 8 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}

	/**
	 * Apply the transformation algorithm.
	 * 
	 * @param node the node to apply the transformation to.
	 * @param environment planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Get the V5 query set and the V5 query set selection.
		IXQEQueryNode edges[] = node
				.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGE);
		// A fresh ReformInfo is built here, so the analysis from passesNodeCondition is redone;
		// the boolean from hasAdjacentHierarchyNesting is not used.
		ReformInfo reformInfo = new ReformInfo((MDXQuery)node, edges);
		reformInfo.hasAdjacentHierarchyNesting(environment);
		MDXQuery theMdxQuery = (MDXQuery) node;
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		String refQueryName = theMdxQuery.getRefQueryProperty();
		// The V5 selection of the referenced query is resolved once here and used later to look up
		// the data items named by group-body references.
		V5QuerySet v5QuerySet = (V5QuerySet)
			theMdxQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5Query v5query = v5QuerySet.getV5Query(refQueryName);
		V5Selection v5Selection = v5query.getV5Selection();
		
		//first extract data items with detail calculations that are on edges with no Measures hierarchy
		//and assign the detail calculations to the Measure hierarchy
		if(reformInfo.hasEdgeWithPureCalculationsNoUnreferencedHierarchy()) {
			reformInfo.assignEdgeWithPureCalculationsToMeasure(theMdxQuery, nodeFactory);
		}
		reformInfo.resolveWithinDetail(nodeFactory);
		if(reformInfo.getEdgeHasMemeberSetReference() != null) {
			reformInfo.putEdgesWithMemeberSetInTargetEdge(nodeFactory, environment);
		}
		
		// Computed before putSameHierarchyInSameEdge moves anything, so this list still describes
		// the original layout when it is reused for the edge-group limit check further down.
		ArrayList<IHierarchy> hierarchiesOnMultipleEdges = reformInfo.getHierarchiesOnMultipleEdges(theMdxQuery, false);
		if(!(hierarchiesOnMultipleEdges.isEmpty())) {
			reformInfo.putSameHierarchyInSameEdge(nodeFactory, environment);
		}
		reformInfo.getPatternHierarchies();
		//sort edge groups to the pattern hierarchies
		reformInfo.sortEdgeGroupsToPatternHierarchies();
		//sort edge groups again when there is context independent up and down nesting
		if(reformInfo.hasContextIndependentUpAndDownNestingNoSetAlias(environment)) {
			reformInfo.sortEdgeGroupsNoUpAndDownNesting(nodeFactory, environment);
		}
		// state 2: reform failed
		if(reformInfo.getState() == 2) {
			// Leaving here means no XV5Reform parent is inserted, so the "done already" test in
			// passesNodeCondition does not block this node.
			return;
		}
		
		if(reformInfo.getReportMeasureDataItem() != null) {
			V5Query tempQuery = v5QuerySet.getV5Query(refQueryName);
			// The hint is written only when the query has none, so an existing report measure hint
			// is kept.
			if(tempQuery.getPropertyValue(V5Query.QueryHint.REPORT_MEASURE.getPropertyName()) == null){
				tempQuery.setPropertyValue(
					V5Query.QueryHint.REPORT_MEASURE.getPropertyName(),
					reformInfo.getReportMeasureDataItem());
			}
		}
		
		if(!hierarchiesOnMultipleEdges.isEmpty()) {
			// The limit check is skipped only when the measures hierarchy is the sole one spread
			// over edges; for example, measures alone skips it, but measures plus a time hierarchy
			// (size 2) runs it.
			if(hierarchiesOnMultipleEdges.size() > 1 ||
				!(hierarchiesOnMultipleEdges.get(0).getDimension().isMeasuresDimension())) {
				reformInfo.checkEdgeGroupsExceedLimit();
			}
		}
		
		XV5Reform reform = (XV5Reform)
			nodeFactory.createXNode(XNodeTypeEnum.XV5REFORM);
		// After this, the MDXQuery's parent is the reform node, which is what passesNodeCondition
		// tests to refuse a second run.
		theMdxQuery.insertParent(reform);
		
		IXQEQueryNode[] v5EGs = node.getDescendantsOfType(
				V5NodeTypeEnum.EDGEGROUP, false);
		// Sets the attribute flag on the reform once any data item referenced from any group body
		// is a query item with usage "attribute"; the flag is never cleared here.
		for (IXQEQueryNode aEdgeGroup : v5EGs) {
			IXQEQueryNode[] aGroupBody = aEdgeGroup.getDescendantsOfType(
					V5NodeTypeEnum.GROUPBODY, false);

			for (IXQEQueryNode aBody : aGroupBody) {
				IXQEQueryNode[] dataItem = aBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
				for (IXQEQueryNode aDI : dataItem) {
					String refName = (String) aDI.getPropertyValue("refDataItem");
					V5DataItem di = v5Selection.getDataItemByRefName(refName);
					IXQEQueryNode exp = di.getExpression(true);
					if (exp.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
						V5BoundModelIdentifier v5Exp = (V5BoundModelIdentifier) exp;
						IMetadata met = v5Exp.getMetadata();
						if(met != null && met.getObjectType() == MetadataType.QUERY_ITEM) {
							String hierarchyType = ((IQueryItem)met).getUsage();
							if (hierarchyType.equals("attribute")) {
								reform.setAttributeinGroupbody(true);
							}
						}	
					}
				}
			}
		}

		// The dataset above the query supplies the target edges; the new source dataset copies its
		// name and referenced query name.
		RSAPIDataset dataset = (RSAPIDataset) node.getAncestorOfType(
				RSAPINodeTypeEnum.DATASET);
		// Target edges
		RSAPIEdge[] rsapiEdges = dataset.getEdges();
		// Source dataset
		RSAPIDataset sourceDataset = (RSAPIDataset) nodeFactory.createNode(RSAPINodeTypeEnum.DATASET);
		sourceDataset.setReturnDataItemNameInPartialDataset(environment);
		sourceDataset.setName(dataset.getName());
		sourceDataset.setRefQueryName(dataset.getRefQueryName());
		sourceDataset.setForOLAPQuery(true);
		reform.addDataSet(sourceDataset);

		// add target spec
		ArrayList<RSAPIEdge> list = new ArrayList<RSAPIEdge>();
		ArrayList<RSAPIEdge> sourceEdges = new ArrayList<RSAPIEdge>();
		
		// setReformEdges fills list, and createSourceEdges fills sourceEdges and adds edges to
		// sourceDataset, reporting whether an empty edge was created; the layout validation and
		// empty-edge detection below need those edges in place first.
		reformInfo.setReformEdges(list, rsapiEdges);
		
		boolean emptyEdgeCreated = reformInfo.createSourceEdges(nodeFactory, sourceDataset, sourceEdges, rsapiEdges);
		
		reformInfo.resolveReportSummary();
		
		sourceDataset.validateReportLayout();
		
		sourceDataset.identifyEmptyEdges();
		
		// The collected lists are copied into arrays because the reform specs take arrays.
		RSAPIEdge[] reformEdges = new RSAPIEdge[list.size()];
		System.arraycopy(list.toArray(), 0, reformEdges, 0, list.size());

		reform.addTargetSpec(reformEdges, rsapiEdges);
		
		//add the report measure spec when a report measure edge is found
		boolean[] bNeedCreate = {false};
		IMember[] measureMUN = { null };
		String[] v5MUN = {null};
		String[] v5Caption = {null};
		int reportMeasureEdge = reformInfo.getReportMeasureEdge(rsapiEdges, 
				bNeedCreate, measureMUN, v5MUN, v5Caption);
		if(reportMeasureEdge != -1){
			reform.addReportMeasureSpec(reportMeasureEdge, bNeedCreate[0], 
				measureMUN[0], v5MUN[0], v5Caption[0]);
		}
		
		// add source spec
		RSAPIEdge[] addedSourceEdges = new RSAPIEdge[sourceEdges.size()];
		
		
		System.arraycopy(sourceEdges.toArray(), 0, addedSourceEdges, 0, sourceEdges.size());
		
		// When an empty edge was created, it is dropped from the source dataset's edges passed to
		// the source spec.
		if(!emptyEdgeCreated) {
			reform.addSourceSpec(addedSourceEdges, sourceDataset.getEdges());
		}
		else {
			reform.addSourceSpec(addedSourceEdges, getNonEmptyEdges(sourceDataset.getEdges()));
		}
	}
	
	// Returns all edges except the last one, which is the created empty edge.
	private RSAPIEdge[] getNonEmptyEdges(RSAPIEdge[] tempEdges) {
		// Needs at least one edge, since a zero-length input gives a negative array size; for
		// example, three edges yield the first two.
		RSAPIEdge[] rst = new RSAPIEdge[tempEdges.length - 1];
		for(int i=0;i<rst.length;i++) {
			rst[i] = tempEdges[i];
		}
		return rst;
	}

	// Documentation inherited from superclass.
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		IXQEQueryNode parentNode = node.getParent();
		// The parent check must come first so an already reformed query is rejected before any
		// analysis.
		if (parentNode.getType() == XNodeTypeEnum.XV5REFORM) {
			traceNodeCondition(false, "done already.", trace);
			return false;
		}

		if (((MDXQuery)node).isListReport()) {
			traceQueryCondition(false,
				"This transformation just handles MDXQuery for xtab.", trace);
			return false;
		}
		
		IXQEQueryNode[] v5EGs = node.getDescendantsOfType(
				V5NodeTypeEnum.EDGEGROUP, false);
		// Every edge group must carry a property hierarchy, because the reform logic groups by
		// hierarchy.
		for (int i = 0; i < v5EGs.length; i++) {
			if (!(((V5EdgeGroup)v5EGs[i]).hasPropertyHierarchy())) {
				traceQueryCondition(false,
					"This transformation needs V5EdgeGroup property hierarchy.", trace);
				return false;
			}
		}
		IXQEQueryNode[] edges = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGE);
		if(edges.length == 0) {
			traceQueryCondition(false, "No V5Edge nodes found for the query.", trace);
			return false;
		}
		
		ReformInfo reformInfo = new ReformInfo((MDXQuery)node, edges);
		MDXQuery mdxQuery = (MDXQuery)node;
		// needReform sets the state read next; any state above zero counts as needing reform.
		reformInfo.needReform(environment, mdxQuery);
		if(reformInfo.getState() > 0) {
			//if the query has measure on multiple edges, need to normalize that first
			if(!mdxQuery.getCapabilities().isSupported("v5.reportermode.measureOnMultipleEdges") 
				&& reformInfo.measureOnEdges()){
				traceNodeCondition(false,
					"The MXDQuery needs measures on mutple edges normalized first.", trace);
				return false;
			}
			traceNodeCondition(true, "The MXDQuery needs reform.", trace);
			return true;
		}
		traceQueryCondition(false, "The MDXQuery does not need reform.", trace);
		return false;
	}
}
