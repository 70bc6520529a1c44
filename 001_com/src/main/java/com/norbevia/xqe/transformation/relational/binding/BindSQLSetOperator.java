/*
 * Binds the output columns of SQL set operations, running bottom-up on both query blocks and set
 * operators. The node condition redirects a query block that is the first child of its parent to
 * that parent, so apply runs only while the set operator is still unbound. For such a block, its
 * items take the outermost enclosing block's table name and derived column names, and under a WITH
 * node they seed or are merged into that block's list. For the operator itself, each later child's
 * column types are merged into the first child's items, which become the operator's list and mark
 * it bound.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * This object represents a Transformation for analyzing an SQL Set Operator.
 * 
 */
public final class BindSQLSetOperator
        extends RQETransformation
{
    /**
     * The Constructor.
     */
    public BindSQLSetOperator()
    {
        this(3);
    }

    /**
     * The Constructor.
     *
     * @param aPass
     *            The pass the transformation should exercise on.
     */
    public BindSQLSetOperator(int aPass)
    {
        mName = "Bind SQLSetOperator node.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        int[] passNumbers =
        { aPass };
        mPassNumbers = passNumbers;
        int[] types =
        { 0, 0 };
        // Both node types are registered: query blocks get here through the redirect in
        // passesNodeCondition, set operators directly.
        types[0] = SQLNodeTypeEnum.SQLQUERYBLOCK;
        types[1] = SQLNodeTypeEnum.SQLSETOPERATOR;
        mTypes = types;
    }

    @Override
    public void apply(IXQEQueryNode aNode, IPlanningEnvironment aPlanningEnv)
    {
        SQLQueryItemList qItems;

        if (aNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
        {
            SQLSetOperator setOp;
            // The cast holds because passesNodeCondition passes a query block only when its parent
            // is an unbound set operator.
            setOp = (SQLSetOperator) aNode.getParent();
            qItems = ((SQLQueryNode) aNode).getQueryItemList();
            setOp.setIsBound(false);

            IXQEQueryNode parent = setOp.getParent();
            // Climbs past nested set operations to the outermost query block: for block, then set
            // operator, then block, then set operator, then block, the loop ends at the top block.
            while (parent.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && parent.getParent().getType() == SQLNodeTypeEnum.SQLSETOPERATOR)
            {
                parent = parent.getGrandParent();
            }
            SQLQueryBlock qBlock = (SQLQueryBlock) parent;

            List<String> nameList = qBlock.getDerivedColumnList();
            String tableName = qBlock.getName();

            int i = 0;
            for (SQLQueryItem qItem : qItems)
            {
                if (tableName != null)
                {
                    qItem.setTableName(tableName);
                }
                // Names are applied only when their count equals the item count, renaming items by
                // position; i advances only on a rename. With names (a, b) and two items, the
                // items become a and b.
                if (nameList != null && nameList.size() == qItems.size())
                {
                    qItem.setName(nameList.get(i++));
                }
            }
            // Under a WITH node, the first block to arrive supplies the outermost block's list.
            // Later blocks have their types merged into it, which can raise the incompatible-types
            // error.
            if (qBlock.getParent().getType() == SQLNodeTypeEnum.SQLWITH)
            {
                if (qBlock.getQueryItemList() == null)
                {
                    qBlock.setQueryItemList(qItems);
                }
                else
                {
                    getCompatibleDataTypes(parent, qBlock.getQueryItemList(), qItems);
                }
            }
        }
        else
        {
            SQLSetOperator setOp;
            setOp = (SQLSetOperator) aNode;
            qItems = ((SQLQueryNode) aNode.getChild(0)).getQueryItemList();
            for (int i = 1; i < setOp.getNumberChildren(); i++)
            {
                // Each later branch is checked column by column against the first branch, whose
                // items are widened in place.
                getCompatibleDataTypes(aNode.getParent(), qItems, ((SQLQueryNode) setOp.getChild(i)).getQueryItemList());
            }
            setOp.setIsBound(true);
            setOp.setQueryItemList(qItems);
        }

        // Replace metadata types with a default varchar type.
        for (SQLQueryItem queryItem : qItems)
        {
            if (queryItem.getDataType().getSubType() == DataSubType.METADATATYPE)
            {
                queryItem.setDataType(DataTypeFactory.getVarcharType());
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, IPlanningEnvironment aPlanningEnv)
    {
        XQETrace trace = aPlanningEnv.getTrace();
        // For the first query block of a set operator, check the set operator itself.
        if (aNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && aNode.getChild(0).getType() != SQLNodeTypeEnum.SQLSETOPERATOR)
        {
            IXQEQueryNode parent = aNode.getParent();
            // Only the first child is redirected. Any other child block is checked as it is and
            // fails, because it is not a set operator.
            if (parent.getChild(0) == aNode)
            {
                aNode = parent;
            }
        }

        // True only for an unbound set operator, so once apply marks the operator bound, neither
        // it nor its first block passes again.
        boolean status = (aNode.getType() == SQLNodeTypeEnum.SQLSETOPERATOR && ((SQLSetOperator) aNode).isBound() == false);
        if (status)
        {
            traceQueryCondition(status, "Set operator has not been bound.", trace);
        }
        else
        {
            traceQueryCondition(status, "Set operator has been bound.", trace);
        }
        return status;
    }

    /**
     * Iterates over the first list's size. Each item of qItems1 takes the type compatible with its
     * counterpart and becomes nullable if either side is. A non-nullable column unioned with a
     * nullable one is nullable. With no compatible type, the error names the column, the block (or
     * "SetOperation" when the node is no query block) and both type names.
     */
    private void getCompatibleDataTypes(IXQEQueryNode sqlQueryBlock, SQLQueryItemList qItems1,
            SQLQueryItemList qItems2)
    {
        SQLQueryItem queryItem1;
        SQLQueryItem queryItem2;

        for (int i = 0; i < qItems1.size(); i++)
        {
            queryItem1 = qItems1.get(i);
            queryItem2 = qItems2.get(i);
            IDataType dataType1 = queryItem1.getDataType();
            IDataType dataType2 = queryItem2.getDataType();
            IDataType dataType = DataTypeComparator.getCompatibleType(dataType1, dataType2);

            if (dataType == null)
            {
                String queryName = "SetOperation";
                if (sqlQueryBlock.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
                {
                    queryName = ((SQLQueryBlock) sqlQueryBlock).getName();
                }
                String datatypes = "(" + dataType1.getTypeName() + " " + dataType2.getTypeName() + ")";

                throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleDataTypesInSetOperation,
                        queryItem1.getName(), queryName, datatypes);
            }
            queryItem1.setDataType(dataType);
            queryItem1.setNullable(queryItem1.isNullable() || queryItem2.isNullable());
        }
    }
}
