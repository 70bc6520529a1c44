package com.norbevia.xqe.transformation.ma;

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
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * A XQE transformation that transforms an Metadata Wrapping (MA) Query to a V5Query block
 * that represents the member response.
 * 
 * This transformation handles metadata queries with multiple startAt references.
 * */
public class ConvertMAQueryToV5QueryForMultipleStartAts extends ConvertMAQuerytoV5Query
{

	/**
	 * Constructor for ConvertMAQueryToV5QueryForMultipleStartAts 
	 */
	public ConvertMAQueryToV5QueryForMultipleStartAts()
	{
		mName = "Convert MAMetadataQuery to V5QuerySet for multiple startAtRef's.";
		mPassNumbers = new int[]{2};
		mTypes = new int[] {MANodeTypeEnum.MA_COLLECTION};
	}
	
    /**
     * Determines whether or not we can process the query.
     * @param node The <code>QTE Node</code> to be modified.
     * @param environment A <code>PlanningEnvironment</code>.
     * @return true if the metadata query contains startAt references that have not been processed yet.
     * 
     */
    public boolean passesNodeCondition(IXQEQueryNode node, 
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // The subclass condition is checked only after the parent condition passes.
        if (     !super.passesNodeCondition(node, environment)){
            return false;
        }
        // Without a startAt node (type 1101028) the query has no startAt paths and this
        // transformation does not apply.
        if (getMAMetadataQuery(node).getDescendantsOfType(MANodeTypeEnum.MA_START_AT, false).length == 0){
            this.traceNodeCondition(false,
                    "Metadata query does contain multiple startAtRef's",
                    trace);
            return false;
        } else if ((getMAMetadataQuery(node).getDescendantsOfType(MANodeTypeEnum.MA_START_AT, false).length != 0) && 
        			(getMAMetadataQuery(node).getDescendantsOfType(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false).length != 0) ){
            this.traceNodeCondition(false,
        	"The multiple startAtRef's are processed.",
			trace);
			return false;        	
        }else {
        	this.traceNodeCondition(true, 
        			"Metadata query contains multiple startAtRef's",
                    trace);
        	return true;        	
        }
    }

    /**
     * Converts the query and passes the requested muns to the member response.
     * @param node  The <code>QTE Node</code> to be modified.
     * @param environment A <code>PlanningEnvironment</code>.
     */
    public void  apply(IXQEQueryNode node, 
            PlanningEnvironment environment)
    {
    	// The parent apply builds the query and member response first, so the response looked up
    	// below exists only after this call.
    	super.apply(node,environment);
    		
  	    MACollection collection = getMemberCollection(node);
        // The collection is marked to use only the metadata call.
        collection.setUseMetadataCallOnly();
        
        MAStartAt startAtNode = (MAStartAt)getMAMetadataQuery(node).getFirstChildByType(MANodeTypeEnum.MA_START_AT);
        if (startAtNode != null) {
        	XMAGenerateMemberResponse xMemberResponse = 
                (XMAGenerateMemberResponse) collection.getFirstChildByType(
                    XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE);
            if(xMemberResponse != null) {
             // The response receives the startAt paths list itself as the requested MUNs, in the
             // same order as the data items and edge groups.
             xMemberResponse.setPropertyValue("requestedMuns", startAtNode.getPaths());
            }
        }
    }
    
