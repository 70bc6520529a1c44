/*
 * Folds the query-hint and internal-property child nodes of an executable MA query into string
 * properties on the query, then detaches those children. It matches XMAMETADATAQUERY and
 * XMAFUNCTIONQUERY nodes in the generation pass. passesNodeCondition and apply both call
 * getQueryHintAndInternalProperties, so the condition holds exactly when apply has something to
 * remove. Once the children are gone the condition fails, and the node no longer qualifies.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAQuery;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation moves the MAQueryHint and MAInternalProperties planning
 * nodes of an MA query into properties of the query and removes them from
 * the run tree.
 */

public class RemovePlanningNodesFromMARuntree extends Transformation
{    
    public RemovePlanningNodesFromMARuntree()
    {
        mName = "Remove the planning nodes from MA metadata query node.";
        mPassNumbers = new int [] {MARuntreeTransformationLibrary.GENERATE_RUN_TREE_NODE_PASS_NUMBER};
        // Both node types are cast to XMAQuery in the condition and in apply, so each must be an
        // XMAQuery.
        mTypes = new int [] {XNodeTypeEnum.XMAMETADATAQUERY, XNodeTypeEnum.XMAFUNCTIONQUERY};
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {        
        XMAQuery xMAQuery = (XMAQuery) node;
        
        // The condition is true when at least one child of either planning type exists. For
        // example, one hint and no internal property is enough.
        boolean status = getQueryHintAndInternalProperties(xMAQuery).length != 0;
        
        // Get the trace object from the environment
        XQETrace trace = environment.getTrace();
        
        if(status)
        {
           traceQueryCondition(status,"There is MAQueryHint and MAInternalProperties planning node need to be removed.",trace);
        }
        else
        {
           traceQueryCondition(status,"There is no MAQueryHint or MAInternalProperties node.",trace);
        }
        
        return status;
    }
    
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment environment)
    {
        XMAQuery xMAQuery = (XMAQuery) node;
        
        IXQEQueryNode[] queryHintsAndInternalProperties = getQueryHintAndInternalProperties (xMAQuery);        
            
        for(IXQEQueryNode child : queryHintsAndInternalProperties){
            
            // The helper returns only these two types, so any child that is not a hint is an
            // internal property.
            if(child.getType() == MANodeTypeEnum.MA_QUERY_HINT){
                // Only the child's "value" property, cast to String, is carried over to the query.
                xMAQuery.addQueryHintProperty((String)child.getPropertyValue("value"));
            }
            else{
                xMAQuery.addInternalProperty((String)child.getPropertyValue("value"));
            }
            
           // The loop walks the array fetched before it started, so detaching children does not
           // change what is iterated.
           node.detachChild(child);                           
        }//end for(IXQEQueryNode child : queryHintsAndInternalProperties)
        
        // The modification is flagged once, after all matching children are moved. Apply only runs
        // when at least one child exists.
        environment.setTreeHasBeenModified();
    }//end apply(IXQEQueryNode node, PlanningEnvironment environment)
    
    /**
     * Collects the query's children of the two planning types. The condition and apply share it so
     * both work on the same set.
     */
    private IXQEQueryNode[]  getQueryHintAndInternalProperties (XMAQuery query){
        int[] typeMAQueryHintInternalProperties = {                
                MANodeTypeEnum.MA_QUERY_HINT,
                MANodeTypeEnum.MA_INTERNAL_PROPERTY};
        
        return query.getChildrenOfTypes(typeMAQueryHintInternalProperties);
    }//end getQueryHintAndInternalProperties  
}//end RemovePlanningNodesFromMARuntree class
