/*
 * Evaluates a query-item reference to a single string. run builds a one-column query with
 * createQuery, transforms it in a sub planning environment derived from the caller's, and returns
 * the first OK value read from the only edge of the resulting dataset. createQuery assembles a V5
 * query-set tree: one query whose single data item holds the reference as its expression, an
 * optional detail filter, and a result definition capped at one row that groups on that data item.
 * Unresolved request parameters are taken out of the sub request while the transformations run and
 * put back afterwards, on success and on failure. For validation at info severity, query feedback
 * is requested and the dataset's SQL texts, found by a recursive tree walk, are attached to the
 * caller's environment.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.NagParameterMapBasedQueryItemSubquery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.executor.QueryExecutor;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class MacroRunQueryValue {
	/**
	 * Property key used for the names of the query, data item, result definition, edge, value set
	 * and group body nodes.
	 */
	private static final String NAME = "name"; //$NON-NLS-1$

	/**
	 * @param execEnv
	 *            the request execution environment
	 * @param qiRef
	 *            the query item ref
	 * @param detailFilter
	 *            the detail filter qualifying the query item
	 *            macro.
	 * @return the result String.
	 */
	public String run(
			final ExecutionEnvironment execEnv, 
			final String qiRef, 
			final String detailFilter) 
	{
		RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
		// The macro's query is planned and executed in its own sub environment, and the operation
		// name and parameters set further down go to that sub request.
		PlanningEnvironment subPlanEnv = V5SubQueryBuilder.createPlanningEnvironment(execEnv, planEnv);		
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		RequestEnvironment subReqEnv = subExecEnv.getRequestEnvironment();
		// createQuery reads the model name and type from this connection, so the caller's
		// connection is used when the sub environment has none.
		if(subPlanEnv.getMetadataConnection()== null){
			subPlanEnv.setMetdataConnection(execEnv.getMetadataConnection());
		}

		V5QuerySet v5QuerySet = createQuery(qiRef, detailFilter, subPlanEnv);

		// to get the <query> for the query feedback, we'll add the appropriate
		// feedback entries
		V5QueryResultDefinition v5QueryResultDefiniton = 
			(V5QueryResultDefinition)v5QuerySet.getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		
		// True only when the outer operation is "validate" and its maximum severity equals the
		// info level; it gates both the feedback request and the later nag.
		boolean validationAtInfoLevel = 
			"validate".equals(reqEnv.getOperationName()) &&		
			(reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT);
		
		if (validationAtInfoLevel)
		{
			v5QueryResultDefiniton.addQueryFeedback("NorbeviaCommandText");
			v5QueryResultDefiniton.addQueryFeedback("nativeCommandText");
		}

		// Stays null when no fetched row has an OK value in its first column.
		String theResult = null;

		// set up to execute
		subReqEnv.setOperationName("execute"); //$NON-NLS-1$
		Parameters xml = subReqEnv.getRequestParameters();
		// save the unresolved params and remove them from the original params list;
		// they are put back after the transformations.
		Parameters unresolvedParams = xml.getUnresolvedParameters();
		// Each unresolved parameter is removed by name before the transformations and restored
		// from the saved copy at both exits of the try.
		for (Parameter parameter : unresolvedParams.values()) {
			xml.removeParameter(parameter.getName());
		}
		try {
			TransformationEngine.getInstance().applyTransformations(
					v5QuerySet,
					subPlanEnv);
		} catch (UnresolvedParameterException upe) {
			xml.putAll(unresolvedParams);
			// Rethrown with the outer request environment, the query set and the parameter set
			// already restored.
			throw new UnresolvedParameterException(
					reqEnv, 
					v5QuerySet, 
					xml);
		}
		xml.putAll(unresolvedParams);

		IXQEQueryNode[] results = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);

		// The transformations are expected to leave exactly one dataset child on the query set;
		// none or several means there is no value to return.
		if (results == null || results.length != 1) {
			return null;
		}
		RSAPIDataset dataset = (RSAPIDataset) results[0];
		
		if (validationAtInfoLevel)
		{
			// add the queryItem query's "ActualQueryName", its Norbevia SQL and
			// the native SQL to the nag.
			NagParameterMapBasedQueryItemSubquery nag = new NagParameterMapBasedQueryItemSubquery();
			// The nag is added before the shape checks below, so validation output is recorded
			// even when null is returned for a wrong shape.
			nag.setActualQueryName(dataset.getName());
			nag.setNorbeviaSQL(dataset.getNorbeviaSQL());
			for(IXQEQueryNode xSql : findNativeSqlNodes(dataset))
			{
				nag.addNativeSQL(((XSql) xSql).getSqlText());
			}
			execEnv.addNag(nag);
		}
		
		// Only one edge with one rowset of one column is accepted; any other shape returns null
		// before any row is fetched.
		if (dataset.getNumEdges() != 1) {
			return null;
		}
		RSAPIEdge edge;
		edge = dataset.getEdge(0);
		if (edge.getNumRowsets() != 1) {
			return null;
		}

		// checks if the row is just one column
		RSAPIRowset rowset = edge.getRowset(0);
		if (rowset.getNumColumns() != 1) {
			return null;
		}

		// Single-element arrays, one entry for edge 0, which is the only edge.
		int[] startRowNumbers = new int[1];
		int[] numRows = new int[1];
		startRowNumbers[0] = 1;
		numRows[0] = 0;
		RSAPIPartialDataset partialDataset = null;
		boolean includeContext = false;
		boolean includeContextValues = false;

		partialDataset = QueryExecutor.getInstance().getPartialDataset(
				dataset, 
				startRowNumbers, 
				numRows, 
				includeContext, 
				includeContextValues, 
				subExecEnv);
		RSAPIEdgeIterator it = null;
		try {
			subPlanEnv.setPlanningActive(subReqEnv);
			
			it = partialDataset.edgeIterator(0);
			try {
				IValue kval;
				String kv;
				// the first OK value is the result
				while (it.hasNext()) {
					// The first row whose column value reports isOK wins and the loop stops; for
					// example, if row 1 is not OK and row 2 is, row 2's string is returned.
					RSAPIRow row = it.next();
					kval = row.getColumn(0);
					kv = null;
					if (((Value) kval).isOK()) {
						kv = ((Value) kval).toString();
					}
					if (kv != null) {
						theResult = kv;
						break;
					}
				}
			} finally {
				// The iterator is closed before the partial dataset and the result set are
				// released, and the releases run even when iteration throws.
				it.close();
			}
		} finally {
			partialDataset.release();
			dataset.releaseResultset(subExecEnv);
		}

		return theResult;
	}

	/**
	 * Returns null when the planning environment has no node factory; otherwise it also needs a
	 * non-null metadata connection.
	 */
	public V5QuerySet createQuery(final String qiRef, final String detailFilter,
			final PlanningEnvironment planEnv) {
		
		XQENodeFactory nf = planEnv.getNodeFactory();
		if (nf == null) {
			return null;
		}

		final String q1 = "q1";  // $NON-NLS-1$
		final String ki = "ki";
		final String aggregate = "aggregate";
		final String none = "none";
		final String refDataItem = "refDataItem";
		
		//
		// create tree
		//
		V5QuerySet v5QuerySet = (V5QuerySet) nf
				.createNode(V5NodeTypeEnum.QUERYSET);
		v5QuerySet.addToIndex();

		// /<V5QuerySet>
		// |
		IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
		// <V5Query name="q1">
		v5Query.setPropertyValue(NAME, q1);
		v5QuerySet.addChild(v5Query);

		// <V5Source model="xxx">
		V5Source v5Source = (V5Source) nf.createNode(V5NodeTypeEnum.SOURCE);
		String modelName = planEnv.getMetadataConnection().getModelName();
		String modelType = planEnv.getMetadataConnection().getModelType();
		v5Source.setModel(modelName);
		v5Source.setModelType(modelType);
		v5Query.addChild(v5Source);

		// <QueryHint local_cache="false"/>
		v5Query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(),
				false);
		// Set together with the local_cache hint above.
		v5Query.setPropertyValue("containsQueryHint", true);

		// <Selection autoSummary="false">
		IXQEQueryNode v5Selection = nf.createNode(V5NodeTypeEnum.SELECTION);
		v5Selection.setPropertyValue("autoSummary", false);
		v5Query.addChild(v5Selection);

		// <DetailFilters>
		// <FilterExpression expression="[0] = N'[00]'"/>
		// </DetailFilters>
		if (detailFilter != null) {
			IXQEQueryNode v5DetailFilters = nf.createNode(V5NodeTypeEnum.DETAILFILTER);
			v5Query.addChild(v5DetailFilters);
			IXQEQueryNode v5FilterExpression = nf.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
			v5DetailFilters.addChild(v5FilterExpression);
			v5FilterExpression.setPropertyValue("expression", detailFilter);
		}

		// <DataItem name="ki" aggregate="none">
		IXQEQueryNode v5DataItem = nf.createNode(V5NodeTypeEnum.DATAITEM);
		// The data item ref added at the end points to this name, so the two must change together.
		v5DataItem.setPropertyValue(NAME, ki);
		v5DataItem.setPropertyValue(aggregate, none);
		v5Selection.addChild(v5DataItem);

		// <Expression>[Q0].[ProductKey]</Expression>
		IXQEQueryNode v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION);
		v5Expression.setPropertyValue("expression", qiRef);
		v5DataItem.addChild(v5Expression);

		V5QueryResultDefinition v5QueryResultDefinition = (V5QueryResultDefinition) nf
				.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		// Must match the query name set on the query node, or the result definition refers to
		// nothing.
		v5QueryResultDefinition.setPropertyValue(
				"refQuery", q1);
		v5QueryResultDefinition.setPropertyValue(
				NAME, "qrd1"); //$NON-NLS-1$
		// Caps the result at one row; run only needs the first OK value.
		v5QueryResultDefinition.setPropertyValue(
						"topNRows", 
						"1"); 
		v5QuerySet.addChild(v5QueryResultDefinition);

		IXQEQueryNode v5Edge = nf.createNode(V5NodeTypeEnum.EDGE);
		v5Edge.setPropertyValue(NAME,
				"e"); //$NON-NLS-1$
		v5QueryResultDefinition.addChild(v5Edge);

		IXQEQueryNode v5EdgeGroup = nf.createNode(V5NodeTypeEnum.EDGEGROUP);
		v5Edge.addChild(v5EdgeGroup);

		IXQEQueryNode v5ValueSet = nf.createNode(V5NodeTypeEnum.VALUESET);
		v5ValueSet.setPropertyValue(NAME,
				"vs"); //$NON-NLS-1$
		v5EdgeGroup.addChild(v5ValueSet);

		IXQEQueryNode v5GroupBody = nf.createNode(V5NodeTypeEnum.GROUPBODY);
		v5GroupBody.setPropertyValue(NAME,
				"gb"); //$NON-NLS-1$
		v5ValueSet.addChild(v5GroupBody);

		IXQEQueryNode v5DataItemRef = nf.createNode(V5NodeTypeEnum.DATAITEMREF);
		v5DataItemRef.setPropertyValue(refDataItem,
				ki);
		v5GroupBody.addChild(v5DataItemRef);

		return v5QuerySet;
	}
	/**
	 * Walks the tree depth first and returns the XSql nodes in pre-order, each parent before its
	 * descendants.
	 */
	private List<IXQEQueryNode> findNativeSqlNodes(IXQEQueryNode aRoot)
	{
		List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
		findNativeSqlNodes(aRoot, nodeList);
		return nodeList;
	}
	
	private void findNativeSqlNodes(IXQEQueryNode aNode, List<IXQEQueryNode> nodeList)
	{
		// The walk still descends into an XSql node's children, so nested XSql nodes are collected
		// too.
		if(aNode instanceof XSql)
			nodeList.add(aNode);
		
		for(int i=0; i<aNode.getNumberChildren(); i++) 
		{
			findNativeSqlNodes(aNode.getChild(i), nodeList);
		}
	}	
}
