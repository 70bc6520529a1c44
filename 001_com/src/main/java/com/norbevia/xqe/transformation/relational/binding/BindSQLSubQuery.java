/*
 * Gives a subquery node its data type once its inner query block is bound, and decides whether it
 * may be rewritten as a join. Subqueries under a quantifier, EXISTS, IN or a non-UNNEST table
 * function get a row type built from their columns. Any other subquery is marked scalar and takes
 * its first column's type. Correlation is detected from SQLXID nodes below the block's projection.
 * When the environment reports isBigSQL, the rewrite flag follows from correlation, subquery kind
 * and the rewrite and materialize hints.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * This object represents a Transformation for analyzing an SQL Sub query.
 * 
 */
public final class BindSQLSubQuery
        extends RQETransformation
{
    /**
     * The Constructor.
     */
    public BindSQLSubQuery()
    {
        this(3);
    }

    /**
     * The Constructor.
     *
     * @param aPass
     *            The pass the transformation should exercise on.
     */
    public BindSQLSubQuery(int aPass)
    {
        mName = "Bind SQLSubQuery node.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        int[] passNumbers =
        { aPass };
        mPassNumbers = passNumbers;
        int[] types =
        { 0 };
        types[0] = SQLNodeTypeEnum.SQLSUBQUERY;
        mTypes = types;
    }

    @Override
    public void apply(IXQEQueryNode aNode, IPlanningEnvironment aPlanningEnv)
    {
        SQLSubQuery subQueryNode = (SQLSubQuery) aNode;
        SQLQueryBlock qBlock = (SQLQueryBlock) subQueryNode.getChild(0);
        // The parent is the construct that uses the subquery, and its type selects the row or the
        // scalar path below.
        SQLQueryNode subQuery = (SQLQueryNode) aNode.getParent();
        SQLQueryItemList qItems = qBlock.getQueryItemList();
        IDataType dataType = null;

        if (subQuery.getType() == SQLNodeTypeEnum.SQLQUANTIFIER
                || subQuery.getType() == SQLNodeTypeEnum.SQLEXISTS
                || subQuery.getType() == SQLNodeTypeEnum.SQLIN
                || (subQuery.getType() == SQLNodeTypeEnum.SQLTABLEFUNCTION
                        && ((SQLTableFunction) subQuery).getSubType() != SQLTableFunction.SubType.UNNEST))
        {
            IDataType[] dataTypes = new IDataType[qItems.size()];
            for (int i = 0; i < qItems.size(); i++)
            {
                SQLQueryItem qItem = qItems.get(i);
                IDataType type = qItem.getDataType();
                dataTypes[i] = type;
            }
            // A single column already of row type is reused as it is rather than nested. Two
            // columns INT and VARCHAR instead give a two-field row type.
            if (qItems.size() == 1 && dataTypes[0] instanceof RowType)
            {
                dataType = dataTypes[0];
            }
            else
            {
                dataType = DataTypeFactory.getRowType(dataTypes);
            }

        }
        else
        {
            // Set the first query item data type as default incase of scalar
            // SubQuery.
            subQueryNode.setScalarSubQuery(true);
            dataType = qItems.get(0).getDataType();
        }
        // Setting the type makes passesNodeCondition fail afterwards, so apply runs once per
        // subquery. The rewrite flag starts false, and here only the isBigSQL branch can set it.
        subQueryNode.setDataType(dataType);
        subQueryNode.setRewriteAsJoin(false);
        IXQEQueryNode dfNode = qBlock.getChild(0);
        // Descends through first children to the projection or native SQL node. Any SQLXID node
        // returned beneath it marks the subquery correlated.
        while (!dfNode.isOfCategory(SQLNodeTypeEnum.SQLPROJECT) && dfNode.getType() != SQLNodeTypeEnum.SQLNATIVESQL)
        {
            dfNode = dfNode.getChild(0);
        }
        List<IXQEQueryNode> xidList = dfNode.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLXID,
                SQLNodeTypeEnum.SQLQUERYBLOCK);
        subQueryNode.setCorrelatedSubQuery((xidList.size() > 0));
        if (aPlanningEnv.isBigSQL())
        {
            Boolean rewrite = (Boolean) subQueryNode.getHint("rewrite");
            Boolean materialize = (Boolean) subQueryNode.getHint("materialize");
            // A correlated subquery is rewritten as a join unless the rewrite hint is false, and
            // its materialize hint is dropped.
            if (subQueryNode.isCorrelatedSubQuery())
            {
                subQueryNode.setRewriteAsJoin(true);
                if (rewrite != null && rewrite == false)
                {
                    subQueryNode.setRewriteAsJoin(false);
                }
                subQueryNode.removeHint("materialize"); // Reset hint.
            }
            else
            {
                // An uncorrelated EXISTS is never rewritten. A scalar subquery is rewritten only
                // if materialize is false or rewrite is true. Other kinds are rewritten unless
                // materialize is true or rewrite is false, so an IN subquery with no hints becomes
                // a join.
                if (subQuery.getType() == SQLNodeTypeEnum.SQLEXISTS)
                {
                    subQueryNode.setRewriteAsJoin(false);
                }
                else if (subQueryNode.isScalarSubQuery())
                {
                    // For a scalar subquery only rewrite when the hints ask for it.
                    if (materialize != null && materialize == false || (rewrite != null && rewrite == true))
                    {
                        subQueryNode.setRewriteAsJoin(true);
                    }
                }
                else
                {
                    // Rewrite as a join unless the hints ask otherwise.
                    subQueryNode.setRewriteAsJoin(true);
                    if (materialize != null && materialize == true || (rewrite != null && rewrite == false))
                    {
                        subQueryNode.setRewriteAsJoin(false);
                    }
                }
                // After the decision, each uncorrelated subquery gets materialize set to true,
                // whatever the hints said.
                subQueryNode.getOrAddHints().put("materialize", true);
            }

            // The rewrite hint is consumed in both branches, so it does not stay on the node.
            subQueryNode.removeHint("rewrite");

        }

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, IPlanningEnvironment aPlanningEnv)
    {
        XQETrace trace = aPlanningEnv.getTrace();

        // Ready only while the type is unset and the inner block already has its item list, so the
        // block's own binding must run first.
        boolean status = ((SQLSubQuery) aNode).getDataType() == null
                && ((SQLQueryBlock) aNode.getChild(0)).getQueryItemList() != null;
        if (status)
        {
            traceQueryCondition(status, "Data type of subquery has not been determined.", trace);
        }
        else
        {
            traceQueryCondition(status, "Data type of subquery has been determined.", trace);
        }
        return status;
    }
}
