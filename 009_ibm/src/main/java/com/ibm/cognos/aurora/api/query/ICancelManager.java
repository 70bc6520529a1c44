package com.ibm.cognos.aurora.api.query;

/**
 * Knows whether a request was canceled and tells the handlers registered with it when it is.
 */
public interface ICancelManager extends ICancelable
{
    boolean isCanceled();

    /**
     * @param removedOnFire true to forget the handler once it has been told
     */
    void addCancelHandler(ICancelable handler, boolean removedOnFire);

    /**
     * Stops the handler being told of a cancel.
     */
    void removeCancelHandler(ICancelable handler);
}
