package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation is used to create a RQPQuery from an aggregate RMQuery.
 */
public class CreateRQPQueryFromAggregateRMQuery extends RQPTransformation
{
    // Marker to indicate that this transformation has been applied the rmquery node.
    private static final String PROP_APPLIED = "aggregateRMQueryApplied";

    public CreateRQPQueryFromAggregateRMQuery()
    {
        mName = "Create RQPQuery from Aggregate RMQuery";

        // Transformation will be triggered if the query appears in these passes
        mPassNumbers = new int[] {
            19
        };

        // Transformation is triggered by these nodes
        mTypes =
            new int[] {
                RQPNodeTypeEnum.RMQUERY,
                RQPNodeTypeEnum.RMMODELQUERYASVIEW,
                RQPNodeTypeEnum.RMQUERYOPERATION,
                RQPNodeTypeEnum.RMQUERYSTOREDPROCEDURE,
                RQPNodeTypeEnum.RMSQLASVIEW,
                RQPNodeTypeEnum.RMSQLCALCFILTER };

        // Number of times you can apply
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode pNode, PlanningEnvironment pPlanningEnvironment)
    {
        // The marker is set first, so passesNodeCondition rejects this node on every later
        // iteration, whichever branch runs below.
        pNode.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
        // Check if the RMQuery is a simple select * from a single range variable.
        if (isSimpleSelectStar(pNode))
        {
            // Update the SQLRangeVar for the child SELECT * query to the AA manager for reuse.
            SQLRangeVar origSqlRv = (SQLRangeVar)pNode.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);
            IXQENodeFactory nodeFactory = pPlanningEnvironment.getNodeFactory();
            SQLRangeVar sqlrvCopy = (SQLRangeVar)nodeFactory.deepCopyNode(origSqlRv);
            Pair qsRef = (Pair)pNode.getPropertyValue("aggregateQuerySubject");
            IAggregateAwareness aa = pPlanningEnvironment.getMetadataConnection().getAggregateAwareness();
            // The registration is keyed by the aggregate query subject reference together with the
            // resolved macros of the request.
            aa.addPlannedSQLRangeVarAggregateQs(qsRef,
                pPlanningEnvironment.getRequestEnvironment().getResolvedMacros(),
                sqlrvCopy);
        }
        else
        {

            // Find the parent query to add the RQPQuery to.
            int[] querynodetypes =
                new int[] { RQPNodeTypeEnum.RQPQUERY,
                            RQPNodeTypeEnum.RQPTABULARQUERY,
                            RQPNodeTypeEnum.RQPSUMMARYQUERY,
                            RQPNodeTypeEnum.RQPFOOTERQUERY };
            // The new query is placed under the nearest ancestor of any of these four query node
            // types.
            RQPQuery parentQuery = (RQPQuery)pNode.getAncestorOfTypes(querynodetypes);

            RMQuery rmQuery = (RMQuery)pNode;
            String queryName = rmQuery.getCorrelationName();
            RQPQuery newQuery =
                CreateRQPQueryFromRMQuery.createRQPQuery(pPlanningEnvironment, parentQuery, rmQuery, queryName, true);

            Pair qsRef = (Pair)pNode.getPropertyValue("aggregateQuerySubject");
            newQuery.setPropertyValue("aggregateQuerySubject", qsRef);
            String dbHint = (String)rmQuery.getPropertyValue("dbHint");
            if (dbHint != null)
            {
                newQuery.setPropertyValue("dbHint", dbHint);
            }
            IQuerySubject.SelectListControl selectControl =
                (IQuerySubject.SelectListControl)rmQuery.getPropertyValue("selectControl");
            if (selectControl != null)
            {
                newQuery.setPropertyValue("selectControl", selectControl);
            }
        }
    }

    /**
     * This transformation applies once to a node that references an aggregate query subject.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment pPlanningEnvironment)
    {
        if (!super.passesNodeCondition(pNode, pPlanningEnvironment))
            return false;

        XQETrace trace = pPlanningEnvironment.getTrace();

        // If already applied, then do not process it again.
        Boolean transformed = (Boolean)pNode.getPropertyValue(PROP_APPLIED);
        // A reference comparison with Boolean.TRUE works here because apply only ever stores that
        // constant.
        if (Boolean.TRUE == transformed)
        {
            traceNodeCondition(false, "RQPQuery is created for the aggregate RMQuery.", trace);
            return false;
        }

        // If no aggregate query subject, then do not process it.
        Pair qsRef = (Pair)pNode.getPropertyValue("aggregateQuerySubject");
        // Only nodes that carry an aggregate query subject reference are handled.
        if (qsRef == null)
        {
            traceNodeCondition(false, "The RMQuery is not for the aggregate RMQuery.", trace);
            return false;
        }

        traceNodeCondition(true, "The RMQuery will be used to create a new RQPQuery.", trace);
        return true;
    }

    /**
     * Check if the RMQuery is simple select * FROM TABLE
     * 
     * @param pNode The RMQuery node in question.
     * @return true if it is simple table select * FROM, otherwise not.
     */
    private boolean isSimpleSelectStar(IXQEQueryNode pNode)
    {
        // Item lists are ignored; the query is a simple SELECT * only if exactly one range
        // variable remains and there is no child of any other type. With no range variable it
        // returns false.
        IXQEQueryNode rangeVar = null;
        for (IXQEQueryNode child : pNode.getChildren())
        {
            if (child.getType() == RQPNodeTypeEnum.RMQUERYITEMLIST)
                continue;
            else if (child.getType() != SQLNodeTypeEnum.SQLRANGEVAR)
            {
                return false;
            }
            else
            {
                if (rangeVar != null)
                    return false;
                rangeVar = child;
            }
        }
        return rangeVar != null;
    }
}
