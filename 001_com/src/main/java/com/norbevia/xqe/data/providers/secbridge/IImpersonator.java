package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.util.IReleasable;

import java.util.concurrent.Callable;

/**
 * Contract for running tasks under impersonation.
 * 
 */
public interface IImpersonator extends IReleasable {

    /**
     * Runs the task under impersonation of the user represented by this impersonator.
     * 
     * @param <T>
     *            The template type of the callable task.
     * @param task
     *            the callable task to run while impersonating the user.
     * @return the result of the execution of the task.
     * @throws Throwable
     *             if something went wrong (e.g. inside the privileged call of the task or failure
     *             of System calls when reverting).
     */
    <T> T runPrivilegedTask(final Callable<T> task)
        throws Throwable;
}
