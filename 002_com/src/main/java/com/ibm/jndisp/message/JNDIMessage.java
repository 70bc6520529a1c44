package com.ibm.jndisp.message;

import java.util.Iterator;
import java.util.Map;

/**
 * Basic message processing support for JNDI Provider.
 * It checks the environment for a JNDIMessageListener to handle the messages,
 * if not then it dumps the output to stderr.
 */
public class JNDIMessage extends JNDIMessageListener
{
    private static final String SP_STR = "IBM JNDI Service Provider: ";
    
    // The Listener that we will pass all messages to
    private JNDIMessageListener listener = null;

    /**
     * Sets up the JNDIMessage by acquiring the JNDIMessageListener provided
     * in the environment.  If none is provided then 'listener' will stay null and we will log
     * all messages to stderr.
     * 
     * @param env JNDI environment to pull KeyValue Pairs from
     */
    public void setListener(Map env)
    {    
        //Get the Listener object from the environment.
        //We will pass all messages to them to handle.
        //If none provided we will pass to stderr.
        if (env == null)
        {
            // A null environment leaves any listener set by an earlier call in place.
            System.err.println(SP_STR + "JNDIMessage: null envorinment");
            return;
        }
        
        // Only values are scanned, so the key a listener is stored under does not matter; the
        // first value that is a JNDIMessageListener wins, and map iteration order decides which
        // one when there are several.
        Iterator iter = env.values().iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            if (obj instanceof JNDIMessageListener)
            {
                listener = (JNDIMessageListener)obj;
                return;
            }
        }

        // Always true here because a found listener returns early; an earlier listener is still
        // kept if this scan finds none.
        if (listener == null)
        {
            System.out.println(SP_STR + "JNDIMessage: JNDIMessageListener not supplied");
        }
    }
    
    /**
     * Get the JNDI listener
     */
    public JNDIMessageListener getListener()
    {
        return listener;
    }
    
    /**
     * Send the message associated with handlerId to the listener
     * @param verbosity
     * @param area
     * @param handlerId
     */
    public void send( int verbosity, String area, int handlerId)
    {
        // messageHandler is inherited and not set in this class, so it must be ready before any
        // id-based send is used.
        String handlerString = messageHandler.get(handlerId);
        send(verbosity,area,handlerId,handlerString,null);
    }

    /**
     * Send the message associated with handlerId to the listener getting
     * the actual message string from the handler and replacing any parameters.
     * @param verbosity
     * @param area
     * @param handlerId
     * @param args
     */
    public void send( int verbosity, String area, int handlerId, Object args[])
    {
        String handlerString = messageHandler.get(handlerId,args);
        send(verbosity,area,handlerId,handlerString, args);
    }

    /**
     * The args array goes both to formatting and to the listener; the handler replaces null
     * entries in it with "null" strings, so the caller's array is changed.
     */
    public void send( int verbosity, String area, int handlerId, Object args[], Throwable t)
    {
        String handlerString = messageHandler.get(handlerId,args);
        send(verbosity,area,handlerId,handlerString, args, t);
    }


    /**
     * Send the throwable to the listener
     * @param verbosity
     * @param area
     * @param t
     */
    public void send( int verbosity, String area, Throwable t)
    {
		// Without a listener, t must be non-null or printStackTrace throws NullPointerException.
		if (listener != null)
		{
			listener.send(verbosity,area,t);
		}
		else
		{        
			System.err.println(SP_STR + verbosity + ": " + area);
        
			t.printStackTrace(System.err);
		}
    }

    /**
     * Send a formatted message to the listener.
     * @param verbosity
     * @param area
     * @param handlerId
     * @param message
     */
    public void send( int verbosity, String area, int handlerId, String message)
    {
        send(verbosity,area,handlerId,message,null);
    }

    /**
     * Send a formatted message to the listener.
     * @param verbosity
     * @param area
     * @param handlerId
     * @param message
     * @param args
     */
    public void send( int verbosity, String area, int handlerId, String message, Object args[])
    {
		if (listener != null)
		{
			listener.send(verbosity,area,handlerId,message,args);
		}
		else
		{
			// Without a listener, every args entry must be non-null, since toString is called on
			// each one.
			System.err.println(SP_STR + verbosity + ": " + area + ": " + handlerId + ": " + message);
        
			if (args != null)
			{
				for(int i=0;i<args.length;i++)
				{
					System.err.println( args[i].toString() );
				}
			}
		}
    }

    /**
     * Send a formatted message to the listener.
     * @param verbosity
     * @param area
     * @param handlerId
     * @param message
     * @param args
     * @param t
     */
    public void send( int verbosity,
		       String area,
		       int handlerId,
		       String message,
		       Object args[],
		       Throwable t)
    {
		if (listener != null)
		{
			listener.send(verbosity,area,handlerId,message,args,t);
		}
		else
		{
			// This fallback prints no message text, only the id, the args and then the stack
			// trace; t must be non-null.
			System.err.println(SP_STR + verbosity + ": " + area + ": " + handlerId);
        
			if (args != null)
			{
				for(int i=0;i<args.length;i++)
				{
					System.err.println( args[i].toString() );
				}
			}

			t.printStackTrace(System.err);
		}
    }

} // JNDIMessage
