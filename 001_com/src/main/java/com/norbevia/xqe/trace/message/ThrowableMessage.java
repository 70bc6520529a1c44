package com.norbevia.xqe.trace.message;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableMessage implements LogMessage
{
    // The throwable
	private Throwable exception;
	
	private String message;
	
	/**
	 * Cache for getMessage, built on the first call and reused afterwards.
	 */
	private String renderedMessage;
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * Creates a log message from an throwable, when there is no explanation
	 * @param aException
	 */
	public ThrowableMessage(Throwable aException) {
		this(null, aException);
	}
	
	/** 
	 * Creates a log message from an throwable
	 * @param aMessage
	 * @param aException
	 */
	public ThrowableMessage(String aMessage, Throwable aException) {
		message = aMessage;
		exception = aException;
	}
	
    //-----------------------------------------------------------------------------------
	
	public Throwable getThrowable() {
		return exception;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getMessage() {
		
		// Requires a non-null throwable; the explanation text is optional.
		if (renderedMessage == null) {
			
			StringBuilder strBuilder = new StringBuilder();
			if (message != null) {
				strBuilder.append(message);
			}
			StringWriter strWriter = new StringWriter ();
			PrintWriter printWriter = new PrintWriter (strWriter);
			// Uses the standard stack trace format, so this text can differ from writeMessage
			// output for a self-referencing chain.
			exception.printStackTrace(printWriter);
			printWriter.close();
			strBuilder.append(strWriter.toString());
			renderedMessage = strBuilder.toString();
		}
		
		return renderedMessage;
	}
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * {@inheritDoc}
	 */
	public void writeMessage (java.io.PrintWriter writer) {
		
		if (message != null) {
			writer.print(message);
		}
		
        // A chain with no self-referencing cause uses the standard printStackTrace; only a
        // self-referencing chain goes through the bounded writer below.
        if (validateChainedExceptions(exception))
        {
            exception.printStackTrace(writer);
            return;
        }
        
        int stackDepth = 0;
        writeStackElements (writer, exception, stackDepth);
    }
    
    /**
     * Recursively step down through the exception chain and render the exception
     * stack trace to the provided writer.
     * 
     * @param writer The writer instance where the stack trace should be written to.
     * @param exception The root exception item where the stack trace shall begin.
     * @param stackDepth The number of exceptions that have been processed so far.
     */
    private static void writeStackElements (PrintWriter writer, Throwable exception, int stackDepth)
    {
        String whiteSpace = "";
        
        // Two spaces per level of cause; depth 3 gives six spaces.
        for (int i = 0; i < stackDepth; ++i)
            whiteSpace += "  ";

        writer.println();
        String exceptionString = exception.toString();
        writer.write (whiteSpace + exceptionString);
        writer.println();
        
        StackTraceElement[] stackTraceElements = exception.getStackTrace();
        
        for (int i = 0; i < stackTraceElements.length; ++i)
        {
            StackTraceElement ste = stackTraceElements[i];
            String element = ste.toString();
            writer.write (whiteSpace + element);
            writer.println();
        }
        
        // A throwable reported as its own cause would make the recursion endless, so the chain
        // stops here with a marker.
        if (exception.equals(exception.getCause()))
        {
            writer.write (whiteSpace + "*** Self Referencing Exception ***");
            writer.println();
            writer.write (exceptionString);
            writer.println();
            return;
        }
        
        // Recursion stops at depth 50, so at most 51 throwables are written (depths 0 to 50).
        if (stackDepth < 50 && exception.getCause() != null)
            ThrowableMessage.writeStackElements (writer, exception.getCause(), stackDepth + 1);
    }
    
    /**
     * Recursively step down through the exception chain, checking to ensure that
     * there are no self-referencing exceptions. 
     * 
     * @param exception The exception to check for self-referenced cause exception
     * @return true if no self-referencing exceptions exist; otherwise false.
     */
    private static boolean validateChainedExceptions (Throwable exception)
    {
        // Self referencing exceptions
        if (exception.equals (exception.getCause()))
            return false;

        // Exceptions that already have a cause exception
        if (exception.getCause() != null)
            return validateChainedExceptions (exception.getCause());
        
        return true;
    }

    public MessageType getType()
    {
        return MessageType.THROWABLE;
    }
}
