/*
 * Checked exception whose message is a key into a resource bundle rather than display text. The
 * message-and-args constructors store the args, render the key and the cause in the server locale,
 * copy any CubeException held by a chained cause, and log the result at once. The
 * Exception-wrapping constructor instead keeps a CubeException directly and has it log itself.
 * getLocalizedMessage renders for the client locale of the thread's session and
 * getServerLocalizedMessage for the server locale; both use one private formatter that looks up
 * the key, localizes each argument and fills the pattern. The printStackTrace overrides append the
 * cause's localized text and trace.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Chained Exception with a localized message.
 * 
 */

public class ChainedException extends Exception {
    /**
     * Consulted both for the message key and for each argument piece after class-name masking.
     */
    private static final String BUNDLE = "com.zalnenex.mdx.CubeMessageBundle";

    /**
     * Shared from class load; supplies the server locale, the thread's session and the logger to
     * every instance.
     */
    private static final Common common = Common.getInstance();

    private static final String COMMA_SPACE = ", ";

    /**
     * Set by the Exception-wrapping constructor, or inherited from a cause that is itself a
     * ChainedException or ChainedRuntimeException.
     */
    private CubeException ce = null; // holds the cs exception, if any

    /**
     * Format arguments; each entry may hold several pieces joined by ", ", which are localized one
     * by one.
     */
    private String[] args;

    /**
     * True when a CubeException was captured directly or passed up from a chained cause.
     */
    public boolean isCSexception(){
        return (ce != null)? true: false;
    }
    public CubeException getCSexception(){
        return ce;
    }
    
    /**
     * Default Constructor.
     */
    public ChainedException() {
        super();
    }

    /**
     * Constructor with Exception message.
     * 
     * @param msg
     *            String
     */
    public ChainedException(String msg) {
        this(msg,(String[]) null);
    }
    
    public ChainedException(String msg, String[] args) {
        this(msg, args,null);
    }
 
    public ChainedException(String msg, Throwable myCause)
    {
        this(msg, null, myCause);
    }
    
    public ChainedException(String msg, String[] args, Throwable myCause)
    {
        // super(msg) keeps msg as the raw bundle key that getMessage() returns to the formatter.
        super(msg);
        // Must be stored before getServerLocalizedMessage runs, because the formatter reads args.
        this.args=args;
        String msg1 = getServerLocalizedMessage();
        String msg2="";
        // The cause is attached first so that getServerLocalizedCausedByString can find it.
        if (myCause != null) {
            initCause(myCause);
            msg2=getServerLocalizedCausedByString();
        }
        // Carries the CubeException up the chain, so the outermost wrapper still reports
        // isCSexception() as true.
        if(myCause instanceof ChainedException){ 
           ce = ((ChainedException)myCause).getCSexception();
        }
        else if(myCause instanceof ChainedRuntimeException){
            ce = ((ChainedRuntimeException)myCause).getCSexception();
        }
        // With no cause, or a cause whose text is null, msg1 alone is logged under 99012; when
        // msg1 already contains the cause text (an empty cause text always counts) it is logged
        // the same way, and otherwise both texts go out under 99009.
        if(myCause == null || msg2 == null){
            common.getLog();
            LogCommon.print(99012, msg1);
        }
        else if(msg1.contains(msg2)){
            common.getLog();
            LogCommon.print(99012, msg1);
        }else{
            common.getLog();
            LogCommon.print(99009, msg1, msg2);
        }
        
    }

    public ChainedException(Exception e) {
        // The message becomes e.toString(), which the formatter later looks up as a bundle key;
        // when no such key exists, both lookups throw and getLocalizedMessage yields that text
        // plus a period.
        super(e == null ? null : e.toString());
        Throwable reason = null;
        // A CubeException is kept as ce and logs itself; nothing is logged through LogCommon in
        // this constructor.
        if (e instanceof CubeException){
            ce = (CubeException) e;
            ce.logMessage();
            reason = ce.getCause();
        }else{
            reason = e.getCause();
        }
        // Falls back to e itself as the cause when it has no cause of its own.
        initCause(reason != null ? reason : e);
    }

