/*
 * Builds a separate tabular list query for a relational crosstab result definition and marks the
 * crosstab so later planning uses it. passesNodeCondition admits a definition only when it is not
 * a list, its query is tabular or relational in style, and its source asks for a tabular stream.
 * apply sets relationalCrossTab on the query first, and that flag is what makes the condition
 * reject the same query afterwards. apply then builds a one-edge query with a matching RSAPI
 * dataset, edge and rowset, and adds it to the query set. It records the sub-query name in
 * tabstreamDefinition and, when checkSiblingEdgeGroups finds an aggregate pairing, stores the
 * empty scope list that GetScopeForRelationalCrosstab waits for.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;

public final class GenerateSingleTabularStreamRelationalXtab extends Transformation {
	
	/**
	 * Limits the transformation to planning pass 3 and to query result definition nodes.
	 */
	public GenerateSingleTabularStreamRelationalXtab()
	{
		super.mName = "Generate single list query for relational crosstab.";
		super.mPassNumbers = new int[] {3};
		super.mTypes = new int[] {V5NodeTypeEnum.QUERYRESULTDEFINITION};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)	
	{
		createEmptyListQuery(env, node);
	}
	
	/**
	 * The result layout is new and flat, but the source is deep-copied from the crosstab's query,
	 * so the sub-query reads the same data.
	 */
	protected void createEmptyListQuery(PlanningEnvironment env, IXQEQueryNode node) 
	{
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		RequestEnvironment reqEnv = env.getRequestEnvironment();
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
		V5QuerySet v5QuerySet = (V5QuerySet)v5QRD.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

		Boolean bNoDataMode = v5QuerySet.getBooleanPropertyValue(V5QuerySet.RequestHint.NO_DATA_MODE.getPropertyName());
		V5Query v5Query = v5QRD.getV5Query();
		
		v5Query.setPropertyValue("relationalCrossTab", true);
		// for rsapi, to indicate v5 xtab result;
		RSAPIDataset rsapiDataset = (RSAPIDataset) v5QRD.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		rsapiDataset.setForXtabRelational(true);
		
		// make an empty result object
		RSAPIDataset tabDataset = (RSAPIDataset) nodeFactory.createNode(RSAPINodeTypeEnum.DATASET);
		tabDataset.setReturnDataItemNameInPartialDataset(env);
		// One name is shared by the dataset, its result definition and the query, and it links
		// them through refQueryName and refQuery; for example, a dataset named Xtab1 gives
		// Xtab1_subTabularResult.
		String subName = rsapiDataset.getName() + "_" + "subTabularResult";
		
		// Stays null when the crosstab query has no governors, and that null is then given to both
		// the dataset and the sub-query.
		Governors QueryGovernors = null; 
		if(v5Query.getGovernors()!=null) 
		{
			QueryGovernors= v5Query.getGovernors().copy();
			
			QueryGovernors.setExecutionOptimization(Governors.ExecutionOptimization.ALLROWS.toString()); 
			// Only the server-determined setting is resolved here. If the metadata connection
			// cannot avoid double counting with external aggregation, duplicate measure values are
			// suppressed outright. Otherwise the setting is left alone and the crosstab query is
			// flagged to avoid double counting of summaries instead.
			if(QueryGovernors.getSuppressDuplicateMeasureValues()==Governors.SuppressDuplicateMeasureValues.SERVERDETERMINED)
			{
				if (!TabStreamExternalAggrUtil.supportExternalAggrAvoidDoubleCounting(env.getMetadataConnection()))
					QueryGovernors.setSuppressDuplicateMeasureValues(Governors.SuppressDuplicateMeasureValues.ENABLE.toString());
				else
					v5Query.setPropertyValue("enableExtAggrAvoidSummaryDoubleCounting", true);
				
			}
		}
		
		tabDataset.setName(subName);
		tabDataset.setRefQueryName(subName);
		tabDataset.setGovernors(QueryGovernors);
		tabDataset.setOptimizeForAllRows(true);
		tabDataset.setUseSAPMUNAsBusinessKey(rsapiDataset.isUseSAPMUNAsBusinessKey());
		
		
		// needs an qrd, most of the code depends on a qrd being there
		V5QueryResultDefinition tabQRD = (V5QueryResultDefinition) nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		tabQRD.setPropertyValue("wrapTo", "none");
		tabDataset.addChild(tabQRD);
		
		tabQRD.setPropertyValue("name", subName);
		tabQRD.setPropertyValue("refQuery", subName);
		
		// Query feedback goes to the sub-dataset only when the request's maximum severity level
		// reaches the internal transformation level.
		if (reqEnv.getMaxSeverityLevel() >= ResponseMessage.SEVERITY_KEY_TRANSF_INT ) {			
			tabDataset.setQueryFeedbacks(v5QRD.getQueryFeedbacks());
		}
		
		// needs a new query to run tabular
		V5Query tabQuery = (V5Query) nodeFactory.createNode(V5NodeTypeEnum.QUERY);
		tabQuery.setPropertyValue("name", subName);
		tabQuery.setPropertyValue("rootQueryName", v5Query.getV5QueryName());
		tabQuery.setPropertyValue("isTabular", Boolean.TRUE);
		tabQuery.setPropertyValue("relationalSubquerySource", V5Query.RelationalSubquerySource.XTABREL.getName());
		if(v5Query.getMetadataPath() != null)
			tabQuery.setMetadataPath(v5Query.getMetadataPath());
		tabQuery.setGovernors(QueryGovernors);
		
		
		// Reads v5Query's own governors, not the object the sub-query uses, so ALLROWS is flagged
		// on the crosstab query only when the report itself asked for all rows.
		if (v5Query.getGovernors() != null && v5Query.getGovernors().getExecutionOptimization() == Governors.ExecutionOptimization.ALLROWS) {
			v5Query.setPropertyValue(Governors.ExecutionOptimization.ALLROWS.toString(), Boolean.TRUE);
		}		
		
		// Removing needTabularStream from the copy means the sub-query's own result definition
		// cannot meet this transformation's node condition.
		V5Source tabSource = (V5Source) nodeFactory.deepCopyNode(v5Query.getV5Source());
		tabSource.removeProperty("needTabularStream");
		tabQuery.addChild(tabSource);

		V5Selection tabSelection = (V5Selection) nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
		V5Selection selection = v5Query.getV5Selection();
		// The new selection starts empty. The original auto-summary value is always recorded, but
		// it is applied only when keepDefinedAutoSummary holds Boolean.TRUE.
		boolean bAutoSummary = selection.getAutoSummary();
		tabSelection.setPropertyValue("originalAutoSummary", bAutoSummary);
		
		Object keepDefinedAutoSummary = selection.getPropertyValue("keepDefinedAutoSummary");
		if(Boolean.TRUE == keepDefinedAutoSummary)
		{
			tabSelection.setAutoSummary(bAutoSummary);
		}
		
		tabQuery.addChild(tabSelection);

		// a simple edge
		IXQEQueryNode tabEdge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
		(( V5Edge)tabEdge).setEdgeID(0);
		tabEdge.setPropertyValue("name", "1");
		tabQRD.addChild(tabEdge);

		IXQEQueryNode tabEdgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
		tabEdge.addChild(tabEdgeGroup);

		V5ValueSet tabValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
		tabValueSet.setPropertyValue("name", "3");
		tabValueSet.setIsReportDetail(Boolean.TRUE);
		tabEdgeGroup.addChild(tabValueSet);

		IXQEQueryNode tabGroupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
		tabGroupBody.setPropertyValue("name", "3_gb");
		tabGroupBody.setPropertyValue("RSAPIInfoCollected", Boolean.TRUE);
		tabValueSet.addChild(tabGroupBody);

		// hook this edge to the resultset
		RSAPIEdge tabRsapiEdge = new RSAPIEdge();
		tabRsapiEdge.setName((String)tabEdge.getPropertyValue("name"));
		int edgeId = ((V5Edge)tabEdge).getEdgeID(); 
		tabRsapiEdge.setOrdinal(edgeId);
		tabEdge.setPropertyValue("RSAPIEdge", tabRsapiEdge);
		tabRsapiEdge.setDataset(tabDataset);
		tabDataset.addEdge(tabRsapiEdge);

		RSAPIEdgeRowset tabRowset = new RSAPIEdgeRowset();
		
		if (null != bNoDataMode) {
			tabRowset.setNoDataMode(bNoDataMode);
		}
		tabValueSet.setRSAPIEdgeRowset(tabRowset);

		tabRowset.setName((String)tabValueSet.getPropertyValue("name"));
		tabRowset.setRowsetId(0);
		tabRowset.setEdge(tabRsapiEdge);
		tabRsapiEdge.addRowset(tabRowset);
		tabRsapiEdge.setRootRowset(tabRowset);

		// The dataset already holds tabQRD when it is attached, so the whole sub-tree joins the
		// plan at once.
		v5QuerySet.addChild(tabQuery);
		tabQuery.addChild(tabDataset);
		
		node.setPropertyValue("tabstreamDefinition", subName);
		// An empty list, not null, is what GetScopeForRelationalCrosstab's node condition accepts,
		// so scope is computed only for crosstabs with such a pairing.
		if(checkSiblingEdgeGroups(v5QRD, v5Query))
		{
			node.setPropertyValue("scope", new ArrayList<>());
		}
		
		node.setPropertyValue("relationalCrossTab", Boolean.TRUE);//tell rsapi to decode the content (possible string).
		rsapiDataset.setAllowNonNumericCellValue(Boolean.TRUE);//tell rsapi to decode the second query result as strings
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		boolean status = false;
		
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
		
		if(v5QRD.getPropertyValue("mdQueryTransformed")!=null)
		{
			traceNodeCondition(false, "Plan combined QRD.",trace);
			return false;		 
 
		}
		//if QRD is handled as mixed DMR and relational
		Boolean b = v5QRD.isMixedDMRRelational();
		if(b!=null && b==Boolean.TRUE)
		{
			traceNodeCondition(false, "handled as mixed DMR and relational.",trace);
			return false;
		}
		V5Query v5Query = v5QRD.getV5Query();
		
		//if relationalCrossTab has been generated for this V5Query
		if(v5Query.getPropertyValue("relationalCrossTab")!=null)		
		{
			traceNodeCondition(false, "Already generate a relational stream for this query.",trace);
			return false;
		}

		V5Source v5Source = v5Query.getV5Source();
		if(!v5QRD.isList()
				&& v5Source!=null && Boolean.TRUE == v5Source.getPropertyValue("needTabularStream")
		  && (v5Query.isTabular() || v5Query.isRelStyle()))
		{
			Object tabName = v5QRD.getPropertyValue("tabstreamDefinition");
			if(tabName==null)
				status = true;
		}
		
		if(status){
			traceNodeCondition(status, "need to generate single tabular query for relatioanl crosstab.",trace);
		}else{
			traceNodeCondition(status, "don't generate single tabular query for relatioanl crosstab.",trace);
		}
		return status;
	}
	
	// check if there are 2 or more sibling edge groups that form an aggregate version pair
	public static boolean checkSiblingEdgeGroups(V5QueryResultDefinition v5QRD, V5Query v5Query)
	{
		// Groups nested in a group are checked against that parent group, so a child that repeats
		// the parent's data item is recognized. Groups directly under an edge have no parent
		// group, so null is passed. The first pairing found returns true.
		V5Selection selection = v5Query.getV5Selection();
		// check edge group first
		IXQEQueryNode[] edgeGroups = v5QRD.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
		for(IXQEQueryNode group : edgeGroups)
		{
			IXQEQueryNode[] children = group.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
			if(children.length > 1)
			{
				// there is sibling edge groups
				if(checkSiblings(group, children, selection))
				{
					return true;
				}
			}
		}

		// check edge
		IXQEQueryNode[] edges = v5QRD.getDescendantsOfType(V5NodeTypeEnum.EDGE, false);
		for(IXQEQueryNode edge: edges)
		{
			IXQEQueryNode[] children = edge.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
			if(children.length > 1)
			{
				// there is sibling edge groups
				if(checkSiblings(null, children, selection))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Classifies each sibling by its data item. OLAP constructs and facts return true only when a
	 * non-fact lies below them, and a child that repeats the parent's item is treated the same
	 * way. Any other item is a non-fact, and a second one returns true at once. A pairing is a
	 * non-fact with a fact, or a non-fact with the parent's item. Example: siblings Year and
	 * Revenue with nothing nested return true; Revenue and Cost alone return false.
	 */
	protected static boolean checkSiblings(IXQEQueryNode group, IXQEQueryNode[] children, V5Selection selection)
	{
		String firstNonFactItem = null;
		String factItem = null;
		String firstNonFactItemParent = null;
		
		String parentDataItem = null;
		// Stays null for siblings directly under an edge, so the parent branch never matches
		// there.
		if(group != null)
		{
			V5ValueSet valueSet = (V5ValueSet) group.getFirstChildByType(V5NodeTypeEnum.VALUESET);
			parentDataItem = valueSet.getRefDataItemProperty();
		}

		for(IXQEQueryNode child: children)
		{
			V5ValueSet valueSet = (V5ValueSet) child.getFirstChildByType(V5NodeTypeEnum.VALUESET);
			
			String refDataItem = valueSet.getRefDataItemProperty();
			V5DataItem v5DataItem = selection.getDataItemByRefName(refDataItem);

			if(v5DataItem.isOLAPConstruct())
			{
				if(hasNonFactDescendants(child, selection))
				{
					return true;
				}
			}
			else if(TabStreamUtil.isFactItem(v5DataItem))
			{
				if(hasNonFactDescendants(child, selection))
				{
					return true;
				}
				factItem = refDataItem;
			}
			else if(parentDataItem != null && parentDataItem.equals(refDataItem))
			{
				if(hasNonFactDescendants(child, selection))
				{
					return true;
				}
				firstNonFactItemParent = refDataItem;
			}
			else if(firstNonFactItem != null)
			{
				// more than one non fact
				return true;
			}
			else
			{
				firstNonFactItem = refDataItem;
			}
		}
		
		if((firstNonFactItem != null && factItem != null) ||
		   (firstNonFactItem != null && firstNonFactItemParent != null))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true as soon as any edge group found below refers to an item that is neither an OLAP
	 * construct nor a fact.
	 */
	protected static boolean hasNonFactDescendants(IXQEQueryNode edgeGroup, V5Selection selection)
	{
		IXQEQueryNode[] edgeGroups = edgeGroup.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
		for(IXQEQueryNode group : edgeGroups)
		{
			V5ValueSet valueSet = (V5ValueSet) group.getFirstChildByType(V5NodeTypeEnum.VALUESET);
			String refDataItem = valueSet.getRefDataItemProperty();
			V5DataItem v5DataItem = selection.getDataItemByRefName(refDataItem);
			if(!v5DataItem.isOLAPConstruct() && !TabStreamUtil.isFactItem(v5DataItem))
			{
				return true;
			}
		}
		
		return false;
	}
}
