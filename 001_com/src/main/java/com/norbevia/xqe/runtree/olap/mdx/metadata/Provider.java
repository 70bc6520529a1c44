/*
 * Provides the shared base for metadata providers that run MDX statements, keeping a registry of
 * one instance per provider class name and a per-instance cache of cubes keyed by catalog and
 * upper-cased cube name. runQuery drives a request: it sets up configuration, the service and a
 * request and execution environment, then calls generateRuntree to parse the statement and plan it
 * into an XMdxLocal tree, and executeRuntree to run that tree with tracing. It then checks SELECT
 * results against the configured cell limits, or wraps CREATE and DROP results into a DDLResult.
 * Subclasses supply connection, catalog and cube lookup, and the query strategy; caching, blocking
 * and preloading hooks have inert defaults.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXStatement;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.CubicsDimensionalResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCreate;
import com.norbevia.xqe.runtree.olap.mdx.XMdxDrop;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSelect;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.DDLResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Interpreter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ParseTreePrinter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Query;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SelectQuery;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Session;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Subclasses are created reflectively with a no-argument constructor, so each concrete provider
 * needs an accessible one or getProvider fails with InstantiationException or
 * IllegalAccessException.
 */
public abstract class Provider
{
	private static final String 		COMMA_SPACE 			= ", ";	 	//$NON-NLS-1$ 

	private static final String 		UTF_8 					= "UTF-8";	//$NON-NLS-1$ 
	private static final String 		PARSER 					= "parser : "; 						//$NON-NLS-1$ 
	private static final String			PRINTING_PARSE_TREE		= "Printing parse tree ..."; 		//$NON-NLS-1$ 
	private static final String			PROFILE					= "Profile";						//$NON-NLS-1$ 
	private static final String			PROVIDER_RUNQUERY		= "Provider.runQuery";				//$NON-NLS-1$ 

	/**
	 * runQuery checks the predicted cell count only when maxQueryCells is greater than this, so -1
	 * or lower turns the limit off, while 0 still rejects any result whose axis-size product is
	 * positive.
	 */
	public static final long 			MAXCELLS_LOW 			= -1;

	/**
	 * Starting value for both the plain and the non-empty cell limits of every new instance.
	 */
	public static final long 			DEFAULT_MAX_CELLS 		= 1000000;
	
	/**
	 * The non-empty limit is checked only when maxQueryNonEmptyCells is greater than this, but the
	 * overflow check on the result axes in runQuery still runs when the limit is off.
	 */
	public static final long 			MAXNONEMPTYCELLS_LOW 	= -1;

	/**
	 * Created on first use by getLogger and shared by all providers.
	 */
	private static XQELogger			mErrorLogger;

    /**
     * The cast means only Cube instances can be locked; another ICube implementation throws
     * ClassCastException.
     */
    public void lockCube(ICube cube){
        ((Cube) cube).lock();
    }

    public void unlockCube(ICube cube){
        ((Cube) cube).unlock();
    }

    /**
     * runQuery passes this value to getOrCreateRequestEnvironment, while the QueryContext given to
     * runQuery itself goes to the interpreter context and to generateRuntree.
     */
    public QueryContext getQueryContext(){
        return this.mQueryContext;
    }
    
    public void setQueryContext(QueryContext qc){
        this.mQueryContext = qc;
    }

    // The older names of the two accessors above (those the cube server's provider overrides).
    public QueryContext getInfoData(){ return getQueryContext(); }
    public void setInfoData(QueryContext qc){ setQueryContext(qc); }

	
	/**
	 * Because getProvider hands the same instance to every caller with the same class name,
	 * changing this limit changes it for all of them.
	 */
	private long				maxQueryCells			= DEFAULT_MAX_CELLS;
	
	private long				maxQueryNonEmptyCells		= DEFAULT_MAX_CELLS;

	public long getMaxQueryCells()
	{
		return maxQueryCells;
	}
	
	public void setMaxQueryCells(long maxQryCells)
	{
		maxQueryCells = maxQryCells;
	}

	public long getMaxQueryNonEmptyCells()
	{
		return maxQueryNonEmptyCells;
	}
	
	public void setMaxQueryNonEmptyCells(long maxQryNonEmptyCells)
	{
		maxQueryNonEmptyCells = maxQryNonEmptyCells;
	}
	
	/**
	 * Looks up the class-name registry under the class lock and builds an instance only on the
	 * first request for a name. Creation failures leave no entry, so a later call tries again. A
	 * missing class is reported with the name and an empty second argument, while construction
	 * failures join the name and exception text into one argument.
	 */
	public static synchronized Provider getProvider(String providerName)
		throws ProviderException
	{
		if (providerNameToProvider == null)
			providerNameToProvider = new HashMap<String, Provider>();
		if (providerNameToProvider.get(providerName) == null)
		{
			Class<?> providerClass;
			try
			{
				providerClass = Class.forName(providerName);
			}
			catch (ClassNotFoundException e)
			{
				throw new ProviderException("X99004", new String[] { providerName, "" }, e);
			}
			try
			{
				// The instance goes into the registry only after construction succeeds.
				Provider provider = (Provider) providerClass.newInstance();
				providerNameToProvider.put(providerName, provider);
			}
			catch (InstantiationException e)
			{
				throw new ProviderException(
					"X01504",
					new String[] { providerName + COMMA_SPACE + e.toString()},
					e);
			}
			catch (IllegalAccessException e)
			{
				throw new ProviderException(
					"X01504",
					new String[] { providerName + COMMA_SPACE + e.toString()},
					e);
			}
		}
		Provider provider = providerNameToProvider.get(providerName);
		
		return provider;
	}