    /**
     * The server default locale is replaced by the client locale of the thread's session when one
     * exists; any exception falls back to English, and if that also fails, to the raw key with a
     * period appended.
     */
    public String getLocalizedMessage() {
            String result;
            try {
                                       
                Locale localeToUse = common.getUtilServerLocale();
                Session s = common.getLocal();
                if (s!=null)
                {
                    localeToUse = s.getClientLocale();
                }
                
                result = getLocalizedMessage(localeToUse);
            } catch (Exception e) {
                try {
                    result = getLocalizedMessage(Locale.ENGLISH);
                }
                catch(Exception e1){
                    result = getMessage()+".";
                }
            }
            return result;
        }
    
    /**
     * Throws when the bundle or key is missing or when formatting fails; both public callers catch
     * this and fall back.
     */
    private String getLocalizedMessage(Locale localeToUse){

        String message =  getMessage();
        String localizedMessage = "";
        ResourceBundle defaultBundle = getResourceBundle(localeToUse);      
        localizedMessage = defaultBundle.getString(message);

        // Numeric placeholders become string ones because every argument is passed as a String;
        // for example "%1$d" becomes "%1$s" and "%d" becomes "%s".
        String deimal47prefix = ("%d");
        String dollor47prefix = ("$d");
        localizedMessage = localizedMessage.replace(deimal47prefix, "%s");
        localizedMessage = localizedMessage.replace(dollor47prefix, "$s");

        String[] localizedArgs = null;
        if (args !=null){
            localizedArgs = new String[args.length];

            for (int i = 0; i < args.length; ++i) {
                /**
                 * Same class names may be appeared repeatly, which we should delete duplicates
                 */
                String[] argArray = args[i].split(COMMA_SPACE);
                // Each piece is masked by getLocalizedClassName (skipped for key X01405) and then
                // looked up in the bundle; if either step throws, the piece becomes its current
                // value trimmed, which is already the masked form when only the lookup failed.
                for (int j = 0; j < argArray.length; j++) {
                    try {

                        if (!message.equals("X01405")) {
                            argArray[j] = getLocalizedClassName(argArray[j].trim());
                        }
                       
                        argArray[j] = getResourceBundle(localeToUse).getString(
                                argArray[j].trim());

                    } catch (Exception me) {
                        // It's an real attribute, not metadata, just showing it since no need to localize.                      
                        argArray[j] = argArray[j].trim();
                    }
                }

                // The first piece always leads, even when empty; later pieces are appended only if
                // non-empty and not yet seen, and the set never holds the first piece, so pieces
                // A, A, B, A give "A, A, B".
                localizedArgs[i] = argArray[0];

                // We want to trim the repeated strings
                HashSet<String> typesSet = new java.util.HashSet<String>();
                for(int j = 1;j < argArray.length; j++){
                    if(argArray[j].equals("")){
                        continue;
                    }
                    else if(!typesSet.contains(argArray[j])){
                        localizedArgs[i] = localizedArgs[i] + COMMA_SPACE+argArray[j];
                        typesSet.add(argArray[j]);
                    }
                }

            }

        }                                    
        String result = String.format(localeToUse, localizedMessage, (Object[]) localizedArgs);
        // The first four characters of the formatted text are dropped; a result shorter than four
        // characters throws, which sends callers to their fallbacks.
        result = result.substring(4);
        return result;
    }
    
