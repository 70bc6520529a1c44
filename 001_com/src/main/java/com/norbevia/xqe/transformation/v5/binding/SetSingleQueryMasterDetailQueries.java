/*
 * In pass 6, on the initial iteration only, the queries behind a master-detail link are flagged as
 * single-query master-detail. This applies only to links whose "singleQuery" property is true, as
 * set in pass 2 by SetSingleQueryMasterDetailLink. Apply resolves the master and detail QRDs
 * through the enclosing query set and sets the flag on the V5 query of each.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5DetailContext;
import com.norbevia.xqe.ast.v5.result.V5MasterContext;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Mark the queries of both QRDs of a single query master detail link as single query master detail.
 * 
 */
public class SetSingleQueryMasterDetailQueries extends Transformation
{
    public SetSingleQueryMasterDetailQueries()
    {
        mName = "Set single query master detail cloned queries.";
        mPassNumbers = new int[]
            { 6 };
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

        // master
        V5MasterContext master = (V5MasterContext)link.getChild(0);
        // The master's QRD is resolved by its reference name in the query set. Its query is then
        // flagged.
        V5QueryResultDefinition qrdMaster = qSet.getQRD(master.getRefQueryResultDefinition());
        qrdMaster.getV5Query().setSingleQueryMasterDetail(true);

        // detail
        V5DetailContext detail = (V5DetailContext)link.getChild(1);
        // The detail side is flagged the same way. Both queries are set, even when they are the
        // same query.
        V5QueryResultDefinition qrdDetail = qSet.getQRD(detail.getRefQueryResultDefinition());
        qrdDetail.getV5Query().setSingleQueryMasterDetail(true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The property may be missing, and a null value is treated as not a single query.
        Boolean singleQuery = node.getBooleanPropertyValue("singleQuery");
        if(singleQuery != null && singleQuery.booleanValue())
        {
            traceQueryCondition(true, "Single query master-detail link need to be processed.", environment.getTrace());
        }
        else
        {
            traceQueryCondition(false, "This is not single query master-detail link.", environment.getTrace());
        }
        // Boolean.TRUE.equals returns false for null, so a link with no "singleQuery" property is
        // skipped without an unboxing error.
        return Boolean.TRUE.equals(singleQuery);
    }
}
