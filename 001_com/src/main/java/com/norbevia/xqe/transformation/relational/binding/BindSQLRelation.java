package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.datasource.DataSource;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnection;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalColumn;
import com.norbevia.xqe.metadata.IPhysicalIndex;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindAmbiguousRelationException;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindRelationNotFoundException;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * BindSQLRelation.java -
 * 
 * Class that represents the work for binding a SQLRelation node.
 * 
 *
 */
public final class BindSQLRelation extends RQETransformation
{
    private static XQELogger mErrorLogger = XQELog.getLogger(
           ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
        
    private static XQELogger logger = XQELog.getLogger(
        ServiceEnumeration.XQE, "XQE", "DataQuery", LogLevel.INFO);
    
    private static final String CONFIG_ALWAYS_GET_METADATA_FROM_DB_WHEN_MACRO_IN_DS = "queryPlanning.alwaysGetMetadataFromDBWhenMacrosInModelDatasource[@enabled]";
	
    public BindSQLRelation()
    {
        // Pass 3 is the default pass for this binding.
        this(3);
    }

    public BindSQLRelation(int passNumber)
    {
        mName = "Bind SQLRelation node.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] { passNumber };
        // SQLRelation node type
        mTypes = new int[] { SQLNodeTypeEnum.SQLRELATION };
    }

    /**
     * 
     * @param node
     *            - The Relation node to bind.
     * @param environment
     *            - The planning environment.
     * @throws BindRelationNotFoundException
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
            throws BindRelationNotFoundException
    {
        try
        {
            queryPhysicalModel(node, environment);
        }
        catch(BindRelationNotFoundException e)
        {
            MetadataConnectionContext metadataConnContext = null;
            try
            {
                if(environment instanceof PlanningEnvironment)
                {
                    PlanningEnvironment planEnv = (PlanningEnvironment)environment;
                    if(planEnv.isMultiModelForQueryEnabled())
                    {
                    	// This assumes a relation bound in multi-model mode always has an
                    	// RSAPIDataset ancestor. A null ancestor would fail on the next line, and
                    	// that failure is then swallowed by the catch below.
                    	RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
                    	
                    	// If the RSAPIDataset references a V5Query then we should get the refquery from the root node
                    	// The refquery contains the address of the FM so we should temporarily switch the metadata connection
                    	// to the new address
                    	if (rsapiDataset.getRefQueryName() != null && planEnv.getRoot().getType() == V5NodeTypeEnum.QUERYSET)
                    	{
                    		V5Query query = null;
                    		IXQEQueryNode[] queryList = planEnv.getRoot().getChildrenOfType(V5NodeTypeEnum.QUERY);
                    		for(IXQEQueryNode currQuery : queryList)
                    		{
                    			if (((V5Query)currQuery).getV5QueryName().equals(rsapiDataset.getRefQueryName()))
                    			{
                    				query = (V5Query)currQuery;
                    				break;
                    			}
                    		}
                    		if (query != null)
                    		{
                    			// The pushed context switches the metadata connection to the
                    			// referenced query's model path for the duration of queryFMModel.
                    			// The finally block closes it so the switch cannot leak into later
                    			// bindings.
                    			metadataConnContext = planEnv.pushMetadataConnectionContext(query.getMetadataPath());
                    		}
                    	}
                    }
                }
                queryFMModel(node, environment);
            }
            catch(Exception ex)
            {
                // If we caught another exception the original exception is probably more
                // interesting
                throw e;
            }
            finally
            {
                // The context is only set when a matching V5Query was found. Closing it is
                // therefore conditional.
                if (metadataConnContext != null) 
                {
                    metadataConnContext.close();
                }
            }
        }

        // After finding a good relation for our SQLRelation node, check if it's a Flint datasource.
        // If it is, we need to change its name and connection in order for the query to run.
        IDataSource ds = ((SQLRelation)node).getDataSource();

        if(null != ds && DataSourceTypeEnum.isFlint(ds.getType())) 
        {
            // A Flint source is replaced by a new logical data source under a fixed logical name.
            // It keeps the original's metadata properties and capabilities, and has a single
            // connection keyed by that same name.
            String newDSName = FlintUtils.getLogicalDSName();
            DataSource newDS = new DataSource(newDSName, newDSName, "FLINT", ds.getMetadataProperties());
            DataSourceConnection newDSConn = new DataSourceConnection (newDSName, newDS.getDataSourceConnection().getConnectionString(null), newDS);
            Map<String, IDataSourceConnection> newConnectionsMap = new HashMap<String, IDataSourceConnection>();
            newConnectionsMap.put(newDSName, newDSConn);
            newDS.setCapabilities(ds.getCapabilities());
            newDS.setConnectionsMap(newConnectionsMap);
            
            logger.log(String.format("Flint DataSource detected. Changing the logical DataSource name from '%s' to '%s'.", 
                    ds.getName(), newDS.getName()));
            
            SQLRelation sqlRelationNode = (SQLRelation)node;
            sqlRelationNode.setDataSource(newDS);
            sqlRelationNode.setDatabaseName(newDSName);
            // The original model data source name is kept only when none was set, so an existing
            // value is never overwritten.
            if(null == sqlRelationNode.getModelDatasourceName()){
            	sqlRelationNode.setModelDatasourceName(ds.getCMDataSourceName());
            }
            // The checks below then run against the replacement data source, not the original.
            ds = newDS;
        }
        
        if(ds != null)
        {                     
            // The user has forced the Relation to use a datasource that does not support sql
            // (TypeInSQLDisabled connection string). Throw an exception
            V5SqlQuery sqlQuery = (V5SqlQuery)node.getAncestorOfType(V5NodeTypeEnum.SQLQUERY);
            // The type-in SQL check only applies when the relation sits under a V5SqlQuery. It
            // compares in lower case, so the connection-string flag matches regardless of case.
            if(sqlQuery != null && ds.getDataSourceConnection().getConnectionString().toLowerCase().contains("ibmcognos.typeinsqldisabled"))
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_UserDefinedSQLforDataSourceDenied, ds.getDataSourceConnection().getName());
            }

            //Flatten - get SQLQueryBlock data sources used in query
            SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
            // This assumes every bound relation has an enclosing SQLQueryBlock. The block collects
            // each data source used by the query.
            qBlock.addDataSource(ds);
        }       
        
    }

   /**
     * Binds the SQL Relation node against a Framework Manager Package
     * @param node
     *            - The Relation node to bind.
     * @param environment
     *            - The planning environment.
     * @return - True if able to bind the node against the physical model.
     * @throws BindRelationNotFoundException
     */
    private boolean queryFMModel(IXQEQueryNode node, IPlanningEnvironment environment)
            throws BindRelationNotFoundException
    {
        SQLRelation relationNode = (SQLRelation)node;

        IMetadataConnection mdConnection = environment.getMetadataConnection();
        IExecutionEnvironment executionEnv = environment.getExecutionEnvironment();

        String database = relationNode.getDatabaseName(); 
        String baseName = relationNode.getName();

        //If in BigSQL mode, relations in Package must be Big SQL Norbevia_Managed
        if(environment.isBigSQL())
        {
            // In BigSQL mode, a relation that names a package explicitly is always reported as not
            // found.
            if(database != null)
            {
                throw new BindRelationNotFoundException(baseName);
            }
        }

        IDataSource dataSource = null;
        IQuerySubject querySubject = null;
        String name = null;
        
        // If the user specified the Package, we should compose the name and query the Package
        if(database != null) 
        { 
        	dataSource = SQLBinderUtil.findOrCreateDataSource(environment, relationNode);
            name = UniqueNameGenerator.createUniqueName(dataSource.getName(), baseName);
             
            querySubject = (IQuerySubject)mdConnection.bindMetadataReference(name);
        }
        else
        {
            // If the user did not specifiy the Package, we have to search the session for it
            // If relation is a common table expression, replace it with the associated query
            // block, and then bind the query block's relations to the data source
            if(bindCommonTableExpression(relationNode)) 
            {
                return true; 
            }

            Collection<IDataSource> dataSources = executionEnv.getDataSources();
            boolean found = false;
            // Every relational data source in the session is tried. The first match is kept, and a
            // second match makes the name ambiguous. Bind errors on individual sources are logged
            // and skipped rather than aborting the search.
            for(IDataSource ds : dataSources)
            {
                if (!ds.isRelational())
                	continue;
                
                // name should be a fully qualified name of the relation
                // Use the datasource name at the current index plus the baseName to create the
                // query name
                name = UniqueNameGenerator.createUniqueName(ds.getName(), baseName);

                try
                {
                    // If we can't find the relation, go to the next datasource
                    querySubject = (IQuerySubject)mdConnection.bindMetadataReference(name);
                    if(found)
                    {
                        // If we already found a possible relation that matches the name, 
                        // then it is ambiguous.  Thrown an exception
                        throw new BindAmbiguousRelationException(name);
                    }
                    else
                    {
                        // We found a relation that matches the name.  Keep it in case we find 
                        // another one.  If we do, it is ambiguous, and an exception will be thrown.
                        found = true;
                        dataSource = ds;
                    }
                }
                catch(XQERuntimeException e)
                {
                    // There was an exception thrown when trying to bind the name. Log it.
                    mErrorLogger.log(e);
                }
            }
            
            // The name in this exception is built from the last data source tried. If there were
            // no relational sources, it is null.
            if(!found)
            {
                // No relation was found with this name
                throw new BindRelationNotFoundException(name);
            }
        }
        
        dataSource = MoserModuleUtil.promoteSQLRelationDSForFlint(dataSource, environment.getExecutionEnvironment());

        //Now we have the correct querySubject (name).
        SQLQueryItemList qItems = SQLBinderUtil.makeQueryItems(querySubject.getQueryItemsAndMeasures(),
        		relationNode.getSchemaName(), relationNode.getName() );
        relationNode.setQueryItemList(qItems);
        relationNode.setDataSource(dataSource);
        ConnectionUtil.connect(executionEnv, dataSource);

        return true;
    }

    /**
     * Static function to find the data source that the physical table is associated with.
     * 
     * @param relationNode
     * @param environment
     * @param ext	a pair provide by the caller to hold the model data source name and data source name.  Only set these values
     *      if set and are not null.
     * @return a pair with the data source at the first entry, and the matching physical table as the second entry
     * @throws BindRelationNotFoundException
     */
    public static Pair getDataSource(SQLRelation relationNode, IPlanningEnvironment environment, Pair ext) throws BindRelationNotFoundException
    {

        IMetadataConnection mdConnection = environment.getMetadataConnection();
        IExecutionEnvironment executionEnv = environment.getExecutionEnvironment();

        String modelDatasourceName = relationNode.getModelDatasourceName();        
        String database = relationNode.getDatabaseName();
        String rawCmDatabaseName = relationNode.getRawCmDatabaseName();
        String baseName = relationNode.getName();
        String schema = relationNode.getSchemaName();
        String rawSchemaName = relationNode.getRawSchemaName();
        String catalog = relationNode.getCatalogName();
        String rawCatalogName = relationNode.getRawCatalogName();
        
        //If in BigSQL mode, relations in the Path must be Big SQL Norbevia_Managed
        if(environment.isBigSQL())
        {
            // In BigSQL mode, naming a database or catalog means the relation cannot be bound.
            if(database != null || catalog != null)
            {
                throw new BindRelationNotFoundException(baseName);
            }
        }

        if(database == null)
        {
            V5SqlQuery sqlQuery = (V5SqlQuery)relationNode.getAncestorOfType(V5NodeTypeEnum.SQLQUERY);
            if (sqlQuery != null)
            {
            	String dataSourceProperty = "dataSource";
                // The V5 Query has a dataSource Property and this property can have a value
                database = (String)sqlQuery.getPropertyValue(dataSourceProperty);
            }
        }

        IDataSource dataSource = null;    
        IPhysicalTable relation = null;
        
        try
        {
			List<IMetadata> relationList = null;

			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);            

	        // If there is a dataSource declared in the V5 query, let's just use that
	        if(database != null && database.length() > 0)
	        {
	        	dataSource = SQLBinderUtil.findOrCreateDataSource(environment, modelDatasourceName,
	            		database, null, null);
	
	            boolean alwaysGetMetadataFromDBWhenMacroInDS = config.getBooleanProperty(
						CONFIG_ALWAYS_GET_METADATA_FROM_DB_WHEN_MACRO_IN_DS, false);

	            // With expanded macros, the raw unexpanded names are tried first, unless
	            // configuration forces the database lookup. If that returns nothing, the expanded
	            // names are used next.
	            if (!alwaysGetMetadataFromDBWhenMacroInDS && relationNode.containsExpandedMacros()) 
	            {
	            
	            	// Try to get the metadata using the unexpanded parameters - ideally the driver should have been able
	            	// to parse the model and get the metadata from that.  On DB2 however the driver has a separate call to
	            	// get the column information that isn't aware of the expanded macros.
	            	relationList = mdConnection.getPhysicalMetadata(rawCmDatabaseName, rawCatalogName, rawSchemaName, baseName, true,isMetadataCallbackEnabled(relationNode));
	            
	            }
	
	            if(relationList == null || relationList.isEmpty())
	            {
	                relationList = mdConnection.getPhysicalMetadata(database, catalog, schema, baseName, true,isMetadataCallbackEnabled(relationNode));
	            }
	
	            // If we're using a MSR/MDS, change isRelational flag of Data Source
	            if(!dataSource.isRelational())
	            {
	            	// Data sources that report as non-relational, such as MSR or MDS sources, are
	            	// flagged relational here so later binding treats them as SQL sources.
	            	dataSource.setIsRelational();
	            }
	
				String reason = null;
	
				// As a last resort on a Moser connection, the content store is asked for the
				// table. Any error message from that attempt becomes the reason in the not-found
				// exception.
				if((relationList == null || relationList.isEmpty()) && environment.getMetadataConnection() instanceof MoserMetadataConnection)
	            {
	            	MoserMetadataConnection mc = (MoserMetadataConnection)environment.getMetadataConnection();
	            	
	            	try 
	            	{
	            		relationList = mc.getPhysicalMetadaFromCM(database, dataSource.getDataSourceConnection().getName(), catalog, schema, baseName,environment);
	            	}
	            	catch (XQERuntimeException msrE)
	            	{
	            		reason=msrE.getLocalizedMessage();
	            	}        	
	            	
	            }
	
		        if(relationList == null || relationList.isEmpty())
		        {
		        	if (reason == null)
		        	{
		        		throw new BindRelationNotFoundException(baseName);
		        	}
		        	throw new BindRelationNotFoundException(baseName,reason);
		        }
		        // We got more than 1 Relation metadata returned, which is unexpected, and since
		        // this query is case sensitive, throw our own AmbiguousRelation Exception
		        else if(relationList.size() > 1)
		        {
		            throw new BindAmbiguousRelationException(baseName);
		        }
		
		        relation = (IPhysicalTable)relationList.get(0);
	        }
	        else
	        {
	          // There is no data source specified, so let's get all the data sources in the execution environment
	          Collection<IDataSource> dataSources = executionEnv.getDataSources();
	          
	          // It may be the case that the user specified a data source, but we didn't hook up the name properly
	          if(!ContentManager.isEnabled() && mdConnection instanceof MetadataConnection)
	          {  
	        	  // Confusingly, the parameter to the getPhysicalTable call needs to be the name of the data source
	        	  // This call only exists on the V5 metadata connection
	              if(dataSources.size() == 1)
	              {
	            	  MetadataConnection metadataConnection = (MetadataConnection)mdConnection;
	            	  dataSource = dataSources.iterator().next();	            	  
	            	  relation = metadataConnection.getPhysicalTable(dataSource.getName(), catalog, schema, baseName);
	              }
	          }
	          else
	          {
	        	  // Construct a list of datasource names 
	              HashSet<String> cmDsList = new HashSet<String>();
	              relation = null;
	              for(IDataSource ds : dataSources) 
	              {
	                  if(!ds.isRelational() || DataSourceTypeEnum.isColumnar(ds.getType()))
	                  {
	                      continue;
	                  }
	                  
	                  //There is no relation corresponding a Flint connection. Skipping...
	                  if(DataSourceTypeEnum.isFlint(ds.getType())) 
	                  {
	                	  continue;
	                  }
	                  
	                  // Get some details from this data source
	                  String cmDataSourceName = ds.getCMDataSourceName();
	
	                  // Confusingly, the parameter to the query is actually the name of the data source, NOT the MetadataModel name
	                  if(!cmDsList.contains(cmDataSourceName)) 
	                  {                
	
	                      relationList = mdConnection.getPhysicalMetadata(cmDataSourceName, catalog, schema, baseName, true,isMetadataCallbackEnabled(relationNode));                   
	
	                      if(relationList.size() > 1)
	                      {
	                          throw new BindAmbiguousRelationException(baseName);
	                      }
	
	                      //if there are more than 1 relation available
	                      if(relationList.size() == 1 && relation != null)
	                      {
	                          throw new BindAmbiguousRelationException(baseName);                               
	                      }
	
	                      if(relationList.size() == 1)
	                      {
	                    	  relation = (IPhysicalTable)relationList.get(0);
	                          // The matched data source name is reported back to the caller
	                          // through ext.
	                          database = cmDataSourceName;
	                          cmDsList.add(cmDataSourceName);
	                          dataSource = ds;
	                      }
	                  }        
	              }
	          }
	          // Couldn't find the relation, throw our exception
	          if(relation == null)
	          {
	              throw new BindRelationNotFoundException(baseName);
	          } 
	        }           
        }
        // Check for an MFWException - a very long winded way to say a list errors hang off the exception
        // In this particular case, the first error is used as the reason for the binding exception headline
        catch (XQERuntimeException e)
        {
        	// An MFW error carries a list of errors. Its first message becomes the reason in the
        	// not-found exception, and every other runtime error is re-thrown unchanged.
        	if (e.getCause() != null && e.getCause().toString().contains("MFWException:"))
        	{
        		throw new BindRelationNotFoundException(baseName,e.getCause().getLocalizedMessage());
        	}
        	else
        	{
        		throw e;
        	}
        }
        
        // Set the external data source name and the data source in the provided Pair
        if (ext != null)
        {
        	ext.setFirst(modelDatasourceName);
        	ext.setSecond (database);
        }
        
        return new Pair(dataSource, relation);
    }

