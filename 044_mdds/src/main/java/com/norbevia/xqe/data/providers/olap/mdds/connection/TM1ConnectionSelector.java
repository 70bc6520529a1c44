/*
 * Decides whether a pooled TM1 connection can serve a request, in three stages. First, connections
 * without a loaded cube are deferred to a later selection pass. Next, the request's parameters are
 * matched against the pooled connection's, with extra checks on user groups, CAM passport, user
 * name and password. Finally, the connection is validated, under a timeout on a shared thread pool
 * when one is configured. A connection that matches but fails validation is invalidated. The
 * selector may add its own user classes to the ConnectionParameters passed in, so callers see
 * those parameters modified.
 */
package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.olap.common.UserClassIDRetrievalModeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSConnection;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Used to select an TM1 connection from the connection pool.
 * 
 */
public class TM1ConnectionSelector implements IConnectionSelector
{
    // user classes added to the request's connection parameters when these
    // don't carry any yet
    private final UserClassIDsParameter userGroups;
    /**
     * Validation timeout in milliseconds; zero or a negative value makes validation run on the
     * caller's thread with no time limit.
     */
    private final long timeout;
    /**
     * Static, so every selector instance shares this cached pool, whose threads are created on
     * demand for validation calls and reused when idle.
     */
    private static final ExecutorService TIMER_SERVICE = Executors.newCachedThreadPool();
    private static final XQELogger LOGGER = XQELog.getLogger(
            ServiceEnumeration.XQEODP, "MDDS", "Connection.Selector", 
            LogLevel.WARN);
	
	public TM1ConnectionSelector(long selectorTimeout) 
    {
	    userGroups = null;
	    timeout = selectorTimeout;
    }
	
	// the security context is only kept when it is a UserClassIDsParameter
	public TM1ConnectionSelector(Object securityContext, long selectorTimeout) 
    {
	    // Any other context object, including null, leaves no user classes to add.
	    if (securityContext instanceof UserClassIDsParameter)
        {
            userGroups = (UserClassIDsParameter) securityContext;
        }
        else
        {
            userGroups = null;
        }
        timeout = selectorTimeout;
    }
	
	
	/**
	 * Given a set of connection parameters and a pooled connection,
	 * this determines whether or not the logical connection can be
	 * executed on the specified pool connection.
	 * 
	 * @return  The return code indicating MATCH if parameters match the pooled
	 *          connection, NOT_MATCH otherwise.
	 *          NEXT_PASS on the first selection pass if the connection's cube
	 *          hasn't been loaded, so that connections with a loaded cube
	 *          are tried first.
	 */
	@Override
    public ReturnCode selectConnection(ConnectionParameters connectionParameters, 
    		ISelectorContext context,
    		IPooledConnection pooledConnection)
	{
        boolean matches = false;
        // The selector's user classes are added only when the request has none, so a request's own
        // user classes take precedence. This changes the caller's parameter set, which later calls
        // for other pooled connections then see.
        if (null != userGroups && false == connectionParameters.contains(userGroups.getClass()))
        {
            connectionParameters.put(userGroups);
        }

        DefaultConnection connection =
            (DefaultConnection) pooledConnection.getConnection();
        boolean isCubeLoaded = false;
        Object []ctx = connection.getContext();
        if ( ctx != null )
        {
            // If several MetadataCacheContext entries exist the last one wins, and a connection
            // without one counts as having no cube loaded.
            for (Object c:ctx)
            {
                if ( c instanceof MetadataCacheContext )
                {
                    isCubeLoaded = ((MetadataCacheContext)c).isCubeLoaded();
                }
            }
        }
        // try to push those connections with cube loaded first
        if ( null != context   
             && 1 == context.getSelectionPass()
             && !isCubeLoaded )
        {
            if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
            {
                StringBuilder builder = new StringBuilder();
                builder.append("Cube isn't loaded, push to next pass:");
                builder.append(connection.getConnectionParameters());
                MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());
            }
            // On selection pass 1, a connection without a loaded cube is deferred before its
            // parameters are compared. With connections A (cube loaded) and B (not loaded), A can
            // be matched in pass 1 but B only in a later pass. A null context skips this deferral.
            return ReturnCode.NEXT_PASS;
        }
        
