package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.symboltable.ISymbolTable;
import com.norbevia.xqe.util.symboltable.SymbolTableForModel;
import com.norbevia.xqe.util.symboltable.SymbolTableStack;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqeqte.QTEAbstractPlanningEnvironment;
import com.norbevia.xqeqte.QTEPlanningEnvironment;
import com.norbevia.xqeqte.QTEQueryNode;

import java.io.IOException;
import java.io.Writer;

/**
 * Planning state for one request at a time: setPlanningActive binds a request environment and
 * setPlanningInactive closes the planning log and drops the request environment and node index, so
 * one instance can be reused across requests.
 */
public class BasePlanningEnvironment<

 R extends IRequestEnvironment, 
 
 E extends IExecutionEnvironment,  
 
 M extends IMetadataConnection>
 extends QTEAbstractPlanningEnvironment<IXQEQueryNode> 
 implements IPlanningEnvironment
{
 
   /**
    * Guards setTreeHasBeenModified; only true between setPlanningActive and setPlanningInactive.
    */
   private boolean planningActive = false;
   
   /**
    * Created lazily by getNodeIndex or recordNodeType and dropped by clearNodeIndex, so a null
    * value just means no node has been recorded since the last reset.
    */
   private XQENodeIndex nodeIndex = null;
      
   private R requestEnv;
    
   /** Requests this factory to create query nodes for us. */
   private XQENodeFactory nodeFactory;
   
    private Writer curTraceWriter;
    /** The trace writer saved by saveCurrentTraceWriter */
    private Writer savedTraceWriter;
    
    protected M metadataConnection;
    
    protected IModelDataSource dataSource;
    
    protected Boolean useLocalQueryProcessing = Boolean.FALSE;
      
    protected Writer logWriter = null;

    protected String defaultSchema;
    
    /** Trace object for generating diagnostic traces */
    protected XQETrace mTrace = null;
    
    private String cubeName; 
    
    private SymbolTableStack symbolTableStack=null;

    /** Current query planning mode */
    private QTEPlanningEnvironment.PlanningMode planningMode = QTEPlanningEnvironment.PlanningMode.None;

    private PersistentQueryPlan queryPlan = new PersistentQueryPlan(); 
    
    /**
     * The stack starts with one model symbol table bound to this environment, so name lookups work
     * before any caller pushes a table.
     */
    public BasePlanningEnvironment()
    {
    
      nodeIndex = null;
      // Runs before the symbol table stack is built; it only reads configuration and does not
      // touch that stack.
      loadQueryLineageTrackingConfiguration();
      
      symbolTableStack = new SymbolTableStack();
      symbolTableStack.push(new SymbolTableForModel(this)); 

    }
    
    /**
     * set the per request trace object to collect diagnostics
     * @param trace built up trace object
     */   
    public void setTrace(XQETrace trace)
    {
        mTrace = trace;
    }
        
    /**
     * @return trace object for the current request
     */
    public XQETrace getTrace()
    {
        return mTrace;
    }
    
    public XQENodeIndex getNodeIndex()
    {
        if ( null == nodeIndex ) 
        {
            nodeIndex = new XQENodeIndex();
        }
        return nodeIndex;
    }
    
    public void clearNodeIndex()
    {
        nodeIndex = null;
    }
    
    /**
     * Tree changes are rejected while a request environment is bound but planning is inactive;
     * with no request environment bound the call is always passed through.
     */
    public void setTreeHasBeenModified()
    {
        if (!planningActive && getRequestEnvironment() != null) 
        {
            throw new XQERuntimeException (XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "setTreeHasBeenModified on inactive planning environment");
        }        
        super.setTreeHasBeenModified();
    }
    
    public boolean getUseLocalQueryProcessing()
    {
        // Unboxes the field, so setting it to null makes this throw a NullPointerException.
        return useLocalQueryProcessing;
    }
    
    /**
     * Callers must pair this with an earlier pushSymbolTable; popping the base model table leaves
     * name binding without a model scope.
     */
    public ISymbolTable popSymbolTable()
    {
      return symbolTableStack.pop();
    }
    
    public void pushSymbolTable(ISymbolTable symboltable)
    {
      symbolTableStack.push(symboltable);
    }
    
    /* 
     * return the symbol table stack 
     * 
     */
    public SymbolTableStack getSymbolTableStack ()
    {
      return symbolTableStack;
    }
    
    /**
     * Resolves the name through the stacked symbol tables, as implemented by SymbolTableStack.get.
     */
    public IMetadata bindMetadataReference(final String localName) {
		return symbolTableStack.get(localName);
	}

    public void setUseLocalQueryProcessing ( Boolean value )
    {
        useLocalQueryProcessing = value;
    }
   
    public void setNodeFactory(XQENodeFactory theNodeFactory)
    {
        this.nodeFactory = theNodeFactory;
    }
    
    public XQENodeFactory getNodeFactory()
    {
        return this.nodeFactory;
    }
    
    public IXQEQueryNode getRoot()
    {
        return super.getRoot();
    }
    
    /**
     * Requires a bound request environment; with none bound this throws a NullPointerException.
     */
    public int getRandomSeed()
    {
        return requestEnv.getRandomSeed();
    }    

    public String getNodeTypeName (int type)
    {
    	return getNodeFactory().getNodeTypeName(type);
    }

    private void setRequestEnvironment(R env)
    {
        this.requestEnv = env;
    }
    
    @SuppressWarnings("unchecked")
	public R getRequestEnvironment()
    {
    	return this.requestEnv;
    }
    
    /**
     * The cast is unchecked, so a request environment returning another IExecutionEnvironment type
     * fails only where the caller uses the result as E.
     */
    @SuppressWarnings("unchecked")
	public E getExecutionEnvironment()    
    {
        E executionEnvironment = null;
        // Returns null outside planning, when no request environment is bound.
        if ( null != requestEnv ) 
        {
            executionEnvironment = (E) requestEnv.getExecutionEnvironment();
        }
 
        return executionEnvironment;
    }
    
    public MultiRequestContext getMultiRequestContext( )
    {
        IExecutionEnvironment  execEnv = getExecutionEnvironment( );
        if ( null != execEnv )
        {
            return execEnv.getMultiRequestContext();
        }
        
        return null;
    }

    public ResponseMessageFolder getResponseMessageFolder()
    {
        // Unlike getExecutionEnvironment this does not check for a null request environment and
        // throws outside planning.
        return getRequestEnvironment().getResponseMessageFolder();
    }
    
    public M getMetadataConnection()
    {
        return metadataConnection;
    }
    
    /**
     * The cast to M is unchecked and takes any connection type.
     */
    @SuppressWarnings("unchecked")
	public <M1 extends IMetadataConnection> void setMetdataConnection(M1 theMetadataConnection)
    {
        this.metadataConnection = (M)theMetadataConnection;
        
        // Binding a name to the table that defines it is turned off for MoserMetadataConnection
        // only, and is never turned back on when another connection is set later.
        if( metadataConnection instanceof MoserMetadataConnection )
        {
          this.symbolTableStack.setAllowBindToSelf(false);
        }
    }

    /**
     * set the data source containing the metadata
     * @param theDataSource - datasource containing the metadata
     */
    public void setMADataSource(IModelDataSource theDataSource)
    {
        dataSource = theDataSource;
    }
    
    /**
     * @return the datasource containing the metadata
     */
    public IModelDataSource getMADataSource()
    {
        return dataSource;
    }
    
    /** 
     * This returns whether or not query lineage tracking is enabled
     * Returns true if enabled in the configuration and the request environment indicates
     * that we are doing Validations on the request; false otherwise.
     */
    public boolean getQueryLineageTrackingEnabled() 
    {
        boolean enabledInConfig = mQueryLineageEnabledInConfig;
        if (!enabledInConfig)
        {
            return false;
        }
        
        IRequestEnvironment reqEnv = this.getRequestEnvironment();
        
        if (reqEnv == null)
        {
            return false;
        }
        
        return reqEnv.isValidateRequest();
                    
    }
    
    
/**
 * Enabling lock node planning twice is an error; the existing mode is switched off before throwing
 * so the environment is not left locked.
 */
public void enableLockNodeQueryPlanning (int theLockNodeType)
    {
        if (super.isLockNodeQueryPlanningEnabled())
        {
            this.disableLockNodeQueryPlanning();
            throw new TransformationEngineException(
                    XQEMessageKeys.QTE_LockedNodeModeAlreadyEnabled,
                    this.getNodeFactory().getNodeTypeName(this.getLockNodeType()));
        }
                
        super.enableLockNodeQueryPlanning(theLockNodeType);                
    }
            
  /** 
   * Open the log file 
   */ 
  public XQETrace openPlanningLog(IRequestEnvironment reqEnv) 
  { 
      // The writer may be null; the returned trace is installed either way, and without a writer
      // it has no stream and the current trace writer is left as it was.
      logWriter = TraceLogManager.getInstance().createPlanningTraceWriter( reqEnv ); 
      XQETrace trace = new XQETrace();
      if (logWriter != null)
      { 
          // Robust Reporting 
          trace.addStream(logWriter);
          setCurrentTraceWriter(logWriter); 
      }
      setTrace(trace);
      return trace;
  } 
  
  /* 
   * close the log file 
   */ 
  public void closePlanningLog() { 
     // logWriter is not reset after closing, so a later call closes the same writer again.
     if (logWriter != null) { 
		  try { 
             logWriter.close(); 
         } 
         catch(IOException ioe) { 
             // IOException is rethrown unchecked, so setPlanningInactive stops before clearing the
             // request environment and node index.
             throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ioe); 
         } 
     } 
  } 
  
  public void determineJDBCTraceFileName(IRequestEnvironment reqEnv)
  {
      reqEnv.setJDBCTraceFileName(TraceLogManager.getInstance().createJDBCTraceWriter(reqEnv));
  }
  
    /**
     * Set the Current Trace Writer
     * @param writer
     */
    public void setCurrentTraceWriter(Writer writer)
    {
        curTraceWriter = writer;
    }
    
    /**
     * Get the Current Trace Writer
     */
    public Writer getCurrentTraceWriter()
    {
        return curTraceWriter;
    }
    
    /**
     * Save the current trace writer so that it can be restored
     */
    public void saveCurrentTraceWriter()
    {
        // Keeps only one saved writer; each call overwrites the previous one.
        savedTraceWriter = curTraceWriter;
    }
    
    
    /**
     * Return the saved trace writer
     */
    public Writer getSavedTraceWriter()
    {
        return savedTraceWriter;
    }
    
  /** 
   * Mark this environment as active for planning.
   */ 
  public <R1 extends IRequestEnvironment> void setPlanningActive(R1 reqEnv) { 
      planningActive = true;
      // Unchecked cast; a request environment of another type fails only where it is used as R.
      this.requestEnv = (R)reqEnv;
  } 
  
  /** 
   * Mark this environment as inactive for planning. 
   */ 
  public void setPlanningInactive() { 
      // Order matters: the log is closed while the request environment is still bound, and the
      // node index is dropped last.
      planningActive = false;
      
      closePlanningLog();
      setRequestEnvironment(null);
      this.clearNodeIndex(); 
  }
  
  
  /** 
   * @return The model path for the current request.
   */ 
  public String getModelPath() { 
      // Throws a NullPointerException outside planning, when no request environment is bound.
      return getRequestEnvironment().getModelPath();
  } 
  
  public void initializePlanning () {};
  
  public void finalizePlanning() {};
  
  /** 
   * @return the default schema name for the current request
   */ 
  public String getDefaultSchema()
  {
      return this.defaultSchema;
  }
  
  /** 
   * set the default schema for the current request
   */ 
  public void setDefaultSchema(String schema)
  {
     this.defaultSchema = schema;
  }

  /** This adds a datasource entry to the root query set, if the root is a query set
   * @param ds information about a datasource referenced in this cube 
   */
  public void addDataSource(IDataSource ds)
  {
      V5QuerySet rootQuerySet = null;
      // Only a root of node type 101002 is cast to V5QuerySet; for any other root the data source
      // is not recorded. A null root throws.
      if (getRoot().getType() == V5NodeTypeEnum.QUERYSET)
      {
          rootQuerySet = (V5QuerySet) getRoot();
          rootQuerySet.addDataSource(ds);
      }  
  }  
  
  /** 
   *  Reads from the configuration whether query lineage tracking is enabled; 
   *  the setting is only loaded if it has not been loaded yet.
   */
  private void loadQueryLineageTrackingConfiguration() 
  {          
      
      // Loaded once; a missing configuration turns tracking off, and the property defaults to true
      // when absent.
      if (mQueryLineageEnabledInConfig == null)
      {
          XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
                                                    
          if (configuration != null)
          {
              mQueryLineageEnabledInConfig = configuration.getBooleanProperty (
                      "queryPlanning.queryLineage.tracking[@enabled]", 
                      true); 
          }
          else
          {
              mQueryLineageEnabledInConfig = Boolean.FALSE;
          }            
          
      }        
    
  }
    
    
    public QTEQueryNode deepCopyNodeNonIndexed( QTEQueryNode node )
    {
       return this.getNodeFactory().deepCopyNodeNonIndexed(node);
    }
        
    private int contextNo;
    public int incrementAndGetContextNo()
    {
        // Pre-increment, so the first number returned is 1; the counter is never reset.
        return ++contextNo;
    }  
    
    public boolean isBigSQL()
    {
        return false;
    }
    
    public void setCubeName( String name )
    {
        this.cubeName = name;
    }
    
    public String getCubeName()
    {
        return this.cubeName;
    }

    /**
     * @return the current query planning mode 
     */
    @Override
    public QTEPlanningEnvironment.PlanningMode getPlanningMode ()
    {
        return this.planningMode;
    }
    
    /**
     * Set the current query planning mode 
     */
    public void setPlanningMode (QTEPlanningEnvironment.PlanningMode mode)
    {
        this.planningMode = mode;
    }
        
    public PersistentQueryPlan getQueryPlan()
    {
        return queryPlan;
    }
 
    @Override
    public void recordNodeType (IXQEQueryNode node)
    {
        // Same lazy creation as getNodeIndex, so recording a node after clearNodeIndex starts a
        // fresh index.
        if (null == nodeIndex) 
        {
            nodeIndex = new XQENodeIndex ();
        }
        nodeIndex.recordNodeType(node);
    }
   }
