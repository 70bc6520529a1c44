package com.ibm.datatools.dwe.log.core;

/**
 * Simple exception, can set the Message Key and/or additional arguments; the exception
 * message is resolved from the message key and arguments.
 *  
 */
public class LogException extends Exception
{
    /**
     * The message key and arguments are kept so that getMessage can resolve the text again from
     * the bundle each time.
     */
    private String msgkey = null;

    private String[] args = null;

    private Exception ex = null;

    public LogException()
    {
        super();
    }

    /**
     * Create a new exception as a copy of the given exception
     * 
     * @param dex
     *            the exception to copy
     */
    public LogException(LogException dex)
    {
        // The copy resolves its text from the source's key and arguments, and it shares the
        // source's argument array rather than copying it.
        super(dex.getPreparedMessage());        
        this.msgkey = dex.msgkey;
        this.args = dex.args;
        this.ex = dex.ex;

    }

    /**
     * Create a new exception with the given Message Key
     * 
     * @param msgkey
     *            the Key of the Message
     */
    public LogException(String msgkey)
    {
        // A null or empty key does not fail here; LogResource returns the text "no messagekey"
        // instead.
        super(LogResource.getMessage(msgkey, null));
        this.msgkey = msgkey;
    }

    /**
     * Create a new exception with the given Message Key
     * 
     * @param msgkey
     *            the Key of the Message
     */
    public LogException(String msgkey, Exception ex)
    {
        super(LogResource.getMessage(msgkey, null));
        this.msgkey = msgkey;
        this.args = null;
        this.ex = ex;
    }
   
    /**
     * Create a new exception with Message Key and an additional Argument
     * 
     * @param msgkey
     *            the Key of the Message
     * @param arg
     *            the additional argument as a string
     */
    public LogException(String msgkey, String arg, Exception ex)
    {
        // The static helper is needed because the message has to be built before super() runs, and
        // instance fields cannot be set until after that call.
        super(getPreparedMessageWithOne(msgkey, arg));
        this.msgkey = msgkey;
        this.ex = ex;
        
        args = new String[1];
        args[0] = arg;
    }
   
    /**
     * Create a new exception with Message Key and additional Arguments
     * 
     * @param msgkey
     *            the Key of the Message
     * @param args
     *            the additional arguments as strings
     */
    public LogException(String msgkey, String[] args, Exception ex)
    {
        // The caller's array is stored as it is, so later changes to that array change the message
        // text.
        super(LogResource.getMessage(msgkey, args));
        this.msgkey = msgkey;     
        this.args = args;
        this.ex = ex;
    }


    /**
     * Returns the message Key of this Exception
     * 
     * @return message key
     */
    public String getMessageKey()
    {
        return msgkey;
    }

    /**
     * Gets the additional arguments of the Exception message
     * 
     * @return an array of Strings
     */
    public String[] getMessageArgs()
    {
        return args;
    }

    /**
     * Sets the additional arguments of the Exception message
     * 
     * @param args
     *            an array of Strings
     */
    public void setArguments(String[] args)
    {
        // After this call, getMessage resolves against the new arguments, while the message given
        // to super() at construction stays unchanged.
        this.args = args;
    }

    /**
     * Get the Message of the LogException exception, resolved from the message key and arguments
     * 
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage()
    {
        // This is resolved on every call, so the result follows the current bundle and arguments.
        return getPreparedMessage();
    }

    /**
     * Gets the Locale dependent Message of the LogException exception
     * 
     * @see java.lang.Throwable#getLocalizedMessage()
     */
    public String getLocalizedMessage()
    {
        return getPreparedMessage();
    }

    private String getPreparedMessage()
    {
        return LogResource.getMessage(msgkey, args);
    }
    
    private static String getPreparedMessageWithOne(String msgkey, String arg)
    {
        String args[] = new String[1];
        args[0] = arg;
        return LogResource.getMessage(msgkey, args);
    }
    
    
    /**
     * Get the exception message if any.
     * 
     * @return A string with the exception message, or an empty string "" if none exits.
     */
    public String getExceptionMessage()
    {
        if (ex == null)
        {
            return "";
        }
        else
        {
            // The localized message is preferred; the plain message is the fallback, and it may
            // itself be null.
            if (ex.getLocalizedMessage() != null)
            {
                return ex.getLocalizedMessage();
            }
            return  ex.getMessage();            
        }
    }
    
    /**
     * Check the exception has exception object
     * @return
     */
    public boolean hasException()
    {
        if (ex == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public Exception getException()
    {
        return ex;
    }
    
    /**
     * Reads the message number from characters 3 to 8 of the message text.
     * 
     * @return the message number, or -1 if it cannot be read
     */
    public int getMessageNumber()
    {
        // Any failure returns -1, including a short or unknown-key text or a non-numeric slice.
        // For example, a text "ABC01234 ..." gives substring(3, 8) = "01234", which parses to
        // 1234.
        try 
        {            
            String msg = LogResource.getText(msgkey);
            
            String msgno = msg.substring(3, 8);
            return new Integer(msgno).intValue();
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
