/*
 * Replaces a SQLTableValueConstructor in pass 9 with an XTableValueConstructor, outside vectorized
 * execution. The runtime node's RowsetInfo has one column per query item, built from the item's
 * name and data type in list order. Before building it, apply adds a warning when the node was
 * made for a filter-join optimization and rejects constructors containing native SQL value
 * expressions.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XTableValueConstructor;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

/**
 * GenerateXTableValueConstructor will generate the runtime node for a SQLTableValueConstructor.
 */

public final class GenerateXTableValueConstructor extends RQETransformation
{
    public GenerateXTableValueConstructor()
    {
        mName = "Generate XTableValueConstructor node.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // Only the presence of the property matters, since any non-null value triggers the
        // warning. The message is localized to the product locale and added as a nag, and planning
        // then continues.
        if ( node.getPropertyValue("createdForFilterJoinOptimization") != null )
        {
            IExecutionEnvironment exeEnv = environment.getExecutionEnvironment();
            String warnMsg = XQEMessages.getMessage(                          
                    XQEMessageKeys.JDB_TableConstructorNotSupported,
                    XQEMessages.getCurrProductLocale());
            exeEnv.addNag(warnMsg);
        }
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The check runs before any runtime node is created, so a native SQL value expression
        // anywhere below the constructor stops the whole transformation with an invalid-expression
        // error.
        if ( node.getDescendantsOfType(SQLNodeTypeEnum.SQLNATIVESQLVALUEEXPRESSION, false).length > 0 )
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidNativeSQLExpression);
        }
        
        XTableValueConstructor xNode = (XTableValueConstructor)nodeFactory.createXNode(XNodeTypeEnum.XTABLEVALUECONSTRUCTOR);
        
        SQLQueryItemList qItems = ((SQLTableValueConstructor)node).getQueryItemList();

        RowsetInfo rowsetInfo = new RowsetInfo();
        // Columns are added in the item list's order, so column positions match item positions; an
        // empty item list yields a rowset with no columns.
        for (SQLQueryItem qItem : qItems)
        {
            ColumnInfo columnInfo = new ColumnInfo(qItem.getName(), qItem.getDataType());
            rowsetInfo.addColumnInfo(columnInfo);
        }
        xNode.setRowsetInfo(rowsetInfo);

        // The exchange is done only after the rowset description is set on the new node.
        node.exchange(xNode, true);

    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();

        XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);

        // True when there is no XValueDecoration ancestor or it is not vectorized; a vectorized
        // ancestor makes the rule not apply.
        boolean status = (valueDecorationNode == null || !valueDecorationNode.isVectorized());

        if (status) 
        {
            traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        } 
        else 
        {
            traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        }

        return status;
    }
}
