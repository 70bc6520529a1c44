package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.util.IIdentifiable;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.ast.XQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQEUberNodeFactory;
import com.ibm.cognos.aurora.core.expert.bibusservice.RequestEnvironment;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;
import com.ibm.norbevia.aurora.core.expert.context.ExecutionEnvironmentContext;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQESAXReaderPool;

import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Builds query plans: sets up a request and planning environment, builds the query tree from a
 * node or an XML request, and runs the inference engine's transformations on it. The static
 * helpers decide which trace levels apply from the trace bit mask and the configuration.
 */
public final class QueryEngine
{
    /**
    * A string that contains the service name used by QueryEngine.
    */
    public final static String SERVICE_NAME = "XQE";
    
    

    /**
     * Controls if iterator profiling is enabled during execution. The default value is true.
     */
    public final static String XML_ELEMENT_ITERATOR_PROFILING_ENABLED = "queryExecution.iteratorProfiling[@enabled]";

    /**
     * Runtree execution tracing is off unless the configuration turns it on, while the runtree
     * itself is traced by default.
     */
    private static final Boolean RUNTREE_EXECUTION_ENABLED_DEFAULT = false;
    private static final Boolean RUNTREE_ENABLED_DEFAULT = true;

    private static final String RUNTREE_EXECUTION_ENABLED	= "queryExecution.traceLevels.runTreeExecution[@enabled]";

    private static final String RUNTREE_ENABLED				= "queryExecution.traceLevels.runTree[@enabled]";
    
    private static final String XML_TREE_AFTER_TRANSFORMATION = "queryPlanning.dumpTreeAfterTransformation[@enabled]";

    public static final boolean REGISTER_RSAPIDATASET_INSTANCES = true;

    private final EnvironmentFactory baseEnvironmentFactory;

    private final InferenceEngine inferenceEngine;

    /**
    * Constructor
    */
    public QueryEngine( AbstractRuleLibraryManager rlm )
    {
        baseEnvironmentFactory = new EnvironmentFactory();
        inferenceEngine = new InferenceEngine( rlm );
    }

    public void dispose(){}

    /**
     * Bit 0x80 (128) is the same level that addQueryExecutionTraceLevels adds when the runTree
     * setting is on. A null trace counts as disabled.
     */
    public static boolean isRuntreeLoggingEnabled( XQETrace trace )
    {
        // 0x80: runtree trace level
        return trace != null && ( trace.getTraceLevel() & 0x80 ) != 0;
    }

    /**
     * Bit 0x800 (2048) matches the level added for the runTreeExecution setting.
     */
    public static boolean isRuntreeExecutionLoggingEnabled( XQETrace trace )
    {
        // 0x800: runtree execution trace level
        return trace != null && ( trace.getTraceLevel() & 0x800 ) != 0;
    }

    /**
     * Only request-level execution tracing is checked here. The runTree configuration setting is
     * applied through addQueryExecutionTraceLevels instead.
     */
    public static boolean isRuntreeEnabled( RequestEnvironment reqEnv )
    {
        return QueryEngineLoggingUtils.isExecutionTraceEnabled( reqEnv );
    }

    public static boolean isExecutionLoggingEnabled( XQETrace trace )
    {
        // 0x200: execution trace level
        return trace != null && ( trace.getTraceLevel() & 0x200 ) != 0;
    }

    /**
     * Both conditions must hold: execution tracing must be on for the request, and the
     * runTreeExecution setting must be enabled (default false).
     */
    public static boolean isExecutionLoggingEnabled( RequestEnvironment reqEnv )
    {
        // Execution tracing is off, don't log execution loggers.
        if ( !QueryEngineLoggingUtils.isExecutionTraceEnabled( reqEnv ) )
        {
            return false;
        }

        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration( ServiceEnumeration.AURORA );
        return config.getBooleanProperty( QueryEngine.RUNTREE_EXECUTION_ENABLED, RUNTREE_EXECUTION_ENABLED_DEFAULT );
    }

