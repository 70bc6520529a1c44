package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;

/**
 * Keeps track of multiple cancellation points
 */

public class CancelManager implements ICancelable {

    private static final String INVALID_CANCEL_HANDLER = "Invalid cancel handler.";
    private final ArrayList<ICancelable> mCancelHandlers;
    /**
     * Written under the lock in cancel but read without it in isRequestCancelled and
     * getCancelSource.
     */
    private volatile boolean mCanceled; // Need to kept as volatile so updates are always seen by other threads
    private CancelRequestSourceEnum mCancelSource;

    private static XQELogger mCancelLogger = null;
    private static final String FOR_REQUEST = " for request ";
    private String mRequestID;

    /**
     * Constructor
     *
     * @param requestID - associated with the cancel manager
     */
    public CancelManager(String requestID) {
        super();
        this.mCancelHandlers = new ArrayList<ICancelable>();
        this.mCanceled = false;
        this.mCancelSource = CancelRequestSourceEnum.NONE;
        this.mRequestID = requestID;
    }

    /**
     * Creates the logger on first use and shares it across all instances.
     */
    private static XQELogger getLogger() {
        if (mCancelLogger == null) {
            mCancelLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Cancel",
                    LogLevel.INFO);
        }
        return mCancelLogger;
    }

    /**
     * Add a cancel handler.  The same handler instance may only be registered once until it is removed.
     * If cancel was issued before this add call occurs, then an operation canceled exception is thrown
     *
     * @param handler to add
     */
    public synchronized void addCancelHandler(ICancelable handler) {

        // Checked first, so a handler registered after cancellation is refused instead of never
        // being canceled.
        if (this.mCanceled) {
            throw new OperationCanceledException();
        }

        if (handler == null) {
            throw new IllegalStateException(INVALID_CANCEL_HANDLER);
        }

        // Equality uses the handler's equals method, so two equal handlers count as the same
        // registration.
        if (this.mCancelHandlers.contains(handler)) {
            throw new IllegalStateException("The cancel handler " + handler.getClass().getName() + " is already registered and has not been released");
        }
        this.mCancelHandlers.add(handler);

        if (getLogger().isOn()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Adding cancel handler ").append(handler.getClass().getName());
            buffer.append(FOR_REQUEST).append(this.mRequestID);
            getLogger().log(buffer.toString());
        }

    }

    /**
     * Remove a cancel handler.  A check is executed to determine whether the handler is actually registered, if not an
     * illegal state exception is thrown
     *
     * @param handler to remove
     */
    public synchronized void removeCancelHandler(ICancelable handler) {

        if (handler == null) {
            throw new IllegalStateException(INVALID_CANCEL_HANDLER);
        }

        // Removing a handler that is not registered, or removing the same one twice, is an error,
        // not a no-op.
        if (!this.mCancelHandlers.contains(handler)) {
            throw new IllegalStateException("Cancel handler has not been registered");
        }

        if (getLogger().isOn()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Removing cancel handler ").append(handler.getClass().getName());
            buffer.append(FOR_REQUEST).append(this.mRequestID);
            getLogger().log(buffer.toString());
        }

        this.mCancelHandlers.remove(handler);
    }

    /**
     * This function will try to call cancel on all cancel handlers that have been added for a particular cancel manager instance.  If any of the calls
     * throw a runtime exception, the first one is kept: a CancelUnsuccessfulException is rethrown as is, any other
     * exception is wrapped in a CancelUnsuccessfulException.
     * </p>In addition, the cancel source will be set as user
     *
     * @throws CancelUnsuccessfulException
     */

    public synchronized void cancel() throws CancelUnsuccessfulException {
        cancel(CancelRequestSourceEnum.USER);
    }

    /**
     * Cancel with cancel source specified
     *
     * @see CancelRequestSourceEnum
     */

    public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException {

        // The source is written before the volatile flag, so a thread that sees mCanceled as true
        // also sees this source.
        mCancelSource = cancelSource;
        // set the cancellation flag
        mCanceled = true;

        // call all the cancel handlers and gather the failures
        RuntimeException savedException = null;

        // Note: the cancel method should not unregister itself from the cancel managed
        for (ICancelable i : mCancelHandlers) {
            try {
                i.cancel();
            } catch (RuntimeException e) {
                if (savedException == null) {
                    savedException = e;
                }
            }
        }

        // if there was any failures throw a cancel unsuccessful exception
        if (savedException != null) {
            // Rethrown unwrapped so callers do not get a CancelUnsuccessfulException wrapped in
            // another one.
            if (savedException instanceof CancelUnsuccessfulException) {
                throw savedException;
            }
            throw new CancelUnsuccessfulException(savedException);
        }
    }

    /**
     *
     * @return true if the request was cancelled, otherwise false
     */
    public boolean isRequestCancelled() {
        return mCanceled;
    }


    /**
     * @return NONE, if the request was not canceled; otherwise the source for the cancellation
     */
    public CancelRequestSourceEnum getCancelSource() {
        // The volatile flag is read before the plain source field; this order ensures a canceled
        // result comes with the matching source.
        boolean isReqCanceled = isRequestCancelled(); // make sure mCanceled is fetched from memory
        if (!isReqCanceled) {
            return CancelRequestSourceEnum.NONE;
        } else {
            return mCancelSource;
        }
    }
}
