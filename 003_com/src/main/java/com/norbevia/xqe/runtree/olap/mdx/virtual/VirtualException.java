/*
 * A ProviderException for virtual-cube errors; each constructor passes its message or key, inserts
 * and cause unchanged to the superclass.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;

public class VirtualException extends ProviderException
{
    private static final long serialVersionUID = -3309814787453619192L;


    public VirtualException(String message)
    {
        super(message);
    }

    public VirtualException(String key, String[] inserts)
    {
        super(key, inserts);
    }

    public VirtualException(String message, String[] inserts, Throwable cause)
    {
        super(message, inserts, cause);
    }

    public VirtualException(String key, Throwable cause)
    {
        super(key, cause);
    }

}
