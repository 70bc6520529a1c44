/*
 * On the V5 pre-plan node, during pass 1, runs the ConnectToRelationalDatabase transformation,
 * with the same pass numbers, on the enclosing query set. It runs only for getParameters requests
 * whose request environment has resolveConnection enabled.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ConnectToRelationalDatabase;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ResolveConnection extends RQPTransformation {

    public ResolveConnection() {
        mName = "ResolveConnection";
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { V5NodeTypeEnum.V5PREPLAN }; // CONNECTION_DETAILS
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        ConnectToRelationalDatabase t = new ConnectToRelationalDatabase(this.mPassNumbers);
        // The pre-plan is expected to sit under a V5 query set, and the connection step is applied
        // to that ancestor rather than to the pre-plan itself.
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET); // V5_QUERY_SET
        t.apply(v5QuerySet, environment);

    }

    /**
     * Both checks must pass, and each failure is traced with its own reason.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace xqeTrace = environment.getTrace();
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        if (!requestEnv.isGetParametersRequest()) {
            traceNodeCondition(false, "This is not a getParameters request.", xqeTrace);
            return false;
        }

        if (!requestEnv.getResolveConnection()) {
            traceNodeCondition(false, " The property resolveConnection is not set or set to false.", xqeTrace);
            return false;
        }

        return true;
    }
}
