/*
 * Adds a projected item to a sub query when an identifier inside an embedded filter refers to an
 * item of a different sub query that does not project it yet. passesNodeCondition screens each
 * bound model identifier in turn: it must sit under an embedded filter and have no expression left
 * to expand. Its enclosing RMQuery and its referenced RMQuery must both exist and differ, and the
 * referenced one must be an as-view or SQL calc filter query whose item count is zero. apply then
 * fetches the referenced query again through the inherited getRMQuery and passes it with the
 * identifier to addItemInRMQuery.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMModelQueryAsView;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMSqlCalcFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Projects a data item that is referenced by an embedded filter into the sub query
 * (AsView / SQLCalcFilter) that owns it, when it has not been projected there yet.
 */
public class ProjectEmbeddedFilterDataItemReferencingSubquery extends ExpandEmbeddedCalcsFilters {

    public ProjectEmbeddedFilterDataItemReferencingSubquery() {
        mName = "Project the embedded filter data item referencing sub query data item";
        // The casts to V5BoundModelIdentifier in apply and passesNodeCondition rely on this rule
        // being registered only for bound model identifiers.
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RMQuery rmQuery = getRMQuery((V5BoundModelIdentifier)node);
        // Relies on passesNodeCondition having accepted the node, so rmQuery is the referenced sub
        // query.
        addItemInRMQuery((V5BoundModelIdentifier)node, rmQuery);
    }

    /**
     * This condition checks whether the identifier inside an embedded filter references
     * a sub query item that still has to be projected.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();

        // Node passes the condition if node is an element of the embedded filter list.
        V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) node;
        RMEmbeddedFilter embeddedFilter =
                (RMEmbeddedFilter)v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
        if (embeddedFilter == null) {
            traceNodeCondition(false, "This is not embedded filter.", xqeTrace);
            return false;
        }

        // An identifier whose item still has an expression to expand is rejected here and not
        // projected.
        if (isQueryItemHasExpression(v5Identifier)) {
            traceNodeCondition(false, "There is expression to expand in embedded filter.", xqeTrace);
            return false;
        }

        IXQEQueryNode rmQueryOfV5IdentifierAncestor = getRMQueryOfV5IdentifierAncestor(v5Identifier);
        if (rmQueryOfV5IdentifierAncestor == null) {
            traceNodeCondition(false, "The node is not in the context of an RMQueryAncestor", xqeTrace);
            return false;
        }

        IXQEQueryNode rmQuery = getRMQuery(v5Identifier);
        // The ancestor is already known to be non-null here, so the else branch is taken only when
        // the referenced RMQuery is missing.
        if (rmQueryOfV5IdentifierAncestor != null && rmQuery != null) {
            // Reference equality is used, so projection is only needed when the identifier points
            // outside its own query.
            if (rmQueryOfV5IdentifierAncestor==rmQuery) {
                traceNodeCondition(false, "The node references same RMQuery.", xqeTrace);
                return false;
            }
            boolean bSubQuery = (rmQuery instanceof RMModelQueryAsView)
                                    || (rmQuery instanceof RMSqlCalcFilter);
            if (!bSubQuery) {
                traceNodeCondition(false, "Referenced query subject is not sub query.", xqeTrace);
                return false;
            }

            RMQueryItem rmQueryItem = ((RMQuery)rmQuery).getRMQueryItem(v5Identifier);
            // A count above zero means the sub query already projects this item.
            if (rmQueryItem.getCount() > 0) {
                traceNodeCondition(false, "Already projected.", xqeTrace);
                return false;
            }

            return true;

        } else {
            traceNodeCondition(false, "The node is not in the context of an RMQuery",
                               xqeTrace);
        }

        return false;
    }
}
