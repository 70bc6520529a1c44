package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContextFactory;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Exception whose message is a resource-bundle key; getLocalizedMessage looks the key up and
 * formats the stored args into it. Holds its own cause field, so getCause and the stack printing
 * use it.
 */
public class ChainedRuntimeException extends RuntimeException
{
	private static final long serialVersionUID  = -2033938036422412529L;
	
	/**
	 * Kept apart from Throwable's own cause; getCause returns this field, so initCause has no
	 * effect on what callers see.
	 */
	private Throwable cause = null;

	private String[] args;
	private static final int NUMBER_4 = 4;
	private static final String NUMERIC_PLACEHOLDER1 = "%d";
	private static final String NUMERIC_PLACEHOLDER2 = "$d";
	private static final String STRING_PLACEHOLDER1 = "%s";
	private static final String STRING_PLACEHOLDER2 = "$s";
	
	private static final String COMMA_SPACE = ", ";
	
	private static final String BUNDLE = "com.norbevia.xqe.runtree.olap.mdx.util.CubeMessageBundle";
	
	/**
	 * Instantiates a new chained runtime exception.
	 */
	public ChainedRuntimeException()
	{
		super();
	}

	/**
	 * Instantiates a new chained exception.
	 *
	 * @param message the message
	 */
	public ChainedRuntimeException(String message)
	{
		this(message, (String[])null);
	}

	/**
	 * Each arg may be a comma-space separated list; every item is localized on its own when the
	 * message is built.
	 */
	public ChainedRuntimeException(String message, String[] theArgs)
	{
		this(message, theArgs, null);
	}
	
	public ChainedRuntimeException(String message, Throwable theCause)
    {
           this(message, null, theCause);
	}
	
	/**
	 * Instantiates a new chained exception.
	 *
	 * @param theArgs the arguments
	 */	
	public ChainedRuntimeException(String message, String[] theArgs, Throwable theCause)
	{
		super(message);
		args = theArgs;
		cause = theCause;
	}

	/**
	 * Instantiates a new chained exception.
	 *
	 * @param theCause the cause
	 */
	public ChainedRuntimeException(Throwable theCause)
	{
		// No message is set, so getLocalizedMessage returns null for an exception built this way.
		cause = theCause;
	}
	
	/**
	 * Returns the Locale for this exception.
	 *
	 * @return the locale
	 */
	private Locale getLocale()
	{
		// The locale comes from the current thread's query context, falling back to the JVM
		// default when the thread has none.
		QueryContext infoData = QueryContextFactory.getThreadLocalQueryContext();
		Locale locale;
		if (infoData == null)
			locale =  Locale.getDefault();
		else
			locale = infoData.getLocale();
		return locale;
	}
	
