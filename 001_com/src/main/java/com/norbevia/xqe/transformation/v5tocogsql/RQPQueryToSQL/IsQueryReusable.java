package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether the query of an RQPSql node can be reused (see GenerateDetailQueryForReuse and
 * ReuseQuery). A query is not reusable when it, or a common table it reads, calls a user-defined
 * function: the UDF names that DisableQueryReuseForUDF recorded on the RQP queries below the node
 * are gathered on the RQPSql node and its "query reusable" flag is set to false. A query without
 * UDFs keeps the flag it has (none means reusable).
 */
public class IsQueryReusable extends RQPTransformation {

    public IsQueryReusable() {
        mName = "Determine whether the query can be reused";
        mPassNumbers = new int[] { 55 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPSQL };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RQPSql rqpSql = (RQPSql) node;
        // Collected before the flag is set, so the RQPSql node ends up holding its own names and
        // those of the queries below it.
        Set<String> udfNames = collectUdfNames(node);
        // Setting false ends the matter: passesNodeCondition turns away a node whose flag is
        // already false, so this runs once per node.
        rqpSql.setQueryReusable(Boolean.FALSE);
        DisableQueryReuseForUDF.addUdfName(rqpSql, udfNames);
        environment.setTreeHasBeenModified();
    }

    /**
     * True when the query of the filter depends on other V5 queries: the common tables of its
     * RQPSql WITH clause, or the queries its range variable depends on in the root query set.
     */
    public static boolean hasDependentV5Queries(SQLFilter filter) {
        // Only the nearest RQPSql above the filter is looked at.
        IXQEQueryNode rqpSql = filter.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        if (rqpSql != null && rqpSql.getNumberChildren() > 0) {
            IXQEQueryNode sqlWith = rqpSql.getChild(0);
            // A WITH first child with more than one child counts as having common tables.
            if (sqlWith.getType() == SQLNodeTypeEnum.SQLWITH && sqlWith.getNumberChildren() > 1) {
                return true;
            }
        }
        SQLRangeVar rangeVar = (SQLRangeVar) filter.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(filter);
        // Without a range variable or a root query set there is nothing to depend on.
        if (rangeVar == null || rootQuerySet == null) {
            return false;
        }
        Set<String> dependent = rootQuerySet.getDependentQueriesOf(rangeVar.getName());
        // A null or empty set of dependent queries means none.
        return dependent != null && !dependent.isEmpty();
    }

    /**
     * The UDF names recorded on the node and on the RQP queries below it (the common tables
     * included).
     */
    @SuppressWarnings("unchecked")
    private static Set<String> collectUdfNames(IXQEQueryNode node) {
        // A set, so a name recorded on several queries appears once; an empty set means no UDF was
        // recorded.
        Set<String> names = new HashSet<String>();
        Set<String> own = (Set<String>) node.getPropertyValue(DisableQueryReuseForUDF.PROP_UDF_NAMES);
        if (own != null) {
            names.addAll(own);
        }
        for (IXQEQueryNode query : node.getDescendantsOfType(RQPNodeTypeEnum.RQPQUERY, false)) {
            Set<String> udfs = (Set<String>) query.getPropertyValue(DisableQueryReuseForUDF.PROP_UDF_NAMES);
            if (udfs != null) {
                names.addAll(udfs);
            }
        }
        return names;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = super.passesNodeCondition(node, environment);
        // Once the flag is false there is nothing more to decide.
        status = status && !Boolean.FALSE.equals(((RQPSql) node).isQueryReusable());
        // A query with no recorded UDF never passes and keeps its flag as it is, null included.
        status = status && !collectUdfNames(node).isEmpty();
        if (status)
            traceQueryCondition(status, "The query or a common table it reads uses a user-defined function.", trace);
        else
            traceQueryCondition(status, "No user-defined function makes the query not reusable.", trace);
        return status;
    }
}
