/*
 * Unchecked exception with the same localized-message scheme as ChainedException: getMessage()
 * holds a bundle key, args fill its pattern, and the message-and-args constructors render the key
 * and the cause in the server locale and log them as soon as the object exists. It differs in
 * three places. Wrapping an Exception keeps that exception itself as the cause; a missing bundle
 * entry for an argument piece leaves the masked value untrimmed; and getCausedByString maps a null
 * cause message to "". Either class can be the cause of the other, and each copies the
 * CubeException held by a chained cause.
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
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Unchecked counterpart of ChainedException; it does not extend
 * ChainedException.
 * 
 */

public class ChainedRuntimeException extends java.lang.RuntimeException {

    /**
     * A single instance for the class, created at class initialization and consulted for locales,
     * the thread's session and logging.
     */
    private static final Common common = Common.getInstance();

    private static final String COMMA_SPACE = ", ";
    
    private CubeException ce = null; // holds the cs exception, if any
    /**
     * Reports whether a CubeException reached this object, directly or through a chained cause.
     */
    public boolean isCSexception(){
        return (ce != null)? true: false;
    }
    public CubeException getCSexception(){
        return ce;
    }
    
    /**
     * Pieces for the pattern; each entry is split on ", " during formatting, so one entry can
     * carry several values.
     */
    private String[] args;
    /**
     * Default Constructor.
     */
    public ChainedRuntimeException() {
        super();
    }


    /**
     * Same bundle name as ChainedException, so both classes resolve the same keys.
     */
    private static final String BUNDLE = "com.zalnenex.mdx.CubeMessageBundle";

    /**
     * Constructor with Exception message.
     * 
     * @param msg
     *            String
     */
    public ChainedRuntimeException(String msg) {
        this(msg,(String[]) null);
        
    }
    
    public ChainedRuntimeException(String msg, String[] args) {
        this(msg, args,null);
    }
 
    public ChainedRuntimeException(String msg, Throwable myCause)
    {
        this(msg, null, myCause);
    }

    public ChainedRuntimeException(String msg, String[] args, Throwable myCause)
    {

        super(msg);
        // Stored before the message is rendered, because the formatter reads args.
        this.args=args;
        String msg1 = getServerLocalizedMessage();
        String msg2="";
        // Attaching the cause first lets its text be rendered in the server locale for the log
        // line.
        if (myCause != null) {
            initCause(myCause);
            msg2=getServerLocalizedCausedByString();
        }
        // Copies the CubeException from a chained cause of either class, so isCSexception() holds
        // at every level of the chain.
        if(myCause instanceof ChainedException){
           ce = ((ChainedException)myCause).getCSexception();
        }else if(myCause instanceof ChainedRuntimeException){
            ce = ((ChainedRuntimeException)myCause).getCSexception();
        }
        // msg1 is logged alone under 99012 when there is no cause, the cause text is null, or msg1
        // already contains that text; otherwise msg1 and the cause text go out together under
        // 99009. A cause rendering as "" always counts as contained.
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
    
    public ChainedRuntimeException(Exception e) {
        // RuntimeException(Throwable) makes e the cause and e.toString() the message, so
        // getCause() is already non-null whenever e is, and the guarded initCause below does not
        // run; the chain keeps e itself, not its inner cause.
        super(e);    
        Throwable reason = null;
        // A CubeException is held as ce and asked to log itself.
        if (e instanceof CubeException){
            ce = (CubeException) e;
            ce.logMessage();
            reason = ce.getCause();
        }else{
            reason = e.getCause();
        }
        if (reason != null) {
            if(this.getCause() == null){
                initCause(reason);
            }
        }
    }

    /**
     * Uses the client locale of the thread's session if there is one, else the server locale; on
     * failure it tries English, then returns the raw key followed by a period.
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
     * Throws when the key is absent or the pattern cannot be filled; the public callers catch
     * that.
     */
    private String getLocalizedMessage(Locale localeToUse){

        String message =  getMessage();
        String localizedMessage = getResourceBundle(localeToUse).getString(message);

        // "%d" and "$d" become "%s" and "$s" so numeric slots accept the String arguments; for
        // example "%2$d" turns into "%2$s".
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
                // Each piece goes through getLocalizedClassName (except under key X01405) and then
                // a bundle lookup. A missing entry leaves the piece as masking returned it, so
                // "class a.b.CSSet" stays "CMP_TYPESET" if that key is absent.
                for (int j = 0; j < argArray.length; j++) {
                    try {

                        if (!message.equals("X01405")) {
                            argArray[j] = getLocalizedClassName(argArray[j].trim());
                        }
                       

                        argArray[j] = getResourceBundle(localeToUse).getString(
                                argArray[j].trim());

                    } catch (MissingResourceException me) {
                        // It's an real attribute, not metadata, just showing it since no need to localize.                      
                    }catch (Exception me) {
                        // Reached only for exceptions other than a missing key; the piece is
                        // trimmed.
                        argArray[j] = argArray[j].trim();
                    }
                }

                // The first piece always leads, and later non-empty pieces are added once each;
                // for example "", "X", "X" gives ", X".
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

        // The arguments fill the pattern in order; the first four characters of the output are
        // then cut, and output shorter than four characters throws.
        String result = String.format(localeToUse, localizedMessage, (Object[]) localizedArgs);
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
        return className;
    }
    
    /**
     * Renders in the server locale whatever the session; the constructor uses it so that log text
     * does not depend on the client.
     */
    public String getServerLocalizedMessage() {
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

        // The standard trace comes first, then the cause's localized text and its trace.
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
        // The lookup throws MissingResourceException when the bundle cannot be found, which the
        // callers' fallbacks absorb.
        ResourceBundle message = null;
        message = ResourceBundle.getBundle(BUNDLE, locale);
        return message;
    }

    /**
     * Expects a cause to be set; a null text from the cause comes back as "".
     */
    public String getCausedByString() {
        String cbString = this.getCause().getLocalizedMessage();
        if (cbString == null){
            cbString = "";
        }
        return cbString;
    }
    /**
     * Gives server-locale text for a cause from either chained class, and otherwise the cause's
     * own localized message; returns "" when there is no cause.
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
}
