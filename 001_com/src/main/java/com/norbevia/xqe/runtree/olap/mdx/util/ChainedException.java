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
 * ChainedException models an error report.
 * <p>
 * Connected software components can use ChainedException to pass
 * error reports to each other.
 * <p>
 * A ChainedException has the following attributes:
 * <ul>
 * <li>String message      message that is localized using message bundle
 * <li>String[] arguments  a list of message arguments
 * <li>Throwable cause     underlying reason for this exception
 *</ul>
 *
 *@see com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException
 */
public class ChainedException extends Exception {
    private static final long serialVersionUID = 5072239949428009894L;

    // the underlying reason for this exception
	private Throwable cause = null;
	
    private String[] args;

	// placeholders for simple formatting
	private static final String NUMERIC_PLACEHOLDER1 = "%d";
    private static final String NUMERIC_PLACEHOLDER2 = "$d";
    
    private static final String STRING_PLACEHOLDER1 = "%s";
    private static final String STRING_PLACEHOLDER2 = "$s";
    
    private static final int NUMBER_4 = 4;
    
    private static final String COMMA_SPACE = ", ";

    // name of resource bundle (message bundle for Report) 
    private static final String BUNDLE =
       "com.norbevia.xqe.runtree.olap.mdx.util.CubeMessageBundle";

	/**
	 * Default constructor for a ChainedException.
	 */
	public ChainedException() {
		super();
	}
	
    /**
     * Constructor
     * @param message - a message key
     */
    public ChainedException(String message) {
        this(message, (String[]) null);
    }
    
    /**
     * Constructor
     * @param message - a message key
     * @param theArgs - array of arguments for message format
     */    
    public ChainedException(String message, String[] theArgs) {
        this(message, theArgs, null);
    }
        
    /**
     * Constructor
     * @param message - a message key
     * @param theCause - underlying Throwable
     */
    public ChainedException(String message, Throwable theCause) {
        this(message, null, theCause);
    }

