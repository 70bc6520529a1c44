package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.BaseRequestEnvironment;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import org.dom4j.Element;

/**
 * Utility methods and constants relating to XQE Logging.
 * 
 */

public final class QueryEngineLoggingUtils
{
    
    private static final String UTF_8 = "UTF-8";
    
    /**
     * XQE Logging preference from DQA Multi-level Logging.  The user specified logging 
     * level is put into a User Preference Variable item.
     */
    public static final String DQA_XQE_LOGGING_PREFERENCE = "DQA.xqeLoggingPreference";
    
    /**
     * XML path for the XML Attribute to see is execution tracing is enabled.
     */
    public static final String XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED = "queryExecution[@traceEnabled]";

    /**
     * XML path for the XML Attribute to see is planning tracing is enabled.
     */
    public static final String XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED = "queryPlanning[@traceEnabled]";
    public static final String XML_ELEMENT_PLANNING_TRACE_WHY_TRANSFORMATION_APPLIED = "queryPlanning.traceLevels.whyTransformationApplied[@enabled]";    
    
    private static final String XML_TREE_AFTER_TRANSFORMATION = "queryPlanning.dumpTreeAfterTransformation[@enabled]";
    
    /**
     * XML path for the XML Attribute to see is profiling is enabled.
     */    
    public static final String XML_ELEMENT_ITERATOR_PROFILING_ENABLED = "queryExecution.iteratorProfiling[@enabled]";
    
    /**
     * XML path for the XML Attribute to see the logging level.
     */    
    public static final String XML_ELEMENT_LOG_LEVEL = "diagnostics[@level]";    
    
    /**
     * Default for whether Runtree Execution Logging is enabled.
     */
    public static final Boolean RUNTREE_EXECUTION_ENABLED_DEFAULT = false;
 
    /**
     * Default for whether Runtree Logging is enabled.
     */
    public static final Boolean RUNTREE_ENABLED_DEFAULT = true;
    public static final String RUNTREE_EXECUTION_ENABLED = "queryExecution.traceLevels.runTreeExecution[@enabled]";
    public static final String RUNTREE_ENABLED = "queryExecution.traceLevels.runTree[@enabled]";

    /**
     * Bit flags combined by OR. Bits 1 and 2 are the tracing bits; bits 4 to 32 carry the logging
     * level. ALL_TRACE_ENABLED is every bit set.
     */
    public static final int TRACE_ENABLED_NOT_SET = -1;
    public static final int NO_TRACING = 0;
    public static final int EXECUTION_TRACE_ENABLED = 1;
    public static final int PLANNING_TRACE_ENABLED = 2;
    public static final int XQE_TRACE_LOG_ENABLED = 4;
    public static final int XQE_INFO_LOG_ENABLED = 8;
    public static final int XQE_WARN_LOG_ENABLED = 16;
    public static final int XQE_ERROR_LOG_ENABLED = 32;
    public static final int ALL_TRACE_ENABLED = 63;
    private static final int THREE = 3;
    
    private static final String USER_PREFERENCE_VARS = "userPreferenceVars"; 
    private static final String USER_PREF_ITEM = "item";    
 
