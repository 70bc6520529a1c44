package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfoCache;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapDyn;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Class containing information available and shared during the QueryEngine
 * planning.
 * 
 */
public class PlanningEnvironment
    extends BasePlanningEnvironment<RequestEnvironment, ExecutionEnvironment,MetadataConnection>
{
    // TODO put these somewhere else?
    /** Factory for OLAP decoration rules */
    private OLAPDecorationRulesFactory ruleFactory;
    /** Factory for creating edge elements */
    private EdgeElementFactory edgeElementFactory;
    
    private ParameterAccessCoordinator planningPAC = null;
    /** Creates and caches cube info */
    private MDXLevelInfoCache levelInfoCache = new MDXLevelInfoCache(this);
    
    /** Whether to perform various passes to validate entities like query calculations */
    private boolean validateExpressions = true;
    
    private HashMap<String, ParameterAccessCoordinator> planningPACForQuery = null;
    
    private LinkedList<MetadataConnection> metadataConnStack = new LinkedList<MetadataConnection>();
    
    /* When we are in single model mode, a single instance of MetadataConnectionContext
     * is used instead of a fresh instance for each query parse. Refer to
     * pushMetadataConnectionContext for the use of this field.
     */ 
    private MetadataConnectionContext defaultMetadataConnectionContext;
    
    private HashMap<String, MetadataConnection> metadataConnectionsForQuery = null;
    
    /** determines whether use old parser or v5 spec parser for parsing */
    private boolean readV5SpecFormat = true;
    

    public ParameterAccessCoordinator getPlanningPAC()
    {
        // Without multimodel enabled, or with no query connection pushed, the coordinator for the
        // default model path is used.
        if (planningPACForQuery == null) {
            return getPlanningPACModelPath();
        }

        if (metadataConnStack.isEmpty()) {
            return getPlanningPACModelPath();
        }
        
        // The most recently pushed connection decides which model's coordinator applies; a null
        // entry for an unregistered path falls back to the default model path coordinator.
        MetadataConnection topConnection = metadataConnStack.getLast();
        if (topConnection == null) {
            return getPlanningPACModelPath();
        }
        String metadataPath = topConnection.getModelName();
        return getPlanningPACMetadataPath(metadataPath);
    }    
    
    protected ParameterAccessCoordinator getPlanningPACModelPath()
    {
        // The default coordinator is built once and cached; setMetdataConnection clears it when
        // the default connection changes or is removed.
        if (planningPAC == null ) {
            MetadataConnection mc = super.getMetadataConnection();
            // When no connection is set but a model path is known, a connection is fetched through
            // MetadataService, reusing a cached one; with neither, the coordinator gets only the
            // dynamic map.
            if (mc == null && super.getModelPath() != null) {
                boolean forceMetadataRefresh = false;
                boolean reuseCachedConnection = true;
                boolean forceCMTrusted = false;
                boolean metadataRequest = getRequestEnvironment().isMetadataRequest();

                boolean[] connectionOptions = MetadataService.getConnectionOptions(forceCMTrusted, forceMetadataRefresh, metadataRequest );
                mc = MetadataService
                  .getInstance()
                  .getConnection(MetadataService
                                 .getProviderTypeFromModelPath( getRequestEnvironment().getModelType(), super.getModelPath()),
                                 super.getModelPath(),
                                 getExecutionEnvironment(),
                                 reuseCachedConnection,
                                 connectionOptions);            
            }
            planningPAC = createPAC(mc);
        }
        return planningPAC;
    }
    
    public ParameterAccessCoordinator getPlanningPACMetadataPath(String metadataPath) 
    {
        // This also covers a null path or one equal to the default model path, which share the
        // default coordinator.
        if (useMetadataConnectionFromQuerySet(metadataPath)) {
            // return the default if we are not in the multimodel scenario
            return  getPlanningPACModelPath();
        }

        // Only reached when multimodel is enabled, so planningPACForQuery is not null here.
        ParameterAccessCoordinator pac = planningPACForQuery.get(metadataPath);
        if (pac == null) {
            // either the model path is the default model path or it was not analyzed by the IQueryParser 
            if (super.getModelPath().equals(metadataPath)) {
                pac = getPlanningPACModelPath();
            }
            else {
                MetadataConnection mc = getMetadataConnectionMetadataPath(metadataPath);
                pac = createPAC(mc);               
            }
            // The coordinator is cached per metadata path, so later calls for the same path return
            // the same instance.
            planningPACForQuery.put(metadataPath,  pac);
        }
        return pac;      
    }
    
    /**
    * Create a parameter access coordinator for a specified metadata connection
    * 
    * @param mc
    * @return
    */
    protected ParameterAccessCoordinator createPAC(MetadataConnection mc)
    {
        ParameterAccessCoordinator pac = new ParameterAccessCoordinator();
        IParameterMaps modelPM = null;
        IParameterMaps modelQI = null;
        // Providers that throw UnsupportedOperationException for parameter maps are treated as
        // having none, leaving only the dynamic map.
        try{
              if( mc != null)
              {
                  modelPM = mc.getParameterMapsModel();
                  modelQI = mc.getQIParameterMapsModel();
              }
         }
         catch (UnsupportedOperationException e) {
           // tolerate meta providers which do not have these supported.
           modelPM = null;
           modelQI = null;
         }

         if( modelPM != null)
         {
             // The model map is added before the QI map; the order is the order in which they were
             // added to the coordinator.
             pac.addParameterMap(modelPM);
         }

         if( modelQI != null)
         {
             pac.addParameterMap(modelQI);
         }
        ParameterAccessCoordinator dynPAC = new ParameterAccessCoordinator();
        // Every coordinator gets its own dynamic map at the application admin default priority,
        // added as a nested coordinator after the model maps.
        ParameterMapDyn dynMAP = new ParameterMapDyn( IParameterMaps.EPRIORITY.APPL_ADMIN_DEFAULT.getKey());

        dynPAC.addParameterMap(dynMAP);
        pac.addParameterAccessCoordinator(dynPAC);

        return pac;
    }
    
    /**
     * The Content Manager name of the data source the MA query runs against (null when none is set).
     */
    public String getDataSourceName()
    {
        return dataSource == null ? null : dataSource.getCMDataSourceName();
    }

    public OLAPDecorationRulesFactory getRuleFactory()
    {
        return ruleFactory;
    }
    
    public void setRuleFactory(OLAPDecorationRulesFactory aRuleFactory)
    {
        ruleFactory = aRuleFactory;
    }
    
    public EdgeElementFactory getEdgeElementFactory()
    {
        return edgeElementFactory;
    }
    
    public void setEdgeElementFactory(EdgeElementFactory anEdgeElementFactory)
    {
        edgeElementFactory = anEdgeElementFactory;
    }
    
    public MDXLevelInfoCache getLevelInfoCache()
    {
        return levelInfoCache;
    }
    
    /**
     * Get the data source capabilities for the requested data source type
     * 
     * @param dsType
     * @return
     */
    public IDataSourceCapabilities getCapabilities(String dsType)
    {
        MetadataConnection mdConnection = getMetadataConnection();
        if (mdConnection != null) {

            List<IModelDataSource> modelDataSources = mdConnection.getModelDataSources();

            ExecutionEnvironment execEnv = getExecutionEnvironment();

            // For now, just consider the first multidimensional source in list
            for (IModelDataSource modelDS : modelDataSources) {
                // Only the first multidimensional source matching dsType, or the first of any kind
                // when dsType is null, is considered; later matches are never examined.
                if ((modelDS.isMultidimensional())
                    && (dsType == null || modelDS.getInterface().equals(dsType))) {
                    // Found a multidimensional source
                    IDataSource ds = execEnv.getOrAddDataSource(modelDS);

                    // Make sure data is initialized
                    IDataSourceCapabilities capabilities =
                        ProviderCapabilites.getInstance().getOrAddDatasourceCapabilities(ds);
                    // Null means capabilities are not loaded yet; the provider for the source type
                    // resolves them and they are read back from the data source.
                    if (capabilities == null) {
                        // Need to populate it
                        Locale locale = modelDS.getConnection().getContentLocale();

                        RequestEnvironment requestEnv = getRequestEnvironment();
                        ExecutionEnvironment executionEnv = requestEnv.getExecutionEnvironment();

                        IDataProvider provider =
                            ProviderManager.getInstance().getProvider(ds.getType());
                        provider.resolveDataSourceCapabilities(executionEnv, ds, locale);

                        capabilities = ds.getCapabilities();

                    }
                    return capabilities;
                }
            }
        }
        // Also returned when there is no connection or no matching multidimensional source.
        return null;

    }

    /**
     * Set the planning environment inactive
     * 
     */
    @Override
    public void setPlanningInactive()
    {
        super.setPlanningInactive();

        // Set null to reduce memory
        setRoot((IXQEQueryNode) null);
        edgeElementFactory = null;
        ruleFactory = null;
    }
    
    public void clearLevelInfoCache() {
        levelInfoCache.clearNestedCalcNodes();
    }

    /** Specify whether to perform various passes to validate query calculations etc */
    public void setValidateExpressions(boolean value) {
        validateExpressions = value;
    }
    
    /** Whether to perform various passes to validate query calculations etc */
    public boolean validateExpressions() {
        return validateExpressions;
    }
    
    public MetadataConnection getMetadataConnectionMetadataPath(String metadataPath)
    {
        if (useMetadataConnectionFromQuerySet(metadataPath)) {
            // return the default if we are not in the multimodel scenario
            return super.getMetadataConnection();
        }
        
        // Returns null for a path that was never registered through
        // addMetadataConnectionMetadataPath.
        return metadataConnectionsForQuery.get(metadataPath);
    }
    
    public void addMetadataConnectionMetadataPath(String metadataPath, MetadataConnection mc)
    {
        if (metadataConnectionsForQuery != null) {
            MetadataConnection exist = metadataConnectionsForQuery.get(metadataPath);
            // The first connection registered for a path wins; later ones for the same path are
            // ignored. Nothing is stored until enableMultiModelForQuery has run.
            if (exist == null) {
                metadataConnectionsForQuery.put(metadataPath,  mc);    
            }
        }
    }
    
    public void enableMultiModelForQuery()
    {
        // Both maps must exist for multimodel to count as enabled; calling this again keeps the
        // existing entries.
        if (metadataConnectionsForQuery == null) {
            metadataConnectionsForQuery = new HashMap<String, MetadataConnection>();    
        }
        
        if (planningPACForQuery == null) {
            planningPACForQuery = new HashMap<String, ParameterAccessCoordinator>();
        }          
    }
    
    public boolean isMultiModelForQueryEnabled()
    {
        return ((metadataConnectionsForQuery != null) && (planningPACForQuery != null));
    }
    
    public boolean isMultimodelCase() {
        if (isMultiModelForQueryEnabled()) {
            return true;
        }
        
        // A V5QuerySet root with an orgModelPath property means there is both a base
        // model and an org model path, so this is a multimodel case
        if (getRoot() != null) {
            // Type 101002 is checked before the cast to V5QuerySet.
            if (getRoot().getType() == V5NodeTypeEnum.QUERYSET) {
              if (((V5QuerySet)getRoot()).getPropertyValue("orgModelPath") != null) {
                    return true;
              }
            }
        }
        return false;
    }   
    
    @Override
    public String getModelPath() {
        if (!isMultiModelForQueryEnabled()) {
            return super.getModelPath();
        }
        
        // otherwise return the model path from the metadata connection at the top of stack
        return getMetadataConnection().getModelName();
    }
    
    @Override
    public MetadataConnection getMetadataConnection() {
        if (metadataConnectionsForQuery == null) {
            // this is the top level connection
            return super.getMetadataConnection();
        }
        else {
            if (metadataConnStack.isEmpty()) {
                // we expect to see the metadata stack always set since we are always
                // pushing the metadata context with each parse of a query
                // However continue by returning the top level connection
                return super.getMetadataConnection();                
            }
            else {
                // return the connection at the top of the stack
                return metadataConnStack.getLast();
            }
        }
    }
    
    // TODO We should be removing the model name as part of the metadata connection interface        
    @Override
    public void setMetdataConnection(IMetadataConnection mc) {
        if (mc == null) {
            // Clearing the connection also clears the shared default context and the cached
            // default coordinator.
            super.setMetdataConnection(mc);
            if (defaultMetadataConnectionContext != null) {
                defaultMetadataConnectionContext.setMetadataConnection(null);
            }
            planningPAC = null;
            return; 
        }
        
        
        MetadataConnection conn = (MetadataConnection) mc;
        String metadataPath = conn.getModelName(); 

        // the metadata connection context corresponding to the default model path
        // is set here
        if (useMetadataConnectionFromQuerySet(metadataPath)) {
            // The cached coordinator is dropped only when the connection actually changes, so
            // resetting the same connection keeps it.
            if (getMetadataConnection() != mc) {
               super.setMetdataConnection(mc);
               planningPAC = null;
            }
            
            if (defaultMetadataConnectionContext != null) {
                defaultMetadataConnectionContext.setMetadataConnection(conn);          
            }
        }
        else {
            // A connection for a non-default model is only registered for its path; it does not
            // replace the default connection.
            addMetadataConnectionMetadataPath(metadataPath,  conn);  
        }
    }
    
    public void popMetadataConnectionContext()
    {
        // Must pair with a push that added to the stack; pushes in non-multimodel mode add
        // nothing, and removeLast on an empty LinkedList throws NoSuchElementException.
        metadataConnStack.removeLast();
    }
    
    public MetadataConnectionContext pushMetadataConnectionContext(V5Query v5Query)
    {
        if (isMultiModelForQueryEnabled() && v5Query != null) {
            return pushMetadataConnectionContext(v5Query.getMetadataPath());
        }
        return null;
    }
    
    public MetadataConnectionContext pushMetadataConnectionContext(String metadataPath)
    {
        // Without multimodel nothing is pushed, so the caller must not pop for this context.
        if (metadataConnectionsForQuery == null) {
            // if the multimodel for query case is not being handled, then return the
            // shared default metadata connection context without pushing anything;
            // this avoids object creation on every call to pushMetadataConnectionContext
            if (defaultMetadataConnectionContext == null) {
                defaultMetadataConnectionContext = new MetadataConnectionContext(this, super.getMetadataConnection(), false);
            }
            
            return defaultMetadataConnectionContext;
        }      
        
        MetadataConnection mc = null;
        if (useMetadataConnectionFromQuerySet(metadataPath)) {
            mc = super.getMetadataConnection();
            // pushMetadataConnectionContext may be called before the default
            // context has been created; create it here
            if (defaultMetadataConnectionContext == null) {
                // The default context is created here so that setMetdataConnection can later
                // update it for the default model.
                defaultMetadataConnectionContext = new MetadataConnectionContext(this, mc, false);
            }
        } else {
            // just one level supported here
            mc = getMetadataConnectionMetadataPath(metadataPath);
        } 
        
        // The connection, possibly null for an unregistered path, is pushed so
        // getMetadataConnection and getPlanningPAC use it until the matching pop.
        metadataConnStack.addLast(mc);
        return new MetadataConnectionContext(this, mc, true);
    }
    
    /**
    * Returns true if we don't have multimodel or the metadata path is equal
    * to the default model path.
    * 
    * @param metadataPath
    * @return
    */
    protected boolean useMetadataConnectionFromQuerySet(String metadataPath)
    {
        // True whenever either multimodel map is missing, the path is null, or it equals the base
        // model path; callers then use the default connection and coordinator.
        return (metadataConnectionsForQuery == null) || (planningPACForQuery == null) 
                || metadataPath == null || metadataPath.equals(super.getModelPath());
    }
    
    /**
     * 
     *  API to enable reading query specs in V5 format.
     */
     public void enableReadV5SpecFormat()
     {
         this.readV5SpecFormat = true;
     }
     
     /**
      * 
      *  API to enable reading query specs in old format.
      */
      public void disableReadV5SpecFormat()
      {
          this.readV5SpecFormat = false;
      }
      
      /**
       * 
       * Method to check whether current query parsing is in v5 format.
       * 
       * @return boolean
       */
       public boolean isReadV5SpecFormat()
       {
           return this.readV5SpecFormat;
       }
   }
