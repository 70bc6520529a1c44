package com.norbevia.xqe.util.context;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * The Class ExecutionEnvironmentContext is used to make the execution environment
 * globally available. It is the nexus from which modules that have diverse scopes
 * (ie a query that might cross multiple threads) get access to global
 * information.
 */
public class ExecutionEnvironmentContext extends Context
{
  /** Ending string for log output. */
  private static final String LOG_ENDDING_STRING = ").";
  /** The execution environment. */
  private final IExecutionEnvironment env;
  /** XQE tracing and logging service. */
  private static XQELogger logger = null;

  /**
   * Instantiates a new execution environment context.
   *
   * @param theEnv
   *          the execution environment
   */
  protected ExecutionEnvironmentContext(final IExecutionEnvironment theEnv)
  {
    if (null == theEnv)
    {
      // Rejecting null here keeps toString and getExecutionEnvironment from failing later.
      throw new NullPointerException("theEnv was null");
    }
    env = theEnv;
  }

  /**
   * @see com.norbevia.xqe.util.context.Context#isTransferable()
   *      {@inheritDoc}
   */
  @Override
  protected boolean isTransferable()
  {
    return true;
  }

  /**
   * @see com.norbevia.xqe.util.context.Context#transferableClone()
   *      {@inheritDoc}
   */
  @Override
  protected Context transferableClone() throws UnsupportedOperationException
  {
    // The clone shares the same environment object but is a new Context, so it has no owner and
    // can be bound on another thread.
    return new ExecutionEnvironmentContext(env);
  }

  /**
   * On enter.
   *
   * @see com.norbevia.xqe.util.context.Context#onEnter()
   */
  @Override
  protected void onEnter()
  {
    // The logger is created lazily on first entry; onExit relies on that, since exit only follows
    // a successful enter.
    if (logger == null)
    {
      logger = XQELog.getLogger(
          ServiceEnumeration.XQE,
          "XQE",
          "ExecutionEnvironmentContext",
          LogLevel.INFO);
    }
    if (logger.isOn())
    {
      logger.log("Enter ExecutionEnvironmentContext (" + env + LOG_ENDDING_STRING);
    }
  }

  /**
   * On exit.
   *
   * @see com.norbevia.xqe.util.context.Context#onExit()
   */
  @Override
  protected void onExit()
  {
    // Reached only after onEnter on some instance, so logger is already set.
    if (logger.isOn())
    {
      logger.log("Exit ExecutionEnvironmentContext (" + env + LOG_ENDDING_STRING);
    }
  }

  /**
   * Enter a new context.
   *
   * @param env
   *          the env
   * @return the execution environment context
   */
  public static ExecutionEnvironmentContext enter(final IExecutionEnvironment env)
  {
    // The constructor rejects a null env before anything is bound to the thread.
    ExecutionEnvironmentContext ctx = new ExecutionEnvironmentContext(env);
    Context.enter(ctx);
    return ctx;
  }

  /**
   * Exit context.
   */
  public void exit()
  {
    exitContext(ExecutionEnvironmentContext.class);
  }

  /**
   * Gets the execution environment.
   *
   * @return the execution environment
   */
  public static IExecutionEnvironment getExecutionEnvironment()
  {
    ExecutionEnvironmentContext context = Context.getCurrent(ExecutionEnvironmentContext.class);
    if (context == null)
    {
      // No context on this thread gives null, so callers outside any entered context must handle
      // that.
      return null;
    }
    else
    {
      return context.env;
    }
  }

  /**
   * Create transfer for ExecutionEnvironmentContext.
   *
   * @return the context transfer
   */
  public static ContextTransfer createTransfer()
  {
    return Context.createTransfer(ExecutionEnvironmentContext.class);
  }

  /**
   * @see java.lang.Object#toString()
   *      {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return env.toString();
  }

}
