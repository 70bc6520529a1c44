/*
 * Records and logs problems that a SAX parser reports through the ErrorHandler callbacks. Errors
 * and fatal errors are handled the same way: each rewrites certain messages, keeps the details of
 * the first problem only, raises the count and logs at level 2. Warnings are logged at level 1 and
 * leave the stored state and count unchanged.
 */
package com.ibm.cubeservices.metadata.api;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class SyntaxErrorHandler extends MetaObjectBase implements ErrorHandler
{
	
	/**
	 * Holds the state the callbacks share; the line, column and message fields keep -1, -1 and an
	 * empty string until the first error or fatal error arrives.
	 */
	MetadataMessage mMetadataMessage = null;
	int	mErrorCount = 0;
	int mLine = -1;
	int mColumn = -1;
	String mMessage = "";
	
	SyntaxErrorHandler()
	{
		super("MDX", "SyntaxErrorHandler");
	}
	
	SyntaxErrorHandler(MetadataMessage metaMessage)
	{
		super("MDX", "SyntaxErrorHandler");
		
		if(metaMessage != null)
			mMetadataMessage = metaMessage;
	}
	
	
	public void setMetadataMessage(MetadataMessage metaMessage){
		mMetadataMessage = metaMessage;
	}
	
	public int getErrorCount(){
		return mErrorCount;
	}
	
	public int getLineNumber(){
		return mLine;
	}
	
	public int getColumnNumber(){
		return mColumn;
	}
	
	public String getMessage(){
		return mMessage;
	}
	
	
	public void error (SAXParseException e){
		String message = e.getMessage();
		if(message.indexOf("[1.0.0]") != -1){
			message = "This version of XML document is not supported.  Please examine the header of this xml file.";
		}else if(e.getLineNumber() == 1){
			message = "An error is encountered.  Please examine the header of this xml file.";
		}
		
		// Only the first error fills the message, line and column fields; later errors only raise
		// the count and are logged.
		if(mErrorCount == 0){
			mMessage = message;
			mLine = e.getLineNumber();
			mColumn = e.getColumnNumber();	
		}
		
		mErrorCount++;
		Object[] args = new Object[] { message, 
				                       e.getLineNumber(),
				                       e.getColumnNumber() };
		String msg = MetadataMessageID.getMessage("MD_ERROR_XML_SYNTAX_ERROR", args);
		logMessage(msg, 2, mMetadataMessage);		
		
	}
	
	public void fatalError (SAXParseException e){
		String message = e.getMessage();
		if(message.indexOf("[1.0.0]") != -1){
			message = "This version of XML document is not supported.  Please examine the header of this xml file.";
		}else if(e.getLineNumber() == 1){
			message = "An error is encountered.  Please examine the header of this xml file.";
		}
		
		// The first-problem state is shared with error(), so whichever of the two callbacks fires
		// first sets it.
		if(mErrorCount == 0){
			mMessage = message;
			mLine = e.getLineNumber();
			mColumn = e.getColumnNumber();	
		}
		
		mErrorCount++;
		// message ID
		Object[] args = new Object[] { message, 
                e.getLineNumber(),
                e.getColumnNumber() };
		String msg = MetadataMessageID.getMessage("MD_ERROR_XML_SYNTAX_ERROR", args);
		logMessage(msg, 2, mMetadataMessage);		
	}
	
    /**
     * The raw parser message is logged here without the rewrites that error() and fatalError()
     * apply.
     */
    public void warning (SAXParseException e){
	  
    	Object[] args = new Object[] { e.getMessage(), 
   		                             e.getLineNumber(),
   		                             e.getColumnNumber() };
    	String msg = MetadataMessageID.getMessage("MD_ERROR_XML_SYNTAX_ERROR", args);
		logMessage(msg, 1, mMetadataMessage);
    }
}
