package com.ibm.jndisp.message;

import com.ibm.jndisp.JNDICommonUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Receives the messages of the JNDI provider. An instance supplied as a value
 * in the JNDI environment is picked up by JNDIMessage.
 */
public abstract class JNDIMessageListener extends JNDICommonUtils
{
    /**
     * Keyed by locale.toString(), so equal locales share one handler; the HashMap is not
     * synchronized.
     */
    private Map messageHandlers = new HashMap(2);

    public abstract void send(int verbosity, String where, Throwable t);

    /**
     * sends a message, without a stack trace, no args
     * @param verbosity
     * @param where
     * @param id
     * @param message
     */
    public abstract void send(int verbosity, String where, int id, String message);

    /**
     * sends a message with args, without a stack trace
     * @param verbosity
     * @param where
     * @param id
     * @param message
     * @param args
     */
    public abstract void send(int verbosity, String where, int id, String message, Object[] args);

    public abstract void send(int verbosity, String where, int id, String message, Object[] args, Throwable t);
    /**
     * Get the localized string for the handlerId
     * @param handlerId
     * @param locale
     * @return the localized message
     */

    public String getLocalizedMessage(int handlerId, Locale locale)
    {
        // Null args make the handler return the bundle text without MessageFormat processing.
        return getLocalizedMessage(handlerId,null,locale); 
    }

    /**
     * Get the localized string for the handlerId
     * @param handlerId
     * @param args to be put into the strings place holders
     * @param locale
     * @return the localized message
     */
    public String getLocalizedMessage(int handlerId, Object[] args, Locale locale)
    {
        JNDIMessageHandler handler = getMessageHandler(locale);
        return handler.get(handlerId,args); 
    }

    /**
     * Get the messageHandler for the provided locale from the cache or create a new message handler if not found
     * messageHandlers is used as a cache to improve performance and is keyed off locale.
     * @param locale
     * @return the message handler for the locale
     */
    private JNDIMessageHandler getMessageHandler(Locale locale)
    {
        // See if the MessageHandler was already created for the locale.
        JNDIMessageHandler handler = (JNDIMessageHandler)messageHandlers.get(locale.toString());
        
        // We did not create one so create one and add it to our cache
        if(handler == null)
        {
            handler = new JNDIMessageHandler(locale);
            // locale must be non-null or toString throws NullPointerException.
            messageHandlers.put(locale.toString(),handler);
        }
        return handler;
    }
}