	/**
	 * a Provider method that allows for a brand new provider instance.
	 * 
	 * repeated calls to getProvider(name) will return the same instance.
	 * 
	 * @param providerName
	 * @return a new provider instance
	 * @throws ProviderException
	 */
	public static synchronized Provider getNewProvider(String providerName) throws ProviderException 
	{
		// Uses the same reflection as getProvider but skips the registry, so the instance shares
		// no cube cache, properties, limits or query context with the cached one.
		Class<?>	providerClass;
		try
		{
			providerClass = Class.forName(providerName);
		}
		catch (ClassNotFoundException e)
		{
			throw new ProviderException("X99004", new String[] { providerName, "" }, e);
		}
		try
		{
			Provider provider = (Provider) providerClass.newInstance();
			return provider;
		}
		catch (InstantiationException e)
		{
			throw new ProviderException(
				"X01504",
				new String[] { providerName + COMMA_SPACE + e.toString()},
				e);
		}
		catch (IllegalAccessException e)
		{
			throw new ProviderException(
				"X01504",
				new String[] { providerName + COMMA_SPACE + e.toString()},
				e);
		}
	}

	public abstract void connect()
		throws ProviderException;
	       
	public abstract String[] getCatalogs()
		throws ProviderException;
		
	/**
	 * getCubes passes the value of the "Profile" property here.
	 */
	public abstract String[] getCubeNames(String profileName)
		throws ProviderException;
	
	/**
	 * Empty by default so that subclasses may override it.
	 */
	public void startRequest(QueryContext info)
	{
	}
	
	public void endRequest()
	{
	}
	
	/**
	 * Looks up the cube's catalog map by its catalog name and, if an entry is found under
	 * c.getName(), asks that map to remove the cube, so that getCube can go back to retrieveCube.
	 */
	public void refreshCube(Cube c)
	{
		OrderedMap<Cube> cubes = profileToCubes.get(c.getCatalogName());
		if (cubes != null)
		{
			Cube cube = cubes.get(c.getName());
			if (cube != null)
			{
				cubes.remove(c);
			}
		}		
	}
	
		/**
		 * Uses the "Profile" property as the catalog name; if the property was never set, null
		 * becomes the catalog key.
		 */
		public Cube getCube(String cubeName)
		throws ProviderException
	{
		return getCube(getProperty(PROFILE), cubeName);
	}

	/**
	 * Two-level cache: catalog name to a map of cube names to cubes. The catalog map is created on
	 * first use, and retrieveCube is called only on a miss.
	 */
	public Cube getCube(String catalogName, String cubeName)
		throws ProviderException
	{
		OrderedMap<Cube> cubes = profileToCubes.get(catalogName);
		if (cubes == null)
		{
			cubes = new OrderedMap<Cube>();
			profileToCubes.put(catalogName, cubes);
		}
		// Upper-casing makes lookups case-insensitive, so "Sales" and "SALES" share one entry, and
		// retrieveCube always receives the upper-cased name.
		cubeName = cubeName.toUpperCase();
		Cube c = cubes.get(cubeName);
		if (c == null)
		{
			c = retrieveCube(catalogName, cubeName);
			cubes.put(cubeName, c);
		}
		return c;
	}
	
	/**
	 * Called by getCube with the catalog as given and the cube name already upper-cased; the
	 * result is cached under that upper-cased name.
	 */
	public abstract Cube retrieveCube(String catalogName, String cubeName)
		throws ProviderException;	
	
	public abstract QueryStrategy getQueryStrategy();
	
	/**
	 * By default we return the common Query Strategy.
	 * This method can be used by Providers that have a strategy specific
	 * to each cube.
	 * @param cube
	 * @return the query strategy for the cube
	 */
	public QueryStrategy getQueryStrategy(ICube cube)
	{
		// Every cube gets the provider-wide strategy unless a subclass overrides this.
		return getQueryStrategy();
	}

	/**
	 * Determine if this Provider supports caching of cube result sets.
	 * (If this returns <code>true</code>, {@link #getResultSetCache(ICube)}
	 * should return a non-<code>null</code> value
	 * 
	 * @return <code>true</code> if caching should be enabled, <code>false</code> otherwise
	 */
	public boolean isResultSetCacheEnabled(ICube cube)
	{
	    // The default disables caching, so getResultSetCache, which throws here, should not be
	    // reached unless a subclass overrides both methods.
	    return false;
	}

