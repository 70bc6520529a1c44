/*
 * Decides whether a pooled TM1 REST connection can serve a request by comparing the connection's
 * stored parameters with the requested ones. selectConnection first requires a general parameter
 * match. On selection pass 1 it then defers connections whose metadata cache lacks the requested
 * cube. It next checks credentials: user groups or a CAM passport when the request carries user
 * class IDs, otherwise user name and password. Finally it flags idle TM1 REST connections for
 * validation, or invalidates a matched connection of another type that reports itself invalid, and
 * logs each step at trace level tagged with the connection's identity hash.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.trace.LogLevel;

public class TM1RESTConnectionSelector implements IConnectionSelector {
	/**
	 * Idle time in milliseconds, measured as a difference of currentTimeMillis values, after which
	 * a TM1 REST connection is flagged for validation; 10000 ms is ten seconds.
	 */
	private static final long VALIDATION_PERIOD = 10000;

	public TM1RESTConnectionSelector() {
	}

	/**
	 * Discards the argument, so this behaves exactly like the no-argument constructor and the
	 * selector keeps no per-user state.
	 */
	public TM1RESTConnectionSelector(Object securityContext) {
		// don't hold onto the context
	}

	
	public IConnectionSelector.ReturnCode selectConnection(ConnectionParameters parameters, ISelectorContext context,
			IPooledConnection pooledConnection) {
		// The cast is unchecked, so the pool must hand this selector only DefaultConnection
		// instances.
		DefaultConnection conn = (DefaultConnection) pooledConnection.getConnection();
		Integer connectionId = System.identityHashCode(conn);
		ConnectionParameters poolParameters = conn.getConnectionParameters();

		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
				"[CONNECTION_ID=%d] Selecting connection parameters are connection [%s] and selection [%s].",
				connectionId, poolParameters, parameters);

		// -1 marks a missing selector context and is used only in log messages; the cube check
		// below reads the pass from the context again.
		int pass = -1;
		if (null != context) {
			pass = context.getSelectionPass();
		}

		// A mismatch in the general connection parameters rejects the connection before cube
		// metadata or credentials are examined.
		if (!poolParameters.matches(parameters)) {
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
					"[CONNECTION_ID=%d] Connection initial match pass=%d failed.", connectionId, pass);
			return IConnectionSelector.ReturnCode.NOT_MATCH;
		}

		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
				"[CONNECTION_ID=%d] Connection initial match pass=%d passed.", connectionId, pass);

		// On the first pass only accept connections whose metadata cache already holds the requested cube
		if (null != context && context.getSelectionPass() == 1) {
			// A request without a CubeParameter skips the cube check and goes straight to
			// credential matching.
			String op = parameters.valueOf(CubeParameter.class, String.class);
			if (null != op) {

				boolean isCubeLoaded = false;
				// If the connection has no context array, or none of its entries is a
				// MetadataCacheContext, isCubeLoaded stays false and the connection is deferred to
				// a later pass.
				Object[] context_arr = conn.getContext();

				if (context_arr != null) {
					for (Object ctx : context_arr) {
						if (ctx instanceof MetadataCacheContext) {
							MetadataCacheContext mcc = (MetadataCacheContext) ctx;
							isCubeLoaded = mcc.isCubeLoaded(op);
						}
					}

				}

				if (!isCubeLoaded) {
					TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
							"[CONNECTION_ID=%d] Skipping this connection on the first pass, metadata for cube [%s] is not loaded.",
							connectionId, op);
					return IConnectionSelector.ReturnCode.NEXT_PASS;
				}
			}
		}
		
		

		// matches starts false, so any credential path that finds no positive match ends in
		// NOT_MATCH.
		boolean matches = false;
		UserClassIDsParameter paramUserGroups = parameters.get(UserClassIDsParameter.class);
		// CAM security scenario.
		// This is FINE that both connection and request parameters have zero User Group IDs configured here. 
		// Below code will try to match CAM passports if no User Groups are defined.
		boolean bCAMSecurityMode = (paramUserGroups != null);
		if (bCAMSecurityMode) {
			// Determine whether we should match user groups or CAM passports
			UserClassIDsParameter pooledConnUserGroups = poolParameters.get(UserClassIDsParameter.class);
			// When the pooled connection stores user groups, they alone decide the match;
			// otherwise the CAM passport is compared, and a passport that is not matchable leaves
			// matches false.
			if (pooledConnUserGroups != null) {
				TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
						"[CONNECTION_ID=%d] Matching user groups: connection=[%s] and request=[%s].",
						connectionId, pooledConnUserGroups, paramUserGroups);
				matches = paramUserGroups.matches(pooledConnUserGroups);
			} else {
				CAMPassportParameter pooledCAMPassportParam = 
						poolParameters.get(CAMPassportParameter.class);
				if (pooledCAMPassportParam.isMatchable()) {
					CAMPassportParameter camPassportParam = parameters.get(CAMPassportParameter.class);
					matches = pooledCAMPassportParam.matches(camPassportParam);
					TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
							"[CONNECTION_ID=%d] Matching CAM passport: connection=[%s] and request=[%s].",
							connectionId, pooledCAMPassportParam, camPassportParam);

				}
			}

		}

		// Without user class IDs in the request, the user name and password decide the match.
		if (!bCAMSecurityMode) {
			TM1RESTUserNameParameter luid = parameters.get(TM1RESTUserNameParameter.class);
			TM1RESTUserNameParameter ruid = poolParameters.get(TM1RESTUserNameParameter.class);
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
					"[CONNECTION_ID=%d] Matching user names [%s] and [%s].",
					connectionId, luid, ruid);
			// If both names are absent the connection matches. If both are present and equal, the
			// passwords must be both absent or both present and equal. A value present on only one
			// side rejects the connection.
			if ((luid == null) && (ruid == null)) {
				matches = true;
			} else if ((luid != null) && (ruid != null) && luid.matches(ruid)) {
				TM1RESTPasswordParameter lpwd = parameters.get(TM1RESTPasswordParameter.class);
				TM1RESTPasswordParameter rpwd = poolParameters
						.get(TM1RESTPasswordParameter.class);
				if ((null == lpwd) && (null == rpwd)) {
					matches = true;
				}
				if ((null != lpwd) && (null != rpwd) && lpwd.matches(rpwd)) {
					matches = true;
				}
			}
		}

		// TM1 REST connections are only flagged for validation once idle for the validation period
		boolean isValid = true;

		// isValid stays true for TM1RESTConnection, so the invalidation below applies only to
		// other connection types; TM1 REST connections are only marked through setValidationOn.
		if (conn instanceof TM1RESTConnection) {
			TM1RESTConnection tm1Connection = (TM1RESTConnection) conn;

			long connRtnTime = pooledConnection.getLastReturnedTimeMillis();

			long current = System.currentTimeMillis();
			// Example: returned at 50000 ms and selected at 60000 ms gives 10000, which reaches
			// the period and turns validation on; a return at 50001 gives 9999 and leaves it off.
			if ((current - connRtnTime) >= VALIDATION_PERIOD)
				tm1Connection.setValidationOn();

		} else {
			isValid = conn.isValid();
		}

		// Only a connection that otherwise matched is invalidated; a non-matching connection is
		// left as it is even if it is invalid.
		if (matches && !isValid) {
			conn.invalidate();
			matches = false;
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
					"[CONNECTION_ID=%d] Detected an invalid connection and marked it as non-reusable.",
					connectionId);
		}

		if (matches == true) {
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
					"[CONNECTION_ID=%d] Matched connection.", connectionId);
			return IConnectionSelector.ReturnCode.MATCH;
		} else {
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SELECTOR, LogLevel.TRACE,
					"[CONNECTION_ID=%d] Rejected connection.", connectionId);
			return IConnectionSelector.ReturnCode.NOT_MATCH;
		}

	}
}
