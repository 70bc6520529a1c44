package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnection;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 *  This transformation resolves the connection string to be used against the database
 *  for SQL relations defined against a JSON connection.
 */
public class PrepareDatabaseConnections extends Transformation
{

    /**
     * Constructor
     */
    public PrepareDatabaseConnections()
    {
        this.mName = "Resolve Connection Strings";
        this.mPassNumbers = (new int[] { 107 });
        this.mTypes = (new int[] { SQLNodeTypeEnum.SQLRELATION });
        this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }


    /**
     * Clears an invalid signon and, for JSON connections, sets the node's connection string to the
     * resolved string of the matching assembly member.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
          
        SQLRelation sqlRelNode = (SQLRelation)node;
        String modelDS = sqlRelNode.getModelDatasourceName();
        IDataSource ds = sqlRelNode.getDataSource();
        MultiRequestContext multiCntxt = environment.getExecutionEnvironment().getMultiRequestContext();
        if (ds == null)
            ds = multiCntxt.getDataSourceByModelName(modelDS);


        DataSourceConnection dsconn = (DataSourceConnection)ds.getDataSourceConnection();
        // The signon is cleared before the connection string is read so that the string is built
        // without the stale signon.
        if (dsconn.signonInInvalidState())
            dsconn.invalidateResolvedSignon();
        
        String connectionString = dsconn.getConnectionString(null);

        if(!connectionString.startsWith(";LOCAL;JSON;")) //NON-NLS English only
        {
            //Not a JSON connection: only the signon was cleared, so just mark the tree as modified.
            environment.setTreeHasBeenModified();
            return;
        }
        
        // try to unwrap connection assemblies (indicated by ;LOCAL;JSON;)
        dsconn.tryExpand();
        DataSourceConnection relevantDSConn = dsconn;
        List<DataSourceConnection> assemblyOfConnections = dsconn.getAssemblyOfConnections();

        // The assembly list is locked while it is read, because the same connection object may be
        // shared across requests.
        synchronized(assemblyOfConnections){
            int i=0;
            int connAssemblySize = assemblyOfConnections.size();
            // Starting from the outer connection, walk the assembly until a connection's name
            // matches the relation name or the list is used up.
            while (! sqlRelNode.getName().equals(relevantDSConn.getName()) && i<connAssemblySize) {
                relevantDSConn = assemblyOfConnections.get(i++);
            }
            // With an empty assembly the outer connection's own string is used, even if its name
            // differs from the relation name.
            if ( relevantDSConn.getName().equals(sqlRelNode.getName()) || connAssemblySize == 0) {  // no assembly (0), or connection names in assembly match
                
                connectionString = relevantDSConn.getConnectionString(null);
                String resolvedConnectionString = null;

                //If we have a pound sign, we need to resolve macros.
                if (MacroExpander.containsPound(connectionString))
                {
                    MacroExpander ma = new MacroExpander();
                    resolvedConnectionString = ma.expand(null, environment, connectionString);
                } 
                else
                    resolvedConnectionString = connectionString;
                
                //Set the transformed connection string.
                sqlRelNode.setConnectionString(resolvedConnectionString);
            }
        }        
       
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        SQLRelation sqlRelNode = (SQLRelation)node;
        if (sqlRelNode.getDataSource() == null && sqlRelNode.getModelDatasourceName() == null)
        {
            traceNodeCondition(false, "DataSource is not defined against JSON connection, and signon is in good state.", xqeTrace); //NON-NLS English only
            return false;
        }
        String modelDS = sqlRelNode.getModelDatasourceName();
        IDataSource ds = sqlRelNode.getDataSource();
        MultiRequestContext multiCntxt = environment.getExecutionEnvironment().getMultiRequestContext();
        if (ds == null)
            ds = multiCntxt.getDataSourceByModelName(modelDS);

        // ds is dereferenced without a check, so a model name that resolves to no data source
        // fails here.
        if (!(ds.getDataSourceConnection() instanceof DataSourceConnection))
        {
            //the connection is not a DataSourceConnection, so it handles its own connection string.
            traceNodeCondition(false, "Complete connection string.", xqeTrace); //NON-NLS English only
            return false;
        }
        
        DataSourceConnection dsconn = (DataSourceConnection)ds.getDataSourceConnection();
        String connectionString = dsconn.getConnectionString(null);
        
        if(connectionString.startsWith(";LOCAL;JSON;")) //NON-NLS English only
        {
            traceNodeCondition(true, "DataSource or Model DS Name defined against JSON connection.", xqeTrace); //NON-NLS English only
            return true;
        }

        if (dsconn.signonInInvalidState())
        {
            //the resolved signon is invalid and has to be cleared
            traceNodeCondition(true, "Signon has to be cleared.", xqeTrace); //NON-NLS English only
            return true;
        }
        
        traceNodeCondition(false, "DataSource is not defined against JSON connection, and signon is in good state.", xqeTrace); //NON-NLS English only
        return false;
    }
}
