/*
 * Keeps a queue of timestamped administrative messages for ROLAP cubes and reports them over JMX
 * open types or as rendered strings. Each addMessage overload stores the key, its string arguments
 * and an optional throwable, then logs the text at once in the JVM default locale. Reads go
 * through clearExpiredMessages and then sortMessages, so expired entries are dropped and the rest
 * are served newest first. getValues builds a table of message rows, each holding a name/value
 * detail table. getRenderedMessages formats one line per message in the product locale, with the
 * cause chain appended.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@SuppressWarnings("restriction")
public class ROLAPCubeMessages {
	/**
	 * Fixed when the class loads, so log text keeps that locale even if the default changes later.
	 */
	private static final Locale LOG_MESSAGE_LOCALE = Locale.getDefault();
	/**
	 * These four open types are built once by the static block below and shared by every instance;
	 * getDefinition exposes the outer table type.
	 */
	private static CompositeType messageDetailsCompositeType;
	private static TabularType messageDetailsTabularType;
	private static CompositeType messagesCompositeType;
	private static TabularType messagesTabularType;

	private static final String ID_NAME = "id";
	private static final String MESSAGE_NAME = "message";
	public static final String MESSAGE_DETAILS_NAME = "messageDetails";
	private static final String MESSAGE_TIMESTAMP = "timestamp";
	private static final String[] MESSAGE_FIELD_NAMES = new String[] {
		ID_NAME,
		MESSAGE_TIMESTAMP,
		MESSAGE_DETAILS_NAME};
	public static final String MESSAGE_DETAIL_NAME_FIELD = "name";
	public static final String MESSAGE_DETAIL_VALUE_FIELD = "value";
	public static final String XML_CUBES = "cubes";
	public static final String XML_CUBE = "cube";
	public static final String XML_SIZE = "size";
	private static final String[] MESSAGE_DETAILS_FIELD_NAMES = new String[] {
		MESSAGE_DETAIL_NAME_FIELD,
		MESSAGE_DETAIL_VALUE_FIELD};

    static {
        try {
        	// Each detail row is a name/value string pair, and the detail table is keyed by name,
        	// so each field name must be unique within one message.
        	messageDetailsCompositeType = new CompositeType(
        			MESSAGE_DETAILS_NAME,
        			MESSAGE_DETAILS_NAME,
        			MESSAGE_DETAILS_FIELD_NAMES,
        			new String[] {
        				"Field name",
        				"Field value"},
        			new OpenType[] {
        				SimpleType.STRING,
        				SimpleType.STRING});
        	messageDetailsTabularType = new TabularType(
        			MESSAGE_DETAILS_NAME,
        			MESSAGE_DETAILS_NAME,
        			messageDetailsCompositeType,
        			new String[] {MESSAGE_DETAIL_NAME_FIELD});
        	
        	// A message row holds a numeric id, a date and the nested detail table, and the outer
        	// table is keyed by that id.
        	messagesCompositeType = new CompositeType(
        			MESSAGE_NAME,
        			MESSAGE_NAME,
        			MESSAGE_FIELD_NAMES,
        			new String[] {"Message ID", "Timestamp", MESSAGE_DETAILS_NAME},
        			new OpenType[] {
        				SimpleType.LONG,
        				SimpleType.DATE,
        				messageDetailsTabularType});
        	messagesTabularType = new TabularType(
        			MESSAGE_NAME,
        			MESSAGE_NAME,
        			messagesCompositeType,
        			new String[] {ID_NAME});
        }
        catch (OpenDataException e) {
			// A failure here would leave the types null, so it is raised as an unchecked exception
			// during class initialisation.
			throw new XQERuntimeException(e);
        }
    }
    
    /**
     * An inner class, so each Message belongs to a ROLAPCubeMessages instance; arguments is null
     * for Param0 keys, and ex is the optional cause reported after the main text.
     */
    public class Message implements Comparable<Message> {
    	private long timestamp;
    	private IMessageKey key;
    	private String[] arguments;
    	private Throwable ex;
    	
    	Message(long time, IMessageKey messageKey, String[] args, Throwable exception) {
    		timestamp = time;
    		key = messageKey;
    		ex = exception;
    		arguments = args;
    	}
    	
    	long getTimestamp() {
    		return timestamp;
    	}
    	
    	public IMessageKey getKey() {
    		return key;
    	}

    	public String[] getArguments() {
    		return arguments;
    	}
    	
    	Throwable getException() {
    		return ex;
    	}

		/**
		 * Orders by descending timestamp so sorting puts the newest message first; equal
		 * timestamps compare as 0.
		 */
		public int compareTo(Message other) {
			if (null == other) {
				return -1;
			}
			if (getTimestamp() == other.getTimestamp()) {
				return 0;
			}
			if (getTimestamp() < other.getTimestamp()) {
				return 1;
			}
			return -1;
		}
    }
    
	/** Our messages bucket */
    private ConcurrentLinkedQueue<Message> mMessages;
    /** The cleanup period for expired messages in milliseconds */
    private long mCleanupPeriod;

    public ROLAPCubeMessages() {
    	mMessages = new ConcurrentLinkedQueue<Message>();
     	XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    	// The configured expiry is in seconds and is stored in milliseconds; the default 86400
    	// gives 86,400,000 ms, one day.
    	mCleanupPeriod = 1000L *
    		xqeConfiguration.getLongProperty("rolap.adminMessageExpiry[@value]", 86400L);
    }
    
    public static TabularType getDefinition() {
    	return messagesTabularType;
    }
    
    /**
     * Row ids count from 0 in sorted order, so id 0 is the newest message, and ids are reassigned
     * on every call.
     */
    public TabularData getValues() {
    	clearExpiredMessages();
    	TabularData tds = new TabularDataSupport(messagesTabularType);
    	long fieldId = 0;
    	List<Message> sortedList = sortMessages();
    	for (Message message : sortedList) {
    		TabularData td = new TabularDataSupport(messageDetailsTabularType);
        	Throwable e = message.getException();
        	int i = 0;
        	AtomicInteger counter = new AtomicInteger(0);
        	// Detail field names carry a level index: the message itself is level 0 and each cause
        	// adds one. A Param1 message whose cause is a plain exception yields m0-file, m0-id,
        	// m0-p0 and m1-str.
        	addMessageComponent(td, i++, message.getKey(), message.getArguments());
        	while (e != null) {
    			// An XQERuntimeException cause adds its own key and arguments; any other throwable
    			// adds only its text.
    			if (e instanceof XQERuntimeException) {
    				XQERuntimeException xe = (XQERuntimeException) e;
    				addMessageComponent(td, i++, xe.getMessageKey(), xe.getArguments());
    			}
    			else {
    				addMessageComponentField(td, String.format("m%d-str", i++), getNonEmptyMessage(e));
    			}
    			e = e.getCause();
    		}
        	CompositeDataSupport cds;
			try {
				cds = new CompositeDataSupport(
						messagesCompositeType,
						MESSAGE_FIELD_NAMES,
						new Object[] {
							new Long(fieldId++),
							new Date(message.getTimestamp()),
							td});
			}
			catch (OpenDataException oe) {
				throw new XQERuntimeException(oe);
			}
    		tds.put(cds);
    	}
    	return tds;
    }
    
    public String[] getRenderedMessages() {
    	clearExpiredMessages();
    	LinkedList<String> list = new LinkedList<String>();
    	StringBuilder renderedMessage;
    	List<Message> sortedList = sortMessages();
    	for (Message message : sortedList) {
    		// Each line starts with the timestamp from Date.toString and a space, then the
    		// localized message text.
    		renderedMessage = new StringBuilder(new Date(message.getTimestamp()).toString());
    		renderedMessage.append(' ');
    		IMessageKey key = message.getKey();
    		String[] msgArgs = message.getArguments();
    		// Arguments are read by position to match the key's arity; a key that is none of
    		// Param0 to Param3 adds no text but still gets its cause chain.
    		if (key instanceof IMessageKey.Param0) {
    			renderedMessage.append(
    					XQEMessages.getMessage(
    							(IMessageKey.Param0) key,
    							XQEMessages.getCurrProductLocale()));
    		}
    		else if (key instanceof IMessageKey.Param1) {
    			renderedMessage.append(
    					XQEMessages.getMessage(
    							(IMessageKey.Param1) key,
    							XQEMessages.getCurrProductLocale(),
    							msgArgs[0]));
    		}
    		else if (key instanceof IMessageKey.Param2) {
    			renderedMessage.append(
    					XQEMessages.getMessage(
    							(IMessageKey.Param2) key,
    							XQEMessages.getCurrProductLocale(),
    							msgArgs[0],
    							msgArgs[1]));
    		}
    		else if (key instanceof IMessageKey.Param3) {
    			renderedMessage.append(
    					XQEMessages.getMessage(
       							(IMessageKey.Param3) key, 
        						XQEMessages.getCurrProductLocale(),
        						msgArgs[0],
        						msgArgs[1],
        						msgArgs[2]));
    		}
        	Throwable e = message.getException();
        	// Each cause in the chain is appended after "; ", so a message with two nested causes
        	// gets two separators.
        	while (e != null) {
    			renderedMessage.append(SEPARATOR);
    			if (e instanceof XQERuntimeException) {
    				XQERuntimeException xe = (XQERuntimeException) e;
    				renderedMessage.append(xe.getLocalizedMessage());
    			}
    			else {
    				renderedMessage.append(getNonEmptyMessage(e));
    			}
    			e = e.getCause();
    		}
    		list.add(renderedMessage.toString());
    	}
    	return list.toArray(new String[0]);
    }

    /**
     * Falls back to toString when a throwable has no message, so the output never shows the word
     * null in place of a cause.
     */
    private static String getNonEmptyMessage(Throwable e) {
		String val = e.getLocalizedMessage();
		if (val == null) {
			return e.toString();
		}
		return val;
    }
    
    /**
     * Building the list with addFirst reverses queue order. Collections.sort is stable, so
     * messages with equal timestamps stay in that reversed order, which puts the later-added one
     * first.
     */
    private List<Message> sortMessages() {
    	LinkedList<Message> list = new LinkedList<Message>();
    	for (Message m : mMessages) {
    		list.addFirst(m);
    	}
    	Collections.sort(list);
    	return list;
    }
    
    /**
     * A message is removed only when its age is strictly greater than the period. With the default
     * period, a message exactly one day old stays.
     */
    private void clearExpiredMessages(){
    	Iterator<Message> it = mMessages.iterator();
    	long currTime = System.currentTimeMillis();

	   	while(it.hasNext()) {
	       	Message message = it.next();
	       	if (currTime - message.getTimestamp() > mCleanupPeriod) {
	       		it.remove();
	       	}
     	}
    }

    public void addMessage(IMessageKey.Param0 key) {
    	addMessage(System.currentTimeMillis(), key);
	}

    public void addMessage(IMessageKey.Param0 key, Throwable ex) {
    	addMessage(System.currentTimeMillis(), key, ex);
	}

    public void addMessage(long timestamp, IMessageKey.Param0 key) {
    	addMessage(timestamp, key, null);
	}

    /**
     * The message is queued before it is logged, and the log text is resolved now in the default
     * locale, not in the product locale used when rendering.
     */
    public void addMessage(long timestamp, IMessageKey.Param0 key, Throwable ex) {
    	mMessages.add(new Message(timestamp, key, null, ex));
		logMessage(XQEMessages.getMessage(key, LOG_MESSAGE_LOCALE), ex);
	}

    public void addMessage(IMessageKey.Param1 key, String param1) {
    	addMessage(System.currentTimeMillis(), key, param1);
	}

    public void addMessage(IMessageKey.Param1 key, String param1, Throwable ex) {
    	addMessage(System.currentTimeMillis(), key, param1, ex);
	}

    public void addMessage(long timestamp, IMessageKey.Param1 key, String param1) {
    	addMessage(timestamp, key, param1, null);
	}

    public void addMessage(long timestamp, IMessageKey.Param1 key, String param1, Throwable ex) {
    	String[] args = new String[] {param1};
    	mMessages.add(new Message(timestamp, key, args, ex));
		logMessage(XQEMessages.getMessage(key, LOG_MESSAGE_LOCALE, param1), ex);
	}

    public void addMessage(IMessageKey.Param2 key, String param1, String param2) {
    	addMessage(System.currentTimeMillis(), key, param1, param2);
	}

    public void addMessage(IMessageKey.Param2 key, String param1, String param2, Throwable ex) {
    	addMessage(System.currentTimeMillis(), key, param1, param2, ex);
	}

    public void addMessage(long timestamp, IMessageKey.Param2 key, String param1, String param2) {
    	addMessage(timestamp, key, param1, param2, null);
	}

    public void addMessage(long timestamp, IMessageKey.Param2 key, String param1, String param2, Throwable ex) {
    	String[] args = new String[] {param1, param2};
    	mMessages.add(new Message(timestamp, key, args, ex));
		logMessage(XQEMessages.getMessage(key, LOG_MESSAGE_LOCALE, param1, param2), ex);
	}

    public void addMessage(IMessageKey.Param3 key, String param1, String param2, String param3) {
    	addMessage(System.currentTimeMillis(), key, param1, param2, param3);
	}

    public void addMessage(IMessageKey.Param3 key, String param1, String param2, String param3, Throwable ex) {
    	addMessage(System.currentTimeMillis(), key, param1, param2, param3, ex);
	}

    public void addMessage(long timestamp, IMessageKey.Param3 key, String param1, String param2, String param3) {
    	addMessage(timestamp, key, param1, param2, param3, null);
	}

    public void addMessage(long timestamp, IMessageKey.Param3 key, String param1, String param2, String param3, Throwable ex) {
    	String[] args = new String[] {param1, param2, param3};
    	mMessages.add(new Message(timestamp, key, args, ex));
		logMessage(XQEMessages.getMessage(key, LOG_MESSAGE_LOCALE, param1, param2, param3), ex);
	}
    
    /**
     * The file and id fields come first, then one field per argument. A null argument is stored as
     * an empty string under mN-pK. A cube-name wrapper is stored as XML under mN-pK-c.
     */
    private void addMessageComponent(TabularData td, int i, IMessageKey key, Object[] args) {
    	addMessageComponentField(td, String.format("m%d-file", i), key.getBundleFileName());
    	addMessageComponentField(td, String.format("m%d-id", i), getKeyName(key));
    	if (args != null) {
    		for (int pos = 0; pos < args.length; pos++) {
    	    	String val = "";
    			if (args[pos] != null) {
	    			if (args[pos] instanceof ROLAPCubeNameWrapper) {
	    				ROLAPCubeNameWrapper cube = (ROLAPCubeNameWrapper) args[pos];
		    	    	addMessageComponentField(td, String.format("m%d-p%d-c", i, pos), toXML(cube));
	    				continue;
	    			}
	    			else {
	    				val = args[pos].toString();
	    			}
	    			val = args[pos].toString();
	    		}
    			addMessageComponentField(td, String.format("m%d-p%d", i, pos), val);
    		}
    	}
    }
    
	/**
	 * Any OpenDataException is rethrown as an unchecked XQERuntimeException, so callers such as
	 * getValues do not declare it.
	 */
	private void addMessageComponentField(TabularData td, String name, String value) {
		CompositeDataSupport cds;
		try {
			cds = new CompositeDataSupport(
					messageDetailsCompositeType,
					MESSAGE_DETAILS_FIELD_NAMES,
					new Object[] {
						name,
						value});
			td.put(cds);
		}
		catch (OpenDataException e) {
			throw new XQERuntimeException(e);
		}
	}
	
    /**
     * Joins the bundle prefix and the key's string form with an underscore.
     */
    public static String getKeyName(IMessageKey key) {
		return key.getBundleKeyPrefix() + "_" + key.toString();
    }
    
    public long getTimeout() {
    	return mCleanupPeriod;
    }
    
    /**
     * Takes milliseconds, unlike the seconds read from configuration, because the value is
     * compared directly with millisecond ages.
     */
    public void setTimeout(long timeout) {
    	mCleanupPeriod = timeout;
    }

    private static final String SEPARATOR = "; ";

	/**
	 * Every message goes to both the Info and Audit channels; with a throwable both entries are
	 * logged as errors with it attached.
	 */
	private static void logMessage(String message, Throwable th) {
		if (th == null) {
			ROLAPLog.log("ROLAPCubes.Info", message);
			ROLAPLog.logWarn("ROLAPCubes.Audit", message);
		}
		else {
			ROLAPLog.logError("ROLAPCubes.Info", message, th);
			ROLAPLog.logError("ROLAPCubes.Audit", message, th);
		}
	}
	
	/**
	 * Produces a cubes element whose size attribute is the name count, with one cube child per
	 * name in wrapper order. Two names A and B give size 2 and two cube children.
	 */
	private String toXML(ROLAPCubeNameWrapper messageCube) {
		Document document = DocumentHelper.createDocument();
		Element cubes = document.addElement(XML_CUBES);
		cubes.addAttribute(XML_SIZE, Integer.toString(messageCube.size()));
		for (String name : messageCube.getNames()) {
			Element cube = cubes.addElement(XML_CUBE);
			cube.addText(name);
		}
		return document.asXML();
	}

	// Gets an array of the messages currently in the queue.
	// Can be useful where the caller does not want to use the CompositeType objects returned by getValues().
	public Message[] getMessages() {
		// Returns queue order, oldest added first, with no sorting or expiry pass.
		return mMessages.toArray(new Message[0]);
	}
}
