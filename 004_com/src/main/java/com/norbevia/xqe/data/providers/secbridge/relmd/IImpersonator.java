package com.norbevia.xqe.data.providers.secbridge.relmd;

import java.util.concurrent.Callable;

/**
 * Interface which defines a contract for entities capable of running tasks (Callables) using
 * elevated privileges.
 */
@FunctionalInterface
public interface IImpersonator {

    /**
     * Run the Callable task with elevated privileges (Impersonation).
     *
     * @param <T> the Callable's result type
     * @param task the Callable to be run with elevated privileges.
     * @return the result of the Callable task
     * @throws Throwable re-throw the exception thrown by the Callable task
     */
    <T> T runPrivilegedTask(Callable<T> task) throws Throwable;
}
