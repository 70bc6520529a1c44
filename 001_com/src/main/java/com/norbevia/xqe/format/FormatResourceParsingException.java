package com.norbevia.xqe.format;

/**
 * This is a descendant of the <code>java.lang.Throwable</code> class.
 * It is thrown if an exception occurs during the  parsing of a resource.
 */
public class FormatResourceParsingException
	extends Exception
{
	/*
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;
    
    /**
     * Creates an instance of <code>FormatResourceParsingException</code>.
     */   
    public FormatResourceParsingException()
    {
		super();
	}

    /**
     * Creates an instance of <code>FormatResourceParsingException</code>.
     * @param msg the detail message.
     */   
    public FormatResourceParsingException(String msg)
    {
		super(msg);
	}	
    
    /**
     * Creates an instance of <code>FormatResourceParsingException</code>.
     * @param msg the detail message.
     * @param cause the cause how this <i>FormatResourceParsingException</i> is caused.
     */   
    public FormatResourceParsingException(String msg, Throwable cause)
    {
        // Keeps the underlying cause for chained stack traces.
        super(msg, cause);
    }
}