	/**
	 * Gets the localized message.
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage()
	{
		Locale locale = getLocale();
		return getLocalizedMessage(locale);
	}

	/**
	 * Order is bundle lookup in the given locale, then English, then the raw key plus a period;
	 * arg inserts are then looked up in whichever locale matched.
	 */
	public String getLocalizedMessage(Locale locale)  
	{
		String message = getMessage();

		if (message == null)
			return null;
		
		String localizedMessage;

		try
		{
			localizedMessage = getResourceBundle(locale).getString(message);
		}
		catch (MissingResourceException x)
		{
			// If there is no key-match in the default language, fall back to english.
			try
			{
				localizedMessage = getResourceBundle(Locale.ENGLISH).getString(message);
				// Args are resolved in English too, so the message and its inserts are in one
				// language.
				locale = Locale.ENGLISH;
			}
			catch (MissingResourceException e)
			{
				String result = message + ".";
				return result;
		    }
		}
		
		// Replace %d with %s as only strings are passed later to the String.format method.
		localizedMessage = localizedMessage.replace(NUMERIC_PLACEHOLDER1, STRING_PLACEHOLDER1);
		// Needed because all inserts are strings; a %d left in the pattern would throw on
		// String.format.
		localizedMessage = localizedMessage.replace(NUMERIC_PLACEHOLDER2, STRING_PLACEHOLDER2);
		
		String[] localizedArgs = null;

		if (args != null)
		{
			localizedArgs = new String[args.length];
			
			// Replace the inserts.
			for (int i = 0; i < args.length; i++)
			{
				// For example, "Set, Member, Member" splits into three items, each localized
				// separately.
				String[] argArray = args[i].split(COMMA_SPACE);
				
				for (int j = 0; j < argArray.length; j++)
				{
					try
					{
						// For X01405 the items skip the class-name mapping and go straight to
						// bundle lookup.
						if (!message.equals("X01405"))
							argArray[j] = getLocalizedClassName(argArray[j].trim());
						argArray[j] = getResourceBundle(locale).getString(argArray[j].trim());
					}
					catch (Exception e)
					{
						// Any failure, including a missing key, keeps the trimmed raw item, so an
						// unknown insert never hides the message.
						argArray[j] = argArray[j].trim();
					}
				}
				
				localizedArgs[i] = argArray[0];  
				
				// Later items that are empty (mapped to "") or repeated are dropped; the first
				// item is always kept, even when empty.
				Set<String> typesSet = new HashSet<String>();
				for (int j = 1; j < argArray.length; j++)
				{
					if (!argArray[j].equals("") && !typesSet.contains(argArray[j]))  // dont include the empty strings and duplicates 
					{
						localizedArgs[i] += COMMA_SPACE + argArray[j];
						typesSet.add(argArray[j]);						
					}
				}
			}
		}
		
	
		// The result must be at least four characters, or the substring below throws; the first
		// four are dropped from every formatted message.
		String result = String.format(locale, localizedMessage, (Object[]) localizedArgs);
		
		// Strip off the first 4 characters
		result = result.substring(NUMBER_4);
		
		return result;
	}

	
	/**
	 * Maps a Java class name to the message key of its localized type name.
	 */
	public String getLocalizedClassName(String className)
	{	
		
		// Text with a space is treated as already localized, except "class ..." as printed by
		// Class.toString.
		if ((className.contains(" ")) && !className.startsWith("class "))
		{
			//If the string already contains whitespace then, its been localized already
			return className;  
		}
		else if (
				className.equalsIgnoreCase("DrillDownLevel") || 
				className.equalsIgnoreCase("DrillDownMember") ||
				className.equalsIgnoreCase("DrillUpLevel") || 
				className.equalsIgnoreCase("DrillUpMember") || 
				className.equalsIgnoreCase("NameToSet") ||
				className.equalsIgnoreCase("NextMember") || 
				className.equalsIgnoreCase("PrevMember") || 
				
				className.equals("HIERARCHY"     )  ||
				className.equals("DIMENSION"     )  ||
				className.equals("LEVEL"     )  ||
				className.equals("MEMBER"     )  
				)
		{
			// These names go through unchanged and so are looked up as bundle keys themselves.
			return className; //Leave as is
		}
		else if (className.endsWith("TupleValue")  || className.endsWith("TupleValue[]"))  //Dont output anything for TupleValue
		{
			// Order matters: TupleValue and ResultSet must be tested before the shorter Set and
			// Tuple suffixes below.
			return "";
		}
		else if (className.endsWith("ResultSet")  || className.endsWith("ResultSet[]"))  //Dont output anything for ResultSet
		{
			return "";
		}
		else if (className.endsWith("Set") || className.endsWith("Set[]"))
		{
			return "CMP_TYPESET";
		}
		else if (className.endsWith("Tuple") || className.endsWith("Tuple[]"))
		{
			return "CMP_TYPETUPLE";
		}
		else if (className.endsWith("Member")  || className.endsWith("Member[]"))
		{
			// Because this Member test comes first, names ending in CalculatedMember never reach
			// their branch below, and NamedSet is already taken by the Set branch.
			return "CMP_TYPEMEMBER";
		}
		else if (className.endsWith("Cube") || className.endsWith("Cube[]"))
		{
			return "CMP_TYPECUBE";
		}
		else if (className.endsWith("Dimension") || className.endsWith("Dimension[]"))
		{
			return "CMP_TYPEDIMENSION";
		}									
		else if (className.endsWith("Hierarchy") || className.endsWith("Hierarchy[]"))
		{
			return "CMP_TYPEHIERARCHY";
		}										
		else if (className.endsWith("Level") || className.endsWith("Level[]"))
		{
			return "CMP_TYPELEVEL";
		}		
		else if (className.endsWith("String") || className.endsWith("String[]") ||
			className.endsWith("StringValue")) 
		{
			return "CMP_TYPESTRING";
		}
		else if (className.endsWith("Double") || className.endsWith("Double[]") || //Typically these are IValue argument types
			className.endsWith("Integer") || className.endsWith("Integer[]") ||
			className.endsWith("DoubleValue")) 
		{
			return "CMP_TYPENUMERIC";
		}		
		else if (className.endsWith("CalculatedMember")  || className.endsWith("CalculatedMember[]"))
		{
			return "CMP_TYPECALCMEMBER";
		}
		else if (className.endsWith("NamedSet") || className.endsWith("NamedSet[]")) 
		{
			return "CMP_TYPENAMEDSET";
		}
		else if (className.endsWith("MetaData") || className.endsWith("MetaData[]")) 
		{
			return ""; //Dont display this in output messages
		}
		else if ((className.endsWith("SearchConditionEvaluator")))
		{
			//If it contains this then its a private type, dont display it
			return "";
		}
		else if (className.endsWith("NullObject")) 
		{
			return ""; //Dont display this in output messages
		}		
		else 
		{
			// Otherwise ...leave 
			return className;
		}
		
	}
	
	
	/**
	 * True when the cause chain holds one of the cube server's own exceptions (a
	 * com.zalnenex.mdx.CubeException), which the cube server then reports as it is.
	 */
	public boolean isCSexception()
	{
		return getCSexception() != null;
	}

