/*
 * Wraps another connection factory so that creating and destroying connections are delegated to it
 * and then reported to subclasses through two hook methods. The hooks run only after the wrapped
 * call returns, so an exception from the wrapped factory skips them. Subclasses override just the
 * hooks they need.
 */
package com.norbevia.xqe.pool.connection.decoration;

import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;

/**
 * Base class for decoration of connection factory functionality.
 */

public abstract class ConnectionFactoryDecorator
    implements IConnectionFactory
{
  private final IConnectionFactory mConnectionFactory;

  protected ConnectionFactoryDecorator(IConnectionFactory connectionFactory)
  {
    mConnectionFactory = connectionFactory;
  }

  public Object createConnection(ConnectionParameters connectionParameters)
  {
    final Object object = mConnectionFactory.createConnection(connectionParameters);
    // Runs after the wrapped factory, so the hook receives exactly the object that the caller gets
    // back.
    afterCreateConnection(connectionParameters, object);
    return object;
  }

  public void destroyConnection(IPooledConnection pooledConnection)
  {
    mConnectionFactory.destroyConnection(pooledConnection);
    afterDestroyConnection(pooledConnection);
  }

  protected void afterCreateConnection(ConnectionParameters connectionParameters, Object connection)
  {
    // a hook
  }

  protected void afterDestroyConnection(IPooledConnection pooledConnection)
  {
    // a hook
  }
}
