package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.QueryReuseManager;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqebifw.config.CCLConfigurationFactoryImpl;

import java.rmi.server.UID;
import java.util.Collection;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The DQWarmupSession class sets up the service, request environment and
 * execution environment, enabling the use of any other public API method.
 */
public class DQWarmupSession {
	private QueryEngine queryEngine;
	private RequestEnvironment requestEnv;
	private IExecutionEnvironment executionEnv;
	private MultiRequestContext multiRequestContext;
	private ExecutionEnvironmentContext executionEnvironmentContext;

	public DQWarmupSession() throws Exception {
		// Passes null properties to service initialization.
		this(null);
	}

	public DQWarmupSession(Properties props) throws Exception {
		// Configuration factory must be installed before the service initializes, since the
		// service reads configuration.
		XQECCLConfigurationFactory.initialize(new CCLConfigurationFactoryImpl());
		XQEService.initialize(props);

		queryEngine = QueryEngine.getInstance();
		BIBusEnvelope env = new BIBusEnvelope();
		Element biBusHeader = env.getBIBusHeader();
		// Detached so the header can be owned by the request environment instead of the envelope
		// document.
		biBusHeader.detach();

		requestEnv = new RequestEnvironment(biBusHeader);
		requestEnv.setRequestID(new UID().toString());
		// Derived from the unique request id, so each session gets a distinct session context id.
		requestEnv.setSessionContextID(requestEnv.getRequestID() + ".DQSession.SessionContextID");
		requestEnv.setProductLocale("en");
		requestEnv.setRunLocale("en-us");
		// Locales and severity are fixed for warmup sessions rather than taken from a request.
		requestEnv.setMaxSeverityLevel(1);

		// Must run before the execution environment is read, as the engine configures it here.
		queryEngine.configureRequestEnvironment(requestEnv);
		executionEnv = requestEnv.getExecutionEnvironment();
		// start with an empty connection element
		executionEnv.setConnectionElement(DocumentHelper.createElement("connection"));

		multiRequestContext = queryEngine.configureMultiRequestContext(requestEnv, null); 
		// Enters the execution context on the constructing thread; release must exit it, on the
		// same thread, in reverse order of setup.
		executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnv);
		// The reference taken here is dropped in release; skipping release keeps the context
		// alive.
		multiRequestContext.incrementRefCount();

	}

	public DQWarmupQuery createQuery() {
		// Returns an unbound query with no session or plan; only prepareV5Request gives a usable
		// one.
		return new DQWarmupQuery();
	}

	public DQWarmupQuery prepareV5Request(Document v5Document) {
		// Defaults to not registering RSAPI datasets.
		return prepareV5Request(v5Document, false);
	}

	public DQWarmupQuery prepareV5Request(Document v5Document, boolean registerRSAPIDataset) {
		IXQEQueryNode plan = queryEngine.prepareV5Request(requestEnv, v5Document, registerRSAPIDataset);

		DQWarmupQuery query = new DQWarmupQuery(this, plan);

		return query;
	}

	public RequestEnvironment getRequestEnvironment() {
		return requestEnv;
	}

	/**
	 * Get the runtime IExecutionEnvironment for the session
	 *
	 * @return the execution environment of this session
	 */
	public IExecutionEnvironment getExecutionEnvironment() {
		return executionEnv;
	}

	/**
	 * @return the multi-request context for this session
	 */
	public MultiRequestContext getMultiRequestContext() {
		return multiRequestContext;
	}

	/**
	 * Turns query reuse on and off for dqwarmup
	 * 
	 * @param enabled true to enable query reuse, false to disable query reuse
	 */
	public void setQueryReuseEnabled(boolean enabled) {
	    // Changes the process-wide manager, so it affects every session, not just this one.
	    QueryReuseManager.getInstance().setQueryReuseEnabled(enabled);
	}

	/**
	 * Sets the QueryReuseManager for dqwarmup
	 * 
	 * @param theQueryReuseMap the query reuse manager to use
	 */
	public void setQueryReuseManager(IQueryReuseManager theQueryReuseMap) {
	    // Affects only this session's request environment.
	    requestEnv.setQueryReuseManager(theQueryReuseMap);
	}
	
	/**
	 * Get data sources for this session.
	 * 
	 * @return the data sources of this session's multi-request context
	 */
	public Collection<IDataSource> getDataSources() {
		return multiRequestContext.getDataSources();
	}
	
	/**
	 * Release any resources specific to the session
	 */
	public void release() {
		// Tears down in reverse of construction; the service is terminated, so the session must
		// not be used after release.
		multiRequestContext.decrementRefCount();
		executionEnvironmentContext.exit();
		XQEService.terminate();
	}
}
