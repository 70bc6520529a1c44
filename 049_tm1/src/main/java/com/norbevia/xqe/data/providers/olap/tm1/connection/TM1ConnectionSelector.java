/*
 * Decides, for each pooled connection offered to it, whether that connection can serve a request
 * described by a set of connection parameters. The pool parameters must first match the request.
 * On selection pass 1, a connection whose cached metadata lacks the requested cube is deferred to
 * a later pass. Identity is then checked by user groups when either side has them, otherwise by
 * user name and then password. TM1 connections idle for at least the validation period get
 * setValidationOn called and, if matched, have their cube cache checked for stale cubes; other
 * connection types are tested with isValid and invalidated when they fail.
 */
package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Log;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Log.TM1LogWrapper;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1CubeCache;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/**
 * TM1 Connection Selector
 */
public class TM1ConnectionSelector implements IConnectionSelector {
    /** Idle period after which a reused TM1 connection is validated */
    private static final long VALIDATION_PERIOD = 10000;
    
    /** Constructs a TM1 Connection Selector */
    public TM1ConnectionSelector() {
        // Constructs TM1 connection selector
    }
    
    /**
     * Constructor
     * 
     * @param securityContext The security context
     */
    public TM1ConnectionSelector(Object securityContext) {
        // Constructs TM1 connection selector
    }
    
    /**
     * NEXT_PASS comes only from the pass-1 cube check; every other path ends in MATCH or
     * NOT_MATCH.
     */
    @Override
    public ReturnCode selectConnection(ConnectionParameters connectionParameters, ISelectorContext context, 
            IPooledConnection pooledConnection) {
        DefaultConnection connection = (DefaultConnection)pooledConnection.getConnection();       
        // The identity hash is used only as a tag in log messages, so trace lines for one
        // connection can be correlated.
        Integer connectionId = System.identityHashCode(connection);
        
        com.norbevia.xqe.pool.connection.ConnectionParameters poolParameters = connection.getConnectionParameters();
        TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, 
            "[CONNECTION_ID=%d] Selecting connection parameters are connection [%s] and selection [%s].", 
            connectionId, poolParameters, connectionParameters);
        
