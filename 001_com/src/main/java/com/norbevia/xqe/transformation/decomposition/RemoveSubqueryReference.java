package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove query references from sources for OLAP queries. 
 * Since the subqueries are not evaluated separately, the reference can be wiped out.
 * OLAP or DMR queries only. No relational validation needed; relational queries won't pass nodeCondition.
 */
public class RemoveSubqueryReference extends Transformation {
    
    /**
     * Pass 10 clears the references, so later passes will not see these sources as referring to
     * subqueries.
     */
    public RemoveSubqueryReference() {
        mName = "Remove Subquery reference for OLAP queries.";
        mPassNumbers = new int[] { 10 };
        mTypes = new int[] { V5NodeTypeEnum.QUERY };  // query
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5Query query = (V5Query)node;
        V5Source src = query.getV5Source();
        src.resetReferencedQueries();
    }

    /**
     * We are only dealing with OLAP queries.
     * @param node the query being examined
     * @param environment the <code>PlanningEnvironment</code>
     * @return true if an OLAP query source references other queries
     */
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        V5Query query = (V5Query)node;
        // Tabular and relational-style queries are excluded; everything else counts as OLAP or DMR
        // here.
        if (query.isTabular() || query.isRelStyle()) {
              traceQueryCondition(false, "OLAP queries only.", trace);
              return false;          
        }
        V5Source src = query.getV5Source();
        // Only a non-null set of referenced queries triggers the reset; an empty set still passes.
        if (src != null && src.getReferencedQueries() != null) {
            traceQueryCondition(true, "OLAP does not have subquery.", trace);
            return true;
        } else {
            return false;
        }
    }
}