    /**
     * Constructor
     * @param message - a message key
     * @param theArgs - array of arguments for message format
     * @param theCause - underlying Throwable
     */
    public ChainedException(
        String message,
        String[] theArgs,
        Throwable theCause) {

        super(message);

        this.args = theArgs;
        this.cause = theCause;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * returns the locale based on the query that is currently executing in this thread,
     * or the default locale if there is none.
     * @return the locale for the user who ran the current query in this thread
     */
    private Locale getLocale() {
    	// The locale comes from the thread-local query context, so messages follow the locale of
    	// the query running on this thread.
    	QueryContext infoData = QueryContextFactory.getThreadLocalQueryContext();
    	Locale locale;
    	if (infoData == null) {
    		locale = Locale.getDefault();
    	}
    	else {
    		locale = infoData.getLocale();
    	}
    	return locale;
    }
    
    /** 
     * @return a localized message for this ChainedException's externalized
     * message key.
     */
    public String getLocalizedMessage() {
    	Locale locale = getLocale();
    	return getLocalizedMessage(locale);
    }
    
    /**
     * Gets the message for this ChainedException's externalized message key.
     * <p>The method retrieves the message for a given key by searching in a
     * message file and then constructs a message using its arguments 
     * (if any). The message is localized to the given locale.
     * 
     * @param  locale requested locale of the message
     * @return the message for the external message key
     */
    public String getLocalizedMessage(Locale locale) {
        // The message passed to the constructors is a bundle key, not display text.
        String result = "";

        // the message key
        String message = getMessage();

        // if no message given return nothing
        if (message == null) {
            return null;
        }

        String localizedMessage = "";
        try {
            // get the resource bundle for the given locale            
            localizedMessage = getResourceBundle(locale).getString(message);

        } catch (MissingResourceException e) { // localized message not found, default to english            
            try {

                localizedMessage = getResourceBundle(Locale.ENGLISH).getString(message);
                locale = Locale.ENGLISH;
            } catch (MissingResourceException e1) { //message not found in default, return just the key
                // When the key is found in neither bundle, the result is the raw key followed by a
                // period, with no formatting and no prefix trimming.
                result = message + ".";
                return result;
            }
        }

        // all arguments are passed as strings, so numeric placeholders become string placeholders
        localizedMessage = localizedMessage.replace(NUMERIC_PLACEHOLDER1, STRING_PLACEHOLDER1);
        localizedMessage = localizedMessage.replace(NUMERIC_PLACEHOLDER2, STRING_PLACEHOLDER2);

        // localize the arguments in the array
        String[] localizedArgs = null;
        if (this.args != null) {
            localizedArgs = new String[this.args.length];
            
            for (int i = 0; i < this.args.length; i++) {
            	// Each argument may be a comma-space separated list. Every item is mapped to a
            	// type bundle key and then looked up in the bundle; an item with no entry is kept
            	// trimmed as given.
            	String[] argArray = args[i].split(COMMA_SPACE); //convert the comma separated list of arguments into an array of arguments

            	for (int j=0; j < argArray.length; j++) {
            		
            		try{
            			// For message X01405 items skip the class-name mapping and are looked up
            			// in the bundle directly.
            			if(!message.equals("X01405")){
            			argArray[j]=this.getLocalizedClassName(argArray[j].trim());
            			}
            		argArray[j]=getResourceBundle(locale).getString(argArray[j].trim());
            		}
                    catch (Exception e){//The bundle throws this exception if it cannot find
                    	//the message related to the key that it is passed; keep the argument as is.
                    	argArray[j]=argArray[j].trim();
                    }		
            	}
            	            	
            	//convert the array of possibly localized arguments back to a comma separated list
            	localizedArgs[i]=argArray[0];
            	
            	//skip empty and duplicate values among the remaining arguments
                Set<String> typesSet = new HashSet<String>();
                
                for (int j=1; j < argArray.length; j++) {
                	if  (!argArray[j].equals("") &&  !typesSet.contains(argArray[j])) {
                		localizedArgs[i]=localizedArgs[i] +COMMA_SPACE+ argArray[j];
                		typesSet.add(argArray[j]);
                	}
                }
         	}// end for
        } // if (this.args != null)

        // Extra arguments are ignored by String.format. Too few arguments for the placeholders
        // throws a formatting exception.
        result = String.format(locale, localizedMessage, (Object[]) localizedArgs);

        // cut the leading message code prefix from result
        result = result.substring(NUMBER_4);

        return result;
    }

    //This method checks to see if the passed String matches the name of a class
    //or method that would be cast into a localized message
    //if so, it returns the bundle key for that String
    public String getLocalizedClassName(String className){

    //a String containing a space (other than a "class ..." description) is returned unchanged
    if((className.contains(" "))&& !className.startsWith("class ")){
    	return className;
    }
    
    //function and metadata type names that would otherwise match the suffix checks below
    //are returned unchanged
    if(className.equalsIgnoreCase("DrillDownLevel")||className.equalsIgnoreCase("DrillDownMember")||
    		className.equalsIgnoreCase("DrillUpLevel")||className.equalsIgnoreCase("DrillUpMember")||
    		className.equalsIgnoreCase("NameToSet")||className.equalsIgnoreCase("NextMember")||
    		className.equalsIgnoreCase("PrevMember")||className.equals("HIERARCHY")||
    		className.equals("DIMENSION")||className.equals("LEVEL")||
    		className.equals("MEMBER")){
    	return className;
    }
    
    //Handle Values
	if(className.endsWith("TupleValue")||className.endsWith("TupleValue[]")){
		// Order matters: TupleValue and ResultSet must be tested before Tuple and Set, since a Set
		// suffix check would otherwise catch ResultSet.
		return "";
	}
	if(className.endsWith("ResultSet")||className.endsWith("ResultSet[]")){
		return "";
	}
	if(className.endsWith("Set")||className.endsWith("Set[]")){
		return "CMP_TYPESET";
	}
	if(className.endsWith("Tuple")||className.endsWith("Tuple[]")){
		return "CMP_TYPETUPLE";
	}
	if(className.endsWith("Member")||className.endsWith("Member[]")){
		return "CMP_TYPEMEMBER";
	}
	if(className.endsWith("Cube")||className.endsWith("Cube[]")){
		return "CMP_TYPECUBE";
	}
	if(className.endsWith("Dimension")||className.endsWith("Dimension[]")){
		return "CMP_TYPEDIMENSION";
	}
	if(className.endsWith("Hierarchy")||className.endsWith("Hierarchy[]")){
		return "CMP_TYPEHIERARCHY";
	}
	if(className.endsWith("Level")||className.endsWith("Level[]")){
		return "CMP_TYPELEVEL";
	}
	if(className.endsWith("String")||className.endsWith("String[]")||
			className.endsWith("StringValue")){
		return "CMP_TYPESTRING";
	}
	if(className.endsWith("Double")||className.endsWith("Double[]")||
			className.endsWith("Integer")||className.endsWith("Integer[]")||
			className.endsWith("DoubleValue")){
		return "CMP_TYPENUMERIC";
	}
	// This check is never reached for CalculatedMember names because the earlier Member check
	// matches them first; the same holds for NamedSet after Set.
	if(className.endsWith("CalculatedMember")||className.endsWith("CalculatedMember[]")){
		return "CMP_TYPECALCMEMBER";
	}
	if(className.endsWith("NamedSet")||className.endsWith("NamedSet[]")){
		return "CMP_TYPENAMEDSET";
	}
	if(className.endsWith("MetaData")||className.endsWith("MetaData[]")){
		return "";
		}
		if(className.endsWith("SearchConditionEvaluator")){
			return "";
		}
	if(className.endsWith("NullObject")){
		return "";
	}
	return className;
	}
    
    /**
     * @return the cause of this exception or <code>null</code> if the cause
     *         is nonexistent or unknown.
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * Prints the composite message, the stack trace of the exception and
     * 'caused by' message to the debug log error stream.
     */
    public void printStackTrace() {
        // Writes to the debug log error stream rather than System.err, then appends the cause,
        // which is kept in this class's own field.
        super.printStackTrace(XQEDebugLog.err);
        if (cause != null) {
            XQEDebugLog.err.println(getCausedByString());
            XQEDebugLog.err.printStackTrace(cause);
        }
    }

    /**
     * Prints the composite message, the stack trace of the exception and
     * 'caused by' message to the specified stream.
     */
    public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
        if (cause != null) {
            ps.println(getCausedByString());
            cause.printStackTrace(ps);
        }
    }

