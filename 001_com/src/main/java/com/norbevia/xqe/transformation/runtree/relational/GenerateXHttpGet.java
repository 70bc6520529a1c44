/*
 * Turns the outermost foreign query block of an OData data source into a terminal XHttpGet node.
 * The block is written out as query text, the parameters it uses are collected for substitution,
 * and its query items become the columns of the rowset description. The XHttpGet node holds the
 * data source, the rowset description and the parameter list, takes the text as an XLiteral child,
 * and then replaces the block in the tree.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XHttpGet;
import com.norbevia.xqe.runtree.relational.XLiteral;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Transformation that establishes the terminal XHttpGet node of a query block sent to a data
 * source queried over HTTP (OData): the block is written as the source's query text with the
 * source's capabilities, and the XHttpGet node sends it, parameters substituted, to the source's
 * provider.
 *  XHttpGet
 *  |
 *  XLiteral (query text)
 */
public final class GenerateXHttpGet extends RQETransformation
{
    public GenerateXHttpGet()
    {
        mName = "Generate XHttpGet node.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        IDataSource dataSource = qBlock.getDataSource();

        // the block's name only matters to an enclosing query
        qBlock.setName(null);

        Properties props = new Properties();
        props.setProperty("nativeSQL", "true");
        QueryFormatter formatter = new SQLPlainQueryFormatter(props);
        // The text is written with the data source's capabilities passed to the formatter, so it
        // follows what that source accepts rather than a general dialect.
        qBlock.accept(formatter, dataSource.getCapabilities());
        String queryText = formatter.bufferToString();

        // buildParameterInfo may return null; copying into a fresh list means XHttpGet always gets
        // a list, empty when the block has no parameters.
        List<ParameterInfo> paramInfo = GenerateXSql.buildParameterInfo(qBlock);
        ArrayList<ParameterInfo> params = new ArrayList<ParameterInfo>();
        if (paramInfo != null)
        {
            params.addAll(paramInfo);
        }

        // One ColumnInfo is added per query item, in item order; a block without a query item list
        // yields a rowset with no columns.
        RowsetInfo rowsetInfo = new RowsetInfo();
        SQLQueryItemList columns = qBlock.getQueryItemList();
        if (columns != null)
        {
            for (SQLQueryItem column : columns)
            {
                rowsetInfo.addColumnInfo(new ColumnInfo(column));
            }
        }

        XLiteral text = (XLiteral) factory.createXNode(XNodeTypeEnum.XLITERAL);
        // The literal's data type is taken from the character value built from the text, so the
        // two always agree.
        Value value = DataValueFactory.createCharValue(queryText);
        text.setValue(value);
        text.setDataType(value.getDataType());

        XHttpGet xNode = (XHttpGet) factory.createXNode(XNodeTypeEnum.XHTTPGET);
        xNode.setDataSource(dataSource);
        xNode.setRowsetInfo(rowsetInfo);
        xNode.setParamInfoListForSubstitution(params);
        xNode.addChild(text);

        // From here on the XHttpGet node sits in the block's place, so later passes see the
        // request node and not the SQL block.
        node.exchange(xNode);
    }

    /**
     * The outermost foreign block of a data source queried over HTTP.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        // This is the nearest enclosing query block, or null for a top-level block.
        SQLQueryBlock pBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = qBlock.getDataSource();
        // For a foreign block nested in a foreign block of an OData source, only the outer one
        // passes, because the inner one's parent is foreign; a foreign block directly under a
        // local block, or at the top, passes.
        boolean status = dataSource != null && DataSourceTypeEnum.isOData(dataSource.getType())
                && qBlock.isForeign() && (pBlock == null || !pBlock.isForeign());
        if (status)
            traceQueryCondition(status, "Query block is foreign to an HTTP data source.", trace);
        else
            traceQueryCondition(status, "Query block is not foreign to an HTTP data source.", trace);
        return status;
    }
}