    /**
     * 
     * @param node
     *            - The Relation node to bind.
     * @param environment
     *            - The planning environment.
     * @return - True if able to bind the node against the physical model.
     * @throws BindRelationNotFoundException
     */
    public static boolean queryPhysicalModel(IXQEQueryNode node, IPlanningEnvironment environment)
            throws BindRelationNotFoundException
    {

        SQLRelation relationNode = (SQLRelation)node;

        // If relation is a common table expression, replace it with the associated query block,
        // and then bind the query block's relations to the data source
        if(bindCommonTableExpression(relationNode)) 
        {
            return true; 
        }

        Pair ext = new Pair();
        Pair p = getDataSource(relationNode, environment, ext);
        IDataSource dataSource = (IDataSource)p.getFirst();
        IPhysicalTable relation = (IPhysicalTable)p.getSecond();
                                                   
        //Copy over properties from the physical table
        Map<String,Object> properties = new HashMap<String,Object>();
        Set<String> availableProperties = relation.getAvailableProperties();
        for (String property : availableProperties)
        {
			properties.put(property, relation.getProperty(property));
        }

        IExecutionEnvironment executionEnv = environment.getExecutionEnvironment();
        
        String apiType = (String)properties.get("APITYPE");
        // If the relation carries an API type, resolve the data source accordingly
        if (apiType != null)
        {
        	// Grab the model data source name and data source name from the Pair DS
        	String modelDatasourceName = (String)ext.getFirst();
            String database = (String)ext.getSecond();  
        	dataSource = SQLBinderUtil.resolveDataSource(executionEnv, dataSource, modelDatasourceName, database, apiType);
        }
        
        dataSource = MoserModuleUtil.promoteSQLRelationDSForFlint(dataSource, environment.getExecutionEnvironment());
       
        // Make sure we set the connection on the data source we just obtained
        ConnectionUtil.connect(executionEnv, dataSource);
        // Let's update our SQL Relation Query node with the information we received
        relationNode.setDataSource(dataSource);
        relationNode.setExternalName(relation.getExternalName());
        relationNode.setMetadataProperties(properties);

        // The schema from the metadata fills in only when the relation gave none and the metadata
        // value is non-empty.
        if(relationNode.getSchemaName() == null && relation.getSchemaName() != null && 
           relation.getSchemaName().length() > 0) {

            // Take the schema from the metadata when the relation did not specify one
            relationNode.setSchemaName(relation.getSchemaName());
        }
        
        SQLQueryItemList queryItems = getQueryItems(relationNode.getCatalogName(), relationNode.getSchemaName(), 
        		relationNode.getName(), relation, 
                SQLBinderUtil.determineCaseSensitivity(dataSource.getCapabilities()));
        // Under a range variable, items carry the range variable's name as table name instead of
        // the relation name.
        if (relationNode.getParent().getType() == SQLNodeTypeEnum.SQLRANGEVAR)
        {
            // Range variables need to have the queryitems carry the range variable name
            String name = ((SQLRangeVar)relationNode.getParent()).getName();
            for (SQLQueryItem queryItem : queryItems)
            {
                queryItem.setTableName(name);
            }
        }
        relationNode.setQueryItemList(queryItems);
        relationNode.setIndexes(relation.getIndexes());

        return true;
    }
	
    
    /**
     * Given a catalog name, schema name, table name, and the columns returned from the metadata API,
     * populate the query items
     * @param catalog
     * @param schema
     * @param tableName
     * @param relation
     * @param useUIColumnCaseSensitive
     * @return
     */
    private static SQLQueryItemList getQueryItems(String catalog, String schema, String tableName, IPhysicalTable relation, boolean useUIColumnCaseSensitive)
    {
        SQLQueryItemList queryItems = getQueryItems(catalog, schema, tableName, relation.getColumns(), useUIColumnCaseSensitive);
        if(relation.getIndexes() != null)
        {
            for(IPhysicalIndex index : relation.getIndexes())
            {
               List<String> columns = index.getColumns();
               // Only indexes with at most one column mark a column unique. A multi-column unique
               // index does not make any single column unique. An index with zero columns would
               // fail on get(0).
               if(index.isUnique() && columns.size() <= 1)
               {
                   // This relies on the indexed column name being present in the item list built
                   // from the table's columns.
                   SQLQueryItem queryItem = queryItems.getQueryItem(columns.get(0));
                   queryItem.setUnique(true);                   
               }
            }
        }
        return queryItems;
    }
    
    
    /**
     * Given a catalog name, schema name, table name, and column list populate the query items.  This method is recursive -- 
     * hence the non-public access modifier so we can support complex metadata.
     * @param catalog
     * @param schema
     * @param tableName
     * @param columns
     * @param useUIColumnCaseSensitive
     * @return
     */
    private static SQLQueryItemList getQueryItems(String catalog, String schema, String tableName, List<IPhysicalColumn> columns, boolean useUIColumnCaseSensitive)
    {
        SQLQueryItemList queryItems = new SQLQueryItemList(columns.size());                               
        for(int i = 0; i < columns.size(); i++)
        {
            SQLQueryItem itemDesc = new SQLQueryItem();
            IPhysicalColumn column = columns.get(i);
            // Every item gets source 0, and both the column and virtual column numbers equal the
            // position in the metadata column list.
            itemDesc.setSourceNo(0);
            itemDesc.setColumnNo(i);
            itemDesc.setVirtualColumnNo(i);
            itemDesc.setCatalogName(catalog);
            itemDesc.setSchemaName(schema);
            itemDesc.setTableName(tableName);
            itemDesc.setBaseTableName(tableName);
            itemDesc.setBaseColumnName(column.getName());
            itemDesc.setName(column.getName());
            itemDesc.setDataType(column.getDataType());
            itemDesc.setNullable(column.isNullable());
            itemDesc.setHidden(column.isHidden());
            // The same case-sensitivity flag, derived from the data source capabilities, applies
            // to every item, including nested attributes.
            itemDesc.setCaseSensitivity(useUIColumnCaseSensitive);
            if (column.hasChildMetadataObjects())
            {
                List<IMetadata> metadataObjects = column.getChildMetadataObjects();
                if (metadataObjects.size()>0)
                {
                    List<IPhysicalColumn> attributes = CollectionCast.downcast(metadataObjects, IMetadata.class, IPhysicalColumn.class);
                    // Child columns are turned into nested attribute items with no catalog, schema
                    // or table name. Their column numbers restart at 0 within each parent.
                    itemDesc.setAttributeList(getQueryItems(null, null, null, attributes, useUIColumnCaseSensitive));
                }
            }
            queryItems.add(itemDesc);
        }
        return queryItems;
    }