    /*
     * No set expression is built; each startAt path becomes its own data item.
     */
	protected AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String refItem, 
			IXQENodeFactory factory, MAMetadataQuery maMetadataQuery) 
	{
		// Returning null means no set expression is built; the startAt paths become data items
		// instead.
		return null;
	}
    
	
	/**
	 * Adds a data item expression under the selection element for each startAt path.
	 * @param node the node being transformed.
	 * @param selection the selection part of the query.  
	 * @param factory the nodefactory used to create the AST.  
	 * @param maMetadataQuery the metadata query holding the startAt paths.   
	 * @param memberCollection the member collection of the query.
	 */
	protected void  addDataItems(IXQEQueryNode node, V5Selection selection, IXQENodeFactory factory, 
			MAMetadataQuery maMetadataQuery, MACollection memberCollection)
	{
		MAStartAt startAtNode = (MAStartAt)maMetadataQuery.getFirstChildByType(MANodeTypeEnum.MA_START_AT);
        // A missing startAt node gives a NullPointerException here; passesNodeCondition rejects
        // such queries before apply runs.
        List<String> startAt = startAtNode.getPaths();
        for (String expression : startAt) {
            V5DataItem dataItem =  (V5DataItem) factory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setAggregateProperty("none");
            // Each path is used both as the data item name and as its expression, so the value
            // sets in buildEdgeGroups can refer to it by the same string.
            dataItem.setNameProperty(expression);
            dataItem.setRollupAggregateProperty("none");        
            V5Expression v5Expression = (V5Expression)factory.createNode(V5NodeTypeEnum.EXPRESSION);
            v5Expression.setExpression(expression);
            // The set function takes the expression as a child, but only the data item is attached
            // to the selection.
            V5SetFunction v5Set = (V5SetFunction)(factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN));
            v5Set.addChild(v5Expression);
            dataItem.addChild(v5Expression);
            selection.addChild(dataItem);
        }
	}

	/**
	 * Builds the query result definition with an edge group per startAt path on the second edge.
	 * @param factory the nodefactory used to create the AST.  
	 * @param memberCollection the member collection of the query.   
	 * @return the query result definition.
	 */
	protected V5QueryResultDefinition buildQRD(IXQENodeFactory factory, MACollection memberCollection)
	{
	   	V5QueryResultDefinition qrd = (V5QueryResultDefinition)factory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
    	V5Edge edge1 = (V5Edge)factory.createNode(V5NodeTypeEnum.EDGE);
    	V5Edge edge2 = (V5Edge)factory.createNode(V5NodeTypeEnum.EDGE);
    	qrd.addChild(edge1);
        qrd.addChild(edge2);

        // All edge groups go on the second edge; the first edge is left without groups.
        buildEdgeGroups(edge2, factory, memberCollection);

       	edge1.setPropertyValue("name", "edge1");
        edge1.setEdgeID(1);
        // The second edge is named "2" while the first is "edge1"; edge IDs 1 and 2 distinguish
        // them.
        edge2.setPropertyValue("name", "2");
        edge2.setEdgeID(2);

        qrd.setPropertyValue("name", "rs1");
        // The result definition points at "query1", so the query it belongs to must carry that
        // name.
        qrd.setRefQueryProperty("query1");		
		return qrd;
	}

	
    /**
     * Build an edge group for each startAt reference.
     */
    protected void buildEdgeGroups(IXQEQueryNode edge, IXQENodeFactory factory, MACollection memberCollection) {

        MAStartAt startAtNode = (MAStartAt)getMAMetadataQuery(memberCollection).getFirstChildByType(MANodeTypeEnum.MA_START_AT);
        List<String> startAt = startAtNode.getPaths();
        // One edge group with one value set is added per path, in path order; with two paths the
        // second edge gets two groups.
        for (String refDataItem : startAt) {
            V5EdgeGroup edgeGroup = (V5EdgeGroup) factory.createNode(V5NodeTypeEnum.EDGEGROUP);
            V5ValueSet valueSet = (V5ValueSet) factory.createNode(V5NodeTypeEnum.VALUESET);
            edgeGroup.addChild(valueSet);
            valueSet.setNameProperty(refDataItem);
            // The reference must equal the data item name set in addDataItems, which is the same
            // path string.
            valueSet.setRefDataItemProperty(refDataItem);

            setV5QRDValueSetProperties(valueSet, memberCollection, factory);        
            edge.addChild(edgeGroup);
        }   
    }

}
