package com.ibm.cognos.aurora.api.query;

/**
 * The operation stopped because its request was canceled.
 */
public class OperationCanceledException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public OperationCanceledException()
    {
        super("The operation was canceled.");
    }
}
