/*
 * Unchecked error for metadata problems; every constructor passes its arguments unchanged to
 * ChainedRuntimeException, whose message-taking constructors treat the message as a bundle key and
 * log the localized text as soon as the exception is built.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;

public class MetadataException extends ChainedRuntimeException
{

    public MetadataException(String sMessage)
    {
        super(sMessage);
    }

    public MetadataException(String sMessage, String[] args)
    {
        super(sMessage,args);
    }
    
    public MetadataException(String sMessage, String[] args, Throwable cause)
    {
        super(sMessage,args,cause);
    }
    public MetadataException(String sMessage, Throwable cause){
        super(sMessage,cause);
    }
    public MetadataException(Exception ex){
        super(ex);
    }
}
