/*
 * When the request names a query to replan, this pass-8 transformation removes every query result
 * definition whose name differs from that query. passesNodeCondition decides from the name
 * comparison and apply only detaches the node, so after the pass the named definition is the only
 * one left.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class PrepareReplanDetailQuery extends Transformation
{
    public PrepareReplanDetailQuery()
    {
        mName = "Prepare detail query for replanning";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        String replanQuery = environment.getRequestEnvironment().getReplanQuery();

        V5QueryResultDefinition qrd = (V5QueryResultDefinition) node;

        // Example: with replan query "Detail1", a definition named "Master" gives true and is
        // detached, while "Detail1" gives false and is kept. A null replan query means no
        // replanning, so every definition stays.
        boolean retVal = replanQuery != null && !replanQuery.equals(qrd.getName());

        if (retVal)
        {
            traceQueryCondition(retVal, "Detail query needs to be prepared for replanning.", trace);
        }
        else
        {
            traceQueryCondition(retVal, "Not required detail query replanning.", trace);
        }

        return retVal;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Detaching takes the whole definition subtree out of the query tree.
        node.detach();
    }
}
