/*
 * Turns a throwable into XMLA error fields: the escaped first line of the message as the
 * description, the whole escaped message as the source, a fixed error code and an empty help file.
 * If the message is null, the stack trace is used as the message.
 */
package com.ibm.cubeservices.mdx.xmla;

import com.norbevia.xqe.runtree.olap.mdx.util.StringSubstitutionEngine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * XMLAError holds XMLA-specific error state for a throwable
 */
public class XMLAError
{
	
	private static final String CRLF = "\r\n";	
	private static final int ERROR_CODE = 7;
	private static final String HELP_FILE = "";
	
	private int errorCode;
	private String description;
	private String source;
	private String helpFile;
	private Throwable throwable;
	private String stackTrace;
	
	/**
	 * Builds the error state from the given throwable
	 */
	public XMLAError(Throwable t)
	{		
		throwable = t;
		String exceptionMessage = throwable.getMessage();
		if (exceptionMessage == null) 
        {
            exceptionMessage = getStackTrace();
        }
		// CR and LF each count as a delimiter, so the message "a\r\nb" gives the description "a"
		// while the source keeps the whole text.
		StringTokenizer stringTokenizer = new StringTokenizer(exceptionMessage, CRLF); 

		if (stringTokenizer.hasMoreTokens()) 
        {
            String firstLine = stringTokenizer.nextToken();
			description = StringSubstitutionEngine.escapeString(firstLine);
			source = StringSubstitutionEngine.escapeString(exceptionMessage);
		} 
        else 
        {
            // Reached when the message is empty or holds only CR/LF characters; description and
            // source then hold the same escaped text.
            description = StringSubstitutionEngine.escapeString(exceptionMessage);
			source = description;			
		}
		errorCode =	ERROR_CODE;
		helpFile = HELP_FILE;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public String getDescription()
	{		
		return description;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public String getHelpFile()
	{
		return helpFile;
	}	
	
	/**
	 * Returns the stack trace associated with the throwable
	 */
	public String getStackTrace()
	{
		// The trace is built on the first call and cached, so later calls reuse it without
		// printing again.
		if (stackTrace == null)
		{
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			throwable.printStackTrace(printWriter);
			printWriter.flush();
			printWriter.close();
			stackTrace = stringWriter.toString();
		}
		return stackTrace;
	}	
}
