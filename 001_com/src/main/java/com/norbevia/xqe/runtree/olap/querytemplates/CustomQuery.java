/*
 * Renders a parameterized MDX query from a Velocity template and runs it as a nested query. A
 * subclass names its template base and supplies a context; compileTemplate loads the
 * provider-specific template or the generic one, evaluates it, and caches the text in mdx. getMDX
 * and dumpFormattedXMLQuery compile lazily when nothing is cached, while execute always recompiles
 * before it runs the query in a duplicated request environment. The data source type is read once
 * in the constructor. Together with the TM1_102CompatibilityMode configuration flag, it chooses
 * the template file and the native TM rewrite.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.log.LogSystem;
import org.dom4j.Element;

/**
 * An abstract class from which all of the parameterized MDX queries derive.
 */
public abstract class CustomQuery extends MDXQuery {

	/**
	 * Configuration key also read by AncestorQuery; when the flag is unset or there is no
	 * configuration, the name-building and member-list code treat it as false.
	 */
	public final static String TM1_102_COMPATIBILITY_MODE = "TM1_102CompatibilityMode";

	/**
	 * Off by default; subclasses such as AncestorQuery switch it on in their constructor.
	 */
	protected boolean escapeParameters = false;

    /**
     * Velocity is set up once, when the class is loaded, with its log routed to the XQE logger.
     * Any failure is rethrown, so the class fails to initialize and no custom query can be built.
     */
    static
    {
        try
        {
            Velocity.setProperty(
                Velocity.RUNTIME_LOG_LOGSYSTEM, new MyVelocityLogger());
        	Velocity.init();
        }
        catch(Exception ex)
        {
            throw XQERuntimeException.wrap(ex);
        }
    }

    private static final class MyVelocityLogger implements LogSystem
    {
        /**
         * Nothing to set up: messages go to the XQE logger.
         */
        public void init(org.apache.velocity.runtime.RuntimeServices runtimeServices)
        {
        }

        public void logVelocityMessage(int level, String message)
        {
            // Velocity's integer level is mapped through LogLevel.valueOf, and the message is
            // written to the "3rdParty" logger only when that level is enabled.
            LogLevel logLevel = convertLevel(level);
            XQELogger velocityLogger =
                XQELog.getLogger(
                    ServiceEnumeration.XQE,
                    "XQE",
                    "3rdParty",
                    LogLevel.TRACE);
            if (velocityLogger.isOn(logLevel))
                velocityLogger.log(logLevel, message);
        }

        private static LogLevel convertLevel(int level)
        {
            return LogLevel.valueOf(level);
        }
    }

    /**
     * The file extension to use in addition to the provider string when constructing the template file name.
     */
    private static final String DOT_TEMPLATE = ".template";

    /**
     * Cached rendered MDX; null means not compiled yet or the last compile failed.
     */
    private String mdx;
    private final ICube cube;
    private final String dataSourceType;

    private static XQELogger mErrorLogger =
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    public CustomQuery(ICube aCube)
    {
        cube = aCube;
        // The interface string of the cube's model data source is fixed for this object's lifetime
        // and drives template choice, escaping and dump format.
        dataSourceType = aCube.getModelDataSource().getInterface();
    }

    /**
     * A final method that loads a template file.  Given a datasource this method first tries to load the provider specific file then falls back
     * to the generic template if that attempt failed.
     * @return the template stream
     */
    final protected InputStream loadTemplate()
    {
    	// The provider-specific template wins. The generic template is tried only when the
    	// provider file is not on the class path, and if neither exists an XQERuntimeException
    	// names the generic file.
    	InputStream stream;
       	ClassLoader classLoader = getClass().getClassLoader();

    	stream = classLoader.getResourceAsStream(getProviderTemplateFilename());
    	
    	if(null != stream)
    	{
    		return stream;
    	}	    	
    	
        stream = classLoader.getResourceAsStream(getGenericTemplateFilename());

        if(null == stream)
        {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MDXQueryTemplateNotFound, getGenericTemplateFilename());
        }
                	