	/**
	 * Get this Provider's result set cache object, if supported.
	 * Must be non-<code>null</code> if {@link #isResultSetCacheEnabled(ICube)} returns <code>true</code>
	 * 
	 * @return this Provider's result set cache object; the default implementation throws
	 */
	public ICubeResultSetCache getResultSetCache(ICube cube)
	{
		// A subclass that turns caching on must override this, or the first cache access fails.
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"com.norbevia.xqe.runtree.olap.mdx.metadata.Provider.getResultSetCache(ICube)");
	}

    public boolean isResultSetCacheable(MDXQuery mdxQuery, XDataContext dataContext, ICubeResultSet executedResultSet, long elapsedQueryTime)
    {
        // By default every executed result is cacheable, whatever the query, context or elapsed
        // time.
        return true;
    }


	/**
	 * Returns the strategy for using this provider's cube as an external aggregate drop in.
	 * 
	 * @return IExternalAggregateStrategy, or <code>null</code> if not supported
	 */
	public IExternalAggregateStrategy getExternalAggregateStrategy()
	{
		// null tells callers that this provider's cubes cannot serve as external aggregates.
		return null;
	}
	
	public void resetCubeReferences()
	{
		// Replaces the whole map rather than clearing one catalog, so cubes of every catalog are
		// fetched again on the next getCube.
		profileToCubes = new OrderedMap<OrderedMap<Cube>>();
	}

	/**
	 * Builds one entry per name returned for the "Profile" catalog, in the same order, and goes
	 * through getCube so cached cubes are reused. It returns an empty array when there are no
	 * names, and names that differ only by case map to the same cube instance.
	 */
	public Cube[] getCubes()
		throws ProviderException
	{
		String profileName = getProperty(PROFILE);
		String[] cubeNames = getCubeNames(profileName);
		Cube[] cubes = new Cube[cubeNames.length];
		for (int i = 0; i < cubeNames.length; i++)
		{
			String cubeName = cubeNames[i];
			cubes[i] = getCube(profileName, cubeName);
		}
		return cubes;
	}
	
	/**
	 * Outer keys are catalog names as given; inner keys are upper-cased cube names.
	 */
	private OrderedMap<OrderedMap<Cube>>	profileToCubes = new OrderedMap<OrderedMap<Cube>>();

	/**
	 * Free-form settings; the code here reads only "Profile".
	 */
	private final HashMap<String, String> properties = new HashMap<String, String>();

	public void setProperty(String key, String value)
	{
		properties.put(key, value);
	}

	public String getProperty(String key)
	{
		return properties.get(key);
	}

	private QueryContext mQueryContext;

	/**
	 * Constructor for Provider
	 */
	public Provider()
	{
		super();
	}
	/**
	 * Method runDrillThrough.
	 * @param ioStream
	 */
	public String runDrillThrough(InputStream ioStream, com.norbevia.xqe.runtree.olap.mdx.interpreter.Session session) throws MetadataException
	{
		// Parses the stream as UTF-8 and interprets it with the given session, then reads the
		// WHERE tuple of the resulting query for debug output.
		String datastr = null;

		Query query = null;

		XQEDebugLog.out.println(PROVIDER_RUNQUERY);
				MDXParser parser = new MDXParser(ioStream, UTF_8);

				XQEDebugLog.out.println(PARSER + parser);

				try
				{
					XQEDebugLog.out.println("Parsing ...");

					// A syntax error becomes a MetadataException that carries the parser's
					// message.
					parser.MDX_statement();

				}
				catch (ParseException e)
				{
					throw new MetadataException("X01499", new String[] { e.toString()}, e);
				}
				

				InterpreterContext context = new InterpreterContext(this);
				// An InterpreterException from printing the tree or from interpretation is wrapped
				// the same way as a parse error.
				try
				{
					XQEDebugLog.out.println(PRINTING_PARSE_TREE);

					ParseTreePrinter printer = null;
					printer = new ParseTreePrinter(parser);
					printer.print();
					
					XQEDebugLog.out.println(" runQuery setting session to " + session);
					// The session must be on the context before the Interpreter is built from it.
					context.setSession(session);
					Interpreter interpreter = new Interpreter(context, parser);
					
					interpreter.setInterpreterSubject("DrillThrough Statement");
					query = interpreter.interpretQuery();
					
				}
				catch (InterpreterException e)
				{
					throw new MetadataException("X01499", new String[] { e.toString()}, e);
				}
				
				
				XQEDebugLog.out.println("runDrillThrough");
				
				// The cast assumes a SELECT statement; any other statement type throws
				// ClassCastException here.
				ITuple t  = ((SelectQuery)query).getWhereTuple();
				XQEDebugLog.out.println("WhereTuple = " + t);
				((SelectQuery)query).getCube();
				
				return datastr;
	}
	
	
	/**
	 * Prepares the environment, generates and executes the runtree, then applies the cell limits
	 * to SELECT results or builds a DDLResult for CREATE and DROP. Setup failures and execution
	 * failures are reported as MetadataException, except that ProviderException passes through
	 * unchanged. The returned IStatementResult is null when a SELECT does not produce a
	 * CubeHybridResultSet.
	 */
	public IStatementResult runQuery(MDXParser parser, String mdxStr,
							Session session, QueryContext info) throws Exception
	{
		Query query = null;
		IStatementResult resultSet = null;
		
		InterpreterContext interpreterContext = new InterpreterContext(this);
		interpreterContext.setQueryContext(info);
		interpreterContext.setSession(session);

		RequestEnvironment	reqEnv = null;
		ExecutionEnvironment execEnv = null;
		MultiRequestContext multiRequestContext = null;
		try {
			// Configuration must exist before the service is initialized; a service initialization
			// failure is only logged, so the request still goes on.
			constructXQEConfiguration();
			try 
			{			    
			    if(!XQEService.isInitialized())
			    {     
			        XQEService.initialize();
			    }
			} 
			catch (XQERuntimeException e) 
			{
				getLogger().log(e);
				XQEDebugLog.err.printStackTrace(e);
			}
			// Reuses the request environment of an execution environment already on the stack, and
			// builds a new one otherwise.
			reqEnv = getOrCreateRequestEnvironment(getQueryContext());
			// An empty "prepare" element is only a carrier: setUpRequestID adds a requestID child
			// with a new UID value, which extractParametersFromCommand then reads.
			Element commandElement = DocumentHelper.createElement("prepare");
			String requestId = setUpRequestID(commandElement);
			reqEnv.setRequestID(requestId);
			reqEnv.extractParametersFromCommand(commandElement);
			
			// A new request environment has no session context yet, so the request ID stands in as
			// its session context ID.
			if(null == reqEnv.getSessionContextID())
				reqEnv.setSessionContextID(requestId);
			QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
			execEnv = reqEnv.getExecutionEnvironment();
			// Any Throwable during setup, including errors from configuration or the engine, is
			// reported as one MetadataException.
			multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, null);
		} 
		catch (Throwable e) 
		{
			throw new MetadataException("X01505", new String[] { e.toString()}, e);
		}
		
		// Entering the context and incrementing the reference count happen before the try, and the
		// finally below undoes them in reverse order.
		ExecutionEnvironmentContext exContext = ExecutionEnvironmentContext.enter(execEnv);
		multiRequestContext.incrementRefCount();
		try
		{
			
			XMdxLocal xmdxlocal = null;
			Object result;
			
			// A fresh data context is pushed for this statement, and the finally block pops the
			// same one.
			XDataContext dataContext = execEnv.pushDataContext();
			try {
				
				dataContext.setInterpreterContext(interpreterContext);
							
				xmdxlocal = generateRuntree(parser, reqEnv, info);
				
				result = executeRuntree(xmdxlocal, reqEnv, dataContext);
				
				//refresh interpreter context for use outside this scope
				interpreterContext = dataContext.getInterpreterContext();
				
				//set up CubeDimensionalResult Set within CubeHybridResultSet for clients to read
				if (result instanceof CubeHybridResultSet) {
					// Only a hybrid result is unwrapped here; DDL statements get their result
					// further down.
					CubeHybridResultSet hybridResultSet = (CubeHybridResultSet) result;

					CubicsDimensionalResultSet cubicsResultSet = (CubicsDimensionalResultSet) hybridResultSet.getDimensionalResult();

					//Extract the actual Multi-Dimensional Result Set out of the CubicsDimensionalResultSet					
					resultSet = (IStatementResult) cubicsResultSet.getResultSet();
					
					//Release    
					cubicsResultSet.release();
					// Both wrappers are released once the inner result has been pulled out.
					hybridResultSet.release();
				}
				
			}			
			catch (ProviderException e)
			{
				// ProviderException is rethrown as is, while parse errors get the same wrapping as
				// in runDrillThrough.
				throw e;
			}
			catch (ParseException e)
			{
				throw new MetadataException("X01499", new String[] { e.toString()}, e);
			}
			catch (MDXEngineException e)
			{
				throw new MetadataException("X01505", new String[] { e.toString()}, e);
			}
			catch (Throwable e) {
				throw new MetadataException("X01505", new String[] { e.toString()}, e);
			}
			finally {
				// The data context is popped even on failure.
				execEnv.popDataContext(dataContext);
			}
			
			try
			{
				// Only the first child of the planned tree decides whether this is a SELECT or a
				// DDL statement.
				IXQEQueryNode queryNode = xmdxlocal.getChild(0);
				if (queryNode instanceof XMdxSelect)
				{
					XMdxSelect selectNode = (XMdxSelect) queryNode;
					SelectQuery selectQuery = selectNode.getSelectQuery();
					boolean isNonEmptyQuery = false;
					try
					{						
						// Non-empty queries skip this check and are limited below by their actual
						// results instead.
						isNonEmptyQuery = selectQuery.isNonEmptyQuery();

						if (!isNonEmptyQuery && maxQueryCells > MAXCELLS_LOW)
						{
							ISet[] axisSets = selectQuery.getAxes();
							// Example: axes of sizes 10, 200 and 1000 give 2,000,000 cells, which
							// is over the default limit of 1,000,000, so the query is rejected. An
							// axis of size 0 makes the product 0, which always passes.
							long predictedCells = 1;
							for (int i = 0; i < axisSets.length; i++)
							{
								// If multiplying wraps past Long.MAX_VALUE, the product usually
								// comes out smaller than the previous one, and this check rejects
								// it before the limit test.
								long newCellCount = predictedCells * axisSets[i].size();
								// check for overflow
								if ((newCellCount != 0) && (newCellCount < predictedCells))
									throw new MetadataException(
										"X01487",
										new String[] {
												newCellCount + "",
												Long.toString(maxQueryCells)});
								predictedCells = newCellCount;
							}
							if (predictedCells > maxQueryCells)
								throw new MetadataException(
									"X01487",
									new String[] {
														Long.toString(predictedCells),
														Long.toString(maxQueryCells)});
						}
						// Reached for every SELECT that passes the check; it does nothing by
						// default.
						initializeMetrics(query, info, mdxStr);
					}
					catch (MetadataException e)
					{
						// A limit failure is wrapped once more, keeping the original exception as
						// its cause.
						throw new MetadataException("X01505", e);
					}
					
					if (isNonEmptyQuery)
					{

						// The cast to ResultSet relies on resultSet having been set from a hybrid
						// result above.
						long actualCellCount = ((ResultSet) resultSet).cellCount();
						ISet[] axisSets = ((ResultSet) resultSet).getAxes();

						// Reject result axes whose cell count product overflows.
						long predictedCells = 1;
						for (int i = 0; i < axisSets.length; i++)
						{
							long newCellCount = predictedCells * axisSets[i].size();
							if ((newCellCount != 0) && (newCellCount < predictedCells))
								throw new MetadataException(
									"X01488",
									new String[] {
														"> ",
														Long.toString(maxQueryNonEmptyCells)});
							predictedCells = newCellCount;
						}

						// Only enforce the non-empty cell limits when it is
						// turned on.
						if (maxQueryNonEmptyCells > MAXNONEMPTYCELLS_LOW)
						{
							if (predictedCells > maxQueryNonEmptyCells)
								throw new MetadataException(
									"X01488",
									new String[] {
														Long.toString(predictedCells),
														Long.toString(maxQueryNonEmptyCells)});

							// After executing, if the query returns too much
							// data, the
							// client will get this message rather than a
							// ResultSet object.
							if (actualCellCount > maxQueryNonEmptyCells)
								throw new MetadataException(
									"X01488",
									new String[] {
														Long.toString(actualCellCount),
														Long.toString(maxQueryNonEmptyCells)});
						}
					}
				}
				
				else if (queryNode instanceof XMdxCreate || queryNode instanceof XMdxDrop)
				{
					// A node can only be one of the two types, so exactly one flag ends up true.
					boolean isCreate = false;
					boolean isDrop = false;

					if (queryNode instanceof XMdxCreate)
				    {
						isCreate = true;
					}

					if (queryNode instanceof XMdxDrop)
					{
						isDrop = true;
					}

					// The executed value is replaced by the object it holds, which DDLResult and
					// the named-set cast below expect.
					result = ((CubicsValue) result).getCubicsObject();
					
					DDLResult ddlResult = new DDLResult(isCreate, isDrop, result);

					// For a session named set, the set's expression text is recovered from the
					// statement. The code looks for "[" + cube name + "]." + unique name, then for
					// the first "AS" that starts after it.
					if (isCreate && (ddlResult.getCSOperationType() == DDLResult.DDL_CREATE_SESSION_SET || ddlResult.getCSOperationType() == DDLResult.DDL_DROP_SESSION_SET))
					{
						NamedSet namedSet = (NamedSet) result;
						String searchStr = "[" + namedSet.getCubeName() + "]." + namedSet.getUniqueName();
						String asKey = "AS";

						// If the name is not in the text, searchIndx is -1 and the AS search
						// starts at searchStr.length().
						int searchIndx = mdxStr.indexOf(searchStr);

						// Starting one character past the name skips the separator. For example, a
						// name found at index 11 with length 13 makes the search begin at index
						// 25.
						int startIndx = mdxStr.indexOf(asKey, searchIndx + searchStr.length() + 1);
						if (startIndx <= 0)
						{
							// check if as was typed instead of AS
							asKey = "as";
							startIndx = mdxStr.indexOf(asKey, searchIndx + searchStr.length() + 1);
						}

						// Only the first cell of the evaluated block is used, and its contents are
						// stored only when the block has exactly one cell.
						Block setsB = (Block) namedSet.getSet1(interpreterContext);
						Set set = (Set) setsB.first();
						if (set != null)
						{
							// remove null members from the set
							//
							set = set.removeNullMembers();
	
							// if there is only one set, set the contents
							if (setsB.cellSetSize() == 1)
							{
								ddlResult.setNamedSetContents(set);
							}
						}
						if (startIndx > 0)
						{
							// Everything after the keyword, trimmed, becomes the set's stored
							// expression.
							String namedSetExpr = mdxStr.substring(startIndx + asKey.length());
							namedSet.setExpression(namedSetExpr.trim());
						}

					}
					resultSet = ddlResult;
				}
			}
			catch (MetadataException e)
			{				
				throw e;
			}
			catch (Exception e)
			{
				// Any other failure while checking limits or building the DDL result is reported
				// as a MetadataException.
				throw new MetadataException("X01499", new String[] { e.toString()}, e);
			}
		}
			finally
			{	
				// These run even when a limit check throws, so the reference count and entered
				// context never leak.
				multiRequestContext.decrementRefCount();
				exContext.exit();
			}
		
		XQEDebugLog.out.println("returning from Provider.runQuery() ");	
		return resultSet;
	}


	/**
	 * The infoData argument is not read. The result comes from the execution environment on the
	 * stack, or else from a new envelope with the engine's base environment factory.
	 */
	public static RequestEnvironment getOrCreateRequestEnvironment(QueryContext infoData) {
		// Relies on execution environment being on the stack
		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
		if (null != execEnv) {
			return execEnv.getRequestEnvironment();
		}	    

	    BIBusEnvelope requestEnvelope = new BIBusEnvelope();
	    RequestEnvironment reqEnv = new RequestEnvironment(requestEnvelope);
	    reqEnv.setEnvFactory(QueryEngine.getInstance().getBaseEnvironmentFactory());
	    return reqEnv;
	}


	/**
	 * Empty by default; runQuery calls it for every SELECT that passes the cell limit check.
	 */
	public void initializeMetrics(Query query, QueryContext info, String mdx) {
	}
	
	/**
	 * The planning trace writer is created before the planning environment and closed only after
	 * the transformations succeed.
	 */
	public XMdxLocal generateRuntree(MDXParser parser, RequestEnvironment reqEnv, QueryContext infoData) throws ParseException {
		Writer logWriter = TraceLogManager.getInstance().createPlanningTraceWriter(reqEnv);

		// set up the planning environment
		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
		// setup node factory
		IXQENodeFactory nodeFactory = planEnv.getNodeFactory();

		// The root node comes from the planning factory so that it belongs to the same planning
		// environment as the parsed nodes.
		XMdxLocal xNode = (XMdxLocal) nodeFactory.createNode(XNodeTypeEnum.XMDXLOCAL);

		xNode.addToIndex();
		// query catalog set on Query node

		xNode.setCatalog(infoData.getCatalogName());
		
		// The parser must use the planning node factory before parsing so that the AST nodes it
		// creates can be moved into the runtree.
		parser.setNodeFactory(planEnv.getNodeFactory());
		
		try
		{
			
			// Parse timing is measured only when debug output is on; otherwise the statement is
			// parsed without a timer.
			if (XQEDebugLog.out.isEnabled())
			{
				Timer timer = new Timer();
				try
				{
					XQEDebugLog.out.println(PROVIDER_RUNQUERY);
					XQEDebugLog.out.println(PARSER + parser);
					timer.start();
					parser.MDXStatement();
					
					if (XQEDebugLog.out.isEnabled())
					{
						infoData.setParseDuration(timer.getElapsedTimeInMilliseconds());
						XQEDebugLog.out.println("Parsing took: " + infoData.getParseDuration() + "ms");
					}
					
					XQEDebugLog.out.println(PRINTING_PARSE_TREE);
				}
				finally
				{
					timer.stop();
				}
			}
			else
			{
				parser.MDXStatement();
			}
		}
		catch (ParseException e) {
			throw e;			
		}
		try
		{
			ParseTreePrinter printer = null;
			printer = new ParseTreePrinter(parser);
			// A printing failure is only logged, so planning goes on without the printed tree.
			printer.print();
		}
		catch (InterpreterException e)
		{
			getLogger().log(e);
		}
		

		MDXParserVisitor visitor = new MDXParserVisitor(parser);
		
		// move the children of the parsed ASTMDXStatement under the new MDXLocal for planning
		IXQEQueryNode children[] = visitor.getMDXStatement().getChildren();
		for (int i = 0; i < children.length; i++)
		{
			IXQEQueryNode childNode = children[i];
			// Each child is detached from the parsed statement before it is added, so it ends up
			// with only the new root as its parent.
			childNode.setParent(null);
			xNode.addChild(childNode);
		}

		// Run all transformations on the parsed query tree, using the single request planning environment
		try {
			TransformationEngine.getInstance().applyTransformations(xNode, planEnv);
		} catch (MetadataException e) {
			// The parser exception class name is stripped from the cause's text, so the caller
			// sees only its message in a new ParseException.
			String message = e.getCause().toString().replaceFirst("com.norbevia.xqe.ast.mdx.parser.ParseException: ", "");
			throw new ParseException(message);
		}

		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException e) {
				getLogger().log(e);
			}
		}
		return xNode;
	}
	
	/**
	 * Builds a trace from the request's trace levels and runs the tree inside an "execution"
	 * element. Runtree dumps and an execution log element are added only when their bits are set
	 * in the trace level. The provider's class name is set on the root before execution.
	 * MDXEngineException, MetadataException and ProviderException pass through, and other
	 * throwables are wrapped.
	 */
	public Object executeRuntree(XMdxLocal xmdxlocal, RequestEnvironment reqEnv, XDataContext context) throws Throwable {
		// setup trace for tool to log for debugging		
		XQETrace trace = new XQETrace();
		QueryEngineLoggingUtils.addExecutionTraceLevels(trace, reqEnv);
		Writer logWriter = TraceLogManager.getInstance().createRuntreeTraceWriter(reqEnv);
		if (logWriter != null) {
			trace.addStream(logWriter);            
		}
		
		Object result = null;
		try 
		{
			
			trace.beginElement("execution", -1);
			// runtree trace level
			if ((trace.getTraceLevel() & 0x80) != 0) {
				trace.beginElement("runtree", -1);
				xmdxlocal.dump(trace);
				trace.endElement();
			}
			// execution log trace level
			if ((trace.getTraceLevel() & 0x800) != 0) {
				trace.beginElement("executionLog", -1);
			}	

			// set the trace in the execution context
			context.getEnvironment().setTrace(trace);
			xmdxlocal.setProviderName(getClass().getName());
			result = xmdxlocal.execute(context);
			// This closes the "executionLog" element only when the same bit opened it, keeping the
			// trace elements balanced.
			if ((trace.getTraceLevel() & 0x800) != 0) {
				trace.endElement();
			}		
			
			// And end the execution element
			trace.endElement();
		}
		catch (MDXEngineException e)
		{
			throw e;
		}
		catch (MetadataException e)
		{
			throw e;
		} 
		catch (ProviderException e)
		{
			throw e;
		}
		catch (Throwable e) 
		{
			throw new MetadataException("X01505", e);
		} 
		finally {
			// The writer is closed and the trace is ended only when a runtree writer was created,
			// whether or not execution succeeded.
			if (logWriter != null) {
				try {
					logWriter.close();
				} catch (IOException e) {
					getLogger().log(e);
				}				
				TraceLogManager.getInstance().closeTrace(reqEnv);
			}
		}

		return result;
	}
	
	/**
	 * Creates a new UID-based ID, writes it onto the element's own requestID and subRequestID
	 * after removing duplicates, and adds a requestID child if none existed. It then strips those
	 * elements from the subtree of every child. For the empty "prepare" element from runQuery,
	 * this adds one requestID child, and stripping that child's subtree removes nothing.
	 */
	public static String setUpRequestID(Element commandElement) {
		String requestID = createFakeRequestID();
		
		boolean foundRequestIDElementInCommand = setUpRequestIDValue(commandElement, requestID);
		if (!foundRequestIDElementInCommand) {
			Element requestIDElement = commandElement.addElement("requestID");
			requestIDElement.addAttribute("value", requestID);
		}
		for (Element element : (List<Element>) commandElement.elements()) {
			removeRequestIDValue(element);
		}
		
		return requestID;
	}
	
	/**
	 * Create a locally unique fake request ID.
	 * @return the request ID
	 */
	private static String createFakeRequestID() {
		// java.rmi.server.UID is unique only on the host that creates it.
		return (new UID()).toString();
	}

	/**
	 * Only the first requestID and subRequestID children survive, and both get the same value. The
	 * return value tells the caller whether a requestID child already existed.
	 */
	private static boolean setUpRequestIDValue(Element element, String requestID) {
		removeDuplicateChildren(element, "requestID");
		removeDuplicateChildren(element, "subRequestID");
		
		Element requestIDElement = element.element("requestID");
		if (null != requestIDElement) {
			requestIDElement.addAttribute("value", requestID);
		}
		Element subrequestIDElement = element.element("subRequestID");
		if (null != subrequestIDElement) {
			subrequestIDElement.addAttribute("value", requestID);
		}
	
		return (null != requestIDElement);
	}

	/**
	 * Remove all children of element except the first found called "childName".
	 * @param element
	 * @param childName
	 */
	private static void removeDuplicateChildren(Element element, String childName) {
		// The first match is kept and each later one is detached.
		boolean first = true;
		for (Element child : (List<Element>) element.elements(childName)) {
			if (first) {
				first = false;
				continue;
			}
			child.detach();
		}
	}

	/**
	 * Recursively remove the requestID and subRequestID elements.
	 * @param element
	 */
	private static void removeRequestIDValue(Element element) {
		// Recursion reaches every depth, so any requestID or subRequestID element under the given
		// element is detached, including the element's own direct ones.
		Element requestIDElement = element.element("requestID");
		if (null != requestIDElement) {
			requestIDElement.detach();
		}
		Element subrequestIDElement = element.element("subRequestID");
		if (null != subrequestIDElement) {
			subrequestIDElement.detach();
		}
	
		for (Element child : (List<Element>) element.elements()) {
			removeRequestIDValue(child);
		}
	}
	
	private boolean mXQEConfigInitialized;
	/**
	 * The per-instance flag skips all work after the first successful call. An XQE configuration
	 * that is already registered is never replaced.
	 */
	public void constructXQEConfiguration() {
		//don't re-initialize 
		if (mXQEConfigInitialized) {
			return;
		}
		
		//if the XQE configuration is already defined, don't replace
		if (XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE) != null) {
			mXQEConfigInitialized = true;
			return;
		}
		
		ICCLConfiguration ccl = XQECCLConfigurationFactory.getInstance();
		String effectivePath = ccl.resolveEffectivePath("../configuration");
		// If the CCL resolver returns "../configuration" unchanged, the configuration is built
		// from the directory properties; otherwise the CCL default configuration is used.
		if ("../configuration".equals(effectivePath)) {
			XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, 
						CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, createProperties()));
		} else {
			XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, XQECCLConfigurationAdapter.createDefaultConfiguration());
		}		
		
		mXQEConfigInitialized = true;
	}
	
	private static java.util.Properties createProperties() {
		java.util.Properties properties = new java.util.Properties();
		//assume cog.dir points to bin
		String userDirectory = System.getProperty("cog.dir") + File.separator; 
		
		properties.setProperty("tempDirectory", userDirectory + "../temp");
		properties.setProperty("dataDirectory", userDirectory + "../data");
		properties.setProperty("configDirectory", userDirectory + "../configuration");
		properties.setProperty("binDirectory", userDirectory + ".");
		properties.setProperty("logsDirectory", userDirectory + "../logs");
	
		return properties;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one logger.
	 */
	private static synchronized XQELogger getLogger()
	{
		if (mErrorLogger == null)
			mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, 
					"XQE", 
					"Exception", 
					LogLevel.ERROR);
		
		return mErrorLogger;
	}
	
	/**
	 * Created by the first getProvider call and guarded by the class lock of the synchronized
	 * static methods.
	 */
	private static HashMap<String, Provider> providerNameToProvider;

		/**
		 * Exposes the parser's root node as the parsed statement so that generateRuntree can move
		 * its children.
		 */
		private static class MDXParserVisitor extends MDXParserVisitorBase 
		{
			MDXParserVisitor(MDXParser parser)
			{
				super(parser);
			}
			public ASTMDXStatement getMDXStatement()
			{
				return (ASTMDXStatement)getRootNode();
			}
		}
	
	/**
	 * Reads the data source capability as a string that defaults to "false"; Boolean.valueOf
	 * treats only "true", in any letter case, as true. Without a data source, the result is false.
	 */
	public boolean isRemoveNonExistentTuplesEnabled(ExecutionEnvironment executionEnv) {
		IDataSource dataSource = executionEnv.getDataSource();
		
		if (dataSource != null) {
			boolean removeNonExistentTuplesFlag = Boolean.valueOf(
					dataSource.getCapabilities().getStringValue("mdx.set.removeNonExistentTuples", 
														 Boolean.FALSE.toString()));
			
			return removeNonExistentTuplesFlag;
		} else {
			return false;
		}
	}

	/**
	 * Hook allowing executions of equivalent MDX to block on the same processing.
	 * 
	 * @param cube
	 * @param mdxQuery
	 * @param dataContext
	 * @return a key object that is equal for blocked executions of equivalent MDX; <code>null</code> by default
	 */
	public Object getKeyBlockingSameMDXExecution(ICube cube, MDXQuery mdxQuery, XDataContext dataContext)	{
		// With no key, equivalent executions never wait on one another.
		return null;
	}
	
	/**
	 * Hook allowing executions of equivalent MDX to block on the same processing. To be used
	 * in tandem with {@link #getKeyBlockingSameMDXExecution(ICube, MDXQuery, XDataContext)}
	 * 
	 * @param cube
	 * @param cacheKey
	 * @param newGate
	 * @return the existing <code>CountDownLatch</code>, or <code>null</code> if there is none
	 */
	public CountDownLatch getExistingGate(ICube cube, Object cacheKey, CountDownLatch newGate) {
		// The default never shares a gate, so newGate is never returned and callers find nothing
		// to wait on.
		return null;
	}
	
	/**
	 * Hook allowing to wait for pending equivalent/same MDX executions.
	 * 
	 * @param gate a CountDownLatch to wait on
	 * @return <code>true</code> if waited on this latch, <code>false</code> if no latch was found to wait on
	 */
	public boolean waitForCompleteOrTimeout(CountDownLatch gate) {
		// Returns false without waiting.
		return false;
	}
	
	/**
	 * Given the MDXQuery, precalculate and load into the data source
	 * the executed query cube.
	 * 
	 * @param setQuery
	 * @param interpreterContext
	 * @param mdxQuery
	 */
	public void preLoadCellValues(SelectQuery setQuery, InterpreterContext interpreterContext, MDXQuery mdxQuery) {
		// Does nothing by default.
		return;
	}	
	
	/**
	 * To help avoid recursive calling of data source preCellLoading of
	 * cell values
	 * 
	 * @return boolean
	 */
	public boolean isInProcessOfPreCellLoading() {
		// Always false by default, since the default preLoadCellValues never loads anything.
		return false;
	}
}