    private static boolean isMetadataCallbackEnabled( IXQEQueryNode node )
    {
        Governors governors = node.getGovernors();
        if ( governors == null )
        {
            // With no governors, metadata callbacks default to enabled.
            return true;
        }
        return governors.getMdCallback();
    }
    
    /**
     * Binds the relation to a matching common table expression of an enclosing WITH clause.
     * @param relationNode
     * @return true if a matching common table expression was found
     */
    private static boolean bindCommonTableExpression(SQLRelation relationNode)
    {
        // Walk up the AST looking for a WITH clause that contains the Common Table Expression
        // referenced by this Relation.

        IXQEQueryNode withSpec = relationNode.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);

        while(withSpec != null)
        {
            // Walk through the WITH clause's SQLQueryBlocks, looking for the one that matches
            // the Relation.

            int n = withSpec.getNumberChildren() - 1;

            // If the WITH clause contains the relation, then only look at query blocks
            // that are before or at this point in the WITH clause.
            for(int i = 0; i < n; i++)
            {
                if(relationNode.isAncestor(withSpec.getChild(i)))
                {
                    // Cap the scan at the block that contains this relation, so a relation only
                    // sees common table expressions declared before it or the one it sits in.
                    // Later blocks in the same WITH clause are out of scope for it.
                    n = i + 1;
                    break;
                }
            }

            for(int i = 0; i < n; i++)
            {
                SQLQueryBlock qBlock = (SQLQueryBlock)withSpec.getChild(i);
                if(qBlock.getName().equals(relationNode.getName()))
                {
                    SQLQueryItemList qItems = qBlock.getQueryItemList();

                    // If the Common Expression Table references itself, it is a recursive query
                    // and we need to set this information in the recursive query. To do this,
                    // the current UNION that we are processing for the recursive entry into the
                    // Common Expression Table is an edge in the queue that the queue name defines.
                    if(relationNode.isAncestor(qBlock))
                    {
                        // This assumes a recursive reference always sits under a set-operation
                        // node whose parent is a SQLQueryBlock. The parent cast would fail
                        // otherwise.
                        IXQEQueryNode setOp = relationNode.getAncestorOfType(
                                SQLNodeTypeEnum.SQLSETOPERATOR);
                        SQLQueryBlock setOpQueryBlock = (SQLQueryBlock)setOp.getParent();

                        // The queue name is the relation name plus the block's current reference
                        // count. For example, relation "cte" on a block referenced twice already
                        // gives "cte$2". Because the count is incremented afterwards, each
                        // reference gets a distinct name.
                        String queueName = String.format("%s$%s", relationNode.getName(),
                                qBlock.getReferenceCount());
                        setOpQueryBlock.setRecursive(true);
                        setOpQueryBlock.setQueueName(queueName);
                        relationNode.setRecursive(true);
                        relationNode.setQueueName(queueName);
                    }

                    // Finally, let's set the query item list on the relation node and set
                    // the associated data source.
                    relationNode.setQueryItemList(qItems.copy());
                    relationNode.setWithClauseQueryRef(true);
                    relationNode.setDataSource(qBlock.getDataSource());
                    qBlock.incrementReferenceCount();
                    return true;
                }
            }

            // If there is no match in this WITH clause, keep looking in the enclosing ones. The
            // innermost matching name wins.
            withSpec = withSpec.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
        }

        return false;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        // A node still needs binding only when it has no item list yet and is not the direct child
        // of a DATASET table function.
        boolean status = (( (SQLRelation) node).getQueryItemList() == null) 
        	&& (node.getParent().getType() != SQLNodeTypeEnum.SQLTABLEFUNCTION || ((SQLTableFunction) node.getParent()).getSubType() != SQLTableFunction.SubType.DATASET);
        if(status) 
        {
        	traceQueryCondition(status, "Relation has not been bound.", trace);
        }
        else
        {
        	traceQueryCondition(status, "Relation has been bound.", trace);
        }
        return status;
    }

}
