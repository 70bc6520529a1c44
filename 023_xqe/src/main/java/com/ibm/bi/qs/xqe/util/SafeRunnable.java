package com.ibm.bi.qs.xqe.util;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * A runnable wrapper whose <tt>#run()</tt> is guaranteed to never throw a throwable.
 * 
 * Optionally, this runnable can be provided a throwable consumer whose accept method 
 * will be provided any <tt>Throwable</tt> objects occurring in the <tt>#run</tt> call 
 * of the delegate <tt>Runnable</tt>.
 * 
 * This wrapper is used in cases such as <tt>java.util.concurrent.Executor</tt> methods 
 * <tt>#execute</tt> and <tt>#submit</tt> in order to prevent any throwables from causing 
 * the thread running the execute task to stop, or to configure a <tt>Future</tt> result to 
 * a failure state when <tt>Future#get</tt> is called.
 */
public class SafeRunnable implements Runnable {

	private final Runnable delegate;	
	private final Consumer<Throwable> throwableHandler;
		
	/**
	 * Constructor for a safe runnable which will ignore throwables caught during
	 * its delegate runnable's <tt>#run</tt> method.
	 * 
	 * @param delegate The Runnable which is to be protected from throwables, may 
	 * not be <tt>null</tt>.
	 * @param throwableHandler A consumer of any Throwable caught from the delegate,
	 * possibly <tt>null</tt> if no throwable should be sent.
	 * 
	 * @throws NullPointerException if <tt>delegate</tt> is <tt>null</tt>.
	 */
	public SafeRunnable( Runnable delegate, Consumer<Throwable> throwableHandler ) {
		// The delegate is checked when the wrapper is built, so a null delegate fails at
		// construction rather than later in run.
		Objects.requireNonNull( delegate );
		
		this.delegate			= delegate;
		this.throwableHandler	= throwableHandler;
	}
	
	@Override
	public void run() {
		// Catching Throwable means run never throws, so an executor's worker thread keeps running.
		// It also means an Error from the delegate is swallowed.
		try{
			this.delegate.run();
		}
		catch( Throwable t )
		{
			handleThrowable( t );
		}
	}
	
	private void handleThrowable( Throwable t ) {
		// The handler is itself guarded, so an exception it throws is dropped and cannot escape
		// run.
		try {
			if( null != this.throwableHandler ) this.throwableHandler.accept( t );
		}
		catch( Throwable t2 ) {
			// There is no where left to send this
		}
	}

	/**
	 * Convenience method for constructing a <tt>SafeRunnable</tt> which has no 
	 * throwables sent to any handler.
	 * 
	 * @param r Runnable to protect from throwing errors in run, may not be <tt>null</tt>.
	 * 
	 * @return A not-<tt>null</tt> SafeRunnable that delegates to the provided <tt>r</tt>.
	 * 
	 * @throws NullPointerException if <tt>r</tt> is <tt>null</tt>.
	 */
	public static SafeRunnable wrap( Runnable r ) {
		// Any throwable from r is discarded without a trace.
		return new SafeRunnable( r, null );
	}
	
	/**
	 * Convenience method for constructing a <tt>SafeRunnable</tt> which has any 
	 * throwables sent to the provided <tt>Throwable</tt> handler.
	 * 
	 * @param r Runnable to protect from throwing errors in run, may not be <tt>null</tt>.
	 * @param handler The throwable consumer to whom any throwables caught during delegate
	 * runnable's run is submitted.  May be <tt>null</tt> to discard throwables.
	 * 
	 * @return A not-<tt>null</tt> SafeRunnable that delegates to the provided <tt>r</tt>
	 * and whose throwables are sent to the provided <tt>handler</tt>.
	 * 
	 * @throws NullPointerException if <tt>r</tt> is <tt>null</tt>.
	 */
	public static SafeRunnable wrapWithHandler( Runnable r, Consumer<Throwable> handler ) {
		return new SafeRunnable( r, handler );
	}
}
