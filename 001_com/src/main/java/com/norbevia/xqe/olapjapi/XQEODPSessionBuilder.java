/*
 * Collects the data-source, request, locale and environment settings through setters, then builds
 * and initializes a session in createSession. The execution environment comes from a thread-bound
 * one or the one set on the builder when it carries a request environment; that request
 * environment is duplicated. Otherwise a new one is built from the request envelope and connection
 * spec, which are then required. The data source is the custom one if set, or else is obtained
 * from the execution environment by model name, CM name, type and properties. The session is told
 * whether it must manage the multi-request context.
 */
package com.norbevia.xqe.olapjapi;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.rmi.server.UID;
import java.util.Map;

import org.dom4j.Element;

public final class XQEODPSessionBuilder {

	/**
	 * Required by createSession unless a custom data source is set.
	 */
	private String cmDataSourceName = null;
	/**
	 * When null, createSession derives a temporary name and stores it here.
	 */
	private String modelDataSourceName = null;
	private String dataSourceType = null;
	private Map<String, Object> dataSourceProps = null;
	private IDataSource customDataSource = null;
	private BIBusEnvelope requestEnvelope = null;
	private Element connectionSpec = null;
	private String productLocale = null;
	private String runLocale = null;
	private String designLocale = null;
	private String sessionContextId = null;
	private String requestId = null;
	private ExecutionEnvironment templateExecEnv = null;

