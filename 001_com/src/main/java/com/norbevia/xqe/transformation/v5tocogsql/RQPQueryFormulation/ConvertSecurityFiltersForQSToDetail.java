/*
 * Gathers the security filters of an embedded filter list under an RQP query into one new embedded
 * filter. passesNodeCondition accepts a list only when it has an RQP query ancestor and at least
 * one descendant embedded filter of type securityFilterDefinition. apply hands a fresh embedded
 * filter to RMEmbeddedFilter.processSecurityFilters and removes the original security filters. It
 * then connects the new filter to the list only if the filter ended up with children.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class ConvertSecurityFiltersForQSToDetail extends RQPTransformation {
    
    public ConvertSecurityFiltersForQSToDetail(int[] passNumbers) {
        mName = "ConvertSecurityFiltersForDynamicQSToDetail";
        mPassNumbers = passNumbers;
        mTypes = new int[] { RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        XQENodeFactory factory = environment.getNodeFactory();
        
        // The new filter starts outside the tree and is connected to the list only if
        // processSecurityFilters gives it children.
        IXQEQueryNode embeddedFilter = factory.createNode(RQPNodeTypeEnum.RMEMBEDDEDFILTER);

        RMEmbeddedFilter.processSecurityFilters(node, environment, factory, embeddedFilter);

        // remove the original security filters
        IXQEQueryNode[] securityFilters = node.getDescendantsOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER, false);
        for (IXQEQueryNode securityFilter : securityFilters) {
            // Only filters typed securityFilterDefinition are removed, and other embedded filters
            // in the list stay. Calling equals on the literal means a null filter type simply does
            // not match.
            if ("securityFilterDefinition".equals(((RMEmbeddedFilter)securityFilter).getFilterType())) {
                securityFilter.detach();
                securityFilter.removeFromIndex();
            }
        }

        // When processing produced no children, nothing replaces the removed security filters.
        if (embeddedFilter.getChildren().length > 0)
            embeddedFilter.insertParent(node);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (!super.passesNodeCondition(node, environment))
            return false;

        XQETrace xqeTrace = environment.getTrace();

        // RMEmbeddedFilterList --> RQPQuery (for dynamic query subject or asView query subject)
        if(node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY) == null) {
            traceNodeCondition(false, "The filter is not for dynamic or asView query subject.", xqeTrace);
            return false;
        }

        //go through all the descendant embedded filters
        boolean containSecurityFilter = false;
        IXQEQueryNode[] securityFilters = node.getDescendantsOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER, false);
        for (IXQEQueryNode securityFilter : securityFilters) {
            String filterType = ((RMEmbeddedFilter)securityFilter).getFilterType();
            // The search stops at the first security filter found, since one is enough to pass.
            if (filterType != null && filterType.equals("securityFilterDefinition")) {
                containSecurityFilter = true;
                break;
            }
        }

        if (containSecurityFilter)
            traceNodeCondition(true, "Embedded security filter is for dynamic or asView query subject.", xqeTrace);
        else {
            traceNodeCondition(false, "There is no security filter in the embedded filter for dynamic or asView query subject.", xqeTrace);
            return false;
        }
        return true;
    }

}
