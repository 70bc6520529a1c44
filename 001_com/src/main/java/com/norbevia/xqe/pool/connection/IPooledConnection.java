package com.norbevia.xqe.pool.connection;

/**
 * This interface describes a connection pooled by an instance of
 * {@link com.norbevia.xqe.pool.connection.IConnectionPool IConnectionPool}.
 * <p>
 * The pooled connection contains a provider connection.
 */
public interface IPooledConnection
{

	/**
	 * Entry point for returning the underlying provider connection to the pool.
	 * The <code>IPooledConnection</code> object must not be used after this call
	 * is made.
	 */
	public void returnConnection();

	/**
	 * Marks this <code>IPooledConnection</code> as not reusable by another consumer.
	 */
	public void setNotReusable();

	/**
	 * Returns whether this pooled connection has been idle since the given time.
	 * 
	 * @param timeMillis - time in milliseconds since the epoch 
	 * @return true if idle since the given time
	 */
	public boolean idleSince(long timeMillis);

	/**
	 * Returns true if provider connection was created before the given timeMillis
	 * 
	 * @param timeMillis - time in milliseconds since the epoch 
	 * @return true if this pooled connections has been alive for the given timespan
	 */
	public boolean aliveSince(long timeMillis);

	/**
	 * @return the contained provider connection
	 */
	public Object getConnection();

	/**
	 * Return count of how often this provider connection has been used (reused) as a pooled connection.
	 * 
	 * @return the count of how often this object has been used
	 */
	public int getCurrentUseCount();
	
	/**
	 * returns the last time this pooled connection was returned to the pool
	 * @return a long number representing the timer value in milliseconds
	 */
	public long getLastReturnedTimeMillis();

}
