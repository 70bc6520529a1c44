/*
 * Turns an RQPQuery listed in another query's RQPSubqueryList into an SQLRangeVar in that outer
 * query's fromClause. passesNodeCondition picks the candidates: a query directly under an
 * RQPSubqueryList whose parent is an RQPQuery, and which is either flagged for asView context
 * generation or named by a query-subject data item ref in the outer query. apply then builds the
 * range variable, copies selected properties onto it, attaches it to the outer fromClause and
 * moves the subquery beneath it. apply casts the grandparent without checking, so it depends on
 * the node condition having passed first.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.util.RQEUtil;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * transfer subquery information from RQPSubqueryList to being a RQPQuery in
 * fromClause. 
 */
public class TransferRQPSubqueryToFromClause extends RQPTransformation {

    /**
     * Constructor for TransferRQPSubqueryToFromClause.
     */
    public TransferRQPSubqueryToFromClause() {
        super();

        // Registers the transformation for pass 22, only for RQPQUERY nodes, visited in
        // TOP_DOWN_FAST mode.
        mName = "TransferRQPSubqueryToFromClause.";
        mPassNumbers = new int[] { 22 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    /**
     * Transfer subquery information from RQPSubqueryList to being a RQPQuery in
     * fromClause.
     * 
     * @see com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation#apply(IXQEQueryNode,
     *      PlanningEnvironment)
     */
    @Override
    public void apply(final IXQEQueryNode n, final PlanningEnvironment pe) {
        RQPQuery subquery = (RQPQuery) n;

        // The parent is the RQPSubqueryList and its parent is the outer query, as
        // passesNodeCondition established; any other shape makes this cast throw.
        RQPQuery parentquery = (RQPQuery) n.getParent().getParent();
        String subqueryName = subquery.getName();
        // This range variable replaces the subquery's place in the outer query, so the flags and
        // properties below are copied from the subquery onto it.
        SQLRangeVar sqlRangeVar = (SQLRangeVar) pe.getNodeFactory().createNode(
                SQLNodeTypeEnum.SQLRANGEVAR);
        if (subquery.isSubqueryForCalcsInQS()) {
            RQPQuery.setSubqueryForCalcsInQS(sqlRangeVar, true);
        }

        // copy noCache
        RQEUtil.transferNoCache(subquery, sqlRangeVar);

        // The subquery's QSNAME value is stored on the range variable under a different key,
        // fullQSName.
        String fullQSName = (String) subquery.getPropertyValue("QSNAME"); //$NON-NLS-1$
        if (fullQSName != null) {
            sqlRangeVar.setPropertyValue("fullQSName", fullQSName); //$NON-NLS-1$
        }

        Pair aggregateQuerySubject = (Pair) subquery
                .getPropertyValue("aggregateQuerySubject");//$NON-NLS-1$
        if (aggregateQuerySubject != null) {
            sqlRangeVar.setPropertyValue("aggregateQuerySubject", //$NON-NLS-1$
                    aggregateQuerySubject);
        }

        // The range variable keeps the subquery's name, which is the name the outer query's data
        // item refs match in passesNodeCondition.
        sqlRangeVar.setName(subqueryName);

        // Only the presence of this property is tested, so any non-null value, even Boolean false,
        // sets hasDeterminant to true.
        if (subquery
                .getPropertyValue("isForAsViewModelQueryWithDeterminants") != null) { //$NON-NLS-1$
            sqlRangeVar
                    .setPropertyValue("hasDeterminant", //$NON-NLS-1$
                            true);
        }
        if (subquery.isAsViewModelQuery()) {
            sqlRangeVar
                    .setSubQueryType(SQLRangeVar.PropertySubqueryTypeEnum.RMSQLCALCFILTER_OR_RMMODELQUERYASVIEW);
        }
        // Both conditions must hold: the query is an SQS query and its SQS owner is set to use the
        // local cache.
        if (subquery.isSQSQuery()
                && SummaryQuerySubjectUtilities.getUseLocalCache(subquery
                        .getSQSOwner())) {
            sqlRangeVar.setCandidateForQueryReuse(true);
        }
       
        // add the range variable to the fromClause of the parent query
        IXQEQueryNode ixeFromClause = RQPUtilities.getFromClauseNode(parentquery, pe.getNodeFactory());
        // The range variable is attached to the outer query's fromClause first; the subquery is
        // moved under it only at the end.
        ixeFromClause.addChild(sqlRangeVar);

        // copy dbHint
        String dbHint = (String) subquery.getPropertyValue("dbHint"); //$NON-NLS-1$
        if (dbHint != null) {
            sqlRangeVar.setPropertyValue("dbHint", dbHint); //$NON-NLS-1$
        }

        // copy SelectListControl
        IQuerySubject.SelectListControl selectControl = (IQuerySubject.SelectListControl) subquery
                .getPropertyValue("selectControl");//$NON-NLS-1$
        if (selectControl != null) {
            sqlRangeVar.setPropertyValue("selectControl",//$NON-NLS-1$
                    selectControl);
        }

        // Moving the subquery takes it out of the RQPSubqueryList and puts it under the range
        // variable. Its parent then fails the RQPSubqueryList check, so the same node does not
        // pass the condition again.
        subquery.move(sqlRangeVar);
    }

    /**
     * Checks for RQPQuery node whether the node is for subquery.
     * 
     * @see com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation#passesNodeCondition(IXQEQueryNode,
     *      PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment pe) {
        // The base class checks run first; a false result there skips all tree inspection.
        if (!super.passesNodeCondition(n, pe)) {
            return false;
        }
        XQETrace trace = pe.getTrace();

        IXQEQueryNode subqueryListNode = n.getParent();
        // Only a query whose immediate parent is a subquery list can be moved.
        if (!(subqueryListNode instanceof RQPSubqueryList)) {
            traceNodeCondition(false,
                    "This RQPQuery node is not directly under a RQPSubqueryList node.", //$NON-NLS-1$
                    trace);
            return false;
        } else {
            // The subquery list's parent is cast to RQPQuery; it is null when the list has no
            // parent.
            RQPQuery parentQuery = (RQPQuery) subqueryListNode.getParent();
            if (parentQuery == null) {
                traceNodeCondition(false,
                        "This RQPQuery is not under another RQPQuery node.", trace); //$NON-NLS-1$
                return false;
            } else {
                final RQPQuery subquery = (RQPQuery) n;
                //If the subquery is marked to be a subquery for asView context generation
                //move it whether it is a child subquery of the parent RQPQuery or not.
                if (subquery.getAsViewSubqueryGeneration()) {
                    traceNodeCondition(true,
                            "The current RQPQuery is a subquery for the asView context generation", //$NON-NLS-1$
                            trace);
                    return true;
                }
                String subqueryName = subquery.getName();

                // get all the RQPQuery descendants under the parent query but
                // not under subquery list node.
                IXQEQueryNode[] allQueryChildren = parentQuery.getChildren();
                // Every child of the outer query except its subquery list is scanned, so refs that
                // appear only inside sibling subqueries do not make this subquery a match.
                for (IXQEQueryNode c : allQueryChildren) {
                    if (c.getType() != RQPNodeTypeEnum.RQPSUBQUERYLIST) {
                        IXQEQueryNode[] dataItemRefDescendants = c
                                .getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF,
                                        false);
                        for (IXQEQueryNode q : dataItemRefDescendants) {
                            RQPDataItemRef dataItemRef = (RQPDataItemRef) q;
                            // Only refs created from a query subject count, and names are compared
                            // with exact, case-sensitive equals. For example, a subquery named Q1
                            // passes if the outer projection list holds such a ref whose query
                            // name is Q1.
                            if (dataItemRef.createdFromQS()) {
                                String dataItemRefName = dataItemRef
                                        .getQueryName();
                                if (subqueryName.equals(dataItemRefName)) {
                                    traceNodeCondition(
                                            true,
                                            "The current RQPQuery is a subquery since the outer RQPQuery refers to it.", //$NON-NLS-1$
                                            trace);
                                    return true;
                                }
                            }
                        }
                    }
                }
                
                // This is reached when no ref matches, including when the outer query has no
                // children other than its subquery list.
                traceNodeCondition(false,
                        "The outer RQPQuery does not refer to the current RQPQuery node.", //$NON-NLS-1$
                        trace);
            }
        }
        return false;
    }
}
