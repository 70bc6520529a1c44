package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.decomposition.DecomposeScalarFunction;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This transformation does the following 1) identifies if the query contains DMR objects pushed to Detail filter 2) identifies if the
 * query is forced to be converted from DMR to relational.
 *
 * In the case of 1) the qualifying detail filters are flagged. In the case of 2) the query is converted to relational.
 *
 */
public class IdentityDMRtoRelationalQuery extends Transformation {

    /**
     * Creates a new IdentityDMRtoRelationalQuery instance.
     */
    public IdentityDMRtoRelationalQuery() {
        mName = "IdentityDMRtoRelationalQuery";
        mPassNumbers = new int[] { V5DMRToRelationalTransformationLibrary.IDENTIFY_DMRTORELATIONAL_PASS_NUMBER };
        // Type code the pass engine matches before this transformation is offered a node; apply
        // casts the node to V5QueryResultDefinition, so this code must stay aligned with that
        // class.
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    /**
     * Flags the query and performs the necessary processing
     * <ul>
     * <li>the query is flagged with 'containsDMRPushedDetailFilters'</li>
     * <li>if forced to relational, the query is converted and a warning is issued unless suppressed</li>
     * <li>otherwise, the pushed detail filters containing DMR objects are flagged</li>
     * </ul>
     * 
     * @param node
     * @param environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        // Extract the query
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) node;
        // The result definition only refers to its query by name; the query itself is looked up in
        // the enclosing query set.
        String qName = qrd.getRefQueryProperty();

        // Assumes the result definition always sits under a V5QuerySet ancestor; a null here fails
        // at the lookup below.
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qName);

        /*
         * If a query is flagged as forceDMRtoRQP, then we convert it to relational, with warning. Otherwise, we only flag the
         * pushed detail filters for further processing.
         */
        query.setPropertyValue("containsDMRPushedDetailFilters", Boolean.TRUE);

        // Identity check against Boolean.TRUE, so only the canonical boxed true counts; a distinct
        // Boolean instance holding true would not match.
        if (Boolean.TRUE == query.getPropertyValue("forceDMRtoRQP")) {

            // Removed before converting so passesNodeCondition no longer takes its forced branch;
            // the flag set just above then makes it return false, so the query is not processed
            // twice.
            query.removeProperty("forceDMRtoRQP");
            DMRToRelUtil.convertDMRToRelational(environment, query);

            // add warning, unless inhibit by property
            if (query.getPropertyValue("convertDMRToRelWithoutWarning") == null) {
                // warning issued
                int severity = 1;// warning

                // If the rootQueryName is set in the query, get the value
                String queryName = (String) query.getPropertyValue("rootQueryName");
                // Falls back to the query's own name when no root query name was recorded, so the
                // warning always names a query if either property is set.
                if (queryName == null) {
                    queryName = (String) query.getPropertyValue("name");
                }

                // add alert message to response folder
                environment.getResponseMessageFolder().appendPlanningResponseMessage(
                        new ResponseMessage(severity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                XQEMessageKeys.WRN_mixedDMRAndRelational, queryName));

            }

        } else {
            // Only the filters that both contain DMR objects and can be pushed are flagged; later
            // passes act on nodes inside flagged filters only.
            IXQEQueryNode[] detailFilters = query.getV5DetailFilters();
            for (IXQEQueryNode filter : detailFilters) {
                if (DecomposeScalarFunction.containDMRMetadataObjects(filter) && isPushedDetailFilterForDMR(filter)) {
                    filter.setPropertyValue("containsDMRPushedDetailFilters", Boolean.TRUE);
                }
            }
        }

    }