	/**
	 * The first cube server exception in the cause chain, or null. It is found by class name, as
	 * the engine does not build the cube server's classes.
	 */
	@SuppressWarnings("unchecked")
	public <E extends Exception> E getCSexception()
	{
		for (Throwable t = cause; t != null && t != t.getCause(); t = t.getCause())
		{
			for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass())
			{
				if (c.getName().equals("com.zalnenex.mdx.CubeException"))
					return (E) t;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#getCause()
	 */
	public Throwable getCause()
	{
		return cause;
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace()
	 */
	public void printStackTrace()
	{
		// Unlike the overloads below, this prints to the debug log rather than System.err.
		super.printStackTrace(XQEDebugLog.err);
		if (cause != null)
		{
			XQEDebugLog.err.println(getCausedByString());
			XQEDebugLog.err.printStackTrace(cause);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(PrintStream ps)
	{
		super.printStackTrace(ps);
		if (cause != null)
		{
			ps.println(getCausedByString());
			cause.printStackTrace(ps);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	public void printStackTrace(PrintWriter pw)
	{
		super.printStackTrace(pw);
		if (cause != null)
		{
			pw.println(getCausedByString());
			cause.printStackTrace(pw);
		}
	}

	/**
	 * Gets the resource bundle.
	 *
	 * @param locale the locale
	 * @return the resource bundle
	 */
	private ResourceBundle getResourceBundle(Locale locale)
	{
		ResourceBundle message = ResourceBundle.getBundle(BUNDLE, locale);
		return message;
	}

	/**
	 * Gets the caused by string.
	 *
	 * @return the caused by string
	 */
	public String getCausedByString()
	{
		Locale locale = getLocale();
		return getCausedByString(locale);
	}

	/**
	 * Chained causes are localized in the same locale as this message; other throwables use their
	 * own locale handling.
	 */
	public String getCausedByString(Locale locale)  
	{
		if (cause == null)
			return null;

	 	 if (cause instanceof ChainedException)
	 	 {
	 		 return ((ChainedException) cause).getLocalizedMessage(locale);
	 	 }
	 	 else if (cause instanceof ChainedRuntimeException)
	 	 {
	 		 return ((ChainedRuntimeException) cause).getLocalizedMessage(locale);
	 	 }
	 	 else
	 	 {
	 		 return cause.getLocalizedMessage();
	 	 }
	}
		
}