    /**
     * XML logging tag name for the execution portion of the log
     */
    private static final String EXECUTION_ELEMENT = "execution";
    private static final String RUNTREE_ELEMENT = "runtree";
    private static final String RESULTS_ELEMENT = "results";
    
    
    private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR);    

    /**
     * Check to see if planning tracing, execution tracing, a user specified
     * logging level or JDBC tracing is enabled.
     * 
     * @param reqEnv
     *            the current Request Environment
     * @return boolean true if tracing is enabled, false otherwise
     */
    public static boolean isTracingEnabled( IRequestEnvironment reqEnv)
    {
        // Each call after the first reads the cached trace settings; the JDBC check does not
        // depend on the request at all.
        return isTracingEnabled(XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED, reqEnv) 
            || isTracingEnabled(XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED, reqEnv)
            || isTracingEnabled(XML_ELEMENT_LOG_LEVEL, reqEnv)
            || isJDBCTraceEnabled();
    }       

    /**
     * Indicates whether planning tracing is enabled.
     * <p>
     * It must be noted that this has the side effect of determining the trace
     * settings for the given request and storing them in the multi request
     * context, if they aren't calculated already.
     * 
     * 
     * @param reqEnv
     * @return true if planning tracing is enabled
     */
    public static boolean isPlanningTraceEnabled(IRequestEnvironment reqEnv)
    {
        return isTracingEnabled(XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED, reqEnv);
    }

    /**
     * Method overrideXqeLoggingLevel.
     * 
     * @param reqEnv
     * @return true of the diagnostics is user specified
     */
    public static boolean overrideXqeLoggingLevel( IRequestEnvironment reqEnv )
    {
        return isTracingEnabled(XML_ELEMENT_LOG_LEVEL, reqEnv); 
    }  
 
    public static boolean isLogV5SubquerySpecificationGenerationTraceEnabled (MultiRequestContext multiRequestContext)
    {
                
        return multiRequestContext.fetchBooleanConfiguration("queryPlanning.logV5SubquerySpecification[@enabled]", false);
    }

    /**
     * Indicates whether execution tracing is enabled.
     * <p>
     * It must be noted that this has the side effect of determining the trace
     * settings for the given request and storing them in the multi request
     * context, if they aren't calculated already.
     * 
     * 
     * @param reqEnv
     * @return true if execution tracing is enabled
     */
    public static boolean isExecutionTraceEnabled(IRequestEnvironment reqEnv)
    {
        return isTracingEnabled(XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED, reqEnv);
    }

    /**
     * Return true if JDBC tracing is enabled.
     * 
     * @return true if JDBC trace level is ON, false otherwise
     */
    public static boolean isJDBCTraceEnabled()
    {
        return XQELog.getLogger( ServiceEnumeration.XQE, 
                                 "XQE", 
                                 "JDBCAPITrace", 
                                 LogLevel.INFO ).isOn();
    }  

    /**
     * Checks the server configuration and the user preference to see if the property is turned on.
     * 
     * @param traceProperty
     * @param reqEnv the current Request Environment
     * @return boolean true if the property is turned on.
     */
    private static boolean isTracingEnabled(String traceProperty, IRequestEnvironment reqEnv )
    {
        // With no request environment there is nothing to cache, so every kind of tracing reports
        // off.
        if ( reqEnv == null)
        {
            return false;
        }

        
        //first see if trace has been set in request context.
        int traceValue = reqEnv.getExecutionEnvironment().getMultiRequestContext().getTraceEnabled();
        LogLevel logLevelId = reqEnv.getExecutionEnvironment().getMultiRequestContext().getDQALoggingLevel();
        // The cached value is -1 only until the first call for this multi request context computes
        // and stores it, so later calls skip the configuration and preference lookups.
        if ( traceValue == -1 ) // trace has not been set in the request context yet
        {
            MultiRequestContext multiRequestContext = reqEnv.getExecutionEnvironment().getMultiRequestContext();

            int serverSetting = 0;
            if ( multiRequestContext.fetchBooleanConfiguration(XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED, false) )
            {
                serverSetting |= EXECUTION_TRACE_ENABLED;
            }
            if ( multiRequestContext.fetchBooleanConfiguration(XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED, false) )
            {
                serverSetting |= PLANNING_TRACE_ENABLED;  
            }
            
            //check the user preference:  DQA Multi-Level Logging Support
            int dqaLoggingPreference = 0;
            // The preference is read only when not every bit is already set. Server settings never
            // exceed 3, so in practice it is always read for a BaseRequestEnvironment.
            if ( serverSetting < ALL_TRACE_ENABLED  && reqEnv instanceof BaseRequestEnvironment)
            {
                dqaLoggingPreference = ((BaseRequestEnvironment)reqEnv).getDQALoggingPreference();
            }           
            // Bits 1 and 2 come from the server configuration; bits 4, 8, 16 and 32 can only come
            // from the user preference. For example, server 1 with preference 16 gives 17.
            traceValue = serverSetting | dqaLoggingPreference;
                            
            //save off the trace preferences
            reqEnv.getExecutionEnvironment().getMultiRequestContext().setTraceEnabled(traceValue&THREE);
            
            //derive the logging level from the logging bits of the trace value
            if (traceValue < XQE_TRACE_LOG_ENABLED)
            {
                logLevelId = LogLevel.NONE;
            }
            else
            {
                // Shifting right by 3 keeps bits 8 and up, so 17 becomes 2 and 32 becomes 4. Bit 4
                // on its own becomes 0, and what that maps to depends on LogLevel.valueOf.
                logLevelId = LogLevel.valueOf( traceValue>>3 );
            }
            reqEnv.getExecutionEnvironment().getMultiRequestContext().setDQALoggingLevel(logLevelId);
        }
         
        // Only these three property paths are recognised; any other path returns false.
        if (traceProperty.equals(XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED) )
        {
            return isPropertyOn( traceValue&EXECUTION_TRACE_ENABLED );
        }
        else if (traceProperty.equals(XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED) )
        {
            return isPropertyOn( traceValue&PLANNING_TRACE_ENABLED );
        }
        else if (traceProperty.equals(XML_ELEMENT_LOG_LEVEL) )
        {
            // On a cached call this is the stored level, so it reflects the preference that was
            // seen on the first call.
            return logLevelId != LogLevel.NONE;
        }
        return false;
    }

    private static boolean isPropertyOn ( int prefProperty )
    {
        if (prefProperty == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    /**
     * Turns planning tracing on or off in the XQE configuration.
     *
     */
    public static void setPlanningTraceEnabled(boolean enabled)
    {
        setTraceEnabled(XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED, enabled);
    }

    /**
     * Turns execution tracing on or off in the XQE configuration.
     *
     */
    public static void setExecutionTraceEnabled(boolean enabled)
    {
        setTraceEnabled(XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED, enabled);
    }

    
    /**
     * Turns tracing on or off by setting the corresponding XQE configuration property.
     * @param traceProperty - planning or execution trace property.
     * @param enabled - true to turn tracing on, false to turn it off.
     */
    private static void setTraceEnabled( String traceProperty, boolean enabled )
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // This changes the shared XQE configuration, so it affects every request that reads this
        // property afterwards.
        configuration.setProperty(traceProperty,String.valueOf(enabled));
    }

    /**
     * Check to see if RunTree logging is enabled.
     * 
     * @param trace
     * @return boolean true if enabled, false otherwise
     */
    public static boolean isRuntreeLoggingEnabled( XQETrace trace )
    {
        // runtree trace level
        return ( trace != null && ( trace.getTraceLevel() & 0x80 ) != 0 );
    }
    
    /**
     * Check to see if RunTree execution logging is enabled.
     * 
     * @param trace
     * @return boolean true if enabled, false otherwise
     */
    public static boolean isRuntreeExecutionLoggingEnabled( XQETrace trace)
    {
        // runtree execution trace level
        return (trace!= null && ( trace.getTraceLevel() & 0x800 ) != 0 );
    }
    
    /**
     * Checks to see if Runtree Logging is enabled.  True if the
     * request environment is set to enable execution tracing
     * 
     * @param reqEnv the requestEnvironment
     * @return true if execution tracing is enabled
     */
    public static boolean isRuntreeEnabled ( RequestEnvironment reqEnv )
    {
       return isExecutionTraceEnabled( reqEnv );
    }

    /**
     * Check to see if Result set logging is enabled.
     * 
     * @param trace
     * @return boolean true if enabled, false otherwise
     */
    public static boolean isExecutionLoggingEnabled( XQETrace trace )
    {
        // execution results trace level
        return (trace!= null && ( trace.getTraceLevel() & 0x200 ) != 0 );
    }
    
    /**
     * Check to see if Result set logging is enabled.  To be enabled, execution tracing
     * must be enabled in the request environment and RunTree Execution Tracing must 
     * be enabled in the configuration file.
     * 
     * @param reqEnv RequestEnvironment for this request
     * @return boolean true if enabled, false otherwise
     */
    public static boolean isExecutionLoggingEnabled( IRequestEnvironment reqEnv)
    {
        if ( !isExecutionTraceEnabled( reqEnv ) )
        {
            return false;
        }
        
        XQEConfiguration  config   = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        return config.getBooleanProperty(RUNTREE_EXECUTION_ENABLED, RUNTREE_EXECUTION_ENABLED_DEFAULT);

    }
    
    /**
     * Check to see if profiling is enabled. To be enabled, execution tracing
     * must be enabled in the request environment and Iterator Profiling must be enabled
     * in the configuration file.
     * 
     * @param reqEnv request environment
     * @return boolean true if enabled, false otherwise
     */
    public static boolean isProfilingEnabled( IRequestEnvironment reqEnv )
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        if ( !isExecutionTraceEnabled( reqEnv ) )
        {
            return false;
        }
        
        return configuration.getBooleanProperty(XML_ELEMENT_ITERATOR_PROFILING_ENABLED,true);

    }

    /**
     * Check to see if profiling is enabled. Profiling to be enabled, Execution logging
     * and profiling must be enabled in the trace object. 
     * 
     * @param trace reference to Trace object
     * @return boolean true if enabled, false otherwise
     */
    public static boolean isProfilingEnabled( XQETrace trace )
    {
        // profiling trace level
        return trace != null && isExecutionLoggingEnabled( trace) &&  ( trace.getTraceLevel() & 0x400 ) != 0;
    }
 
    /**
     * Add the specified trace levels for querying by planner.
     * 
     * @param trace
     * @param reqEnv the request environment
     */
    public static void addTraceLevels( XQETrace trace, IRequestEnvironment reqEnv )
    {
        if( trace == null )
        {
            return;    
        }
        
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        //check the request environment to see if trace levels should be removed
        if (!isPlanningTraceEnabled( reqEnv ))
        {
            // When planning tracing is off, any levels already on the trace are cleared, execution
            // levels included.
            trace.resetTraceLevels();
            return;
        }
        
        // planning trace level
        trace.addTraceLevel( 1 );
        
        // Add the levels defined via a config file
        if ( configuration.getBooleanProperty("queryPlanning.traceLevels.whyTransformationApplied[@enabled]",false) )
        {
            trace.addTraceLevel( 2 );
        }
        if ( configuration.getBooleanProperty("queryPlanning.traceLevels.whyTransformationNotApplied[@enabled]",false) )
        {
            trace.addTraceLevel( 4 );
        }
        if ( configuration.getBooleanProperty("queryPlanning.traceLevels.complexNodeProperties[@enabled]",false) )
        {
            trace.addTraceLevel( 64 );
        }
        
        if ( configuration.getBooleanProperty(XML_TREE_AFTER_TRANSFORMATION,true) )
        {
            trace.addTraceLevel( 8 );
        }
    }
  
    /**
     * Add the execution specified trace levels to the XQETrace file.
     * 
     * @param trace
     * @param reqEnv the request environment
     */
    public static void addExecutionTraceLevels( XQETrace trace, IRequestEnvironment reqEnv )
    {
        // Unlike addTraceLevels, trace is not null-checked here.
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        if (!isExecutionTraceEnabled( reqEnv ))
        {
            return;
        }
        
        // execution results trace level
        trace.addTraceLevel( 512 );

        // profiling is on unless disabled in the config file
        if ( configuration.getBooleanProperty(XML_ELEMENT_ITERATOR_PROFILING_ENABLED,true ) )
        {
            trace.addTraceLevel( 1024 );
        } 
                
        // Add the levels defined via a config file
        if ( configuration.getBooleanProperty(RUNTREE_ENABLED,RUNTREE_ENABLED_DEFAULT) )
        {
            trace.addTraceLevel( 128 );
        }
        if ( configuration.getBooleanProperty(RUNTREE_EXECUTION_ENABLED,RUNTREE_EXECUTION_ENABLED_DEFAULT) )
        {
            trace.addTraceLevel( 2048 );
        }
    }

    /**
     * Dumps Runtree after tranformation.
     * 
     * @param environment
     * @param xNode the Runtree to dump
     */
    public static void dumpRuntreeLog(IExecutionEnvironment environment, XNode xNode)
    {
        // Make sure we need to dump the log using a trace level
        XQETrace trace = environment.getTrace();
        
        if (! isRuntreeLoggingEnabled( trace ))    
        {
            return;
        }
        
        IRequestEnvironment reqEnv = environment.getRequestEnvironment();
        Writer logWriter = TraceLogManager.getInstance().createRuntreeTraceWriter(reqEnv);
        reqEnv.setCurrentTraceWriter(logWriter);
        trace.addStream( logWriter );
        
        // If dump throws, the writer stays attached to trace and reqEnv and is not closed.
        xNode.dump( trace );
        try
        {
            trace.removeStream( logWriter );
            reqEnv.setCurrentTraceWriter(null);
            logWriter.close();
        }
        catch (IOException e)
        {
            ERROR_LOGGER.log(e);
            logWriter = null;
            // The trace is closed here only when no later profiling or execution dump will still
            // write to it.
            if (!isProfilingEnabled(reqEnv) && !isExecutionLoggingEnabled(reqEnv))
            {
                TraceLogManager.getInstance().closeTrace(reqEnv);
            }
        }    
    }

    /**
     * Dumps Execution of Runtree after specified elements.
     * 
     * <EXECUTION> 
     *     <RUNTREE> </RUNTREE>
     *     <RESULTS> </RESULTS>
     * </EXECUTION> 
     * 
     * @param environment The ExecutionEnvironmentimpl
     * @param xNode partition to be dumped
     * @param result the partition result 
     */
    public static void dumpExecutionLog(ExecutionEnvironment environment, XNode xNode, IValue result )
    {
        Writer logWriter = null;
        XQETrace trace = environment.getTrace();
        // runtree execution trace level
        if ((trace.getTraceLevel() & 0x800) == 0)
        {
            return;
        }
        
        RequestEnvironment reqEnv = environment.getRequestEnvironment();
        
        try
        {
            logWriter = TraceLogManager.getInstance().createExecutionTraceWriter(reqEnv);
            reqEnv.setCurrentTraceWriter(logWriter);
            trace.addStream( logWriter );
            
            trace.beginElement( EXECUTION_ELEMENT, -1 );
            
            trace.beginElement( RUNTREE_ELEMENT, -1 );
            xNode.dump( trace );
            trace.endElement(  );
            
            trace.beginElement( RESULTS_ELEMENT, -1 );
            result.toXML( trace );
            trace.endElement(  );
            
            trace.endElement(  );
        }
        finally
        {
            if (logWriter != null)
            {
                try
                {
                    trace.removeStream(logWriter);
                    reqEnv.setCurrentTraceWriter(null);
                    logWriter.close();
                }
                catch (IOException ioe)
                {
                    logWriter = null;
                }
                
            }
            // Profiling runs after this and closes the trace itself, so the trace is closed here
            // only when profiling is off.
            if (!isProfilingEnabled(reqEnv))
            {
                TraceLogManager.getInstance().closeTrace(reqEnv);
            }
        }

    }
    
    /**
     * Dumps the profiling information of the given query node into the profiling trace.
     * 
     * @param environment The ExecutionEnvironmentImpl
     * @param xNode the query node to dump
     */
    public static void dumpProfilingLog(IExecutionEnvironment environment, IXQEQueryNode xNode)
    {
        XQETrace trace = environment.getTrace();
        if (! (isProfilingEnabled(trace)) )    
        {
            return;
        }
        
        IRequestEnvironment reqEnv = environment.getRequestEnvironment();
        OutputStream fos = TraceLogManager.getInstance().createProfilingTraceOutputStream(reqEnv);
        Writer logWriter = null;
        
        // A null stream means no profiling file is available, and nothing is written.
        if (fos != null)
        {
            try
            {
                try
                {
                    logWriter = new BufferedWriter(new OutputStreamWriter(fos, UTF_8));
                    reqEnv.setCurrentTraceWriter(logWriter);
                    trace.addStream( logWriter );
                }
                catch (UnsupportedEncodingException uee)
                {
                    throw new XQERuntimeException( XQEMessageKeys.GEN_UnexpectedException, uee );
                }
                
                xNode.dump(trace);
            }
            finally
            {
                if (logWriter != null)
                {
                    try
                    {
                        trace.removeStream(logWriter);
                        reqEnv.setCurrentTraceWriter(null);
                        logWriter.close();
                    }
                    catch (IOException ioe)
                    {
                        logWriter = null;
                    }
                }
                
                if (xNode instanceof RSAPIDataset)
                {
                    // The DMR flag is written to the manifest before the trace is closed.
                    Boolean dmrFlag = ((RSAPIDataset)xNode).forDMRReport();
                    TraceLogManager.getInstance().setManifestProperty(reqEnv, "isDMR", String.valueOf(dmrFlag));
                }
                // Profiling is the last dump for a request, so it always closes the trace.
                TraceLogManager.getInstance().closeTrace(reqEnv);
            }
        }
    }
    
    /**
     * Get the Logging Preference from User Preferences section of the SOAP Header
     * @param bibusHeader the XML for the SOAP header
     * @return The XQE preference
     */
    public static String getDQALoggingPreference (Element bibusHeader )
    {
        Element userPreferences = bibusHeader.element(USER_PREFERENCE_VARS);
        if (userPreferences == null)
        {
            return null;
        }
    
        List<Element> userPreferenceItems = userPreferences.elements(USER_PREF_ITEM);
        // The first item whose name matches wins; any later duplicates are ignored.
        for ( Element userPref : userPreferenceItems) 
        {
            Element userPrefElement = userPref;
            List<Element> childrenElements = userPrefElement.elements();
            // Each item is expected to hold a name element then a value element. An item with
            // fewer children throws IndexOutOfBoundsException.
            Element prefName = childrenElements.get(0);
            if (prefName.getText().equals(DQA_XQE_LOGGING_PREFERENCE))
            {
                Element prefValue = childrenElements.get(1);
                return prefValue.getText();
            }
        }
        return null;
    }
}
