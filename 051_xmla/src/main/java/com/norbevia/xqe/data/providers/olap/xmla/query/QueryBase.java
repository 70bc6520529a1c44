/*
 * Defines the lifecycle shared by queries. execute runs executeImpl while notifying listeners.
 * cancel can come from another thread and runs cancelImpl at most once. release runs releaseImpl
 * at most once after execution. The state field is volatile and the two flags are atomic, so these
 * calls can race without locks. The cancel flag, not the outcome of executeImpl, decides whether a
 * finished query ends COMPLETED or CANCELED.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.IReleasable;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class QueryBase implements ICancelable, IReleasable {

	private volatile QueryState state = QueryState.NOT_STARTED; 
	private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
	private final AtomicBoolean released = new AtomicBoolean(false);
	
	private final QueryListenerList listenerList = new QueryListenerList();
	
	// ***********************
	// Public Property Methods
	// ***********************
	
	public final QueryState getState() {
		return state;
	}
	
	protected QueryListenerList getListeners() {
		return listenerList;
	}
	
	// ***************************
	// Public Execution Methods 
	// ***************************
	
	public final void registerListener(IQueryListener theListener) {
		listenerList.addListener(theListener);
	}
	
	public final void deregisterListener(IQueryListener theListener) {
		listenerList.removeListener(theListener);
	}
	
	public final void execute() throws OperationCanceledException {
		// A query canceled before it starts throws here without ever becoming RUNNING or notifying
		// listeners.
		checkCancelRequested();
		state =	QueryState.RUNNING;
		getListeners().onExecuteBegin(this);
		try {
			executeImpl();
			// This catches a cancel that arrived after executeImpl returned normally.
			checkCancelRequested();
		} catch (OperationCanceledException ex) {
			throw ex;
		} finally {
			// This also runs when executeImpl threw, so COMPLETED means only that no cancel was
			// requested, not that the query succeeded.
			if (!this.isCancelRequested()) {
				state = QueryState.COMPLETED;
			} else {
				state = QueryState.CANCELED;
			}
			getListeners().onExecuteEnd(this);
		}
	}

	protected abstract void executeImpl() throws OperationCanceledException;
	
	public final boolean isCancelRequested() {
		return cancelRequested.get();
	}
	
	protected final void checkCancelRequested() throws OperationCanceledException {
		if (this.isCancelRequested()) {
			throw new OperationCanceledException();
		}
	}
	
	// ***************************
	// Public Cancel Methods
	// ***************************
	
	public final void cancel() throws CancelUnsuccessfulException {
		// Only the first caller flips the flag and runs cancelImpl; any later call, even after a
		// failed cancel, throws CancelUnsuccessfulException.
		if (!cancelRequested.compareAndSet(false, true)) {
			throw new CancelUnsuccessfulException();
		} else {
			// The state is set before cancelImpl, so getState reports CANCELED while the abort
			// runs; listeners still get onCancelEnd if cancelImpl throws.
			state = QueryState.CANCELED;
			getListeners().onCancelBegin(this);
			try {
				cancelImpl();
			} catch (Throwable ex) {
                if (XMLALog.isOn("Cancel", LogLevel.ERROR)) XMLALog.getLogger("Cancel").log(LogLevel.ERROR, ex);
                getListeners().onError(this, ex);
                throw new CancelUnsuccessfulException(ex); 
			} finally {
				getListeners().onCancelEnd(this);
			}
		}
	}

	protected abstract void cancelImpl() throws Throwable;
	
	@Override
	public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException {
		// This overload never cancels the query; it always throws CancelUnsuccessfulException.
		throw new CancelUnsuccessfulException();
	}
	
	// *************************
	// Release Helper Methods 
	// *************************
	
	public final void release() {
		if (!released.compareAndSet(false, true)) {
			return;
		}
		// A RUNNING query cannot be released; NOT_STARTED, CANCELED and COMPLETED queries reach
		// releaseImpl.
		if (QueryState.RUNNING == this.state) {
			throw new IllegalStateException("Query was still running.");
		}
		try {
			releaseImpl();
		} catch (Throwable ex) {
            // Eat all exceptions, but log them.
			if (XMLALog.isOn(LogLevel.ERROR)) {
				XMLALog.getLogger().log(LogLevel.ERROR, ex);
			}
		}
	}
	
	protected abstract void releaseImpl() throws Throwable;

}
