package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.core.expert.bibusservice.RequestEnvironment;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;

/**
 * Class which is responsible for determining if logging is enabled on a request basis.
 * 
 * If the request environment already holds a traceEnabled value, that value is used. If not, the traceEnabled
 * values of the <queryPlanning> and <queryExecution> elements in XQEConfiguration are used, and the result is
 * stored in the request environment.
 * 
 * Logging can also be enabled programmatically in the configuration using <code>setPlanningTraceEnabled()</code>and
 * <code>setExecutionTraceEnabled()</code> methods.
 */
public final class QueryEngineLoggingUtils
{
    /*
     * Flag which controls if execution logging will occur regardless of how XQEConfiguration parameter is set
     */
    public static final String XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED = "queryExecution[@traceEnabled]";

    /*
     * Flag which controls if planning logging will occur regardless of how XQEConfiguration parameter is set.
     */
    public static final String XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED = "queryPlanning[@traceEnabled]";

    /**
     * Checks if tracing is enabled, either as part of the current request, or based on the configuration settings.
     * 
     * @return true if tracing is enabled
     */
    public static boolean isTracingEnabled( RequestEnvironment reqEnv )
    {
        // True when either planning or execution tracing is enabled for the request.
        return isTracingEnabled( XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED, reqEnv )
            || isTracingEnabled( XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED, reqEnv );
    }

    /**
     * Checks if planning tracing is enabled, either as part of the current request, or based on the configuration
     * settings.
     * 
     * @return true if planning tracing is enabled
     */
    public static boolean isPlanningTraceEnabled( RequestEnvironment reqEnv )
    {
        return isTracingEnabled( XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED, reqEnv );
    }

    /**
     * Checks if execution tracing is enabled, either as part of the current request, or based on the configuration
     * settings.
     * 
     * @return true if execution tracing is enabled
     */
    public static boolean isExecutionTraceEnabled( RequestEnvironment reqEnv )
    {
        return isTracingEnabled( XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED, reqEnv );
    }

    /**
     * Checks if tracing is enabled, either as part of the current request, or based on the configuration settings.
     * 
     * @param traceProperty
     *            The property that identifies which element's traceEnabled property is checked
     * @return true if tracing is enabled
     */
    private static boolean isTracingEnabled( final String traceProperty, RequestEnvironment reqEnv )
    {
        // Make sure we have a RequestEnvironment to work with
        if ( reqEnv == null )
        {
            return false;
        }

        // Get the traceEnabled flag from the request environment
        int traceValue = reqEnv.getTraceEnabled();

        // If it hasn't been initialized, then check the configuration
        if ( traceValue == RequestEnvironment.TRACE_ENABLED_NOT_SET )
        {
            // Get the configuration and check the traceEnabled properties
            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.AURORA);
            
            // bit 1: execution tracing, bit 2: planning tracing
            int serverSetting = 0;
            
            if ( config.getBooleanProperty( XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED, false ) )
            {
                serverSetting |= RequestEnvironment.EXECUTION_TRACE_ENABLED;
            }

            if ( config.getBooleanProperty( XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED, false ) )
            {
                serverSetting |= RequestEnvironment.PLANNING_TRACE_ENABLED;
            }
            
            // The single-element array adds nothing: traceValue simply equals serverSetting.
            int[] arr = {serverSetting};
            
            traceValue =  arr[0]; 
            reqEnv.setTraceEnabled( traceValue );
        }

        // See if the given traceProperty is set (planning or execution or both)
        switch ( traceValue )
        {
            case RequestEnvironment.NO_TRACING:
                return false;

            case RequestEnvironment.PLANNING_TRACE_ENABLED:
                return traceProperty.equals( XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED );

            case RequestEnvironment.EXECUTION_TRACE_ENABLED:
                return traceProperty.equals( XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED );

            case RequestEnvironment.ALL_TRACE_ENABLED:
                return true;
        }

        return false;
    }

    /**
     * Enables planning tracing in the configuration. The flag is not used.
     * 
     * @param flag
     */
    public static void setPlanningTraceEnabled( boolean flag )
    {
        setTraceEnabled( XML_ELEMENT_PLANNING_TRACE_ATTRIBUTE_ENABLED );
    }

    /**
     * Enables execution tracing in the configuration. The flag is not used.
     * 
     * @param flag
     */
    public static void setExecutionTraceEnabled( boolean flag )
    {
        setTraceEnabled( XML_ELEMENT_EXECUTION_TRACE_ATTRIBUTE_ENABLED );
    }

    /**
     * Sets the traceEnabled="true" property for the given element
     * 
     * @param traceProperty
     *            May be the queryExecution or queryPlanning traceEnabled property
     */
    private static void setTraceEnabled( String traceProperty )
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance()
            .getConfiguration( ServiceEnumeration.AURORA );
        // The shared AURORA configuration is changed, so every request that initializes later is
        // affected.
        configuration.setProperty( traceProperty, "true" );
    }
}
