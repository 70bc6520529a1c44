/*
 * Unchecked exception type whose five constructors forward unchanged to ChainedRuntimeException;
 * the message-taking ones render the message through the cube message bundle and log it, while the
 * Exception-wrapping one keeps the wrapped exception as cause.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;

public class ProviderException
    extends ChainedRuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProviderException(String sMessage)
    {
        super(sMessage);
    }

    public ProviderException(String sMessage, String[] args)
    {
        super(sMessage, args);
    }

    public ProviderException(String sMessage, String[] args, Throwable cause)
    {
        super(sMessage, args, cause);
    }

    public ProviderException(String sMessage, Throwable cause)
    {
        super(sMessage, cause);
    }

    public ProviderException(Exception ex)
    {
        super(ex);
    }
}
