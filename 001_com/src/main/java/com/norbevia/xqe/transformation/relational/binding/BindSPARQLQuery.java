package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSparqlQuery;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Binds a relation given as a SPARQL query: the data source of the relation describes the
 * columns of the query (as for native SQL, see BindSQLNativeSql). A data source that can't
 * describe it does not run SPARQL.
 */
public class BindSPARQLQuery extends RQETransformation
{
    public BindSPARQLQuery()
    {
        this(SQLBinder.BIND_SQLRELATION_PASS_NUMBER);
    }

    public BindSPARQLQuery(int passNumber)
    {
        mName         = "Bind SQLSparqlQuery node.";
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers  = new int[]{passNumber};
        mTypes        = new int[]{SQLNodeTypeEnum.SQLSPARQLQUERY};
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // passesNodeCondition has already picked this node, so it is an SQLSparqlQuery inside a
        // query block whose columns are not all typed yet.
        SQLSparqlQuery sparqlNode = (SQLSparqlQuery) node;
        IDataSource datasource = SQLBinderUtil.getDatasource(environment, sparqlNode);
        // The null checks come first, so getMetaData never sees a missing data source or query.
        // All three failures raise the same unsupported-SPARQL error.
        if (datasource == null || sparqlNode.getQuery() == null
                || !SQLBinderUtil.getMetaData(environment, sparqlNode, datasource, sparqlNode.getQuery()))
        {
            throw new XQERuntimeException(XQEMessageKeys.EXE_UnsupportedSPARQLQuery);
        }
    }

    /**
     * The query has not been bound, or some column has no data type yet.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace tracer = environment.getTrace();
        SQLQueryItemList queryItems = (SQLQueryItemList) node.getPropertyValue("queryItems");
        // A missing item list counts as unbound, and one untyped column is enough to bind again. A
        // node outside any query block never passes, whatever its columns.
        boolean status = (queryItems == null || queryItemHasNullDataType(queryItems))
                && node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK) != null;
        if (status)
        {
            traceQueryCondition(status, "SPARQL query has not been bound.", tracer);
        }
        else
        {
            traceQueryCondition(status, "SPARQL query has been bound.", tracer);
        }
        return status;
    }

    /**
     * True at the first column without a data type; an empty list gives false.
     */
    private static boolean queryItemHasNullDataType(SQLQueryItemList queryItems)
    {
        for (SQLQueryItem sqlQueryItem : queryItems)
        {
            if (sqlQueryItem.getDataType() == null)
            {
                return true;
            }
        }
        return false;
    }
}