    /**
     * Prints the composite message, the stack trace of the exception and
     * 'caused by' message to the specified stream writer.
     */
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        if (cause != null) {
            pw.println(getCausedByString());
            cause.printStackTrace(pw);
        }
    }

    /**
     * Returns the resource bundle that is used for localization.
     * 
     * @return Resource bundle.
     */
    private ResourceBundle getResourceBundle(Locale locale) {
        ResourceBundle message =
            ResourceBundle.getBundle(BUNDLE, locale);

        return message;
    }

    /**
     * Formats a caused by string with message from the cause.
     *
     * @return the caused by description or null.
     */
    private String getCausedByString() {
        Locale locale = getLocale();
    	return getCausedByString(locale);
    }

    /**
     * Formats a caused by string with message from the cause.
     *
     * @param locale the locale to format the message to
     * 
     * @return the caused by description or null.
     */
    public String getCausedByString(Locale locale) {
        // Chained causes are localized to the same locale; other throwables use their own default
        // localization.
        if (cause == null) {
            return null;
        }
        if (cause instanceof ChainedException) {
            return ((ChainedException) cause).getLocalizedMessage(locale);
        } else if (cause instanceof ChainedRuntimeException) {
            return
                ((ChainedRuntimeException) cause).getLocalizedMessage(locale);
        }
        return cause.getLocalizedMessage();
    }
}
