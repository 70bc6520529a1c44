/*
 * Reads naming limits for the root query set's JDBC data sources before SQL is generated, and
 * decides whether a getParameters request must stop with an UnresolvedParameterException. For each
 * JDBC source the capabilities come from a cache or a live connection. The reported maximum column
 * and table name lengths are then stored on the V5QuerySet, with a default of 18 when a limit is
 * missing or zero. passesNodeCondition lets apply run only when the set of data sources is not
 * null.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;
import java.util.Set;

public class ConnectToRelationalDatabase extends RQPTransformation {

    /**
     * The caller supplies the pass numbers, and only QUERYSET nodes are matched.
     */
    public ConnectToRelationalDatabase(int[] passNumbers) {
        mName = "ConnectToRelationalDatabase";
        mPassNumbers = passNumbers;
        mTypes = new int[] {V5NodeTypeEnum.QUERYSET};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        V5QuerySet rootQuerySet = (V5QuerySet) node;

        Set<IDataSource> dataSources = rootQuerySet.getDataSources();
        if (dataSources != null) {
            RequestEnvironment requestEnv = env.getRequestEnvironment();
            ExecutionEnvironment executionEnv = requestEnv.getExecutionEnvironment();

            // The planning metadata connection is handed to the execution environment so the
            // connection utilities below have one to work with.
            if (executionEnv.getMetadataConnection() == null) {
                executionEnv.setMetdataConnection(env.getMetadataConnection());
            }

            boolean throwUnresolvedParameterException = false;
            for (Iterator<IDataSource> iter = dataSources.iterator(); iter.hasNext();) {
                IDataSource dataSource = iter.next();
                // A source with a null type skips both the capability lookup and the finally
                // block, so it has no part in the exception decision.
                if(dataSource.getType() != null) {
                    try {
                        if (DataSourceTypeEnum.isJDBC(dataSource.getType())) {
                            IDataSourceCapabilities capabilities = null;
                            // Outside getParameters requests the cached capabilities are tried
                            // first, and a connection is opened only on a cache miss.
                            if (!requestEnv.isGetParametersRequest()) {
                                // Use the ProviderCapabilites cache first.
                                capabilities = ProviderCapabilites.getInstance().getOrAddDatasourceCapabilities(dataSource);
                                if (capabilities == null) {
                                 // The datasource capabilities haven't been retrieved so we will try to access them through the Connection.
                                    capabilities = ConnectionUtil.getCapabilitiesFromJDBCConnection(executionEnv, dataSource);
                                }
                            } else {
                                // getParameters requests always read capabilities from a live
                                // pooled JDBC connection, and the finally block returns that
                                // connection even if the read throws.
                                IPooledConnection pooledConnection = null;
                                try {
                                    pooledConnection = ConnectionUtil.getPooledConnection(executionEnv, dataSource);
                                    JDBCConnection jdbcConnection = (JDBCConnection) pooledConnection.getConnection();
                                    capabilities = jdbcConnection.getCapabilities();
                                } finally {
                                    if (pooledConnection != null) {
                                        pooledConnection.returnConnection();
                                    }
                                }
                            }
                            // Zero stands for "not reported", so missing capabilities leave both
                            // limits at their defaults.
                            int maxColumnNameLength = 0;
                            int maxTableNameLength = 0;
                            if (capabilities != null)
                            {
                                maxColumnNameLength = capabilities.getIntegerValue("limits.maxColumnNameLength");
                                maxTableNameLength = capabilities.getIntegerValue("limits.maxTableNameLength");
                            }
                            // For example, a reported 30 stores 30, while 0 or no capabilities
                            // stores 18; with several JDBC sources each one overwrites the last,
                            // so the last in set iteration order wins.
                            if(maxColumnNameLength != 0)
                            {
                                rootQuerySet.setMaxColumnNameLength(maxColumnNameLength);
                            }
                            else
                            {
                                // Set the maximum column name length to the default, if not set.
                                rootQuerySet.setMaxColumnNameLength(18);
                            }
                            if(maxTableNameLength != 0)
                            {
                                rootQuerySet.setMaxTableNameLength(maxTableNameLength);
                            }
                            else
                            {
                                // Set the maximum table name length to the default, if not set.
                                rootQuerySet.setMaxTableNameLength(18);
                            }
                        }
                    } finally {
                        // This runs even if the lookup throws; once the flag is true, the DMR scan
                        // is skipped for the remaining sources.
                        if(!throwUnresolvedParameterException && requestEnv.isGetParametersRequest()) {
                            // For getParameters requests, the unresolved parameters are thrown after the loop,
                            // unless the root contains a DMR query.
                            IXQEQueryNode rootNode = env.getRoot();
                            boolean dmrQueryExploredThroughThePrePlan = false;
                            // A single DMR query among the root's V5 queries is enough to keep the
                            // exception from being raised.
                            if (rootNode.getType() == V5NodeTypeEnum.QUERYSET) {
                                IXQEQueryNode[] v5Queries = rootNode.getChildrenOfType(V5NodeTypeEnum.QUERY);
                                for (IXQEQueryNode q : v5Queries) {
                                    V5Query v5Query = (V5Query) q;
                                    if(v5Query.isDMR()) {
                                        dmrQueryExploredThroughThePrePlan = true;
                                    }
                                }
                            } 
                            if(!dmrQueryExploredThroughThePrePlan) {
                                throwUnresolvedParameterException = true;
                            }
                        }  
                    }
                }
            }
            // The exception is raised only after every source has been processed, so the name
            // limits are already stored; it carries the request's unresolved parameters.
            if(throwUnresolvedParameterException) {
                throw new UnresolvedParameterException(requestEnv, null, requestEnv.getRequestParameters().getUnresolvedParameters());
            }
        }
        // Reached whenever apply finishes without throwing, including when there are no data
        // sources.
        env.setTreeHasBeenModified();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace xqeTrace = env.getTrace();
        V5QuerySet rootQuerySet = (V5QuerySet) node;

        Set<IDataSource> dataSources = rootQuerySet.getDataSources();

        // A non-null but empty set still passes, in which case apply loops over nothing.
        if (dataSources != null) {
            traceNodeCondition(true, "dataSources to connect.", xqeTrace);
            return true;
        }
        traceNodeCondition(false, "No dataSources to connect.", xqeTrace);
        return false;
    }
}
