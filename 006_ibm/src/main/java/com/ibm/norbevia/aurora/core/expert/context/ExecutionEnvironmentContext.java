package com.ibm.norbevia.aurora.core.expert.context;

import com.ibm.cognos.aurora.core.expert.inference.ExecutionEnvironment;

/**
 * Context that carries the current {@link ExecutionEnvironment} for the thread.
 * 
 */
public class ExecutionEnvironmentContext extends Context
{
    private final ExecutionEnvironment env;

    protected ExecutionEnvironmentContext(ExecutionEnvironment theEnv)
    {
        // Rejected eagerly so toString and getExecutionEnvironment never dereference a null
        // environment.
        if (null == theEnv)
        {
            throw new NullPointerException("theEnv was null");
        }

        this.env = theEnv;
    }

    @Override
    protected boolean isTransferable()
    {
        // Transferable because it holds only an immutable reference; the clone shares the same
        // environment object.
        return true;
    }

    @Override
    protected Context transferableClone() throws UnsupportedOperationException
    {
        return new ExecutionEnvironmentContext(this.env);
    }

    @Override
    protected void onEnter()
    {}

    @Override
    protected void onExit()
    {}

    /**
     * Entering and exiting this context is the responsibility of the client.
     * 
     * @see #exit()
     */
    public static ExecutionEnvironmentContext enter(ExecutionEnvironment env)
    {
        // A new context is created on each call, so nested enters stack and must be exited in
        // reverse order.
        ExecutionEnvironmentContext ctx = new ExecutionEnvironmentContext(env);
        Context.enter(ctx);

        return ctx;
    }

    /**
     * It is your responsibility to make sure that any of your JVM local references are cleared out.
     */
    public void exit()
    {
        // Throws IllegalStateException unless this is the innermost ExecutionEnvironmentContext on
        // the calling thread.
        this.exitContext(ExecutionEnvironmentContext.class);
    }

    /**
     * @return the current {@link ExecutionEnvironment}, or null if not set.
     */
    public static ExecutionEnvironment getExecutionEnvironment()
    {
        // Only sees contexts entered on the calling thread.
        ExecutionEnvironmentContext context = ExecutionEnvironmentContext.getCurrent(ExecutionEnvironmentContext.class);
        if (context == null)
        {
            return null;
        }
        return context.env;
    }

    @Override
    public String toString()
    {
        return this.env.toString();
    }
}
