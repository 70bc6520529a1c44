/*
 * Relation node that carries SPARQL query text in its property map. Its output column names come
 * from the query item list, it is never reported as supported, and two nodes are the same
 * expression when they are the same object or hold equal query text.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.List;

public class SQLSparqlQuery extends SQLRelation
{

    public static Node jjtCreate(SQLParser p, int id)
    {
        return create(p, id, SQLNodeTypeEnum.SQLSPARQLQUERY);
    }

    @Override
    public void accept(SQLQueryNodeVisitor theVisitor, IDataSourceCapabilities theCapabilities)
    {
        theVisitor.visit(this, theCapabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLSPARQLQUERY;
    }

    /**
     * Property key for the SPARQL text. setQuery must run before isSameExpression compares text,
     * because getQuery returns null when nothing is stored.
     */
    public static final String PROP_STRING_QUERY = "query";

    public String getQuery()
    {
        return (String) getPropertyValue(PROP_STRING_QUERY);
    }

    public void setQuery(String sparql)
    {
        setPropertyValue(PROP_STRING_QUERY, sparql);
    }

    @Override
    protected boolean isSupportedImpl(IDataSource theDataSource, List<String> theUnsupportedReasons)
    {
        // The data source capabilities are not checked; a SPARQL query is never reported as supported.
        return false;
    }

    @Override
    public List<String> getColumnNames()
    {
        SQLQueryItemList qItems = this.getQueryItemList();
        // Names follow the order of the query item list, one per item, and the result is sized to
        // that list up front.
        List<String> columnNames = new ArrayList<String>(qItems.size());

        for (SQLQueryItem qItem : qItems)
        {
            columnNames.add(qItem.getName());
        }

        return columnNames;
    }

    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        if (this == node)
            return true;

        // The type match guards the cast. Only the raw query text is compared, so queries that
        // differ just in whitespace count as distinct.
        if (node.getType() == getType())
        {
            SQLSparqlQuery nativeSql = (SQLSparqlQuery) node;
            if (getQuery().equals(nativeSql.getQuery()))
            {
                return true;
            }
        }

        return false;
    }
}
