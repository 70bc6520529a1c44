/*
 * Connects XQE metadata to a JSON metadata source named by a connection string. connect stores
 * that string, builds a metadata source from it, opens a gateway and wraps it in a multi-request
 * gateway for the execution environment, then looks up and persists the project handle and
 * resolves the locales. On failure it logs at error level with the connection details; framework
 * exceptions and unresolved parameters are rethrown as they are, and any other exception is
 * wrapped in a metadata connection error.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;

/**
 *
 * An MFWMetadataConnection used to connect with metadata through a JSON metadata source
 * 
 */
public class MFWJSONMetadataConnection extends MFWMetadataConnection {
	
    /**
     * Holds the connection string from the last connect call; getDefaultMetadataSource reads it,
     * so it must be set before that method runs.
     */
    private String cmDataSource = null;

    public String getCmDataSource() {
    	return cmDataSource;
    }                
    
    /**
     * Creates a new connection about a data source string
     * 
     * @param connectionString  the data source string at runtime
     * @param theExpressionLocale  the expression locale
     * @param execEnv  the execution environment for the current query
     * @param requestContext  the request context supplying the content and product locales
     */
    @Override
    public void connect(String connectionString, String theExpressionLocale, IExecutionEnvironment execEnv, MFWRequestContext requestContext) {
        final XQELogger traceLogger = getLogger();
        
        // Must be assigned before getDefaultMetadataSource is called below, since that method
        // builds the source from this field.
        cmDataSource = connectionString;
    	            
        /*
         * The content locale and product locale are taken from the request context
         */
        String theContentLocale = requestContext.getContentLocale();
        String theProductLocale = requestContext.getProductLocale();
        
        
        // register the usage indicator service on the request context
        requestContext.setXQEUsageIndicatorService(new MFWUsageIndicator());
        
        try {
            initializeRequiredComponents();
            
            metadataSource = getDefaultMetadataSource();
            MFWGateway gatewayImpl = MFWGateway.open("XQEMetadataGateway", requestContext, metadataSource);
        
            MFWMultiRequestGateway.Parameters params = MFWMultiRequestGateway.Parameters.fromRequestContext(requestContext);

            gateway = new MFWMultiRequestGateway((ExecutionEnvironment) execEnv, "XQEMetadataGateway", metadataSource, params, gatewayImpl);

            // Queried through the gateway assigned just above, so that assignment must come first.
            projectHandle = queryHandle("/project");
            projectHandle.persist();
            
            // With the design locale flag set, the expression locale is the default locale;
            // otherwise the requested one is resolved against the locales that queryLocales
            // returns. The content locale is always resolved, and the product locale is kept as
            // passed.
            if (getUseDesignLocaleForReferenceID()) {
	            expressionLocaleString = getDefaultLocaleString();
			}
			else {
	            expressionLocaleString = LocaleConverter.localeToStr(LocaleConverter.resolveLocale(theExpressionLocale, queryLocales()));
			}
            contentLocaleString = LocaleConverter.localeToStr(LocaleConverter.resolveLocale(theContentLocale, queryLocales()));
            productLocaleString = theProductLocale;                	
        } catch (UnresolvedParameterException ex) {
            // just rethrow these
            throw ex;
        } catch (MFWException ex) {
            // Framework exceptions are logged with the connection details and rethrown unchanged;
            // the log is built only when error tracing is on.
            if (traceLogger.isOn(LogLevel.ERROR)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Connection failed ");
                appendConnectionInfo(logBuf, metadataSource);
                logBuf.append("; Caused by: ");
                traceLogger.log(LogLevel.ERROR, logBuf.toString(), ex);
            }
            throw ex;
        } catch (Exception ex) {
            if (traceLogger.isOn(LogLevel.ERROR)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Connection failed ");
                appendConnectionInfo(logBuf, metadataSource);
                logBuf.append("; Caused by: ");
                traceLogger.log(LogLevel.ERROR, logBuf.toString(), ex);
            }
            // Any other exception is logged the same way and wrapped in a metadata connection
            // failure that carries the connection string.
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, ex, cmDataSource);
        }
        // On success a trace message with the connection details is written when tracing is on.
        if (traceLogger.isOn()) {
            StringBuilder logBuf = new StringBuilder();
            logBuf.append("Established connection ");
            appendConnectionInfo(logBuf, this.metadataSource);
            traceLogger.log(logBuf.toString());
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected MFWMetadataSource getDefaultMetadataSource() {
        // The source is of type "JSON" and gets two connection items: the stored connection string
        // and a "transient" caching mode.
        MFWMetadataSource source = MFWMetadataSource.create("JSON");
        
        source.addConnectionItem("cmDataSource", cmDataSource );
        source.addConnectionItem("cachingMode", "transient");
                
        return source;
    }                      
}