    /**
     * Profiling needs both execution bit 0x200 (512) and profiling bit 0x400 (1024). With only
     * 0x400 set, it stays off.
     */
    public static boolean isProfilingEnabled( XQETrace trace )
    {
        // 0x400: execution profiling trace level
        return trace != null && QueryEngine.isExecutionLoggingEnabled( trace )
            && ( trace.getTraceLevel() & 0x400 ) != 0;
    }

    /**
     * The configuration is looked up before the early return, but it is only used once execution
     * tracing is on for the request.
     */
    public static boolean isProfilingEnabled( RequestEnvironment reqEnvironment )
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance()
            .getConfiguration( ServiceEnumeration.AURORA );
    
        // Execution tracing is off, don't log execution loggers.
        if ( !QueryEngineLoggingUtils.isExecutionTraceEnabled( reqEnvironment ) )
        {
            return false;
        }

        return configuration.getBooleanProperty( QueryEngine.XML_ELEMENT_ITERATOR_PROFILING_ENABLED, true );
    }

    /**
     * Adds the query execution trace levels enabled in the configuration, if execution tracing is enabled.
     * 
     * @param trace
     *            The query execution trace into which the trace levels will be applied.
     */
    public void addQueryExecutionTraceLevels( XQETrace trace , RequestEnvironment reqEnv)
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.AURORA);

        // Execution tracing is off, don't log execution loggers.
        if ( !QueryEngineLoggingUtils.isExecutionTraceEnabled( reqEnv ) )
        {
            return;
        }

        // execution trace level
        trace.addTraceLevel( 512 );
        
        if ( configuration.getBooleanProperty( QueryEngine.XML_ELEMENT_ITERATOR_PROFILING_ENABLED, true ) )
        {
            // execution profiling trace level
            trace.addTraceLevel( 1024 );
        }

        if ( configuration.getBooleanProperty( QueryEngine.RUNTREE_ENABLED, RUNTREE_ENABLED_DEFAULT ) )
        {
            // runtree trace level
            trace.addTraceLevel( 128 );
        }

        if ( configuration.getBooleanProperty( QueryEngine.RUNTREE_EXECUTION_ENABLED, RUNTREE_EXECUTION_ENABLED_DEFAULT ) )
        {
            // runtree execution trace level
            trace.addTraceLevel( 2048 );
        }
    }

    /**
     * Fills in only what is missing, so an execution environment or factory already on the request
     * is kept. Calling this twice does no harm.
     */
    public void configureRequestEnvironment( RequestEnvironment requestEnvironment )
    {
        // create our execution environment
        ExecutionEnvironment executionEnvironment = requestEnvironment.getExecutionEnvironment();
        if ( null == executionEnvironment )
        {
            ExecutionEnvironment newExecutionEnvironment = createExecutionEnvironment();

            // The link is set in both directions before the environment is attached, so the new
            // environment can reach its request.
            newExecutionEnvironment.setRequestEnvironment( requestEnvironment );

            requestEnvironment.setExecutionEnvironment( newExecutionEnvironment );
        }

        if ( requestEnvironment.getEnvFactory() == null )
        {
            requestEnvironment.setEnvFactory( this.baseEnvironmentFactory );
        }
    }

    private ExecutionEnvironment createExecutionEnvironment()
    {
        ExecutionEnvironment executionEnvironment = new ExecutionEnvironment();
        return executionEnvironment;
    }

    public void releaseSessionContext( RequestEnvironment reqEnv )
    {}

    public void releaseSessionContext( String sessionContextID )
    {}

    public EnvironmentFactory getBaseEnvironmentFactory()
    {
        return baseEnvironmentFactory;
    }

    public IXQEQueryNode planQuery(
        IEnvironmentFactory environmentFactory,
        IAssociativeModel associativeModel,
        IIdentifiable dataSource,
        Class<? extends XQENodeFactory> nodeFactoryClass,
        Reader inputReader
    ) throws Exception
    {
        // The reader-only overload passes a null tree.
        return planQuery( environmentFactory, associativeModel, dataSource, nodeFactoryClass, null, inputReader );
    }

    /**
     * startingID is accepted but never passed on. This overload passes a null reader, so the tree
     * is always deep-copied.
     */
    public IXQEQueryNode planQuery(
        IEnvironmentFactory environmentFactory,
        IAssociativeModel associativeModel,
        IIdentifiable dataSource,
        Class<? extends XQENodeFactory> nodeFactoryClass,
        int startingID,
        IXQEQueryNode queryTree
    ) throws Exception
    {
        return planQuery( environmentFactory, associativeModel, dataSource, nodeFactoryClass, queryTree, null );
    }

    private IXQEQueryNode planQuery(
        IEnvironmentFactory environmentFactory,
        IAssociativeModel associativeModel,
        IIdentifiable dataSource,
        Class<? extends XQENodeFactory> nodeFactoryClass,
        IXQEQueryNode queryTree,
        Reader inputReader
    ) throws Exception
    {

        // At least one source is needed. If both are given, the request document wins and the
        // copied tree is ignored as the root.
        if ( queryTree == null && inputReader == null ) { throw new IllegalStateException(); }

        // Convert the input Reader into a more usable Document (hierarchical) data structure.
        Document requestDocument = null;

        if ( inputReader != null )
        {
            requestDocument = readInputRequest( inputReader );
        }

        // Create a RequestEnvironment.
        RequestEnvironment requestEnvironment = new RequestEnvironment();
        String id = "AURORA_";
        // Every plan gets the same fixed request ID, and the id local is not used.
        requestEnvironment.setRequestID("AURORA_");

        configureRequestEnvironment( requestEnvironment );
        // The context is entered before planning and is always exited by the outer finally, even
        // when setup or a transformation throws.
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(requestEnvironment.getExecutionEnvironment());

        try
        {
            PlanningEnvironment env = null;
            // The inner finally closes the planning log before the context is exited. env stays
            // null if setupEnvironment throws, so nothing is closed then.
            try{
                env = setupEnvironment( requestEnvironment, environmentFactory, nodeFactoryClass, true);

                // set the model for the environment
                if(null != associativeModel ) env.setModel(dataSource, associativeModel);

                XQENodeFactory     nodeFactory = env.getNodeFactory();
                IXQEQueryNode querySpec = null;

                if ( null != queryTree )
                {
                    // The tree is deep-copied into this environment's node index, so
                    // transformations never change the caller's tree.
                    querySpec = nodeFactory.deepCopyNodeIndexed( queryTree );
                }

                // Creates a tree beginning with the specified query specification, when possible.
                // Otherwise the tree is captured from the root element of the request document.
                if ( requestDocument == null )
                {
                    env.setRoot( querySpec );
                }
                else
                {
                    Element root = requestDocument.getRootElement();
    
                    // If the document has no root element, no root is set and transformations run
                    // on a null root.
                    if ( root != null )
                    {
                        String nodeName = root.getName();
                        IXQEQueryNode node = nodeFactory.createNode( nodeName );
                        // The node is indexed before capture, so the index has it before capture
                        // runs.
                        env.getNodeIndex().addNode( node );
                        ( (XQEQueryNode)node ).capture( env, root );
                        env.setRoot( node );
                    }
                }

                inferenceEngine.applyTransformations( env.getRoot(), env );

                return env.getRoot();
            }
            finally
            {
                if (null != env) env.closePlanningLog();
            }
        }
        finally
        {
            executionEnvironmentContext.exit();
        }
    }

    /**
     * Convenience method used to convert an input request represented by a Reader into a more usable Document
     * data structure.
     * 
     * @param reader
     *            The Reader containing the input request.
     * @throws Exception
     *             There was a problem generating the input document.
     * @return The Document which contains the input request.
     */
    private static Document readInputRequest( Reader reader ) throws Exception
    {

        // The reader is borrowed from a pool and always returned in finally, even when parsing
        // throws.
        SAXReader xmlReader = XQESAXReaderPool.getInstance().borrowReader();

        // Generate the tree using the reader passed in.
        try {
            return xmlReader.read( reader );
        } finally {
        	XQESAXReaderPool.getInstance().returnReader( xmlReader );
        }
    }

    /**
     * Creates a planning environment for the request, with its trace and a node factory built from the given class.
     * 
     * @param reqEnv
     * @param envFactory
     *            The factory to use, or null to use the request environment's factory.
     * @param nodeFactoryClass
     * @param openPlanLog
     *            If true, the planning log is opened and its trace levels are set from the configuration.
     * @return the new planning environment
     */
    public static PlanningEnvironment setupEnvironment(
        RequestEnvironment reqEnv,
        IEnvironmentFactory envFactory,
        Class<? extends XQENodeFactory> nodeFactoryClass,
        boolean openPlanLog
    )
    {
        PlanningEnvironment environment;
        // A null envFactory falls back to the request's factory, which configureRequestEnvironment
        // must have set already.
        if( envFactory == null ) {
            environment = reqEnv.getEnvFactory().createPlanningEnvironment();
        } else {
            environment = envFactory.createPlanningEnvironment();
        }

        XQETrace trace = null;

        if( openPlanLog ) {
            trace = environment.openPlanningLog( reqEnv );
            addTraceLevels( trace,  reqEnv );
        } else {
            // Without a planning log, a fresh trace is used, so no trace levels come from the
            // configuration.
            trace = new XQETrace();
        }
           
        XQEUberNodeFactory uberNodeFactory = new XQEUberNodeFactory();
        uberNodeFactory.setTrace( trace );
        uberNodeFactory.setPlanningEnvironment( environment );

        try
        {
            // Add the default node factory to uberNodeFactory.
            uberNodeFactory.addNodeFactory( nodeFactoryClass.newInstance() );

            // Create a new instance of node factory and set it to be the default planning node factory.
            XQENodeFactory aFactory = nodeFactoryClass.newInstance();
            uberNodeFactory.addNodeFactory( aFactory );
            uberNodeFactory.setNodeFactory( aFactory );
        }
        catch ( Exception ex )
        {
            throw XQERuntimeException.wrap( ex );
        }

        environment.setTrace( trace );
        environment.setNodeFactory( uberNodeFactory );

        // Mark planning as active for the request.
        environment.setPlanningActive( reqEnv );

        return environment;
    }

    /**
     * Planning levels: 1 is the base. 2, 4 and 64 are nested, so 4 needs 2 and 64 needs 4. Level 8
     * (tree after transformation, default true) is independent. With the defaults, planning
     * tracing on gives 1|8 = 9.
     */
    private static void addTraceLevels( XQETrace trace, RequestEnvironment reqEnv )
    {
        if ( trace == null ){ 
            return;
        }

        // Get the configuration to trace the query planning details
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.AURORA);
    
  
        // Planning tracing is off, then don't log any planning traces
        if ( !QueryEngineLoggingUtils.isPlanningTraceEnabled( reqEnv ) )
        {
            // Levels that were already present are cleared, so nothing planning-related is logged
            // when planning tracing is off.
            trace.resetTraceLevels();
            return;
        }
   
        // Trace the query planning process
        trace.addTraceLevel( 1 );


        // Trace why transformations are getting applied
        if ( configuration.getBooleanProperty( "queryPlanning.traceLevels.whyTransformationApplied[@enabled]", false ) )
        {
            trace.addTraceLevel( 2 );
            
            // Trace why transformations are not applied
            if ( configuration.getBooleanProperty( "queryPlanning.traceLevels.whyTransformationNotApplied[@enabled]", false ) )
            {
                trace.addTraceLevel( 4 );

                // Trace complex node properties
                if ( configuration.getBooleanProperty( "queryPlanning.traceLevels.complexNodeProperties[@enabled]", false  ) )
                {
                    trace.addTraceLevel( 64 );
                }
            }
        }

        // Trace the query repn after rewriting
        if ( configuration.getBooleanProperty( XML_TREE_AFTER_TRANSFORMATION, true  ) )
        {
            trace.addTraceLevel( 8 );
        }

    }
}