    /**
     * Passes if the query is forced to relational, or if it is a DMR query whose DMR objects appear only in pushed detail filters.
     * 
     * @param node
     * @param environment
     * @return
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        // Extract the query
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) node;
        String qName = qrd.getRefQueryProperty();

        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qName);

        // Forcing wins over the already-flagged check, so a forced query passes even if it was
        // flagged earlier.
        if (Boolean.TRUE == query.getPropertyValue("forceDMRtoRQP")) {
            // This query needs to be transformed to relational.
            traceNodeCondition(true, "Query is forced to relational.", environment.getTrace());
            return true;
        } else if (Boolean.TRUE == query.getPropertyValue("containsDMRPushedDetailFilters")) {
            // This query was already flagged.
            traceNodeCondition(false, "Query is flagged as DMR to relational.", environment.getTrace());
            return false;
        } else {

            // A missing isDMR property is treated as not DMR; a non-Boolean value would fail the
            // cast.
            Object isDmr = query.getPropertyValue("isDMR");
            if (isDmr != null && ((Boolean) isDmr).booleanValue()) {
                // If this is DMR query with DMR objects only in the pushed detail filters, then the query
                // need to be flagged as a query to be process later on.
                if (dmrqueryContainsDMRObjectsOnlyInPushedDetailFilters(qrd, query)) {
                    traceNodeCondition(true, "Query is DMR to relational.", environment.getTrace());
                    return true;
                } else {
                    traceNodeCondition(false, "Query is DMR.", environment.getTrace());
                    return false;
                }
            } else {
                // nothing required
                traceNodeCondition(false, "Query is not DMR.", environment.getTrace());
                return false;
            }

        }
    }

    /**
     * Checks whether the DMR metadata objects of the query appear only in pushed detail filters.
     * 
     * @param qrd
     * @param query
     * @return
     */
    protected boolean dmrqueryContainsDMRObjectsOnlyInPushedDetailFilters(V5QueryResultDefinition qrd, V5Query query) {

        // Queries with slicers are not handled
        IXQEQueryNode slicers[] = query.getV5Slicers();
        // Any slicer disqualifies the query, whatever it contains.
        if (slicers.length > 0) {
            return false;
        }

        // Every detail filter with DMR Metadata Objects must be a pushed detail filter
        ArrayList<IXQEQueryNode> filtersWithDMR = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode detailFilters[] = query.getV5DetailFilters();
        for (IXQEQueryNode filter : detailFilters) {
            if (DecomposeScalarFunction.containDMRMetadataObjects(filter)) {
                if (!isPushedDetailFilterForDMR(filter)) {
                    // One unpushable DMR filter rejects the whole query; the conversion is all or
                    // nothing across detail filters.
                    return false;
                }
                filtersWithDMR.add(filter);
            }
        }

        // At least one detail filter must contain DMR Metadata Objects
        if (filtersWithDMR.isEmpty()) {
            // With no DMR detail filters there is nothing to push, so a query whose detail filters
            // are all plain relational does not qualify.
            return false;
        }

        // If there are a summary filter with DMR Metadata Objects or OLAP Construct it is not a dimensionally modelled relational 
        // to relational plan.
        IXQEQueryNode summaryFilters[] = query.getV5SummaryFilters();
        for (IXQEQueryNode sFilter : summaryFilters) {
            // The cast assumes every entry returned by getV5SummaryFilters is a V5SummaryFilter.
            if (DecomposeScalarFunction.containDMRMetadataObjects(sFilter) || ((V5SummaryFilter) sFilter).isOLAPConstruct()) {
                return false;
            }
        }

        // Projected data items must not contain DMR Metadata Objects or OLAP Constructs.
        HashSet<String> projs = DecomposeScalarFunction.getProjectedDataItemNames(qrd, query);

        V5Selection select = query.getV5Selection();
        for (String di : projs) {
            // Assumes every projected name resolves to a data item in the selection; an unresolved
            // name would make item null and fail below.
            V5DataItem item = select.getDataItemByRefName(di);
            if (DecomposeScalarFunction.containDMRMetadataObjects(item) ||
                    item.isOLAPConstruct()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides whether a detail filter can be pushed and expressed relationally; checked both when
     * qualifying the query and when flagging filters, so both stay consistent.
     */
    protected boolean isPushedDetailFilterForDMR(IXQEQueryNode filter) {

        // Check if this filter need to be push back to tabstream.
        
        // a master-detail filter with such descendants cannot be pushed
        Boolean masterDetail = (Boolean) filter.getPropertyValue("masterDetailDFilter");
        // A missing masterDetailDFilter property is treated as false.
        if (masterDetail != null && masterDetail.booleanValue()) {
            if (filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false).length > 0) { 
                return false;
            }
        }
        
        // Filters applied after auto aggregation are never pushed.
        if ( ((V5DetailFilter)filter).getPostAutoAggregation() ) {
            return false;
        }
        
        // Both conditions must hold: every OLAP function converts to a relational expression and
        // no aggregate appears.
        return (DMRUtilities.allOLAPFunctionsCanBeConvertedToRelationalExpr(filter)) && (!RQPUtilities.hasAggregateInExpression(filter));
    }

}
