/*
 * In the initial iteration only, this pass adds an RQP data item to a query for each data item in
 * its V5 selection that carries an original distinct item. passesQueryCondition scans the same
 * selection and lets the query through as soon as it finds one such item. apply then walks the
 * whole selection and creates an item from each match. Selections without any such item are
 * skipped before apply runs.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class AddNonProjectedMUNDataItemForDistinct extends RQPTransformation
{
    /**
     * Constructor.
     */
    public AddNonProjectedMUNDataItemForDistinct()
    {
        mName = "Add non projected MUN data item for distinct";
        mPassNumbers = new int[] {12};
        mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY};
        // Limited to the initial iteration, so the items are added once rather than again on later
        // iterations.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }
    
    public void apply(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        RQPQuery rqpQuery = (RQPQuery)xqeQueryNode;
        V5Query query = rqpQuery.getRefV5Query();
        IXQEQueryNode[] dataItems = query.getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM);

        for(IXQEQueryNode current: dataItems)
        {
            V5DataItem di = (V5DataItem)current;
            String name = di.getOriginalDistinctItem();
            // A null original distinct item means the data item needs nothing extra and is
            // skipped.
            if (name != null)
            {
                rqpQuery.createRQPDataItemFromV5DataItem(xqePlanningEnvironment, di);
            }
        }
    }
    
    /**
     * Stops at the first match, so a selection of three items where only the second qualifies
     * returns true after two checks.
     */
    public boolean passesQueryCondition(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        XQETrace trace = xqePlanningEnvironment.getTrace();       
        RQPQuery rqpQuery = (RQPQuery)xqeQueryNode;
        V5Query query = rqpQuery.getRefV5Query();
        IXQEQueryNode[] dataItems = query.getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        
        for(IXQEQueryNode current: dataItems)
        {
            V5DataItem di = (V5DataItem)current;
            String name = di.getOriginalDistinctItem();
            if (name != null)
            {
                traceQueryCondition(true, "There is at least one data item that requires MUNs", trace);
                return true;
            }
        }
        
        // Also reached for an empty selection, since the loop then never runs.
        traceQueryCondition(false, "There is data items that require MUNs", trace);
        return false;
    }
}
