/*
 * In pass 2, on the initial iteration only, every master-detail link gets two Boolean properties.
 * "singleQuery" tells whether the master and detail query result definitions carry equal ref query
 * properties. "singleDataItem" tells whether, for a single query, the first data item contexts of
 * both sides refer to equal data items. Pass 6 reads "singleQuery" through
 * SetSingleQueryMasterDetailQueries.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5DataItemContext;
import com.norbevia.xqe.ast.v5.result.V5DetailContext;
import com.norbevia.xqe.ast.v5.result.V5MasterContext;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Set if the master detail links query is a single query or not, and if its data items are the same.
 * 
 */
public class SetSingleQueryMasterDetailLink extends Transformation
{
    public SetSingleQueryMasterDetailLink()
    {
        mName = "Set single query master detail link.";
        mPassNumbers = new int[]
            { 2 };
        mTypes = new int[]
            { V5NodeTypeEnum.MASTERDETAILLINK };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QuerySet qSet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5MasterDetailLink link = (V5MasterDetailLink) node;
        // Child 0 is cast as the master context and child 1 as the detail context, so the link's
        // children must be in that order.
        V5MasterContext master = (V5MasterContext)link.getChild(0);
        V5DetailContext detail = (V5DetailContext)link.getChild(1);
        // Both QRDs are looked up by reference in the enclosing query set.
        V5QueryResultDefinition qrdMaster = qSet.getQRD(master.getRefQueryResultDefinition());
        V5QueryResultDefinition qrdDetail = qSet.getQRD(detail.getRefQueryResultDefinition());

        // The result is boxed so it can be stored as a property value. It is unboxed again in the
        // if below.
        Boolean singleQuery = qrdMaster.getRefQueryProperty().equals(qrdDetail.getRefQueryProperty());
        node.setPropertyValue("singleQuery", singleQuery);

        // It defaults to false, so "singleDataItem" is written on every link, even when the
        // queries differ.
        Boolean sameDataItem = Boolean.FALSE;
        if(singleQuery)
        {
            V5DataItemContext masterDI = (V5DataItemContext)master.getFirstChildByType(V5NodeTypeEnum.DATAITEMCONTEXT);
            V5DataItemContext detailDI = (V5DataItemContext)detail.getFirstChildByType(V5NodeTypeEnum.DATAITEMCONTEXT);
            // If either side has no data item context, the value stays false.
            if((masterDI != null) && (detailDI != null))
            {
                sameDataItem = masterDI.getRefDataItem().equals(detailDI.getRefDataItem());
            }
        }
        node.setPropertyValue("singleDataItem", sameDataItem);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The condition always passes, so every link in this pass gets both properties.
        traceQueryCondition(true, "Always passes.", environment.getTrace());
        return true;
    }
}