	private final XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQEODP, "XQEODP", "XQEODPSessionFactory", LogLevel.INFO);
	
	/**
	 * @deprecated Use {@link #setDataSource(String, String, String, Map)} instead.
	 */
	@Deprecated
	public void setDataSource(String theCMDataSourceName, String theDataSourceType, Map<String, Object> theDataSourceProps) {
		// Clears the model name so createSession derives one from the CM name, catalog and cube.
		modelDataSourceName = null;
		cmDataSourceName = theCMDataSourceName;
		dataSourceType = theDataSourceType;
		dataSourceProps = theDataSourceProps;
	}
	
	public void setDataSource(String theModelDataSourceName, String theCMDataSourceName, String theDataSourceType, Map<String, Object> theDataSourceProps) {
		modelDataSourceName = theModelDataSourceName;
		cmDataSourceName = theCMDataSourceName;
		dataSourceType = theDataSourceType;
		dataSourceProps = theDataSourceProps;
	}

	/**
	 * When set, createSession ignores the data-source name, type and properties, and they need not
	 * be set.
	 */
	public void setCustomDataSource(IDataSource theDataSource) {
		customDataSource = theDataSource;
	}

	public void setRequestEnvelope(BIBusEnvelope theRequestEnvelope) {
		requestEnvelope = theRequestEnvelope;
	}

	public void setConnectionSpec(Element theConnectionSpec) {
		connectionSpec = theConnectionSpec;
	}

	public void setProductLocale(String theProductLocale) {
		productLocale = theProductLocale;
	}

	public void setRunLocale(String theRunLocale) {
		runLocale = theRunLocale;
	}

	public void setDesignLocale(String theDesignLocale) {
		designLocale = theDesignLocale;
	}

	public void setSessionContextId(String theSessionContextId) {
		sessionContextId = theSessionContextId;
	}

	public void setRequestId(String theRequestId) {
		requestId = theRequestId;
	}

	/**
	 * Used only if it carries a request environment; a thread-bound environment replaces it.
	 */
	public void setExecutionEnvironment(ExecutionEnvironment theExecEnv) {
		templateExecEnv = theExecEnv;
	}

	public IXQEODPSession createSession() {

		ExecutionEnvironment execEnv = null;
		RequestEnvironment reqEnv = null;
		IDataSource dataSource = null;
		boolean manageMultiRequestContext;

		// A thread bound execution environment takes precedence over the one set on the builder.
		ExecutionEnvironment threadBoundExecEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
		if (null != threadBoundExecEnv) {
			// The field is overwritten, so later createSession calls on this builder keep the
			// thread's environment even from a thread without one.
			templateExecEnv = threadBoundExecEnv;
		}

		// An environment without a request environment falls through to the new path, which needs
		// the envelope and connection spec.
		if ((null != templateExecEnv) && (null != templateExecEnv.getRequestEnvironment())) {

			if (logger.isOn()) 
				logger.log("Creating session with existing ExecutionEnvironment "+templateExecEnv.toString());
			
			// The session gets a duplicated request environment; the duplicate's execution
			// environment receives the template's settings and is linked back to it.
			reqEnv = templateExecEnv.getRequestEnvironment().duplicate();
			execEnv = reqEnv.getExecutionEnvironment();
			templateExecEnv.copyTo(execEnv);
			execEnv.setRequestEnvironment(reqEnv);
			execEnv.getMultiRequestContext();
			// This path passes false for managing the multi-request context, while the new path
			// creates one and passes true.
			manageMultiRequestContext = false;
		} 
		else {

			// These checks run only on this path; the environment path ignores the envelope,
			// connection spec, locales and ids.
			if (null == requestEnvelope)
				throw new NullPointerException("requestEnvelope was null");
			
			if (null == connectionSpec)
				throw new NullPointerException("connectionSpec was null");
			
			logger.log("Creating session with new ExecutionEnvironment");
			
			// Create and configure request environment
			reqEnv = new RequestEnvironment(requestEnvelope);
			QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
			execEnv = reqEnv.getExecutionEnvironment();
			execEnv.setConnectionElement(connectionSpec);
			if (logger.isOn())				
				logger.log("Using Connection Spec: "+connectionSpec.asXML());
			
			// Set the product locale and run locale
			if (null != productLocale) {
				reqEnv.setProductLocale(productLocale);
				if (logger.isOn())
					logger.log("Using Product Locale: "+productLocale);
			}
			
			if (null != runLocale) {
				reqEnv.setRunLocale(runLocale);
				if (logger.isOn())
					logger.log("Using Run Locale: "+runLocale);
			}
			
			// Assign request ID
			if (null != requestId) {
				reqEnv.setRequestID(requestId);
				if (logger.isOn())
					logger.log("Using Request Id: "+requestId);
			}			
			
			// Without a set id, a fresh UID is used, so each such session gets a distinct context
			// id.
			if (null != sessionContextId)
				reqEnv.setSessionContextID(sessionContextId);
			else
				reqEnv.setSessionContextID(new UID().toString());
			if (logger.isOn())
				logger.log("Using Session Context Id: "+reqEnv.getSessionContextID());
			
			// Create the new multi-request context for the new execution environment.			
			QueryEngine.getInstance().configureMultiRequestContext(reqEnv, null);
			manageMultiRequestContext = true;
		}

		// Get custom data source or create data source
		if (customDataSource != null) {
			// A custom source skips the name and property checks below.
			dataSource = customDataSource; //use the client supplied ODPDataSource
			if (logger.isOn())
				logger.log("Using custom Data Source: "+customDataSource.toString());
		} 
		else {
			if (null == cmDataSourceName)
				throw new NullPointerException("dataSourceName was null");
			
			if (null == dataSourceProps)
				throw new NullPointerException("dataSourceProps was null");
			
			// Create the Model data source name if one wasn't specified.
			if (null == modelDataSourceName) {
				// CM name "sales" with catalog "C" and cube "K" gives "%TMP%_sales_C_K"; with no
				// catalog it gives "%TMP%_sales_K". The result is kept in the field, so reusing
				// the builder keeps this name even if the properties change.
				StringBuilder modelNameBuffer = new StringBuilder("%TMP%_");
				String catalogName = (String)dataSourceProps.get("catalog"); //$NON-NLS-1$
				String cubeName = (String)dataSourceProps.get("cube"); //$NON-NLS-1$
				modelNameBuffer.append(cmDataSourceName);
				if (null != catalogName)
					modelNameBuffer.append('_').append(catalogName);
				if (null != cubeName)
					modelNameBuffer.append('_').append(cubeName);
				modelDataSourceName = modelNameBuffer.toString();
			}
			
			if (logger.isOn()) {
				StringBuilder logBuf = new StringBuilder();
				logBuf.append("Creating new Data Source with model name '") //$NON-NLS-1$
					.append(modelDataSourceName)
					.append("', CM name '") //$NON-NLS-1$
					.append(cmDataSourceName)
					.append("', type '") //$NON-NLS-1$
					.append(dataSourceType)
					.append("' and properties ") //$NON-NLS-1$
					.append(dataSourceProps);
				logger.log(logBuf.toString());
			}
			
			// Only ROLAP types pass the type through; any other type is passed as null.
			if (DataSourceTypeEnum.isROLAP(dataSourceType))		
				dataSource = execEnv.getOrAddDataSource(modelDataSourceName, cmDataSourceName, dataSourceType, dataSourceProps);
			else
				dataSource = execEnv.getOrAddDataSource(modelDataSourceName, cmDataSourceName, null, dataSourceProps);
		}
		
		// designLocale may still be null here; initialize runs before the session is returned.
		XQEODPSessionImpl session = new XQEODPSessionImpl(dataSource, execEnv, designLocale, manageMultiRequestContext);
		session.initialize();

		return session;
	}
}
