/*
 * Rewrites an embedded filter that sits in the embedded filter list of an RQP query into a V5
 * detail filter on that query's default tabular query. passesNodeCondition checks the parent chain
 * and skips filters already flagged with PROP_ISCONVERTEDTODETAIL. apply carries over the
 * pushedInSubQuery property, then either moves the filter's content (for a query built for an IN
 * expression) or wraps a deep copy of it. In both cases the result goes to the summary or detail
 * filter list, and the tabular query's computed join plan flag is cleared.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class ConvertEmbeddedFilterForDynamicQSToDetail extends RQPTransformation {
    /**
     * Set to true on an embedded filter in the copy branch of apply, and checked by
     * passesNodeCondition so that the same filter is not converted a second time.
     */
    public static final String PROP_ISCONVERTEDTODETAIL = "isConvertedToDetail";

    /**
     * Pass numbers come from the caller, so one class can be registered for different passes.
     */
    public ConvertEmbeddedFilterForDynamicQSToDetail(int[] passNumbers) {
        mName = "ConvertEmbeddedFilterForDynamicQSToDetail";
        mPassNumbers = passNumbers;
        mTypes = new int[] { RQPNodeTypeEnum.RMEMBEDDEDFILTER };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RMEmbeddedFilter embeddedFilter = (RMEmbeddedFilter) node;
        RQPQuery parentRQPQuery = embeddedFilter.getParentRQPQuery();
        RQPTabularQuery tabularQuery = parentRQPQuery.getDefaultTabularQuery();

        V5DetailFilter detailFilter = (V5DetailFilter) environment.getNodeFactory().createNode(
                V5NodeTypeEnum.DETAILFILTER);

        // keep the sub queries the filter was pushed into
        String[] subQuerynames = (String[])node.getPropertyValue("pushedInSubQuery");
        if (subQuerynames != null)
            detailFilter.setPropertyValue("pushedInSubQuery", subQuerynames);

        // query for an IN expression: move the filter itself
        if (null != parentRQPQuery.getPropertyValue("forINExpression")) {
            // In this branch the original filter itself is moved and extracted rather than copied,
            // and no PROP_ISCONVERTEDTODETAIL flag is set on it.
            embeddedFilter.move(detailFilter);
            embeddedFilter.extract();
            addToFilterList(tabularQuery,environment, detailFilter);
            // The tabular query gained a filter, so its join plan is marked as not computed.
            tabularQuery.setComputedJoinPlan(false);
            return;
        } else {
            // filter definitions applied as needed become optional detail filters
            if ("filterDefinition".equals(embeddedFilter.getFilterType()) && embeddedFilter.getApply().equals("asNeeded"))
                detailFilter.setPropertyValue("use", "optional");

            // In the copy branch, a deep copy is wrapped in the new detail filter and then
            // extracted, so the detail filter holds the copy's content. The original embedded
            // filter stays intact to carry the converted flag and supply its originalExpression.
            IXQEQueryNode clone = environment.getNodeFactory().deepCopyNode(embeddedFilter);
            clone.insertParent(detailFilter);
            clone.extract();
            detailFilter.detach();
            // The original leaves its filter list here, and the flag set on the next line marks
            // this detached node.
            embeddedFilter.detach();
            embeddedFilter.setPropertyValue(PROP_ISCONVERTEDTODETAIL, true);
            detailFilter.setOriginalExpression((String) embeddedFilter
                    .getPropertyValue("originalExpression"));
            addToFilterList(tabularQuery,environment, detailFilter);
            tabularQuery.setComputedJoinPlan(false);
        }
    }

    /**
     * A filter containing an aggregate goes to the summary filter list, except when the tabular
     * query lies under a V5 pre-plan node; there, every filter goes to the detail filter list.
     */
    private void addToFilterList(RQPTabularQuery tabularQuery, PlanningEnvironment environment, V5DetailFilter detailFilter) {
        // aggregate functions should only be used in summary filters
        if (RQPUtilities.hasAggregateInExpression(detailFilter) && (tabularQuery.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) == null)) {
            tabularQuery.addToSummaryFilterList(environment, detailFilter);
        } else {
            tabularQuery.addToDetailFilterList(environment, detailFilter);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (!super.passesNodeCondition(node, environment))
            return false;

        XQETrace xqeTrace = environment.getTrace();

        // RMEmbeddedFilter --> RMEmbeddedFilterList --> RQPQuery (for dynamic query subject)
        RMEmbeddedFilterList parentFilterList = (RMEmbeddedFilterList) node.getParent();
        // The cast assumes the parent is an RMEmbeddedFilterList. Only when that list hangs
        // directly under an RQPQUERY is the filter treated as one for a dynamic query subject.
        if (parentFilterList.getParent().getType() != RQPNodeTypeEnum.RQPQUERY) {
            traceNodeCondition(false, "Embedded filter is not for dynamic query subject.",
                    xqeTrace);
            return false;
        } else if (node.getPropertyValue(PROP_ISCONVERTEDTODETAIL) != null) {
            traceNodeCondition(true, "Embedded filter is already converted to detail filter.",
                    xqeTrace);
            return false;
        } else {
            traceNodeCondition(true, "Embedded filter is for dynamic query subject.", xqeTrace);
            return true;
        }
    }
}
