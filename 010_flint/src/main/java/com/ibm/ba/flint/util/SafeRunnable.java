/*
 * Runnable wrapper that runs its delegate and catches any Throwable, including Errors. It passes
 * the Throwable to an optional handler. Anything the handler throws is also caught and dropped, so
 * run completes normally whatever happens.
 */
package com.ibm.ba.flint.util;

import java.util.Objects;
import java.util.function.Consumer;

public class SafeRunnable implements Runnable {

	private final Runnable delegate;
	private final Consumer<Throwable> throwableHandler;
	
	public SafeRunnable(Runnable delegate, Consumer<Throwable> throwableHandler) {
		// The delegate is checked here, at construction; the handler may be null, as through wrap,
		// and then throwables are simply dropped.
		Objects.requireNonNull(delegate);
		this.delegate = delegate;
		this.throwableHandler = throwableHandler;
	}
	
	public static SafeRunnable wrap(Runnable r) {
		return new SafeRunnable(r, null);
	}
	
	public static SafeRunnable wrapWithHandler(Runnable r, Consumer<Throwable> handler) {
		return new SafeRunnable(r, handler);
	}
	
	@Override
	public void run() {
		try {
			delegate.run();
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	private void handleThrowable(Throwable t) {
		try {
			if (null != throwableHandler) {
				throwableHandler.accept(t);
			}
		} catch (Throwable e) {
			// no-op
		}
	}
	
}
