/*
 * Decides whether a pooled PC connection can serve a request by comparing the request's connection
 * parameters with those the pooled connection was created with, and gives user class IDs special
 * treatment. When only the pooled side has user classes, user classes are derived from the request
 * using the security mode stored in the connection's context, and the two sets are compared.
 * Mismatches are logged at INFO, and the method returns MATCH or NOT_MATCH.
 */
package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSConnection;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.trace.LogLevel;

/**
 * The policy for reusing a (pooled) PC connection.
 * 
 */
public class PCConnectionSelector implements IConnectionSelector
{
	public ReturnCode selectConnection(
			ConnectionParameters connectionParameters,
			ISelectorContext context, 
			IPooledConnection pooledConnection)
	{
		boolean matches = false;
		DefaultConnection connection = (DefaultConnection) pooledConnection.getConnection();
		ConnectionParameters poolParameters = connection.getConnectionParameters();
		UserClassIDsParameter lhs = connectionParameters.get(UserClassIDsParameter.class);
		UserClassIDsParameter rhs = poolParameters.get(UserClassIDsParameter.class);
		
		if (lhs == null && rhs != null)
		{
			// The request carries no user classes while the pooled connection does:
			// reuse it only if the user account and user classes derived from the
			// request match those of the pooled connection.
			boolean partialMatch = poolParameters.matches(connectionParameters);
			if (partialMatch)
			{
				UserClassIDsParameter param = null;
				// Default to LDAP security mode unless the pooled connection
				// records another one in its context
				PCSecurityContext.PCSecurityModeEnum mode = PCSecurityContext.PCSecurityModeEnum.LDAP;
				Object []ctx = connection.getContext();
				if ( ctx != null )
				{
					// When the context holds several PCSecurityContext entries the last one wins,
					// and with none the LDAP default stays.
					for (Object c:ctx)
					{
						if ( c instanceof PCSecurityContext )
						{
							mode = ((PCSecurityContext)c).getSecurityMode();
						}
					}

				}
				param = MDDSConnection.getPCUserAccountAndUserClasses(connectionParameters, mode);
				if (param.matches(rhs))
				{
					matches = true;				
				}
			}
		}
		else if (lhs != null)
		{
			// The request has user classes, so the general parameters must match. User classes are
			// compared only when the pooled connection also has some, so a pooled connection
			// without them matches on the general parameters alone.
			matches = poolParameters.matches(connectionParameters);
			if (matches && null != rhs)
			{
				matches = lhs.matches(rhs);
			}
		}
		else
		{
			// Neither side has user classes, so the general parameter match alone decides.
			matches = poolParameters.matches(connectionParameters);
		}
		
		if (!matches && MDDSLogger.CONN_POOL.isOn(LogLevel.INFO))
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Cannot reuse PC connection due to connection parameters ");
			builder.append(connectionParameters);
			builder.append(" doesn't match with ");
			builder.append(connection.getConnectionParameters());
			MDDSLogger.CONN_POOL.log(LogLevel.INFO, builder.toString());
		}
		
		return (matches == true? IConnectionSelector.ReturnCode.MATCH :
								 IConnectionSelector.ReturnCode.NOT_MATCH);
	}
}
