/*
 * Pass 24 finalization for nodes flagged "mixedDMRRelational". passesNodeCondition only checks
 * that flag, and apply removes it from each matched node. A result definition also loses
 * "checkOLAPFuncOnRelDone" and may receive a dummy tabular dataset. A query loses its source's
 * "needTabularStream" flag, is forced to DMR and gets its local-cache hint set to false. Edges and
 * value sets get nothing beyond the flag removal.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.rsapi.RSAPIUtilities;
import com.norbevia.xqe.util.Governors;

import java.util.HashSet;
import java.util.Set;

public final class CleanMixedDMRRelProperty extends Transformation
{

	public CleanMixedDMRRelProperty()
	{
		mName        = "Finalize Mixed DMR and Relational.";
		mPassNumbers = new int[] { 24 };
		mTypes       = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION
							, V5NodeTypeEnum.QUERY
							, V5NodeTypeEnum.EDGE
							, V5NodeTypeEnum.VALUESET };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Removed first for every matched type, so edges and value sets need no further handling.
		node.removeProperty( "mixedDMRRelational" );
		if( node.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION )
		{
			node.removeProperty( "checkOLAPFuncOnRelDone" );
			generateDummyRSAPIDatasetforSubQuery( environment, (V5QueryResultDefinition)node );
		}
		else if( node.getType() == V5NodeTypeEnum.QUERY )
		{
			V5Query query = (V5Query)node;
			V5Source src = query.getV5Source();
			Object flag = src.getPropertyValue( "needTabularStream" );
			if( flag != null )
			{
				src.removeProperty( "needTabularStream" );
			}
			if( !query.isDMR() )
			{
				query.setPropertyValue( "isDMR", Boolean.TRUE  );
			}
			// Applied to every flagged query, whether or not it was already DMR.
			query.setPropertyValue( V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), Boolean.FALSE );
		}
	}
	
	/**
	 * Builds a minimal tabular query under the query set. It holds an RSAPI dataset named after
	 * the current one with a fixed suffix and a result definition with one edge "1", one edge
	 * group, a report-detail value set "3" and group body "3_gb". Its selection has a single
	 * non-aggregated null-literal item "a". The RSAPI edge and rowset are wired to mirror the V5
	 * edge and value set, giving the dataset a root rowset with one data item.
	 */
	protected void generateDummyRSAPIDatasetforSubQuery( PlanningEnvironment environment, V5QueryResultDefinition qrd )
	{
		V5QuerySet v5QuerySet = (V5QuerySet)qrd.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
		V5Query query = qrd.getV5Query();
		// If there are no subqueries in the top query, we can simply return.
		Set<String> subqueriesThis = MixedDMRRelUtil.getSubQueryNamesFromV5Query( query, environment );

		if( subqueriesThis.isEmpty() ) {
			return;
		}

		// If all the subqueries contribute to the top query, we can simply return.
		HashSet<String> allSubqueries = new HashSet<String>();
		MixedDMRRelUtil.getAllSubQueryNamesFromV5Query( query, environment, v5QuerySet, allSubqueries );

		// Only the counts are compared. With 2 direct subqueries and 2 collected in total, nothing
		// is built; with 2 and 3, the dummy dataset is created.
		if( subqueriesThis.size() == allSubqueries.size() ) {
			return;
		}

		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		RSAPIDataset rsapiDataset = (RSAPIDataset)qrd.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		RSAPIDataset tabDataset = (RSAPIDataset)nodeFactory.createNode( RSAPINodeTypeEnum.DATASET );
		tabDataset.setReturnDataItemNameInPartialDataset(environment);
		
		// For a dataset named "ds1" this gives "ds1_forPrePlanSubqueriesWrappedInTempDMRCube". The
		// same name is used for the dataset, its referenced query, the result definition and the
		// query, so they refer to each other.
		String subName = rsapiDataset.getName() + "_forPrePlanSubqueriesWrappedInTempDMRCube";
		// The same Governors reference is handed to both the new dataset and the new query.
		Governors tabGovernors = query.getGovernors();

		tabDataset.setName( subName );
		tabDataset.setRefQueryName( subName );
		tabDataset.setGovernors(tabGovernors);
		tabDataset.setUseSAPMUNAsBusinessKey(rsapiDataset.isUseSAPMUNAsBusinessKey());


		V5QueryResultDefinition tabQRD = (V5QueryResultDefinition)nodeFactory.createNode( V5NodeTypeEnum.QUERYRESULTDEFINITION );
		tabDataset.addChild( tabQRD );
		tabQRD.setPropertyValue("name", subName);
		tabQRD.setPropertyValue("refQuery", subName);

		V5Query tabQuery = (V5Query)nodeFactory.createNode( V5NodeTypeEnum.QUERY );
		tabQuery.setPropertyValue("name", subName);
		tabQuery.setPropertyValue("isTabular", Boolean.TRUE);
		tabQuery.setGovernors(tabGovernors);
		V5Source tabSource = (V5Source)nodeFactory.deepCopyNode( query.getV5Source() );
		tabSource.removeProperty("needTabularStream");
		tabQuery.addChild( tabSource );

		V5Selection tabSelection = (V5Selection)nodeFactory.createNode( V5NodeTypeEnum.SELECTION );
		// Given that the tabQuery represents a TDC for a subquery, we should disable
		// autosummary on this query as this query is representing a single, fully
		// aggregated cell per context tuple.
		tabSelection.setAutoSummary(false);
		tabQuery.addChild( tabSelection );

		IXQEQueryNode tabEdge = nodeFactory.createNode( V5NodeTypeEnum.EDGE );
		((V5Edge)tabEdge).setEdgeID(0);
		tabEdge.setPropertyValue("name", "1");
		tabQRD.addChild( tabEdge );

		IXQEQueryNode tabEdgeGroup = nodeFactory.createNode( V5NodeTypeEnum.EDGEGROUP );
		tabEdge.addChild( tabEdgeGroup );

		V5ValueSet tabValueSet = (V5ValueSet)nodeFactory.createNode( V5NodeTypeEnum.VALUESET );
		tabValueSet.setPropertyValue("name", "3" );
		tabValueSet.setIsReportDetail(Boolean.TRUE);
		tabEdgeGroup.addChild(tabValueSet);

		IXQEQueryNode tabGroupBody = nodeFactory.createNode( V5NodeTypeEnum.GROUPBODY );
		tabGroupBody.setPropertyValue("name", "3_gb");
		tabGroupBody.setPropertyValue("RSAPIInfoCollected", Boolean.TRUE);
		tabValueSet.addChild(tabGroupBody);

		RSAPIEdge tabRsapiEdge = new RSAPIEdge();
		tabRsapiEdge.setName( (String)tabEdge.getPropertyValue("name") );
		// The edge ID was set to 0 above, so the RSAPI edge ordinal is 0 and matches the V5 edge.
		int edgeId = ((V5Edge)tabEdge).getEdgeID();
		tabRsapiEdge.setOrdinal(edgeId);
		tabEdge.setPropertyValue( "RSAPIEdge", tabRsapiEdge );
		tabRsapiEdge.setDataset( tabDataset );
		tabDataset.addEdge(tabRsapiEdge);
		RSAPIEdgeRowset tabRowset = new RSAPIEdgeRowset();
		
		// No-data mode is copied from the query-set request hint only when that hint is present;
		// otherwise the rowset keeps its own default.
		Boolean bNoDataMode = v5QuerySet.getBooleanPropertyValue(V5QuerySet.RequestHint.NO_DATA_MODE.getPropertyName());
		if( null != bNoDataMode )
		{
			tabRowset.setNoDataMode(bNoDataMode.booleanValue());
		}
		
		tabValueSet.setRSAPIEdgeRowset( tabRowset );
		tabRowset.setName( (String)tabValueSet.getPropertyValue("name") );
		tabRowset.setRowsetId( 0 );
		tabRowset.setEdge( tabRsapiEdge );
		tabRsapiEdge.addRowset( tabRowset );
		tabRsapiEdge.setRootRowset( tabRowset );
		// The query is attached to the query set first, and the dataset is then placed under that
		// query.
		v5QuerySet.addChild( tabQuery );
		//this is from TDC, this subquery isn't in usedsubquery set, move the subquery here.
		tabQuery.addChild(tabDataset);

		// create Selection to dummy non-auto agg DMR dataset
		String diName = "a";
		IXQEQueryNode dataItem = nodeFactory.createNode( V5NodeTypeEnum.DATAITEM );

		// Item "a" has aggregate "none" and a null-literal expression, and the group body
		// references it, giving the rowset exactly one column at index 0.
		dataItem.setPropertyValue( "aggregate", "none" );
		dataItem.setPropertyValue( "name", diName );
		tabSelection.addChild( dataItem );
		
		dataItem.addChild( nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL ));
		IXQEQueryNode dataItemRef = nodeFactory.createNode( V5NodeTypeEnum.DATAITEMREF );
		dataItemRef.setPropertyValue( "refDataItem", diName );
		tabGroupBody.addChild( dataItemRef );
		// Runs only after the item is in tabSelection and the reference is in the group body,
		// because tabSelection is passed in to resolve the reference.
		tabRowset.setDataItem(0, RSAPIUtilities.transferV5DataItemToRSAPIDataItem((V5DataItemRef)dataItemRef, tabSelection, true));
	}

	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		Object b = node.getPropertyValue( "mixedDMRRelational" );
		// Any non-null value of the flag qualifies, not only TRUE.
		status = b != null;
		if( status )
		{
			super.traceNodeCondition( status, "need to clean property.", trace );
		}
		else
		{
			super.traceNodeCondition( status, "don't clean.", trace );
		}
		return status;
	}
	
}
