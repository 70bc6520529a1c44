/*
 * Carries MDX engine errors in two forms. Constructors that take a message-key object leave the
 * text to the XQERuntimeException superclass. Constructors that take a string message ID pass a
 * null key and keep the ID for lookup in the cube message bundle. getLocalizedMessage takes the
 * locale from the thread's query context, fetches the text for the ID, turns each argument's
 * comma-separated class names into localized type words, and formats the result. getMessage and
 * toString both go through this localization.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContextFactory;

import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class MDXEngineException extends XQERuntimeException {

    private static final long serialVersionUID = 7473979842741060089L;

    /**
     * These codes are stored in exceptionID, which only the constructors taking a long (and the
     * InterpreterException one) set; otherwise getID returns 0.
     */
    public static final long CALC_MEMBER_CATCHABLE = 0x01;

    public static final long CANNOT_GET_NULL_MEMBER_METADATA = 2;

    public static final long INVALID_PROPERTY_NAME = 3;

    public static final long FUNC_INVALID_PARAM = 4;
    
    public static final long EXEC_CANCELLED = 5;
    
    private static final int NUMBER_FOUR = 4;
    private static final String NUMERIC_FORMAT_PLACEHOLDER = "$d";
    private static final String STRING_FORMAT_PLACEHOLDER = "$s";

    private long exceptionID = 0;
    private String message = null;
    private static final String COMMA_SPACE = ", ";
    private static final String BUNDLE = "com.norbevia.xqe.runtree.olap.mdx.util.CubeMessageBundle";

    /**
     * constructor for exceptionID errors where there's no message string
     * 
     * @param messageID
     */
    public MDXEngineException(String messageID) {
        // Casting null to the Param0 key type selects the superclass overload and leaves the
        // message key null, which sends getLocalizedMessage down the bundle lookup on the message
        // ID.
        super((IMessageKey.Param0) null);
        message = messageID;
    }

    public MDXEngineException(String messageID, Throwable aCause) {
        super((IMessageKey.Param0) null, aCause);
        message = messageID;
    }

    public MDXEngineException(String messageID, Throwable t, long id) {
        super((IMessageKey.Param0) null, t);
        message = messageID;
        exceptionID = id;
    }

    /**
     * constructor with one string argument
     * 
     * @param messageID
     *            : exceptionID for this exception
     * @param arg1
     *            : a string argument to be used in the message of this exception
     */
    public MDXEngineException(String messageID, String arg1) {
        super((IMessageKey.Param1) null, arg1);
        message = messageID;
    }

    /**
     * constructor with an array of string arguments
     * 
     * @param messageID
     *            : exceptionID for this exception
     * @param args
     *            : array of string arguments to be used in the message of this exception
     */
    public MDXEngineException(String messageID, String[] args) {
        // The arguments are stored through setArguments because the Param0 superclass constructor
        // takes none; getLocalizedMessage reworks them later.
        super((IMessageKey.Param0) null);
        setArguments(args);
        message = messageID;
    }

    /**
     * constructor with a cause and one string argument
     * 
     * @param messageID
     * @param t
     * @param arg1
     */
    public MDXEngineException(String messageID, Throwable t, String arg1) {
        super((IMessageKey.Param1) null, t, arg1);
        message = messageID;
    }

    /**
     * constructor with a cause and an array of string arguments
     * 
     * @param messageID
     * @param t
     * @param args
     */
    public MDXEngineException(String messageID, Throwable t, String[] args) {
        super((IMessageKey.Param0) null, t);
        setArguments(args);
        message = messageID;
    }

    /**
     * constructor with one string argument and exception ID
     * 
     * @param messageID
     * @param arg
     * @param expID
     */
    public MDXEngineException(String messageID, String arg, long expID) {
        super(null, arg);
        message = messageID;
        exceptionID = expID;
    }

    /**
     * constructor that takes an InterpreterException and converts it into an MDXEngineException
     * 
     * @param e
     */
    public MDXEngineException(InterpreterException e) {
        // Uses the interpreter error's message as the bundle key, keeps the error as the cause and
        // copies its numeric ID, then its arguments.
        this(e.getMessage(), e, e.getID());
        setArguments(e.getArgs());
    }

    public MDXEngineException(IMessageKey.Param0 messageKey) {
        super(messageKey);
    }
    
    public MDXEngineException(IMessageKey.Param0 messageKey, Throwable aCause) {
        super(messageKey, aCause);
    }

    public MDXEngineException(IMessageKey.Param0 messageKey, Throwable t, long id) {
        super(messageKey, t);
        exceptionID = id;
    }

    public MDXEngineException(IMessageKey.Param1 messageKey, String arg1) {
        super(messageKey, arg1);
    }

    public MDXEngineException(IMessageKey.Param3 messageKey, Object arg1, Object arg2, Object arg3) {
        super(messageKey, arg1, arg2, arg3);
    }

    public MDXEngineException(IMessageKey.Param1 messageKey, Throwable t, String arg1) {
        super(messageKey, t, arg1);
    }

    public long getID() {
        return exceptionID;
    }

    public String getBundleFileName() {
        return "com/norbevia/xqe/runtree/olap/mdx/util/CubeMessageBundle";
    }

    public String getBundleKeyPrefix() {
        return "";
    }

    private ResourceBundle getResourceBundle(Locale locale) {
        ResourceBundle bundle =
                ResourceBundle.getBundle(BUNDLE,locale);
        return bundle;
    }

    public String getLocalizedMessage() {
        getArguments();
        
        // If the current thread has no query context, a fresh instance supplies the locale.
        QueryContext infoData = QueryContextFactory.getThreadLocalQueryContext();
        if(infoData == null){
        	infoData = QueryContextFactory.newInstance();
        }
        return getLocalizedMessage(infoData.getLocale());
    }

    public String getLocalizedMessage(Locale locale) {
        // The superclass formats message-key exceptions on its own; the rest of this method
        // handles only string message IDs.
        if (getMessageKey() != null) {
            return super.getLocalizedMessage(locale);
        }
        
        Object[] args = getArguments();

        String localizedMessage;

        // The requested locale is tried first and English second. On an English hit the locale
        // variable also switches, so argument lookups and String.format use English too. If
        // neither bundle has the key, the ID plus a period, for example "X01405.", is returned
        // with no arguments filled in.
        try {
            localizedMessage = getResourceBundle(locale).getString(this.message);
        } catch (MissingResourceException e) {
            try {
                localizedMessage = getResourceBundle(Locale.ENGLISH).getString(this.message);
                locale = Locale.ENGLISH;
            } catch (MissingResourceException ner) {
                String result = this.message + ".";
                return result;
            }
        }

        // replace $d with $s
        localizedMessage = localizedMessage.replace(NUMERIC_FORMAT_PLACEHOLDER, STRING_FORMAT_PLACEHOLDER);
        localizedMessage = localizedMessage.replace(NUMERIC_FORMAT_PLACEHOLDER, STRING_FORMAT_PLACEHOLDER);
        // Every argument becomes a String here, which is why numeric placeholders were rewritten
        // above: %1$d would reject text, while %1$s accepts it.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Each argument is split on ", ". Unless the message is X01405, each piece is
                // mapped by getLocalizedClassName and then looked up as a bundle key. A missing
                // entry keeps the mapped value, and any other exception just trims the piece.
                String[] argArray = args[i].toString().split(COMMA_SPACE);
                for (int j = 0; j < argArray.length; j++) {
                    try {
                        if (!message.equals("X01405"))
                            argArray[j] = getLocalizedClassName(argArray[j].trim());
                        argArray[j] = getResourceBundle(locale).getString(argArray[j].trim());
                    } catch (MissingResourceException e) {
                    } catch (Exception e) {
                        argArray[j] = argArray[j].trim();
                    }
                }
                // The argument is rebuilt from the first piece plus each later piece that is
                // nonempty and not already seen among the later pieces; the first piece is never
                // put in the set. Example: pieces A, B, B, "" give "A, B".
                args[i] = argArray[0];

                Set<String> typesSet = new HashSet<String>();
                for (int j = 1; j < argArray.length; j++) {
                    if (!argArray[j].equals("") && !typesSet.contains(argArray[j])) {
                        args[i] = args[i] + COMMA_SPACE + argArray[j];
                        typesSet.add(argArray[j]);
                    }
                }
            }
        }

        // Formats with the locale the message text actually came from, which is English after a
        // fallback.
        String result = String.format(locale, localizedMessage, args);
        // drop the first four characters of the formatted message
        result = result.substring(NUMBER_FOUR);
        return result;
    }

    /**
     * Maps a Java type name, with or without a "class " prefix, to a bundle key by testing
     * suffixes in order. Listed MDX function and metadata words come back as they are. Tuple
     * values, result sets, metadata, evaluators and null objects become "", so they drop out of
     * the message. Unmatched names are returned unchanged. Example: "class x.MemberSet" ends with
     * "Set" and gives CMP_TYPESET.
     */
    public String getLocalizedClassName(String className) {
        // Text that contains a space but has no "class " prefix is returned as it is.
        if (className.contains(" ") && !className.startsWith("class "))
            return className;
        if (className.equalsIgnoreCase("DrillDownLevel") || className.equalsIgnoreCase("DrillDownMember")
                || className.equalsIgnoreCase("DrillUpLevel") || className.equalsIgnoreCase("DrillUpMember")
                || className.equalsIgnoreCase("NameToSet") || className.equalsIgnoreCase("NextMember")
                || className.equalsIgnoreCase("PrevMember") || className.equals("HIERARCHY")
                || className.equals("DIMENSION") || className.equals("LEVEL") || className.equals("MEMBER"))
            return className;
        else if (className.endsWith("TupleValue") || className.endsWith("TupleValue[]"))
            return "";
        else if (className.endsWith("ResultSet") || className.endsWith("ResultSet[]"))
            return "";
        else if (className.endsWith("Set") || className.endsWith("Set[]"))
            return "CMP_TYPESET";
        else if (className.endsWith("Tuple") || className.endsWith("Tuple[]"))
            return "CMP_TYPETUPLE";
        else if (className.endsWith("Member") || className.endsWith("Member[]"))
            return "CMP_TYPEMEMBER";
        else if (className.endsWith("Cube") || className.endsWith("Cube[]"))
            return "CMP_TYPECUBE";
        else if (className.endsWith("Dimension") || className.endsWith("Dimension[]"))
            return "CMP_TYPEDIMENSION";
        else if (className.endsWith("Hierarchy") || className.endsWith("Hierarchy[]"))
            return "CMP_TYPEHIERARCHY";
        else if (className.endsWith("Level") || className.endsWith("Level[]"))
            return "CMP_TYPELEVEL";
        else if (className.endsWith("String") || className.endsWith("String[]") || className.endsWith("StringValue"))
            return "CMP_TYPESTRING";
        else if (className.endsWith("Double") || className.endsWith("Double[]") || className.endsWith("Integer")
                || className.endsWith("Integer[]") || className.endsWith("DoubleValue"))
            return "CMP_TYPENUMERIC";
        else if (className.endsWith("CalculatedMember") || className.endsWith("CalculatedMember[]"))
            return "CMP_TYPECALCMEMBER";
        else if (className.endsWith("NamedSet") || className.endsWith("NamedSet[]"))
            return "CMP_TYPENAMEDSET";
        else if (className.endsWith("MetaData") || className.endsWith("MetaData[]"))
            return "";

        else if (className.endsWith("SearchConditionEvaluator"))
            return "";
        else if (className.endsWith("NullObject"))
            return "";
        return className;
    }

    /**
     * Puts a fixed interpreter-exception class name, then ": ", then the localized message; the
     * builder is sized for exactly those three parts.
     */
    public String toString() {
        String msg = getLocalizedMessage();
        String name = "com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException";

        if (msg == null) {
            return name;
        } else {
            StringBuilder temp = new StringBuilder(name.length() + 2 + msg.length());

            temp.append(name);
            temp.append(": ");
            temp.append(msg);

            return temp.toString();
        }

    }

    /**
     * Returns localized text rather than the raw ID, so anything that logs getMessage sees the
     * query-context locale; getMessageID gives the ID itself.
     */
    public String getMessage() {
        return getLocalizedMessage();
    }

    public String getMessageID() {
        return message;
    }
}