        // The value -1 means there is no context, and it is used only in the log messages; the
        // pass-1 check below reads the context again.
        int pass = -1;
        if (null != context) {
            pass = context.getSelectionPass();
        }        
        if (!poolParameters.matches(connectionParameters)) {
            TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, 
                "[CONNECTION_ID=%d] Connection initial match pass=%d failed.", connectionId, pass);
            return ReturnCode.NOT_MATCH;
        } else {
            TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, 
                "[CONNECTION_ID=%d] Connection initial match pass=%d passed.", connectionId, pass);
        }
        
        //On the first pass, prefer connections that already hold the cube's metadata
        if (null != context && 
            1 == context.getSelectionPass()) {
            // When the request names no cube, the pass-1 preference is skipped and matching goes
            // on as usual.
            String cubeName = connectionParameters.valueOf(CubeParameter.class, String.class);
            if (null != cubeName) {
                Object[] ctx = connection.getContext();
                //Verify if metadata for this cube has been loaded in the connection or not
                boolean isCubeLoaded = false;
                if (ctx != null) {
                    // Each MetadataCacheContext in the array overwrites the flag, so the last one
                    // found decides; if there is no such context the flag stays false and the
                    // connection is deferred.
                    for (Object c : ctx) {
                        if (c instanceof MetadataCacheContext) {
                            isCubeLoaded = ((MetadataCacheContext)c).isCubeLoaded(cubeName);
                        }
                    }
                }
                if (!isCubeLoaded) {
                    TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, "[CONNECTION_ID=%d] "
                            + "Skipping this connection on the first pass, "
                            + "metadata for cube [%s] is not loaded.", 
                            connectionId, cubeName);
                    return ReturnCode.NEXT_PASS;
                }
            }
        }
        
        // Because the flag starts false, a request with user groups is rejected by a connection
        // that has none.
        boolean matches = false;    
        UserClassIDsParameter paramUserGroups = connectionParameters.get(UserClassIDsParameter.class);
        UserClassIDsParameter pooledConnUserGroups = poolParameters.get(UserClassIDsParameter.class);
        if (paramUserGroups != null) {
            if (null != pooledConnUserGroups) {
                 //Match user groups
                TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, 
                    "[CONNECTION_ID=%d] Matching user groups: connection=[%s] and request=[%s].", 
                    connectionId, pooledConnUserGroups, paramUserGroups);
                
                matches = paramUserGroups.matches(pooledConnUserGroups);
            }
        } else if (null != pooledConnUserGroups) {
            //Add static user groups.
            TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.WARN, 
                "[CONNECTION_ID=%d] Incoming request has no user groups.  "
                + "Need to retrieve them first.", connectionId);

            // The request carries no groups, so static groups are derived from its parameters and
            // compared with the connection's groups; the comparison runs in the opposite direction
            // from the branch above.
            UserClassIDsParameter ucids = TM1Connection.addStaticUserGroups(connectionParameters);
            matches = pooledConnUserGroups.matches(ucids);
         } else  {
	
		    // Neither side holds user groups, so identity falls back to the user name and then the
		    // password; if neither side has a user name, that counts as a match.
		    TM1UserNameParameter luid = connectionParameters.get(TM1UserNameParameter.class);
	        TM1UserNameParameter ruid = poolParameters.get(TM1UserNameParameter.class);
	      
		    TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, "[CONNECTION_ID=%d] Matching user names [%s] and [%s].",
	                connectionId, luid, ruid);
	        //Match user names
	        if (luid == null && ruid == null) {
	            matches = true;
	        } else if (luid != null && ruid != null && luid.matches(ruid)) {
	        
		        // Passwords are compared only after the user names match; if exactly one side has
		        // a password, the flag stays false.
		        TM1PasswordParameter lpwd = connectionParameters.get(TM1PasswordParameter.class);
	            TM1PasswordParameter rpwd = poolParameters.get(TM1PasswordParameter.class);
	            // Match passwords
				if (null == lpwd && null == rpwd){
				    matches = true;
				}
	            else if (null != lpwd && null != rpwd
	                && lpwd.matches(rpwd)) {
	                matches = true;
	            }
			}
		}  
        // The flag stays true for TM1 connections, so only other connection types are tested with
        // isValid here.
        boolean isValid = true;
        if (connection instanceof TM1Connection) {
            TM1Connection tm1Connection = (TM1Connection) connection;
            
            //Set validation of the connection on or off based on the idle period
            long connRtnTime = pooledConnection.getLastReturnedTimeMillis();
            long current = System.currentTimeMillis();
            // Example: a connection returned at 1000 ms and checked at 12000 ms gives 11000 >=
            // 10000, so setValidationOn is called; checked at 5000 ms, it is not.
            if (current - connRtnTime >= VALIDATION_PERIOD) {
                tm1Connection.setValidationOn();
            }
            if (matches) {
                //Check invalidated cubes
                TM1CubeCache cubeCache = tm1Connection.getCubeCache();
                if (null != cubeCache) {
                    // The stale-cube check runs only for matched TM1 connections and uses the
                    // environment held by ExecutionEnvironmentContext.
                    ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
                    cubeCache.checkStaleCubes(execEnv);
                }                
            }
        } else {
            isValid = connection.isValid();          
        }
        // A connection that matched but failed isValid is invalidated and rejected; a connection
        // that did not match is left untouched.
        if (matches && !isValid) {
            connection.invalidate();
            matches = false;
            TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, 
                "[CONNECTION_ID=%d] Detected an invalid connection and marked it as non-reusable.",
                connectionId);
        }
        if (matches) {
            TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, 
                "[CONNECTION_ID=%d] Matched connection.", connectionId);
            return ReturnCode.MATCH;
        } else {
            TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.TRACE, 
                "[CONNECTION_ID=%d] Rejected connection.", connectionId);
            return ReturnCode.NOT_MATCH;
        }
    }
}
