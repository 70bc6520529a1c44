/*
 * Exception type for the TM1 REST provider that can carry the HTTP status code and the parsed JSON
 * error body of a failed call, in addition to the localized message from its message key. Every
 * constructor only forwards its message key, arguments and cause to ProviderException; the status
 * code and JSON error are attached afterwards through their setters. getContextInformation builds
 * a localized text block naming the server and port that callers can add to a message.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessages;

import java.util.Locale;

public class TM1RESTODPException extends ProviderException
{

	private static final long serialVersionUID = 1L;
    
    private static final char COLON        = ':';
    private static final char DOUBLE_QUOTE = '"';
    
    /**
     * Stays -1 until setStatusCode is called, so -1 means no HTTP status was recorded.
     */
    private long       mStatusCode = -1;
    /**
     * Null until setJsonError is called; a caller must check for null before reading fields from
     * it.
     */
    private IJsonObject mJsonError = null;
    
    public TM1RESTODPException()
    {
        super();
    }

    public TM1RESTODPException(IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }

    public TM1RESTODPException(IMessageKey.Param1 messageKey, String arg1)
    {
        super(messageKey, arg1);
    }

    public TM1RESTODPException(IMessageKey.Param2 messageKey, String arg1, String arg2)
    {
        super(messageKey, arg1, arg2);
    }
    
    public TM1RESTODPException(IMessageKey.Param3 messageKey, Object arg1, Object arg2, Object arg3)
    {
        super(messageKey, arg1, arg2, arg3);
    }


    public TM1RESTODPException(Throwable aCause)
    {
        super(aCause);
    }

    public TM1RESTODPException(IMessageKey.Param0 messageKey, Throwable aCause)
    {
        super(messageKey, aCause);
    }

    public TM1RESTODPException(IMessageKey.Param1 messageKey, Throwable aCause, String arg1)
    {
        super(messageKey, aCause, arg1);
    }
    
    public TM1RESTODPException(IMessageKey.Param2 messageKey, Throwable aCause, Object arg1, Object arg2)
    {
        super(messageKey, aCause, arg1, arg2);
    }

    public TM1RESTODPException(IMessageKey.Param3 messageKey, Throwable aCause, Object arg1, Object arg2, Object arg3)
    {
        super(messageKey, aCause, arg1, arg2, arg3);
    }
    
    public TM1RESTODPException(IMessageKey.Param4 messageKey, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        super(messageKey, arg1, arg2, arg3, arg4);
    }
    
    public TM1RESTODPException(IMessageKey.Param6 messageKey, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6)
    {
        super(messageKey, arg1, arg2, arg3, arg4, arg5, arg6);
    }
    
    public long getStatusCode()
    {
        return mStatusCode;
    }

    public void setStatusCode(long statusCode)
    {
        this.mStatusCode = statusCode;
    }

    public IJsonObject getJsonError()
    {
        return mJsonError;
    }

    public void setJsonError(IJsonObject iJsonError)
    {
        this.mJsonError = iJsonError;
    }
    
    /**
     * Appends two indented lines, each a localized label, a colon and the quoted value. For
     * serverName "tm1srv" and port "8001" the result is "\n    <name label>:\"tm1srv\"\n    <port
     * label>:\"8001\"". A null value is written as the text null by StringBuilder.
     */
    public static String getContextInformation(String serverName, 
                                                String serverPort,
                                                Locale locale)
    {
        StringBuilder sb = new StringBuilder();
        
        String serverNameIdentifier = 
                XQEMessages.getMessage(TM1RESTMessageKeys.CXT_SERVER_NAME, locale);
        String serverPortIdentifier = 
                XQEMessages.getMessage(TM1RESTMessageKeys.CXT_SERVER_PORT, locale);

        appendContext(sb,serverNameIdentifier, serverName);
        appendContext(sb, serverPortIdentifier, serverPort);
        
        return sb.toString();
    }

    /**
     * Writes one context line into the caller's builder. The caller keeps using that builder, so
     * the order of calls sets the order of the lines.
     */
    private static String appendContext(StringBuilder sb, String name, String value)
    {
        sb.append("\n    ");
        sb.append(name);
        sb.append(COLON);
        sb.append(DOUBLE_QUOTE);
        sb.append(value);
        sb.append(DOUBLE_QUOTE);
        return sb.toString();
    }

}