        ConnectionParameters poolParameters = connection.getConnectionParameters();
        UserClassIDsParameter paramUserGroups = connectionParameters.get(UserClassIDsParameter.class);
        UserClassIDsParameter pooledConnUserGroups = poolParameters.get(UserClassIDsParameter.class);
        
        // The request has no user groups while the pooled connection does. After the general
        // parameters match, the decision rests either on the CAM passport or on user groups
        // derived from the request.
        if (paramUserGroups == null && pooledConnUserGroups != null)
        {
            boolean partialMatch = poolParameters.matches(connectionParameters);
            
            if (partialMatch)
            {
                // With a retrieval-mode parameter present, only the CAM passport decides: the
                // pooled parameters must contain the request's passport, and a request without a
                // passport never matches on this path.
                if (connectionParameters.contains(UserClassIDRetrievalModeParameter.class))
                {
                    // only the CAM passport is checked for a match
                    CAMPassportParameter paramCamPassport = connectionParameters.get(CAMPassportParameter.class);
                    
                    if (null != paramCamPassport)
                    {
                        matches = poolParameters.contains(paramCamPassport);
                        
                        if (matches && MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("Connection matches with CAM Passport=");
                            builder.append(paramCamPassport.value());
                            MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());
                        }
                    }
                }
                else
                {
                    // derive the user groups from the request's parameters and
                    // compare them with those of the pooled connection
                    UserClassIDsParameter param = null;
                    // Derives the user groups from the request's parameters alone, passing null as
                    // the second argument.
                    param = MDDSConnection.getTM1UserGroups(connectionParameters, null);
                    if (param.matches(pooledConnUserGroups))
                    {
                        if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("Connection matches with user groups=");
                            builder.append(pooledConnUserGroups.value());
                            MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());
                        }
                        
                        matches = true;				
                    }
                }
            }
        }
        else if (paramUserGroups != null)
        {
            // The request has user groups, so the general parameters must match, and user groups
            // are compared only if the pooled connection has some.
            matches = poolParameters.matches(connectionParameters);
            if (matches && null != pooledConnUserGroups)
            {
                matches = paramUserGroups.matches(pooledConnUserGroups);
            }
        }
        else
        {
            // Neither side has user groups, so the user name decides once the general parameters
            // match. It must be present on both sides or on neither, and equal names then also
            // need equal passwords, unless either side lacks a password. For example, a request
            // name with no pooled name fails, while no name on either side matches on the
            // parameters alone.
            matches = poolParameters.matches(connectionParameters);
            if (matches)
            {
                TM1UserNameParameter luid = connectionParameters.get(TM1UserNameParameter.class);
                TM1UserNameParameter ruid = poolParameters.get(TM1UserNameParameter.class);
                if (luid == null && ruid != null)
                {
                    if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append("Match failed with connection user name=");
                        builder.append(ruid.value());
                        MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());
                    }
                    matches = false;
                }
                else if (luid != null && ruid == null)
                {
                    if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append("Match failed with params user name=");
                        builder.append(luid.value());
                        MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());
                    }
                    matches = false;
                }
                else if (luid != null && ruid != null)
                {
                    if (!luid.matches(ruid))
                    {
                        if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("Match failed with different user names=");
                            builder.append(luid.value());
                            builder.append("!=");
                            builder.append(ruid.value());
                            MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());
                        }
                        matches = false;
                    }
                    else
                    {
                        // the passwords also need to match
                        TM1PasswordParameter lpwd = connectionParameters.get(TM1PasswordParameter.class);
                        TM1PasswordParameter rpwd = poolParameters.get(TM1PasswordParameter.class);
                        
                        if (null != lpwd && null != rpwd)
                        {
                            matches = lpwd.matches(rpwd);
                        }
                    }
                }
            }
        }
	    
	    // Both outcomes are logged at INFO with the request and pooled parameters in full.
	    if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
	    {
	        if (!matches)
	        {
                StringBuilder builder = new StringBuilder();
                builder.append("Cannot reuse TM1 connection due to connection parameters ");
                builder.append(connectionParameters);
                builder.append(" doesn't match with ");
                builder.append(connection.getConnectionParameters());
                MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());	        	
	        }
	        else
	        {
                StringBuilder builder = new StringBuilder();
                builder.append("TM1 connection matches:");
                builder.append(connectionParameters);
                builder.append(" matches with ");
                builder.append(connection.getConnectionParameters());
                MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString()); 
	        }
	    }
	    
        // Validate the connection before handing it out; when a timeout is set
        // and the connection needs validation, this runs asynchronously and an
        // exception or timeout marks the connection as invalid.
        boolean isValid;
        // Validation runs whether or not the parameters matched, so a non-matching connection
        // still costs a validity check.
        if (timeout > 0L && connection instanceof MDDSConnection)
        {
            MDDSConnection mddsConn = (MDDSConnection)connection;
            
            // An MDDSConnection that reports no need for validation is taken as valid without
            // calling isValid.
            if (mddsConn.needValidation())
            {
                // Running isValid on the shared pool lets the caller stop waiting after the
                // timeout when the server call hangs.
                Future<Boolean> task = TIMER_SERVICE.submit(new Callable<Boolean>() {

                    @Override
                    public Boolean call()
                    {
                        return connection.isValid();
                    }
                    
                });
                try
                {
                    // With a timeout of 5000, the caller waits at most five seconds. A timeout, an
                    // interruption or an exception thrown by isValid all land in the catch and
                    // mark the connection invalid.
                    isValid = task.get(timeout, TimeUnit.MILLISECONDS);
                }
                catch (Exception e)
                {
                    isValid = false;
                    if (LOGGER.isOn())
                    {
                        LOGGER.log("Exception occurred during selection. The TM1 " +
                                "connection will be invalidated.", e);
                        // The nested catch stops a failure while logging the selector from
                        // escaping and skipping the cancellation below.
                        try
                        {
                            LOGGER.log(toString());
                        }
                        catch (Throwable t)
                        {}
                    }
                    if (e instanceof TimeoutException)
                    {
                        // cancel(true) interrupts the worker running isValid, and it returns false
                        // only if the task has already completed or been cancelled by then.
                        boolean succeed = task.cancel(true);
                        if (!succeed && LOGGER.isOn(LogLevel.ERROR))
                        {
                            LOGGER.log(LogLevel.ERROR, 
                                "Failed to cancel a hanging TM1 connection " +
                                "selector. Resources could be leaked.");
                        }
                    }
                }
            }
            else
            {
                isValid = true;
            }
        }
        else
        {
            // Without a positive timeout, or for other connection types, isValid runs on the
            // caller's thread and may block for as long as the server call takes.
            isValid = connection.isValid();
        }
        if ( matches && isValid == false )
        {
            // A matched but invalid connection is invalidated so it is not handed out, while an
            // invalid connection that did not match is left untouched.
            connection.invalidate();
            matches = false;
            if ( MDDSLogger.CONN_POOL.isOn(LogLevel.INFO) )
            {
                MDDSLogger.CONN_POOL.log(
                    LogLevel.INFO,
                    "Cannot reuse TM1 connection due to server connection " + 
                    "is invalid."
                );
            }
        }

        return (matches == true? IConnectionSelector.ReturnCode.MATCH :
								 IConnectionSelector.ReturnCode.NOT_MATCH);
    }
}
