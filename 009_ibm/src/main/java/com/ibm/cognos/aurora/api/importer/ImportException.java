package com.ibm.cognos.aurora.api.importer;

/**
 * A document could not be imported (unchecked: the extraction code throws it from anywhere).
 */
public class ImportException extends RuntimeException
{
    /**
     * Fixed, so serialized instances stay compatible as long as the fields don't change.
     */
    private static final long serialVersionUID = 1L;

    public ImportException(String message)
    {
        super(message);
    }

    public ImportException(Throwable cause)
    {
        super(cause);
    }

    public ImportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
