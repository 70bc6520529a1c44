/*
 * Builds a query result definition for a pre-plan node whose first child is a query: a chain of
 * QRD, edge, edge group, value set and group body, with one data-item reference per data item in
 * the query's selection. The new QRD goes under a fresh query set that is inserted as the query's
 * parent. A pre-plan node whose selection has no data items is detached and removed from the index
 * instead.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class CreateQRD extends RQPTransformation {

	
	/**
	 * Runs only on pre-plan nodes, in the passes given by the caller.
	 */
	public CreateQRD(int[] passNumbers) {
		mName = "CreateQRD";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5NodeTypeEnum.V5PREPLAN };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
        //get the query name
        V5Query v5Query = (V5Query) node.getChild(0);
        String queryName = v5Query.getV5QueryName();
        V5Selection selection = v5Query.getV5Selection();
        // With no data items there is nothing to reference, so the whole pre-plan node is dropped
        // and no QRD is built.
        if (selection.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEM).length == 0)
        {
	            node.detach();
	            node.removeFromIndex();
            return;		  
        }
        //create the qrd node tree
        V5QueryResultDefinition qrdForQuery = (V5QueryResultDefinition) nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        IXQEQueryNode nodeEdge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        qrdForQuery.addChild(nodeEdge);
        IXQEQueryNode nodeEdgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        nodeEdge.addChild(nodeEdgeGroup);
        V5ValueSet nodeValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        nodeEdgeGroup.addChild(nodeValueSet);
        IXQEQueryNode nodeGroupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        nodeValueSet.addChild(nodeGroupBody);
        
        // These names are fixed, so every generated QRD carries the same names; only refQuery
        // links it to its query.
        nodeEdge.setPropertyValue("name", "_edge");
        nodeValueSet.setNameProperty("_vs");
        nodeGroupBody.setPropertyValue("name", "_gb");
        qrdForQuery.setPropertyValue("name", "_queryQrd");
        qrdForQuery.setRefQueryProperty(queryName);
        
        //create dataItem ref nodes for each of the dataItems
        IXQEQueryNode[] v5DataItems = selection.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEM);
        
        // Selection order is kept: data items A then B give two references, refDataItem A then B,
        // under "_gb".
        for (int i = 0; i < v5DataItems.length; i++)
        {
        	IXQEQueryNode nodeDataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        	nodeGroupBody.addChild(nodeDataItemRef);
        	String dataItemName = (String)v5DataItems[i].getPropertyValue("name");
        	nodeDataItemRef.setPropertyValue("refDataItem", dataItemName);
        }
        
        // hook up a querySet for our QRD
        V5QuerySet querySetForQuery = (V5QuerySet)nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        // Once the query set is the query's parent, the QRD is added beside the query in it.
        v5Query.insertParent(querySetForQuery);
        querySetForQuery.addChild(qrdForQuery);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        
        // Only nodes whose first child is a query pass; the message for any other node reports the
        // QRD as already created.
        if (node.getChild(0).getType() == V5NodeTypeEnum.QUERY) 
        {
        	String str = "Create the QRD matching the selection.";
        	traceNodeCondition(true, str, xqeTrace);
            return true;
            
        }
        
        String str = "The QRD has been created.";
        traceNodeCondition(false, str, xqeTrace);
        return false;
        
    }

}
