package com.norbevia.portal.xml.pipeline;

/**
 * A stage of a fragment pipeline failed.
 */
public class PipelineException extends Exception
{
    /**
     * Fixed serialization version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public PipelineException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
