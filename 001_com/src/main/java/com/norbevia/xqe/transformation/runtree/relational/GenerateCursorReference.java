/*
 * Replaces a reusable SQL query block whose run tree is already built with a cursor table function
 * that refers to that run tree, during pass 12. passesNodeCondition selects blocks that carry a
 * reusable query entry, and passesQueryCondition holds them back when the local cache policy is
 * explicitly per query. doTransformation detaches the block's run tree, registers it as cursor
 * information on the QueryReuseEntry, and builds an SQLTableFunction whose single child is an
 * object literal holding that cursor information. Both new nodes are then turned into run-tree
 * nodes at once.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PersistentQueryPlan;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.QueryReuseEntry;
import com.norbevia.xqeqte.QTEPlanningEnvironment;

public class GenerateCursorReference extends RQETransformation
{
    public GenerateCursorReference()
    {
        mName = "Replaces a cursor query block with cursor reference.";
        mPassNumbers = new int[] { 12 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK};
    }

    /**
     * Perform the transformation.
     * @param node The top node to apply transformation to.
     * @param pPlanningEnvironment The planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment pPlanningEnvironment)
    {
        // The work is in the static doTransformation, which performs no condition checks of its
        // own.
        doTransformation(node, pPlanningEnvironment );
    }


    /*package*/ static void doTransformation(IXQEQueryNode node, IPlanningEnvironment pPlanningEnvironment)
    {
        IXQENodeFactory lNodeFactory = pPlanningEnvironment.getNodeFactory();
        SQLQueryBlock lQueryBlock = (SQLQueryBlock)node;
        // The cast requires the block's first child to be an already generated run-tree node.
        XNode lXSql = (XNode)lQueryBlock.getChild(0);
        // Every XSql node in that subtree is marked non-cacheable before the subtree is handed
        // over as a cursor plan.
        IXQEQueryNode[] lXSqlNodes = lXSql.getDescendantsOfType(XNodeTypeEnum.XSQL,true);
        for (int i=0; i<lXSqlNodes.length; i++)
        {
            ((XSql)lXSqlNodes[i]).setCacheable(false);
        }
        // The subtree is detached from the block before registration, so it no longer sits under
        // the block that is about to be exchanged.
        lXSql.detach();

        QueryReuseEntry qre = (QueryReuseEntry)lQueryBlock.getReusableQuery();
        qre.addCursorInfo(lQueryBlock,lXSql);

        String collationSequence = pPlanningEnvironment.getExecutionEnvironment().getLocalCollationSequenceKey().toString();
        IQueryReuseManager.CursorInfo cursorInfo = qre.getCursorInfo();
        // A missing cursor info after addCursorInfo is treated as an internal error and throws
        // below.
        if (cursorInfo != null)
        {

            cursorInfo.setCollation(collationSequence);

            // Only when compiling are the block and its plan recorded in the persistent query plan
            // under the cursor's name.
            if (pPlanningEnvironment.getPlanningMode() == QTEPlanningEnvironment.PlanningMode.Compiling)
            {
                PersistentQueryPlan qp = pPlanningEnvironment.getQueryPlan();
                qp.addCursor(cursorInfo.getName(), new IXQEQueryNode[]{lQueryBlock, lXSql});
            }

            //Generate SQLTable function
            SQLTableFunction tf = (SQLTableFunction)lNodeFactory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
            tf.setSubType(SQLTableFunction.SubType.CURSOR);
            // The table function's row type is derived from the block's query items, so it exposes
            // the same columns as the replaced block.
            tf.setDataType(SQLBinderUtil.makeRowTypeFromQueryItems(lQueryBlock.getQueryItemList()));

            lQueryBlock.exchange(tf);
            // The property key is the same string as the constant CURSOR_EXECUTION_PLAN in
            // CopyPlanningEnvForQueryReuseRuntrees, and it keeps a reference to the detached run
            // tree on the table function.
            tf.setPropertyValue("cursorExecutionPlan", lXSql);

            //Generate cursor reference.
            SQLLiteral literal = (SQLLiteral)lNodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
            literal.setDataType(DataTypeFactory.getObjectType());
            ObjectValue value = DataValueFactory.createObjectValue();
            value.set(cursorInfo);
            literal.setValue(value);
            tf.addChild(literal);


            // The literal is converted before the table function, so the table function's
            // conversion runs with its argument already a run-tree literal.
            GenerateXLiteral.doTransformation(literal, pPlanningEnvironment);

            GenerateXTableFunction.doTransformation(tf, pPlanningEnvironment);
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Could not find cursor info for entry " + qre.getName() + ".");
        }
    }


    /**
     * Check any conditions which would prevent node from being transformed.
     * @param node The node to check.
     * @param pPlanningEnvironment The planning environment.
     * @return True if the node may be transformed.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment pPlanningEnvironment )
    {
        XQETrace trace = pPlanningEnvironment.getTrace();

        // A block qualifies when it carries a reusable query; doTransformation casts that to
        // QueryReuseEntry.
        boolean bSuccess = (((SQLQueryBlock)node).getReusableQuery() != null);

        if (bSuccess)
        {
            traceQueryCondition(bSuccess, "Query block is a cursor reference.", trace);
        }
        else
        {
            traceQueryCondition(bSuccess, "Query block is not a cursor reference.", trace);
        }

        return bSuccess;
    }

    /**
     * Check whether the node is ready to be transformed.
     * @param node The node to check.
     * @param planningEnvironment The planning environment.
     * @return True if the node may be transformed immediately.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        // Under the explicitly-per-query cache policy the block is left as is, since the trace
        // notes that this policy implies nesting cursors.
        if (RQPUtilities.getLocalCachePolicyFromGovernors(planningEnvironment, node) == Governors.LocalCachePolicy.EXPLICITLY_PER_QUERY)
        {
            traceQueryCondition(false, "Local cache policy implies nesting cursors.", trace);
            return false;
        }

        return true;
    }
}
