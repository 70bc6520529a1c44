package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMSqlAsView;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes an embedded filter of an RMQuery whose query subject uses only the used query
 * items down into the sub-level RMQuery of the single query subject the filter references.
 */
public class PushEmbeddedFilterToSubRMQuery extends RQPTransformation {
    /**
     * Property key on the source filter list holding the expressions of filters pushed out of it.
     */
    public static final String PUSHED_EXPR_LIST = "pushedList";

    public PushEmbeddedFilterToSubRMQuery() {
        mName = "PushEmbeddedFilterToSubRMQuery";
        mPassNumbers = new int[] { 5 };
        // Runs in pass 5 on type 801035, the same type passesNodeCondition looks up as the
        // RMEmbeddedFilter ancestor elsewhere.
        mTypes = new int[] { RQPNodeTypeEnum.RMEMBEDDEDFILTER };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RMQuery rmQuery = getRMQuery(node);
        moveFilterToSubQuery(environment, node, rmQuery);
    }

    /**
     * Move the RMEmbeddedFilter to the RMQuery as an RMEmbeddedFilter.
     * @param environment                 The planning environment.
     * @param filter                      The filter node needs to be moved.
     * @param rmQuery                     The sub-level RMQuery.
     */
    private void moveFilterToSubQuery(PlanningEnvironment environment, IXQEQueryNode filter,
                                      RMQuery rmQuery) {

        // A filter that came from a V5 filter (fromV5Filter set to true) records its
        // original expression on the filter list it is pushed out of.
        Boolean bFromV5Filter = (Boolean)filter.getPropertyValue("fromV5Filter");

        // The parent must be read before detach, since the pushed expression list is recorded on
        // the list the filter leaves.
        IXQEQueryNode currentRMFilterList = filter.getParent();
        // Detach the filter from the its owning RMQuery.
        filter.detach();

        // Attach the filter to child level RMQuery.
        RMEmbeddedFilterList rmFilterList = rmQuery.getRMEmbeddedFilterList(environment);

        // The new embedded filter wraps the detached filter node and is always applied in the
        // target RMQuery.
        RMEmbeddedFilter rmEmbeddedFilter = RMEmbeddedFilterList.createRMEmbeddedFilter(
                environment, filter, "filterDefinition", "always");
        rmFilterList.addChild(rmEmbeddedFilter);

        // Boolean.TRUE.equals treats a missing fromV5Filter property as false without unboxing a
        // null.
        if (Boolean.TRUE.equals(bFromV5Filter)) {
            Object jExpr = filter.getPropertyValue("orgFltExpr");
            Object orgExp = filter.getPropertyValue("originalExpression");
            if (jExpr != null || orgExp != null) {
                @SuppressWarnings("unchecked")
                List<Object> lst =
                    (List<Object>)currentRMFilterList.getPropertyValue(PUSHED_EXPR_LIST);
                // The list is created lazily, so a filter list from which nothing was pushed
                // carries no PUSHED_EXPR_LIST property.
                if (lst == null) {
                    lst = new ArrayList<Object>();
                    currentRMFilterList.setPropertyValue(PUSHED_EXPR_LIST, lst);
                }
                // orgFltExpr wins over originalExpression; only one of them is recorded per pushed
                // filter.
                if (jExpr != null) {
                    lst.add(jExpr);
                } else {
                    lst.add(orgExp);
                }
            }
        }

        // extract runs last because the property reads above still need the filter node.
        filter.extract();
    }

    /**
     * This condition checks whether the embedded filter can be pushed down in the
     * hierarchical RMQuery tree. Conditions must be met:
     * 1. This embedded filter is under a relational query.
     * 2. There is a sub-level RMQuery the filter can be pushed into.
     * @param node                 The RMEmbeddedFilter.
     * @param environment          The PlanningEnvironment
     * @return boolean             Indicates if there are conditions for this transformation
     *                             to be performed at this node.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();

        if (!super.passesNodeCondition(node, environment)) {
            // This trace passes true although the condition fails and false is returned.
            traceNodeCondition(true, "The embedded filter is not under a relational query.", xqeTrace);
            return false;
        }

        if (getRMQuery(node) == null) {
            traceNodeCondition(false, "This embedded filter can't be pushed down.", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "This embedded filter needs to be pushed in sub-RMQuery.", xqeTrace);
        return true;
    }

    /**
     * Return the RMQuery if the embedded filter is allowed to push in.
     * @param node                 The RMEmbeddedFilter.
     * @return RMQuery             The sub RMQuery.
     */
    private RMQuery getRMQuery(IXQEQueryNode node) {

        // Find the RMQueryList.
        RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);
        if (rmQueryList == null) return null;

        RMEmbeddedFilter embedFlt = (RMEmbeddedFilter)node;
        RMQuery currentRMQuery = (RMQuery)embedFlt.getAncestorOfCategory(RQPNodeTypeEnum.RMQUERY);
        if (currentRMQuery == null)
            return null;  // Do no pushing for embedded filter that is not inside RMQuery.

        IQuerySubject theQS = currentRMQuery.getQuerySubject();
        // Pushing is limited to queries whose select list uses only used query items; any other
        // setting returns null.
        if (theQS != null && theQS.getSelectListControl()==IQuerySubject.SelectListControl.USEDQUERYITEMS) {
            // The filter has to reference a single query subject, reachable without an
            // outer join, whose RMQuery is a different one than the current RMQuery.
            IMetadata qs = null;

            qs = PushFilterToSubQuery.getSingleQuerySubject(node, false);
            if (qs==null)
                return null;

            // The join path is looked up as the first child of type 801039 on the current RMQuery.
            if (!PushFilterToSubQuery.checkOuterJoin((RQPJoinPath)currentRMQuery.getFirstChildByType(
                RQPNodeTypeEnum.RQPJOINPATH), qs)) {
                return null;
            }

            RMQuery rmQuery = PushFilterToSubQuery.getRMQueryMoreCheck(node, rmQueryList, qs, false);

            // Pushing into the query the filter already sits in would be a no-op, so it is
            // rejected.
            if (rmQuery == null || currentRMQuery == rmQuery)
                return null;

            // An RMSqlAsView is never a push target.
            if (rmQuery instanceof RMSqlAsView) {
                return null;
            }

            return rmQuery;
        }
        return null;
    }
}
