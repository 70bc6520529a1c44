/*
 * Unchecked exception for metadata-provider failures; each constructor only forwards its pattern,
 * its argument array and/or its cause unchanged to ChainedRuntimeException, so callers need not
 * declare it.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;

public class ProviderException extends ChainedRuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProviderException (final String pattern)
    {
        super (pattern);
    }

    public ProviderException (final String pattern, final String[] parms )
    {
        super (pattern, parms);
    }

    public ProviderException (final String pattern, String[] args, final Throwable cause)
    {
        super (pattern,args, cause);
    }

    public ProviderException (final String pattern, final Throwable cause)
    {
        super (pattern, cause);
    }

    public ProviderException (final Throwable cause)
    {
        super (cause);
    }

}
