package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAll;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAllRule;
import com.norbevia.xqe.ast.localprocessing.v5.V5Suppress;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5.util.V5QueryTypeCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * For a data item that has a showall property, creates a V5ShowAll node for it.
 */
@SuppressWarnings("nls")
public class ConvertShowallAttributeToV5ShowAll extends Transformation
{
    /**
     * Constructor for class XQE::Transformation::ConvertShowallAttributeToV5ShowAll
     */
    public ConvertShowallAttributeToV5ShowAll()
    {
        // Registered for node type 101003, so the node given to apply and passesNodeCondition is
        // always cast to V5DataItem.
        mName = "Create the local processing node V5ShowAll.";
        mPassNumbers      = new int[] {0};
        mTypes            = new int[] {V5NodeTypeEnum.DATAITEM};
    }

    /**
     * Adds a V5ShowAll node.
     *
     * @param   node       the node to be converted
     * @param   env        the planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        V5DataItem v5DataItem = (V5DataItem) node;
        
        // A context attribute takes precedence: the showall flag is cleared and a planning warning
        // is issued instead of building a V5ShowAll node.
        if (v5DataItem.getContextProperty() != null)
        {
        	//Found both context attribute and showall attribute
        	v5DataItem.setShowAllProperty(false);
            int severity = 1;
            ResponseMessage.ResponseMessageType type = ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT;
            env.getResponseMessageFolder().appendPlanningResponseMessage(
            		new ResponseMessage(severity, type,
	                    XQEMessageKeys.WRN_ContextAndShowallAttributeCannotCoexist, v5DataItem.getNameProperty()) );
            // Returning here leaves the tree unchanged apart from the cleared flag, so this rule
            // will not match the item again.
            return;
        }

        // Find the enclosing V5QuerySet
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        
        // Take the first RSAPIDataset child.
        IXQEQueryNode[] rsapiDatasets = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        // passesNodeCondition has already checked that at least one RSAPIDataset child exists, so
        // index 0 is present.
        RSAPIDataset rsapiDataset = (RSAPIDataset) rsapiDatasets[0];
        
        // Take the first query result definition of type V5QueryResultDefinition
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) rsapiDataset.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
        
        // Throws for a relational query with unsorted grouping items, before any node is created
        // or the tree is modified.
        checkSortedDataItemsForRelational(v5QuerySet, v5QRD);
        
        IXQEQueryNode topNode = rsapiDataset.getChild(0);
        // Get a V5Suppress if it exists, null otherwise
        V5Suppress v5Suppress = null;
        // A V5Suppress at the top of the dataset is used directly; otherwise the first V5Suppress
        // anywhere below it is used, if there is one.
        if(topNode.getType() == LocalProcessingNodeTypeEnum.V5_SUPPRESS) {
        	v5Suppress = (V5Suppress) topNode;
        }else{
        	IXQEQueryNode [] v5SuppressNodes = rsapiDataset.getDescendantsOfType(LocalProcessingNodeTypeEnum.V5_SUPPRESS, false);
        	if (null != v5SuppressNodes && v5SuppressNodes.length > 0){
        		v5Suppress = (V5Suppress) v5SuppressNodes[0];
        	}
        	
        }
        V5ShowAll v5ShowAll = (V5ShowAll) nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);
        // Without a V5Suppress, a relational query gets the V5ShowAll as a new child of the
        // dataset, and any other query gets it inserted above the top node.
        if(v5Suppress == null){
        	if(v5QRD != null && V5QueryTypeCheck.isRelationalQuery(v5QRD)){
        		rsapiDataset.addChild(v5ShowAll);
        	}else{
        		topNode.insertParent(v5ShowAll);
        	}
        	
        }else{
        	// With a V5Suppress, the V5ShowAll is placed above it, so show-all is applied to the
        	// suppressed result.
        	v5Suppress.insertParent(v5ShowAll);
        }
        
        //Create V5ShowAllRule
        V5ShowAllRule v5ShowAllRule = (V5ShowAllRule) nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_SHOW_ALL_RULE);
        v5ShowAllRule.setDataItemName(v5DataItem.getNameProperty());
        // Pick the first V5Edge child.
        IXQEQueryNode[] v5Edges = v5QRD.getChildrenOfType(V5NodeTypeEnum.EDGE);
        // Only the first V5Edge supplies the edge ordinal; this assumes the result definition has
        // at least one edge.
        V5Edge v5Edge = (V5Edge) v5Edges[0];
        v5ShowAllRule.setEdgeOrdinal(v5Edge.getEdgeID());
        
        v5ShowAll.addChild(v5ShowAllRule);
        
        // Set the V5ShowAll querySet
        v5ShowAll.setSubQuerySet(v5DataItem.getShowAllSubQuerySet());
        
        // Cleanup the V5DataItem
        v5DataItem.setShowAllProperty(false);
    }
    
    /**
     * For a relational query, checks that every grouping data item has a sort item.
     * If some grouping data items are not sorted an exception is thrown.
     * @param v5QuerySet V5QuerySet containing the data item
     * @param v5QRD the query result definition
     */
    private void checkSortedDataItemsForRelational(V5QuerySet v5QuerySet, V5QueryResultDefinition v5QRD)
    {
		// Only relational queries need every grouping item to be sorted; any other query returns
		// without checking.
		boolean isRelational = V5QueryTypeCheck.isRelationalQuery(v5QRD);
		if (!isRelational) 
		{
			//Nothing to do
			return;
		}
		
		List<V5DataItem> nonMeasureDataItems = null;
		
		V5Query v5Query = (V5Query) v5QuerySet.getFirstChildByType(V5NodeTypeEnum.QUERY);
		V5Selection v5Selection = (V5Selection) v5Query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
		IXQEQueryNode [] dataItems = v5Selection.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
		nonMeasureDataItems = new ArrayList<V5DataItem>(dataItems.length);
		
    	for(IXQEQueryNode dataItem : dataItems)
    	{
    		V5DataItem currV5DataItem = (V5DataItem)dataItem;
    		// This check is always true, because the list is assigned just above.
    		if(nonMeasureDataItems != null)
    		{
    			if(currV5DataItem.isGroupingItem())
    			{
    				nonMeasureDataItems.add(currV5DataItem);
    			}
    		}
    	}
	
		
		//Remove the grouping items that have a sort item
    	IXQEQueryNode [] valueSets = v5QRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
    	//For relational cases we expect the first and only value set to have
    	//the sort items as children
    	IXQEQueryNode [] valueSetChildren = valueSets[0].getChildren();
    	// Each sort item in the first value set removes its matching grouping item, so any items
    	// left at the end are unsorted.
    	for(IXQEQueryNode currChild : valueSetChildren)
    	{
    		V5DataItem nonMeasureSorted = null;
    		if(currChild.getType() == V5NodeTypeEnum.SORTITEM)
    		{
    			String currName = ((V5SortItem)currChild).getRefDataItem();

    			for(V5DataItem nonMeasureDataItem : nonMeasureDataItems)
    			{
    				if(nonMeasureDataItems.isEmpty())
    				{
    					break;
    				}
    				if(nonMeasureDataItem.getNameProperty().equals(currName))
    				{
    					nonMeasureSorted = nonMeasureDataItem;
    					break;
    				}

    			}
    			//Note you should never encounter a sort item that is not in the list of
    			//grouping items since if it gets projected, it will automatically be in
    			//the list of non-measure items
    			
    			//Found corresponding sort, so we should take it out of the list of
    			//unordered nonMeasureDataItems
    			nonMeasureDataItems.remove(nonMeasureSorted);
    		}

    	}
    	
    	// The unsorted item names are joined with " , ", for example "A , B", and placed in the
    	// exception message.
    	if(!nonMeasureDataItems.isEmpty())
    	{
    		StringBuilder sb = new StringBuilder();
    		for(V5DataItem nonMeasureDataItem : nonMeasureDataItems)
    		{
    			if(sb.length() > 0)
    			{
    				sb.append(" , ");
    			}
    			sb.append(nonMeasureDataItem.getNameProperty());
    		}
    		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedShowAllForNonSortedRelational, sb.toString());
    	}

    }
    
    /**
     * Test node's type and node's property.
     * For a data item that has a showall property.
     *
     * @param   node       the node to be converted
     * @param   env        the planning environment
     *
     * @return true if the V5DataItem has a showall property and a V5ShowAll node can be created, otherwise false.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        V5DataItem v5DataItem = (V5DataItem) node;
        
        // Boolean.TRUE.equals treats a null showall property the same as false.
        if (!Boolean.TRUE.equals(v5DataItem.getShowAllProperty())){
            traceNodeCondition(false, "The data item has not set the showall flag.", trace);
            return false;
        }
        
        if (v5DataItem.getShowAllSubQuerySet() == null) {
            traceNodeCondition(false, "The data item has not a showall V5QuerySet.", trace);
            return false;
        }

        if (v5DataItem.getParent() == null || v5DataItem.getParent().getType() != V5NodeTypeEnum.SELECTION) {
            traceNodeCondition(false, "The data item is not under a V5Selection node.", trace);
            return false;
        }

        // Find the enclosing V5QuerySet
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (v5QuerySet == null){
            traceNodeCondition(false, "No V5QuerySet node is found.", trace);
            return false;
        }
        
        // Take the first RSAPIDataset child.
        IXQEQueryNode[] rsapiDatasets = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        if (null == rsapiDatasets || rsapiDatasets.length == 0) {
            traceNodeCondition(false, "No rsapiDataset node is found.", trace);
            return false;
        }
        RSAPIDataset rsapiDataset = (RSAPIDataset) rsapiDatasets[0];
        
        // Show-all is supported only for list reports; any other dataset is skipped.
        if (!rsapiDataset.isListReport())
        {
            traceNodeCondition(false, "Is not a list report.", trace);
            return false;
        }
        
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) rsapiDataset.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
        V5ShowAll v5ShowAll = (V5ShowAll)rsapiDataset.getFirstDescendantOfTypeOrdered(LocalProcessingNodeTypeEnum.V5_SHOW_ALL, false);
        
        // A V5ShowAll already exists in this dataset, so a second showall data item is rejected
        // with an exception rather than a false result.
        if (null != v5ShowAll) {
        	throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedShowAllOnMultipleDataItems, qrd.getRefQueryProperty());
        }
        
        
        IXQEQueryNode [] descendants = qrd.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
        // More than one node of type 101050 in the result definition also means the report is not
        // treated as a list.
        if(descendants.length > 1)
        {
        	traceNodeCondition(false, "Is not a list report.", trace);
        	return false;
        }
        
        IXQEQueryNode[] v5EdgeSuppressions = rsapiDataset.getDescendantsOfType(V5NodeTypeEnum.EDGESUPPRESSION, false);
        
        // Edge suppressions must first be turned into a V5Suppress node, because apply places the
        // V5ShowAll relative to that node.
        if (null != v5EdgeSuppressions && v5EdgeSuppressions.length > 0 && null != v5EdgeSuppressions[0]) {
            traceNodeCondition(false, "Must create first the V5Suppress node.", trace);
            return false;        	
        }
        traceNodeCondition(true, "Can create the V5ShowAll node.", trace);
        return true;
    }

}
