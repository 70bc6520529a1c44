/*
 * Converts a member collection whose metadata query has start-at references into a V5 query by
 * overriding hooks of MAQuerytoV5Query. The filter or other set expression is dropped, and one
 * data item is added for each start-at path. The result definition gets two edges, with one edge
 * group and value set per path on the second edge. After the inherited apply runs, apply marks the
 * collection to use the metadata call only. It also stores the start-at paths as requestedMuns on
 * the explicit member response, when one is found.
 */
package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAStartAt;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAExplicitMemberResponse;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation converted an MA query to a set of V5Queries when multiple startAtRef's exist.
 * 
 */
public class MAQueryToV5QueryForMultipleStartAts extends MAQuerytoV5Query {
	
	public MAQueryToV5QueryForMultipleStartAts() {
		super();
		this.mName = "Convert MAMetadataQuery to V5QuerySet for multiple startAtRef's.";//$NON-NLS-1$
		this.mPassNumbers = new int[] { 2 };
		this.mTypes = new int[] { MANodeTypeEnum.MA_COLLECTION };
	}
	
	/**
	 * This transformation is applied when the metadata query contains a startAt node.
	 */
	@Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	    XQETrace trace = environment.getTrace();
	    
		// The inherited checks run first, and only then is a start-at node looked for.
		if (!super.passesNodeCondition(node, environment)){
			return false;
		}
		
		// check that a StartAt node exists
		IXQEQueryNode[] startAtNodes = getMAMetadataQuery(node).getDescendantsOfType(MANodeTypeEnum.MA_START_AT, false);
		// A single start-at node is enough to pass; the only test is that the query has at least
		// one.
		if (startAtNodes.length == 0) {
			traceNodeCondition(false, "Metadata query does contain multiple startAtRef's", trace); //$NON-NLS-1$
			return false;
		}
		
		traceNodeCondition(true, "Metadata query contains multiple startAtRef's", trace); //$NON-NLS-1$
		return true;
    }

	@Override
// add startAtRef to V5 query rather than filter or collect
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// The steps below look for an explicit member response directly under the collection once
		// the inherited apply has run. When none is found, requestedMuns is not set.
		super.apply(node, environment);
		
		MACollection collection = getMemberCollection(node);
		collection.setUseMetadataCallOnly();
		
		// Only a start-at that is a direct child of the metadata query is used here, and a null
		// result leaves the member response unchanged.
		MAStartAt startAtNode = (MAStartAt) getMAMetadataQuery(node).getFirstChildByType(MANodeTypeEnum.MA_START_AT);
	
		if (startAtNode != null) {
			XMAExplicitMemberResponse xMemberResponse = (XMAExplicitMemberResponse) collection.getFirstChildByType(XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE);
			if (xMemberResponse != null) {
				// add startAt paths as requestedMuns
				xMemberResponse.setPropertyValue("requestedMuns", startAtNode.getPaths()); //$NON-NLS-1$
			}
		}	
	}
	
	@Override
	protected AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String refItem, IXQENodeFactory factory, MAMetadataQuery maMetadataQuery) {
		// Returns no set expression, because the start-at paths are supplied through addDataItems
		// and buildQRD instead.
		return null;	
	}
	
	@Override
	protected void addDataItems(IXQEQueryNode node, V5Selection selection, IXQENodeFactory factory, MAMetadataQuery maMetadataQuery, MACollection memberCollection) {
		// The start-at is read without a null check, so this hook requires a start-at node to be a
		// direct child of the metadata query.
		MAStartAt startAtNode = (MAStartAt) maMetadataQuery.getFirstChildByType(MANodeTypeEnum.MA_START_AT);
		List<String> startAt = startAtNode.getPaths();

		// Each path becomes one data item whose name and expression are both the path text, with
		// aggregate and rollup aggregate set to none. For example, paths p1 and p2 add two items
		// named p1 and p2.
		for (String expression: startAt) {
			V5DataItem dataItem = (V5DataItem) factory.createNode(V5NodeTypeEnum.DATAITEM);
			dataItem.setAggregateProperty("none"); //$NON-NLS-1$
			dataItem.setNameProperty(expression);
			dataItem.setRollupAggregateProperty("none"); //$NON-NLS-1$
			V5Expression v5Expression = (V5Expression) factory.createNode(V5NodeTypeEnum.EXPRESSION);
			v5Expression.setExpression(expression);
			V5SetFunction v5Set	= (V5SetFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
			v5Set.addChild(v5Expression);
			dataItem.addChild(v5Expression);
			selection.addChild(dataItem);
		}		
	}
	// Overrides base class by creating an edgeGroup with a valueSet for every startAtRef value.
	@Override
	protected V5QueryResultDefinition buildQRD(IXQENodeFactory factory, MACollection memberCollection) {
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) factory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		V5Edge edge1 = (V5Edge) factory.createNode(V5NodeTypeEnum.EDGE);
		V5Edge edge2 = (V5Edge) factory.createNode(V5NodeTypeEnum.EDGE);
		// edge1 receives no edge groups; every value set goes on edge2.
		qrd.addChild(edge1);
		qrd.addChild(edge2);
		
		// create an edgeGroup to hold the valueSet
		buildEdgeGroups(edge2, factory, memberCollection);

		// set parameters default for ma query on edge
		edge1.setPropertyValue("name", "edge1"); //$NON-NLS-1$ //$NON-NLS-2$
		// The edge ids 1 and 2, the result name rs1 and the query reference query1 are fixed
		// values, so every result definition built here carries the same names.
		edge1.setEdgeID(1);
		edge2.setPropertyValue("name", "2" ); //$NON-NLS-1$ //$NON-NLS-2$
		edge2.setEdgeID(2); 

		// set parameters default for ma query on qrd
		qrd.setPropertyValue("name", "rs1"); //$NON-NLS-1$ //$NON-NLS-2$
		qrd.setRefQueryProperty("query1"); //$NON-NLS-1$

		return qrd;
	}
	
	/**
	 * Builds one edge group per start-at path, each holding a single value set whose name and
	 * referenced data item are that path. This matches the data item of the same name made in
	 * addDataItems. setV5QRDValueSetProperties then fills the remaining value set properties.
	 */
	protected void buildEdgeGroups(IXQEQueryNode edge, IXQENodeFactory factory, MACollection memberCollection) {
		MAStartAt startAtNode = (MAStartAt) getMAMetadataQuery(memberCollection).getFirstChildByType(MANodeTypeEnum.MA_START_AT);
		List<String> startAt = startAtNode.getPaths();

		for (String refDataItem: startAt) {
			V5EdgeGroup edgeGroup = (V5EdgeGroup) factory.createNode(V5NodeTypeEnum.EDGEGROUP);			
			V5ValueSet valueSet = (V5ValueSet) factory.createNode(V5NodeTypeEnum.VALUESET); 
			edgeGroup.addChild(valueSet);

			valueSet.setNameProperty(refDataItem);
			valueSet.setRefDataItemProperty(refDataItem);	
			
			setV5QRDValueSetProperties(valueSet, memberCollection, factory);

			edge.addChild(edgeGroup);
		}
	}
}
