/*
 * Wraps a relational data provider so that each SQL query is timed by ZIPI, and forwards every
 * other method to the wrapped provider. query starts a data-source timer whose object path joins
 * the data source name and the QRD name from ZipiContext. It then stops the timer in finally,
 * whether the query returns or throws, including XQEException and LogonFailureException.
 */
package com.norbevia.xqebifw.zipi;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.List;
import java.util.Locale;

public class ZipiRelationalDataProviderDecorator implements IRelationalDataProvider
{
	/**
	 * Target of every delegated call, fixed at construction.
	 */
	private IRelationalDataProvider wrappedProvider;

	public ZipiRelationalDataProviderDecorator(IRelationalDataProvider provider)
	{
		this.wrappedProvider = provider;
	}

	public ITabularResultSet query(XDataContext context, SQLQueryArguments theQueryArgument) throws XQEException,
	LogonFailureException
	{
		// When ZIPI is disabled, no timer is started and the query runs unchanged; when enabled,
		// data source "sales" with QRD name "q1" is timed under the path "sales_q1".
		ZipiTimer zipiTimer = ZipiBridge.startTimer(theQueryArgument.getDataSource(), ZipiContext.getQRDName());
		try
		{
			// Exceptions from the wrapped query reach the caller unchanged, after the finally
			// block has run.
			return wrappedProvider.query(context, theQueryArgument);
		}
		finally
		{
			// startTimer returns null when ZIPI is disabled, so the timer is only stopped when
			// one was started.
			if (zipiTimer != null)
			{
				zipiTimer.stop();
			}
		}
	}

	/**
	 * Connection borrowing and the other calls below are forwarded without timing.
	 */
	public IPooledConnection borrowConnection(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment)
	{
		return wrappedProvider.borrowConnection(connectionParameters, executionEnvironment);
	}

	public String norbeviaUNToNativeUN(String messageIdentifier, IHierarchy hierarchyObj, String uniqueName)
	{
		return wrappedProvider.norbeviaUNToNativeUN(messageIdentifier, hierarchyObj, uniqueName);
	}

	public IConnectionFactory getConnectionFactory()
	{
		return wrappedProvider.getConnectionFactory();
	}

	public String getProperty(String propertyName)
	{
		return wrappedProvider.getProperty(propertyName);
	}

	public String getProviderInstanceName()
	{
		return wrappedProvider.getProviderInstanceName();
	}

	public ReleasableResourceTracker getResourceTracker()
	{
		return wrappedProvider.getResourceTracker();
	}

	public String nativeUNToNorbeviaUN(String messageIdentifier, String uniqueName)
	{
		return wrappedProvider.nativeUNToNorbeviaUN(messageIdentifier, uniqueName);
	}

	public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnv, IDataSource newDataSource, Locale locale)
	{
		wrappedProvider.resolveDataSourceCapabilities(executionEnv, newDataSource, locale);
	}

	public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
	{
		// The wrapped provider's messages are returned to the caller.
		return wrappedProvider.testConnection(theQueryArguments);
	}

	/**
	 * Forwarded directly; this decorator holds no ZIPI state to release.
	 */
	public void release()
	{
		wrappedProvider.release();
	}

	/**
	 * Unlike the OLAP decorator's, this selector takes no arguments and is forwarded as it is.
	 */
	public IConnectionSelector getConnectionSelector() {
		return wrappedProvider.getConnectionSelector();
	}
	
	public IExpirationPolicy getConnectionExpirationPolicy()
	{
		return wrappedProvider.getConnectionExpirationPolicy();
	}
}
