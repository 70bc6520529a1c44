package com.norbevia.xqeapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.runtree.XNode;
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

//
// Request Session
//
// This class represents the execution environment in which a query is executed.
public class DQSession
{
    private QueryEngine queryEngine;
    private RequestEnvironment requestEnv;
    private IExecutionEnvironment executionEnv;
    private MultiRequestContext multiRequestContext;
    private ExecutionEnvironmentContext executionEnvironmentContext;

    public DQSession() throws Exception
    {
    	this(null);
    }

    /**
     * Initializes global services; the configuration factory must come before XQEService, which is
     * configured from it. Props may be null.
     */
    public DQSession(Properties props) throws Exception
    {
    	//
    	// Configure required services
    	//
    	XQECCLConfigurationFactory.initialize(new CCLConfigurationFactoryImpl());
       	XQEService.initialize(props);
    	
        queryEngine = QueryEngine.getInstance();

        //
        // The session establishes the initial request environment, built
        // from a BiBus header when one is available.
        //

        Element biBusHeader = ContentManager.createBiBusHeader();
        // Without a BiBus header, a default request environment is built.
        if (biBusHeader == null)
        {
            requestEnv = new RequestEnvironment();
        }
        else
        {
            requestEnv = new RequestEnvironment(biBusHeader);
        }

        //
        // Initialize the request environment with sensible values.
        //
        requestEnv.setRequestID (new UID().toString());
        requestEnv.setSessionContextID (requestEnv.getRequestID()+".DQSession.SessionContextID");
        requestEnv.setProductLocale ("en"); 
        requestEnv.setRunLocale ("en-us");
        requestEnv.setMaxSeverityLevel (1);

        // Must run before the execution environment is read, because it is taken from the
        // configured request environment.
        queryEngine.configureRequestEnvironment (requestEnv);
        executionEnv = requestEnv.getExecutionEnvironment ();
        executionEnv.setConnectionElement (DocumentHelper.createElement("connection"));
        multiRequestContext = queryEngine.configureMultiRequestContext (requestEnv, null);
        // Enters the execution environment context; release must call exit to leave it.
        executionEnvironmentContext = ExecutionEnvironmentContext.enter (executionEnv);
        
        // hold a reference on the MultiRequestContext for the life of the session.
        multiRequestContext.incrementRefCount();
    }

    //
    // Creates a new query (unprepared)
    //

    public DQQuery createQuery()
    {
        // Returns an unbound query with no session or plan; most of its methods fail until it is
        // bound.
        return new DQQuery ();
    }

    //
    // Prepares a request V5 document in this execution environment.
    //
    public DQQuery prepareV5Request (Document v5Document)
    {
    	return prepareV5Request(v5Document, false);
    }
    public DQQuery prepareV5Request (Document v5Document, boolean registerRSAPIDataset)
    {
        // Prepare a V5 query
        IXQEQueryNode plan = queryEngine.prepareV5Request (requestEnv, v5Document, registerRSAPIDataset);

        // Return a new DQQuery instance to the caller
        DQQuery query = new DQQuery (this, plan);

        return query;
    }

    //
    // Prepares a SQL query
    //
    public DQQuery prepareSQLRequest (String model, String sql)
    {
        XNode plan = queryEngine.prepareSQLRequest (requestEnv, model, null, sql);
        DQQuery query = new DQSQLQuery (this, plan);
        return query;
    }
    public DQQuery prepareSQLRequest (String model, String datasource, String sql)
    {
        XNode plan = queryEngine.prepareSQLRequest (requestEnv, model, datasource, sql);
        DQQuery query = new DQSQLQuery (this, plan);
        return query;
    }

    //
    // Gets the request environment associated with this session
    //
    public RequestEnvironment getRequestEnvironment ()
    {
        return requestEnv;
    }

    //
    // Gets the execution environment associated with this session
    //
    public IExecutionEnvironment getExecutionEnvironment ()
    {
        return executionEnv;
    }

    //
    // Gets the request context associated with this session
    //
    public MultiRequestContext getMultiRequestContext ()
    {
        return multiRequestContext;
    }

    /**
     * Changes a process-wide singleton, so it affects every session, not just this one.
     */
    public void setQueryReuseEnabled( boolean enabled)
    {
    	QueryReuseManager.getInstance().setQueryReuseEnabled(enabled);
    }

    public void setQueryReuseManager (IQueryReuseManager theQueryReuseMap)
    {
        requestEnv.setQueryReuseManager (theQueryReuseMap);
    }


    //
    // Gets a list of data source metadata objects known in this Multi-request context
    //
    public Collection<IDataSource> getDataSources()
    {
        return multiRequestContext.getDataSources();
    }    
    
    //
    // This method should be used to tidy up resources.
    //
    public void release() {
    	// Undoes the constructor steps in reverse: the reference count first, then the context,
    	// then the global service.
    	multiRequestContext.decrementRefCount();
    	executionEnvironmentContext.exit();
    	
    	// Release resources used by the session
    	XQEService.terminate();
    }
}
