package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Implementation of {@link IPooledConnection} which decorates another
 * {@link IPooledConnection} by adding logging functionalities.
 *
 */
public class PooledConnectionLogDecorator implements IPooledConnection {

    private final IPooledConnection mPooledConnection;
    private final IExecutionEnvironment mExecutionEnvironment;
    private final XQELogger mLogger;

    public PooledConnectionLogDecorator(
            IPooledConnection pooledConnection,
            IExecutionEnvironment executionEnvironment)
    {
        mPooledConnection = pooledConnection;

        // The level comes from ConnectionPoolLogger.LOGGING_LEVEL, which ties this log to the
        // connection pool logger's setting.
        mLogger = XQELog.getLogger(
                        ServiceEnumeration.XQE,
                        "XQE",
                        "Connection.Pool",
                        ConnectionPoolLogger.LOGGING_LEVEL);
        mExecutionEnvironment = executionEnvironment;
    }

    /**
     * {@inheritDoc}}
     * 
     * Warning: the returned connection wrapped by this pooled connection is not wrapped and can be shared outside of the pooled connection,
     *          so the usage of this connection might not be logged 
     */
    @Override
	public Object getConnection() {
        return mPooledConnection.getConnection();
    }

    @Override
	public int getCurrentUseCount()
	{
		return mPooledConnection.getCurrentUseCount();
	}


    @Override
	public void returnConnection() {
        mLogger.log("returnConnection in " + mPooledConnection);
        mPooledConnection.returnConnection();
        mLogger.log("returnConnection out " + mPooledConnection);
    }

    @Override
	public void setNotReusable() {
        mLogger.log("setNotReusable in " + mPooledConnection);
        mPooledConnection.setNotReusable();
        mLogger.log("setNotReusable out " + mPooledConnection);
    }

    @Override
	public boolean aliveSince(long timeMillis) {
        mLogger.log("aliveSince in " + mPooledConnection);

        // The finally block logs the "out" line even when the wrapped call throws.
        try
        {
            return mPooledConnection.aliveSince(timeMillis);
        }
        finally
        {
            mLogger.log("aliveSince out " + mPooledConnection);
        }
    }

    @Override
	public boolean idleSince(long timeMillis)
	{
        mLogger.log("idleSince in " + mPooledConnection);
        try
        {
            return mPooledConnection.idleSince(timeMillis);
        }
        finally
        {
            mLogger.log("idleSince out " + mPooledConnection);
        }
    }

    /**
     * @return the {@link IExecutionEnvironment} which used this {@link IPooledConnection}
     */
    public IExecutionEnvironment getExecutionEnvironment() {
		return mExecutionEnvironment;
	}
    
    /**
     * This always returns 0, not the value from the wrapped connection.
     */
    @Override
    public long getLastReturnedTimeMillis()
    {
        // The decorator does not track the return time
        return 0;
    }
}