		return stream;
    }

    private String getProviderTemplateFilename()
    {
        // For a type T that isTM accepts, with the flag off, the base ".../AncestorQuery" becomes
        // ".../AncestorQuery_Native_T.template"; otherwise it becomes
        // ".../AncestorQuery_T.template".
        StringBuilder buf = new StringBuilder();
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		boolean isTM1102Compatible = false;
		if (config != null) {
			isTM1102Compatible = config.getBooleanProperty(TM1_102_COMPATIBILITY_MODE, false);
     }
        buf.append(getTemplateName());
        buf.append('_');
        if (!isTM1102Compatible && DataSourceTypeEnum.isTM(getDataSourceType())){
        	buf.append("Native_");
         }
        buf.append(dataSourceType);
        buf.append(DOT_TEMPLATE);
        return buf.toString();
    }

    private String getGenericTemplateFilename()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getTemplateName());
        buf.append(DOT_TEMPLATE);
        return buf.toString();
    }

    protected abstract String getTemplateName();

    protected abstract VelocityContext constructContext();

    final protected void compileTemplate()
    {
    	// Loading sits outside the try, so a missing template propagates to the caller instead of
    	// leaving mdx null.
    	InputStream inStream = loadTemplate();
    	
    	try
		{
	        InputStreamReader inputReader = new InputStreamReader(inStream, "UTF-8");
	        
	        StringWriter outputWriter = new StringWriter();
	        // constructContext is called here, so subclass parameters must be set before
	        // compiling.
	        Velocity.evaluate(constructContext(), outputWriter, "MDX template", inputReader);
	
	        outputWriter.flush();
	        
	        // C-style comments are removed from the rendered text before any native rewrite.
	        mdx = StringSubstitutionEngine.removeCStyleComments(outputWriter.toString());
			boolean isTM1102Compatible = true;

			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			if (config != null) {
				isTM1102Compatible = config.getBooleanProperty(TM1_102_COMPATIBILITY_MODE, false);
         }

	        if (!isTM1102Compatible && DataSourceTypeEnum.isTM(getDataSourceType()))
	        {
	        	// Strip '.[@MEMBER]' out of the MDX, so
	        	// [Dim].[Hier].[@MEMBER] will become [Dim].[Hier]
	        	StringBuilder buf = new StringBuilder();
		        // The native result is the marker prefix followed by the query, for example
		        // "NativeTM1Query:SELECT ...".
		        buf.append("NativeTM1Query:");
		        String mdxNoAtMember = mdx.replaceAll("\\.\\[@MEMBER\\]", "");
		        buf.append(mdxNoAtMember);
		        mdx = buf.toString();
	        }
		}
		catch(IllegalStateException ise)
		{
			// Missing parameters: leave the mdx unset
			mdx = null;
		}
    	catch (Exception ex)
		{
			// Any other failure is logged and the cache is cleared, so a later getMDX call tries
			// again.
			mErrorLogger.log(ex);
			mdx = null;
		}
		finally
		{	
			try	{
				// The template stream is closed whether or not rendering succeeded.
				inStream.close();
			} 
			catch (IOException ex) {
               mErrorLogger.log(ex);
            }
		}
    }

    final public String getMDX()
    {
        // Compiles only when nothing is cached; after a failed compile each call retries and may
        // still return null.
        if ( mdx == null )
            compileTemplate();
        return mdx;
    }
    
	public boolean isEscapeParameters() {
		return escapeParameters;
	}

	public void setEscapeParameters(boolean value)
	{
		escapeParameters = value;
	}

    /**
     * Captures data about the specific query from the AST.  Subclasses should capture data about the current query type and keep track of it in instance variables.
     * @param xenv The current PlanningEnvironment.
     * @param inputNode The CustomQuery node in the AST.
     */
    public void capture(PlanningEnvironment xenv, Element inputNode)
    {
        //no-op
    }

    public ICube getReferencedCube() {
    	if (null != cube)
    		return cube;
    	else
    		return super.getReferencedCube();
    }

	/**
	 * Writes only a subquery element carrying the short class name, not the MDX text.
	 */
	@Override
	public void dump(XQETrace trace, boolean includeRuntimeSpecifics) {

		String classname = FileUtil.parseClassName(this.getClass().getName());

		trace.beginElement("subquery", -1);
		trace.attribute("classname", classname);
		trace.endElement();
	}


	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.MDXQuery#dumpFormattedXMLQuery(com.norbevia.xqe.trace.XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) {
		
		if (mdx == null)
			compileTemplate();
		
		// Compiling has failed, so an empty element named after the class stands in for the
		// statement.
		if(mdx == null){
            String classname = FileUtil.parseClassName(this.getClass().getName());
			trace.beginElement(classname, -1);
			trace.endElement();
		}
		else{
			// For "PC" and "TM" the rendered query is written as XML markup; other types get a
			// statement element whose catalog attribute is empty when the cube has no catalog.
			if( "PC".equals(dataSourceType) || 
				"TM".equals(dataSourceType) ){
				trace.writeXML(mdx);		
			}
			else{
				trace.beginElement("statement", -1);
				String catalog = "";
				if(getReferencedCube().getCatalog() != null)
					catalog = getReferencedCube().getCatalog().getName();
			    trace.attribute("catalog", catalog);
			    trace.data(mdx);
			    trace.endElement();
			}
		}	
	}	

	public String getDataSourceType() {
		return dataSourceType;
	}

	/**
	 * Builds a planning environment from the current request only to get a node factory, then
	 * delegates with a fresh XMdx node.
	 */
	public IHybridResultSet execute(XDataContext dataContext) {
		
		ExecutionEnvironment execEnv = (ExecutionEnvironment)dataContext.getEnvironment();
		
		PlanningEnvironment planEnv =
            QueryPlanner.setupEnvironment(execEnv.getRequestEnvironment(), false);
		
		IXQENodeFactory nodeFactory = planEnv.getNodeFactory();
		
		XMdx xMdx = (XMdx) nodeFactory.createNode(XNodeTypeEnum.XMDX);
		
		return execute(dataContext, xMdx);
		
	}
	
	@SuppressWarnings("unchecked")
	public IHybridResultSet execute(XDataContext dataContext, XMdx xMdx){
		
		ExecutionEnvironment execEnv = (ExecutionEnvironment)dataContext.getEnvironment();
		
		MultiRequestContext originalMultiReqCtx = execEnv.getMultiRequestContext();
		
		// The request environment is duplicated, so the nested query has its own execution
		// environment and data source instead of the caller's.
		RequestEnvironment newReqEnv = execEnv.getRequestEnvironment().duplicate();
		
		ExecutionEnvironment newExecEnv = newReqEnv.getExecutionEnvironment();
		
		IDataSource dataSource = newExecEnv.getOrAddDataSource(getReferencedCube());
		
		xMdx.setDataSource(dataSource);
		
		xMdx.setMDXQuery(this);
		
		xMdx.setCube(getReferencedCube().getName());
		if(getReferencedCube().getCatalog() != null)
			xMdx.setCatalog(getReferencedCube().getCatalog().getName());
		
		// The template is always recompiled here, so the MDX reflects the parameters set at call
		// time even if an earlier result is cached.
		compileTemplate();
		
		xMdx.setCacheHints(CacheHints.cacheNone());		
		
		ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(newExecEnv);
		
		// Increment reference count to avoid cleanup of shared resources 
		originalMultiReqCtx.incrementRefCount();
		
		IHybridResultSet result = null;
		
		try{
			XDataContext newDataContext =  newExecEnv.pushDataContext();
		
			try{
				result = (IHybridResultSet)xMdx.execute(newDataContext);
			}finally{
				// The data context pushed on the new environment is popped even if execution
				// fails, before the outer cleanup runs.
				newExecEnv.popDataContext(newDataContext);
			}
		}finally{
			originalMultiReqCtx.decrementRefCount();
			executionEnvironmentContext.exit();
		}
		
		return result;
	};	  
}
