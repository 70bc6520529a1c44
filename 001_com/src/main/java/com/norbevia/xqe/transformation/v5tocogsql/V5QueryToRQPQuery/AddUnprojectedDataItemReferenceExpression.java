package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Adds the expression for data item references that have not been projected at 
 * RQPTabularQuery level 
 * 
 *
 */
public class AddUnprojectedDataItemReferenceExpression extends RQPTransformation
{
    /**
     * Constructor.
     */
    public AddUnprojectedDataItemReferenceExpression()
    {
        mName = "AddUnprojectedDataItemReferenceExpression";
        mPassNumbers = new int[] {67};
        mTypes = new int[] {RQPNodeTypeEnum.RQPTABULARQUERY};
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }
    
    /**
     * Checks condition. Applies if the query requires a subquery
     * see <code>ExpandDataItemReferences.generateSubqueryForCalc</code>
     */
    public boolean passesNodeCondition(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        // Only tabular queries for which ExpandDataItemReferences decides a subquery is needed are
        // handled.
        if(!ExpandDataItemReferences.generateSubqueryForCalc(xqeQueryNode, xqePlanningEnvironment))
        {
            return false;
        }
        
        RQPTabularQuery tabQuery = (RQPTabularQuery)xqeQueryNode;
        // The search for data item references does not go into nested queries, so only references
        // belonging to this tabular query are considered.
        IXQEQueryNode[] refs = tabQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, 
                                                             false, RQPNodeTypeEnum.RQPQUERY);
        for(IXQEQueryNode diR : refs)
        {
            V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference)diR;
            // A reference counts as unresolved when it is not a query reference and no detail
            // projection has its name; it needs work if no projection has its expression, or if
            // one does but under a different name.
            if(!dataItemReference.isQueryRefItem() && tabQuery.findDetailProjection(dataItemReference.getDataItemName()) == null)
            {
                RQPDataItem projection = tabQuery.getRQPDataItemWithSameExpression(dataItemReference.getRefDataItemExpression());
                if(projection == null)
                {
                    return true;
                }
                else if(!projection.getName().equals(dataItemReference.getDataItemName()))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /** Adds the expression of the data item. If this expression is already found in the RQPTabularQuery 
     *  projection list, then just update the name of the dataItemReference object to match the existing 
     *  projection, otherwise, create new projection and change the name of the dataItemReference 
     *  object to match it.
     */
    public void apply(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        RQPTabularQuery tabQuery = (RQPTabularQuery)xqeQueryNode;   
        boolean newProjCreated = true;
        
        // Each new projection can add expressions that contain further references, so the scan
        // repeats until a full pass creates nothing new.
        while(newProjCreated == true)
        {
            newProjCreated = false; 
            IXQEQueryNode[] refs = tabQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, 
                                                                 false, RQPNodeTypeEnum.RQPQUERY);
            for(IXQEQueryNode diR : refs)
            {
                V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference)diR;
                if(!dataItemReference.isQueryRefItem() && tabQuery.findDetailProjection(dataItemReference.getDataItemName()) == null)
                {
                    IXQEQueryNode diExpr = dataItemReference.getRefDataItemExpression();
                    // When the reference carries no expression, the detail context of the
                    // referenced data item is used in its place.
                    if(diExpr == null)
                    {
                        V5DataItem di = dataItemReference.getRefDataItem();
                        diExpr = di.getDetailContext(xqePlanningEnvironment);
                    }
                    RQPDataItem projection = tabQuery.getRQPDataItemWithSameExpression(diExpr);
                    if(projection == null)
                    {
                        // A unique name keeps the new projection from clashing with existing
                        // names; the reference is renamed to match it below.
                        projection = tabQuery.createProjectionWithUniqueName(xqePlanningEnvironment, diExpr, dataItemReference.getDataItemName());
                        newProjCreated = true;
                    }
                    updateDataItemReferenceName(dataItemReference, projection);
                    
                }

            }
        }

        // Indicate that we cannot collapse this query
        tabQuery.setPropertyValue("canNotBeCollapsed",  true);
    }
    
    /**
     * Update the dataItemReference object and sets its name to match the name of the 
     * projection item.
     **/
    private void updateDataItemReferenceName(V5BoundDataItemReference dataItemReference, 
                                            RQPDataItem projection ) 
    {
        // The reference is given a single name part, the projection's name, which replaces any
        // earlier qualified name.
        String [] nameParts = new String[1];
        nameParts[nameParts.length-1] = projection.getName();
        dataItemReference.setNameParts(nameParts);
    }
}