    //Mask class names      
    public String getLocalizedClassName(String className){
        if(className.contains(" ") && !className.startsWith("class ")) {
            return className; 
        }
        else if(className.equalsIgnoreCase("DrillDownLevel") || className.equalsIgnoreCase("DrillDownMember") || className.equalsIgnoreCase("DrillUpLevel") || className.equalsIgnoreCase("DrillUpMember")
               || className.equalsIgnoreCase("NameToSet") ||  className.equalsIgnoreCase("NextMember") || className.equalsIgnoreCase("PrevMember") || className.equals("HIERARCHY") || className.equals("DIMENSION")
               || className.equals("LEVEL") || className.equals("MEMBER"))
        {
           return className;
        }
        else if(className.endsWith("TupleValue") || className.endsWith("TupleValue[]")){
           className = "";
        }
        else if(className.endsWith("ResultSet") || className.endsWith("ResultSet[]")){
            className = "";
        }
        else if(className.endsWith("Set") || className.endsWith("Set[]")){
            className = "CMP_TYPESET";
        }
        else if(className.endsWith("Tuple") || className.endsWith("Tuple[]")){
            className = "CMP_TYPETUPLE";
        }
        else if(className.endsWith("Member") || className.endsWith("Member[]")){
            className = "CMP_TYPEMEMBER";
        }
        else if(className.endsWith("Cube") || className.endsWith("Cube[]")){
            className = "CMP_TYPECUBE";
        }
        else if(className.endsWith("Dimension") || className.endsWith("Dimension[]")){
            className = "CMP_TYPEDIMENSION";
        }
        else if(className.endsWith("Hierarchy") || className.endsWith("Hierarchy[]")){
            className = "CMP_TYPEHIERARCHY";
        }
        else if(className.endsWith("Level") || className.endsWith("Level[]")){
            className = "CMP_TYPELEVEL";
        }
        else if(className.endsWith("String") || className.endsWith("String[]") || className.endsWith("StringValue")){
            className = "CMP_TYPESTRING";
        }
        else if(className.endsWith("Double") || className.endsWith("Double[]") || className.endsWith("Integer") || className.endsWith("Integer[]") || className.endsWith("DoubleValue") ){
            className = "CMP_TYPENUMERIC";
        }   
        else if(className.endsWith("CalculatedMember") || className.endsWith("CalculatedMember[]") ){
            className = "CMP_TYPECALCMEMBER";
        }
        else if(className.endsWith("NamedSet") || className.endsWith("NamedSet[]") ){
            className = "CMP_TYPENAMEDSET";
        }
        else if(className.endsWith("MetaData") || className.endsWith("MetaData[]") ){
            className = "";
        }else if(className.endsWith("SearchConditionEvaluator")){
            className = "";
        }else if(className.endsWith("NullObject")){
            className = "";         
        }

        // A name that matches no suffix comes back unchanged.
        return className;
    }
    

    /**
     * Returns the exception message.
     * 
     * @return String
     */
    public String getServerLocalizedMessage() {
        // Uses the same fallback chain as getLocalizedMessage but ignores the session, so text
        // logged at construction is in the server locale.
        String result;
        try {
            // getting exceptionMsg in default Server Locale.
            Locale localeToUse = common.getUtilServerLocale();
            result = getLocalizedMessage(localeToUse);
        } catch (Exception e) {
            try {
                result = getLocalizedMessage(Locale.ENGLISH);
            }
            catch(Exception e1){
                result = getMessage()+".";
            }
        }
        return result;
    }

    /*
     * Override methods to correct handling of the cause of the exception
     */
    public void printStackTrace() {

        // After the standard trace, writes the cause's client-locale text and then the cause's own
        // trace to the same destination.
        super.printStackTrace();
        if (this.getCause() != null) {
            System.err.println(this.getCausedByString());
            this.getCause().printStackTrace();
        }
    }

    public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
        if (this.getCause() != null) {
            ps.println(this.getCausedByString());
            this.getCause().printStackTrace(ps);
        }
    }

    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        if (this.getCause() != null) {
            pw.println(this.getCausedByString());
            this.getCause().printStackTrace(pw);
        }
    }

    /*
     * private methods
     */
    private ResourceBundle getResourceBundle(Locale locale) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle is found, which
        // the callers' fallbacks absorb.
        ResourceBundle message = null;
        message = ResourceBundle.getBundle(BUNDLE, locale);
        return message;
    }

    /**
     * Assumes a cause is set; the printStackTrace overrides call it only after checking.
     */
    public String getCausedByString() {
        return this.getCause().getLocalizedMessage();
    }
    
    /**
     * Renders the cause in the server locale when it is a ChainedException or
     * ChainedRuntimeException, and otherwise uses its own getLocalizedMessage, which may be null;
     * returns "" when there is no cause.
     */
    public String getServerLocalizedCausedByString()
    {
        Throwable cause = this.getCause();
        String causeMsg="";
        if (cause != null)
        {
            if (cause instanceof ChainedException)
            {
                causeMsg = ((ChainedException)cause).getServerLocalizedMessage();
            }
            else if (cause instanceof ChainedRuntimeException)
            {
                causeMsg = ((ChainedRuntimeException)cause).getServerLocalizedMessage();
            }
            else
            {
                causeMsg = cause.getLocalizedMessage();
            }
        }        
        return causeMsg;
    }
    /**
     * Returns the stored array itself, so changes made through it alter later formatting.
     */
    public String[] getArgs(){
        return args;
    }
}
