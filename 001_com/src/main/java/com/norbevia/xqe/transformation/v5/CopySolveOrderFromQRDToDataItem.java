package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rewrite the query to copy the deprecated property (solveOrder) from the ValueSet of the QRD
 * to the DataItem.
 */
public final class CopySolveOrderFromQRDToDataItem extends Transformation
{
    /**
     * Constructor for CopySolveOrderFromQRDToDataItem.
     */
    public CopySolveOrderFromQRDToDataItem()
    {
        mName = "Copy the solveOrder from the QRD to the dataItem (where it is expected to be).";
        mPassNumbers = new int[] { 12 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void apply(final IXQEQueryNode       valueSetNode, 
                            final PlanningEnvironment environment)
    {
        V5ValueSet valueSet = (V5ValueSet) valueSetNode;
        // The property is taken as an Integer; the node condition has already ensured it is not
        // null.
        final Integer solveOrder =  (Integer)valueSet.getPropertyValue("solveOrder");
        V5DataItem dataItem = getReferencedDataItem(valueSet);
        // The data item is not null here because the node condition rejects value sets whose data
        // item cannot be found.
        dataItem.setSolveOrderProperty(solveOrder); 
        
        // Plan message about the deprecated solveOrder location
        int aSeverity = 1;
        // A planning message is added each time the property is copied, naming the data item that
        // received it.
        environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(aSeverity, 
            										  ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
            										  XQEMessageKeys.DLT_DeprecatedSolveOrderInQRD, 
            										  dataItem.getNameProperty()));            
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode       valueSetNode, 
                                             final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace(); 
        V5ValueSet valueSet = (V5ValueSet) valueSetNode;
        
        // If QRD doesn't have a solveOrder property 
        if (valueSet.getPropertyValue("solveOrder") == null)
        {
            traceNodeCondition(false, "The value set does not have a solveOrder property.", trace); 
            return false;
        } 

        // If the referenced dataItem cannot be found or if it already 
        //   has a solve order property
        V5DataItem referencedDataItem = getReferencedDataItem(valueSet);
        
        // A data item that already has its own solveOrder keeps it; the value set's copy is never
        // applied over it.
        if (referencedDataItem == null)
        {
            traceNodeCondition(false, "Referenced dataItem not found.", trace); 
            return false;
        } 
        else if (referencedDataItem.getSolveOrderProperty() != null)
        {
            traceNodeCondition(false, "The referenced data item already has a solveOrder property.", trace); 
            return false;
        }
        
        traceNodeCondition(true, "The value set has a solveOrder property that can be copied.", trace); 
        return true;
    }

    /**
     * Get the DataItem referenced in the ValueSet.
     * 
     * @param valueSet The valueSet to check 
     * @return {@link V5DataItem} The referenced data item or null if not found
     */
    private V5DataItem getReferencedDataItem(V5ValueSet valueSet)
    {    
        IXQEQueryNode querySet = valueSet.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode[] dataItemNodes = querySet.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        V5DataItem dataItem = null;
        for (IXQEQueryNode dataItemNode : dataItemNodes)
        {
            dataItem = (V5DataItem)dataItemNode;
            // Names are matched exactly; when several data items share a name, the first in
            // descendant order wins.
            if (dataItem.getNameProperty().equals(valueSet.getRefDataItemProperty()))
            {
                break;
            }                    
            // Resetting after each mismatch makes the method return null when no data item
            // matches.
            dataItem = null;
        }
        return dataItem;
    }
}
