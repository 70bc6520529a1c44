/*
 * Binds nodes that hold user-written native SQL by resolving the node's data source and fetching
 * column metadata for the SQL text. Before that, the data source's connection string is checked
 * for a marker that disables user-defined SQL, and a runtime error naming the connection is raised
 * if it is present. A metadata lookup failure raises BindNativeSQLException with the SQL text.
 * passesNodeCondition keeps the node eligible while its query items are missing or have untyped
 * entries, provided it sits inside a query block.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindNativeSQLException;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindRelationNotFoundException;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/** 
 * This class provides the metadata binding for SQL that contains
 * native user-specified SQL.
 */
public class BindSQLNativeSql extends RQETransformation
{
    /**
     * Default constructor
     */
    public BindSQLNativeSql()
    {
        this(3);
    }
    
    /**
     * Constructor.
     * 
     * @param passNumber The pass this transformation applies to.
     */
    public BindSQLNativeSql(int passNumber)
    {
        mName         = "Bind SQLNativeSql node.";
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers  = new int[]{passNumber};
        mTypes        = new int[]{SQLNodeTypeEnum.SQLNATIVESQL};
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(IXQEQueryNode, IPlanningEnvironment)
     */
    public void apply(
            IXQEQueryNode        node,
            IPlanningEnvironment environment) throws BindRelationNotFoundException
    {
        SQLNativeSql nativeSQLNode = (SQLNativeSql) node;

        // The data source is needed both for the permission check and for the metadata query
        // below.
        IDataSource datasource = SQLBinderUtil.getDatasource(environment,
                nativeSQLNode);
        //Check whether user-defined SQL is enabled for the datasource
        //by looking at its connection string.
        String dataSrcConn = datasource.getDataSourceConnection().getConnectionString().toLowerCase();
        // Because the connection string is lowercased first, the marker is found whatever its
        // case.
        if(dataSrcConn.contains("ibmcognos.typeinsqldisabled"))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_UserDefinedSQLforDataSourceDenied,
            								datasource.getDataSourceConnection().getName());
        }

        // getMetaData receives the raw SQL text; a false result means no metadata could be
        // obtained.
        if (!SQLBinderUtil.getMetaData(environment, nativeSQLNode, datasource,
                nativeSQLNode.getSqlString()))
        {
            throw new BindNativeSQLException(nativeSQLNode.getSqlString());
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(IXQEQueryNode, IPlanningEnvironment)
     */
    public boolean passesNodeCondition(
            IXQEQueryNode         node,
            IPlanningEnvironment environment)
    {
        XQETrace tracer = environment.getTrace();
        
        // Rebinding continues until every item has a data type. For example, an item list where
        // one item's type is null still counts as unbound. A node with no enclosing query block is
        // never processed.
        boolean status = (node.getPropertyValue("queryItems") == null || 
        				    queryItemHasNullDataType((SQLQueryItemList)node.getPropertyValue("queryItems"))) &&
                         node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK) != null;
        if (status)
        {
            traceQueryCondition(status, "Native SQL query has not been bound.", tracer);
           }
        else
        {
            traceQueryCondition(status, "Native query SQL has been bound.", tracer);
           }
        return status;
    }
    
    // returns 'true' if any of the query items are missing their data type
    private boolean queryItemHasNullDataType(SQLQueryItemList queryItems)
    {        
        // An empty list has no untyped items, so it returns false.
        for (SQLQueryItem sqlQueryItem : queryItems)
        {
            if ( sqlQueryItem.getDataType() == null) 
            {
                return true;
            }
        }
        return false;
    }  
}
