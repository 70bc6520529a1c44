/*
 * Swaps a TOP that sits above a DISTINCT, with an optional SORT between them, so that the DISTINCT
 * ends up above the TOP. This is done only for foreign query blocks whose capability
 * "clauses.Top.Position" is "distinct.top".
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Switches SQLTop over Distinct, if needed.
 */
public final class AdjustSQLTop extends RQETransformation
{

    public AdjustSQLTop()
    {
        super();
        mName = "Adjust SQLTop node.";
        mPassNumbers = new int[] { 8 };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int[] { SQLNodeTypeEnum.SQLTOP };
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        // The limit expression at child 1 is taken off first so it can be added again as the TOP's
        // second child after the input.
        IXQEQueryNode top = node.getChild(1).extract();
        IXQEQueryNode distinct = node.getChild(0);
        // A SORT may sit between the TOP and the DISTINCT; in that case the DISTINCT is the sort's
        // first child.
        if (distinct.getType() == SQLNodeTypeEnum.SQLSORT)
        {
            distinct = distinct.getChild(0);
        }
        node.extract();
        // The TOP is added under the DISTINCT, after the DISTINCT's input, which is why that input
        // can still be found at index 0 on the next line.
        distinct.addChild(node);
        node.addChild(distinct.getChild(0).detach());
        node.addChild(top);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        XQETrace trace = penv.getTrace();
        boolean status = false;
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        if (qBlock != null && qBlock.isForeign())
        {
            // The condition skips an intermediate SORT in the same way apply does, so both look at
            // the same DISTINCT.
            if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLSORT)
            {
                node = node.getChild(0);
            }
            if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLDISTINCT)
            {
                IDataSourceCapabilities capabilities = qBlock.getDataSource().getCapabilities();
                // A source that does not declare this capability counts as "standard" and is left
                // unchanged.
                if (capabilities.getStringValue("clauses.Top.Position",
                        "standard").equals(
                        "distinct.top"))
                    status = true;
            }
        }
        if (status)
            traceQueryCondition(status, "Top/Distinct need to be switched.", trace);
        else
            traceQueryCondition(status, "Top/Distinct do not need to be switched", trace);
        return status;
    }

}
