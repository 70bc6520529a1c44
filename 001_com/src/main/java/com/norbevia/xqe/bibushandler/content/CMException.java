/*
 * Unchecked wrapper around another throwable, declared by several IContentManager and
 * ContentManager methods.
 */
package com.norbevia.xqe.bibushandler.content;

public class CMException extends RuntimeException
{
    // serial version
    private static final long serialVersionUID = 1L;

    public CMException(Throwable aThrowable)
    {
        super(aThrowable);
    }
}
