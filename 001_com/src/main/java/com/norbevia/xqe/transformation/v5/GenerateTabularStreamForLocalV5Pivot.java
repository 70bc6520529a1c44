/*
 * Rewrites a crosstab query result definition into a flat list when its query is relational style,
 * its source is flagged as needing a tabular stream, and the request is getParameters on a query
 * that is not an OLAP construct. passesNodeCondition checks all of these, and apply repeats the
 * request and OLAP test to choose a branch. turnXtabToList marks the referenced query tabular and
 * collects the non-OLAP data item names used by value sets, group bodies and sort items. It then
 * swaps the enclosing RSAPI dataset for a new one holding a single edge, edge group, detail value
 * set and group body, plus a matching RSAPI edge and root rowset whose data items are the
 * collected names.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.rsapi.RSAPIUtilities;

import java.util.HashSet;
import java.util.List;

/**
 * Handles xtab with local V5Pivot on tabular stream.
 * 
 * For getParameters requests on queries that are not OLAP constructs, the xtab is turned into a simple list.
 */
public final class GenerateTabularStreamForLocalV5Pivot extends Transformation
{
    /**
     * Constructor for GenerateTabularStreamForLocalV5Pivot class
     */
    public GenerateTabularStreamForLocalV5Pivot()
    {
        mName = "Generate V5Pivot for xtab on Tabular Stream.";
        // Runs only in planning pass 0, and only on query result definition nodes.
        mPassNumbers = new int[]
        { 0 };
        mTypes = new int[]
        { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    /**
     * 
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#apply
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environ)
    {
        IXQENodeFactory factory = environ.getNodeFactory();
        boolean bOptimize = false;
        // The operation name can be null, so it is null-checked before being compared with
        // getParameters.
        String reqType = environ.getRequestEnvironment().getOperationName();
        if (null != reqType && reqType.equals("getParameters"))
        {
            // If the queries are OLAP construct, no optimization
            V5Query query = ((V5QueryResultDefinition) node).getV5Query();
            // This is the same getParameters and non-OLAP test that passesNodeCondition makes, so
            // a node that passed the condition takes the turnXtabToList branch.
            bOptimize = !query.isOLAPConstruct();
        }

        if(bOptimize)
        {
            turnXtabToList(factory,  node);
        }
        else
        {
            generateV5Pivot(factory,  node);
        }
    }

    /**
     * Checks to see if the specified node meets conditions for transformation to be applied.
     * 
     * @param node
     *            The V5 QueryResultDefinition.
     * @param environ
     *            Planning Environment
     * @return true, if the transformation can be applied.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environ)
    {
        XQETrace trace = environ.getTrace();
        boolean status = false;
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
        // A result that is already a list needs no flattening, so only crosstab results go on to
        // the source checks.
        if(!v5QRD.isList())
        {
            V5Query v5Query = v5QRD.getV5Query();

            V5Source v5Source = v5Query.getV5Source();
            // xtab that needs a tabular stream on a relational style query
            if((v5Source != null) && (Boolean.TRUE == v5Source.getPropertyValue("needTabularStream")) && v5Query.isRelStyle())
            {
                String reqType = environ.getRequestEnvironment().getOperationName();
                if (null != reqType && reqType.equals("getParameters"))
                {
                    // If the queries are OLAP construct, no optimization
                    V5Query query = ((V5QueryResultDefinition) node).getV5Query();
                    // status becomes true only when every earlier check held and the query is not
                    // an OLAP construct; otherwise it stays false.
                    status = !query.isOLAPConstruct();
                }
            }
        }

        if (status)
        {
            traceNodeCondition(status, "need to generate V5Pivot for xtab on tabular stream.", trace); //$NON-NLS-1$
        }
        else
        {
            traceNodeCondition(status, "don't need local V5Pivot for xtab on tabular stream.", trace); //$NON-NLS-1$
        }

        return status;
    }

    /**
     * Turn xtab into simple List to reduce overhead
     * 
     * @param factory
     *            Node Factory
     * @param queryResultDef
     *            The V5 QueryResultDefinition
     */
    protected void turnXtabToList(IXQENodeFactory factory, IXQEQueryNode queryResultDef)
    {
        // query
        String refQuery = ((V5QueryResultDefinition)queryResultDef).getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet)queryResultDef.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // The query named by the result definition must exist in the query set, because its
        // properties are set without a null check.
        V5Query v5Query = v5QuerySet.getV5Query(refQuery);
        // dataset
        v5Query.setPropertyValue("isTabular", Boolean.TRUE);
        V5Selection selection = v5Query.getV5Selection();
        // The enclosing dataset must be read here: after the detach below, the result definition
        // has no ancestors left to search.
        RSAPIDataset rsapiDataset = (RSAPIDataset)queryResultDef.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // dataitems
        HashSet<String> v5DataItems = new HashSet<String>();
        // Duplicate names collapse in the HashSet, so the new columns follow the set's iteration
        // order rather than the order of the value sets.
        List<IXQEQueryNode> v5ValueSets = queryResultDef.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
        for(IXQEQueryNode eValueSet : v5ValueSets)
        {
            V5ValueSet v5ValueSet = (V5ValueSet) eValueSet;
            String dataItem = v5ValueSet.getRefDataItemProperty();
            V5DataItem v5DataItem = selection.getDataItemByRefName(dataItem);
            // A name is kept only when it resolves to a selection data item that is not an OLAP
            // construct; names that do not resolve are dropped.
            if (v5DataItem != null && !v5DataItem.isOLAPConstruct())
                v5DataItems.add(dataItem);
            IXQEQueryNode[] groupBodys= v5ValueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
            for(IXQEQueryNode aBody : groupBodys){
                V5GroupBody groupBody = (V5GroupBody) aBody;
                IXQEQueryNode[] refItems = groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
                for(IXQEQueryNode aItem : refItems)
                {
                    V5DataItemRef ref = (V5DataItemRef) aItem;
                    String refName = ref.getDataItemRefProperty();
                    v5DataItem = selection.getDataItemByRefName(refName);
                    if (v5DataItem != null && !v5DataItem.isOLAPConstruct())
                        v5DataItems.add(refName);               
                }
            }
            // Sort items also add their data items, so a column used only for sorting still
            // appears in the list.
            IXQEQueryNode[] sorts = v5ValueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
            for(IXQEQueryNode aSort : sorts)
            {
                String refName = ((V5SortItem) aSort).getRefDataItem();
                v5DataItem = selection.getDataItemByRefName(refName);
                if (v5DataItem != null && !v5DataItem.isOLAPConstruct())
                    v5DataItems.add(refName);
            }                           
        }
        // new dataset
        queryResultDef.detachChildren();
        // Removing the old layout children and unhooking the result definition lets it be
        // re-parented under the new dataset.
        queryResultDef.detach();
        // The new dataset copies the old name, query name, governors and SAP MUN flag, turns
        // optimizeForAllRows off, and takes the old dataset's place through exchange.
        RSAPIDataset dataset = (RSAPIDataset) factory.createNode(RSAPINodeTypeEnum.DATASET);
        dataset.setName(rsapiDataset.getName());
        dataset.setRefQueryName(rsapiDataset.getRefQueryName());
        dataset.setGovernors(rsapiDataset.getGovernors());
        dataset.setOptimizeForAllRows(false);
        dataset.setUseSAPMUNAsBusinessKey(rsapiDataset.isUseSAPMUNAsBusinessKey());
        dataset.addChild(queryResultDef);
        rsapiDataset.exchange(dataset);
        
        // new edge
        IXQEQueryNode edge = factory.createNode(V5NodeTypeEnum.EDGE);
        ((V5Edge)edge).setEdgeID(0);
        // A single edge with id 0 and name "1" carries the whole list.
        edge.setPropertyValue( "name", "1" );
        queryResultDef.addChild(edge);
        // edgegroup
        IXQEQueryNode edgeGroup = factory.createNode(V5NodeTypeEnum.EDGEGROUP);
        edge.addChild(edgeGroup);
        // definition
        V5ValueSet valueSet = (V5ValueSet) factory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.setNameProperty("3");
        // Marking the only value set as report detail makes every row a detail row.
        valueSet.setIsReportDetail(Boolean.TRUE);
        edgeGroup.addChild(valueSet);
        // groupbody
        IXQEQueryNode groupBody = factory.createNode(V5NodeTypeEnum.GROUPBODY);
        groupBody.setPropertyValue("name", "3_gb");
        // The group body is flagged as already having its RSAPI information collected.
        groupBody.setPropertyValue("RSAPIInfoCollected", Boolean.TRUE);
        valueSet.addChild(groupBody);

        ////////////////////////////////////////////////////////////////////
        // new dimension & rowset
        // dimension
        RSAPIEdge rsapiEdge = new RSAPIEdge();
        // The RSAPI edge mirrors the V5 edge's name and ordinal 0; it is linked back through the
        // "RSAPIEdge" property and registered on the dataset.
        rsapiEdge.setName((String) edge.getPropertyValue("name"));
        int edgeId = ((V5Edge)edge).getEdgeID();
        rsapiEdge.setOrdinal(edgeId);
        edge.setPropertyValue("RSAPIEdge", rsapiEdge);
        rsapiEdge.setDataset(dataset);
        dataset.addEdge(rsapiEdge);
        // rowset
        RSAPIEdgeRowset rowset = new RSAPIEdgeRowset();
        // Use noDataMode setting from v5QuerySet and pass it to rowset
        Boolean bNoDataMode = v5QuerySet.getBooleanPropertyValue(V5QuerySet.RequestHint.NO_DATA_MODE.getPropertyName());
        // noDataMode is copied only when the query set carries that request hint; otherwise the
        // rowset keeps its own default.
        if (null != bNoDataMode) {
            rowset.setNoDataMode(bNoDataMode);
        }
        
        valueSet.setRSAPIEdgeRowset(rowset);
        // The rowset takes the value set's name "3" and id 0, and becomes both a rowset and the
        // root rowset of the edge.
        rowset.setName((String) valueSet.getPropertyValue("name"));
        rowset.setRowsetId(0);
        rowset.setEdge(rsapiEdge);
        rsapiEdge.addRowset(rowset);
        rsapiEdge.setRootRowset(rowset);

        ////////////////////////////////////////////////////////////////////
        // new dataitems
        int i = 0;
        // i gives each rowset data item a column position in iteration order; three collected
        // names fill positions 0, 1 and 2.
        for ( String dataItem : v5DataItems )
        {
            IXQEQueryNode dataItemRef = factory.createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", dataItem);
            groupBody.addChild(dataItemRef);

            // Each new data item reference is converted to an RSAPI data item against the query's
            // selection.
            rowset.setDataItem(i, RSAPIUtilities.transferV5DataItemToRSAPIDataItem((V5DataItemRef) dataItemRef, selection, true));
            ++i;
        }
        dataset.validateReportLayout();
    }

    /**
     * Generate V5Pivot node
     * 
     * @param factory
     *            Node Factory
     * @param queryResultDef
     *            The V5 QueryResultDefinition
     */
    protected void generateV5Pivot(IXQENodeFactory factory, IXQEQueryNode queryResultDef)
    {
        
    }
    
}
