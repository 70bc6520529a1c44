package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.message.JNDIMessageListener;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <p>Title: Message Listener
 * <p>Description: Message Listener Allows you to write nls/message files for cube
 * libraries and then display the proper messages from those files (in the
 * appropriate language) to the user.
 * @see com.ibm.jndisp.message.JNDIMessageListener
 */

public class MetaMessageListener extends JNDIMessageListener {

    /** the bundles */
    private static final String MSG_BUNDLE = "com.ibm.jndisp.message.JNDIMessageBundle";
    private static final String META_BUNDLE = "com.ibm.cubeservices.metadata.MetadataMessages";

    /** the formatter */
    private static final MessageFormat formatter = new MessageFormat("");

    /** The root object */
    private MetaObjectRoot    root        = null;

    /** Metadata message */
    private MetadataMessage   messages    = null;

    /** The locale */
    private Locale            locale;

    /** The bundle for the specific locale */
    private ResourceBundle    bundle;

    /** Level msgs are cutoff for */
    private int               cutoffLevel;

    /** metadata patterns */
    private String metaPattern = null;
    private String tracePattern = null;

    // formal levels of messages
    public static final int INTERNAL  = 0;
    public static final int DEBUG     = 1;
    public static final int VERBOSE   = 2;
    public static final int INFO      = 3;
    public static final int SYSTEM    = 4;
    public static final int WARNING   = 5;
    public static final int ERROR     = 6;
    public static final int FATAL     = 7;
    public static final int ASSERTION = 8;
    public static final int ALL       = 9;

    /**
     * Matching is by language code only. "zh" appears three times, which is harmless, because the
     * search stops at the first match.
     */
    public static final String LANGUAGES[] = new String[] {
            "en", //$NON-NLS-1$
            "ja", //$NON-NLS-1$
            "ko", //$NON-NLS-1$
            "zh", //$NON-NLS-1$
            "iw", //$NON-NLS-1$
            "de", //$NON-NLS-1$
            "es", //$NON-NLS-1$
            "fr", //$NON-NLS-1$
            "ar", //$NON-NLS-1$
            "zh", //$NON-NLS-1$
            "el", //$NON-NLS-1$
            "hu", //$NON-NLS-1$
            "it", //$NON-NLS-1$
            "tr", //$NON-NLS-1$
            "cs", //$NON-NLS-1$
            "ru", //$NON-NLS-1$
            "zh", //$NON-NLS-1$
            "pl", //$NON-NLS-1$
            "pt" //$NON-NLS-1$
        };


    /* Method to check if the specified locale is supported */
    public static boolean isSupportedLocale (Locale candidate)
    {
        boolean found = false;
        for( int i = 0; !found && i < LANGUAGES.length; i++){

            // A null candidate throws a NullPointerException here.
            if( LANGUAGES[i].equals( candidate.getLanguage() ) ){
                found = true;
            }
        }
        return found;
    }

    /**
    * This constructor assumes you want all messages
    * @param connectionIn the root object messages are logged to
    * @param messagesIn the metadata message container
    * @param localeIn the locale messages are written in
    */
    public MetaMessageListener( MetaObjectRoot connectionIn, MetadataMessage messagesIn, Locale localeIn )
    {
      root     = connectionIn;
      messages = messagesIn;

      locale = localeIn;

      // set cutoff level for messages
      cutoffLevel = INTERNAL;

      // select the proper bundle
      bundle = ResourceBundle.getBundle(MSG_BUNDLE, locale);

      // load the common patterns
      metaPattern = ResourceBundle.getBundle(META_BUNDLE).getString("MD_INFO_RP_MESSAGE");
      tracePattern = ResourceBundle.getBundle(META_BUNDLE).getString("MD_INFO_RP_TRACE_MESSAGE");
    }

    /** print to the metadata log - be sure to pass the correct type */
    private void printToMetaLog(String pattern, String msgTxt, int type) {
      Object[] args = { msgTxt };
      String message = MessageFormat.format(pattern, args);
      root.logMessage(message, type, messages);
    }

    /** map msg levels (internal constants) to metadata message types */
    private int mapLevelToMetaType(int level){

        int type = 0;
        // Levels below WARNING, including INFO and SYSTEM, map to type 0; WARNING maps to 1; ERROR
        // and above map to 2.
        if (level < WARNING){
          type = 0;
        }
        else if (level == WARNING) {
          type = 1;
        }
        else {
          type = 2;
        }
        return type;
    }

    /**
    * change locale if supported and change level if passed
    */
    public Locale doHandShake(Locale localeIn, int levelIn)
    {
          // check if language supported
          if( isSupportedLocale( localeIn ) ){
              locale = localeIn;
              bundle = ResourceBundle.getBundle(MSG_BUNDLE, locale);
          }
            // The level changes even when the locale is rejected; out-of-range levels are ignored
            // by changeLevel.
            changeLevel(levelIn);
          return locale;
    }

    /**
     * change cutoff level for messages
     * @param newLevel pass as internal constant from this class
     */
    public int changeLevel(int newLevel)
    {
        // Only values from 0 to 9 are accepted; anything else leaves the cutoff as it is, and the
        // current cutoff is returned.
        if (newLevel >= INTERNAL && newLevel <= ALL)
        {
          cutoffLevel = newLevel;
        }
        return cutoffLevel;
    }

    /**
     * Used to trap exceptions
     */
    public void send(int level, String area, Throwable throwable)
    {
        send(level, area, 0, null, throwable);
    }

    /**
    * send an international message w/o args
    * @param level level of the message - use constants from this class
    * @param area indicates the area the message pertains to
    * @param messageId the message id from the msg bundle for this message
    */
    public void send(int level, String area, int messageId)
    {
       send(level, area, messageId, (Object[])null);
    }

    /**
     * Sends a message (used to trap exceptions)
     */
    public void send(int level, String area, int messageId, Object[] messageArgs, Throwable throwable)
    {
        send(level, area, messageId, messageArgs);

        // The throwable must be non-null. The stack trace is written even when the message itself
        // was dropped by the cutoff.
        StackTraceElement[] stackTrace = throwable.getStackTrace();

        //print the stack trace
        printToMetaLog(tracePattern, null, mapLevelToMetaType(level));
        for (int i = 0; i < stackTrace.length; i++)
        {
            printToMetaLog(metaPattern, stackTrace[i].toString(), mapLevelToMetaType(level));
        }
    }

    /**
     * Sends a message built from the bundle text for messageId, prefixed
     * with the current time.
     * 
     * @param level
     * @param area
     * @param messageId
     * @param messageArgs
     */
    public void send(int level, String area, int messageId, Object[] messageArgs)
    {
        // Messages below the cutoff are dropped. The default cutoff of INTERNAL (0) keeps
        // everything.
        if (level < cutoffLevel)
        {
            return;
        }

        StringBuffer buf = null;
        String now = null;
        String message = null;

        now = getTime();
        message = getMessage(messageId, messageArgs);

        buf = new StringBuffer();
        // For example, "1/2/24 3:04 PM [1234] Area: text", with the time in the listener's locale.
        buf.append(now).append(" [");
        buf.append(messageId).append("] ");
        buf.append(area).append(": ").append(message);
        printToMetaLog(metaPattern, buf.toString(), mapLevelToMetaType(level));
    }


    /**
     * Sends a message (used to trap exceptions)
     */
    public void send(int level,
                     String area, 
                     int messageId, 
                     String message, 
                     Object[] messageArgs,
                     Throwable throwable )
    {
        send(level, area, messageId, message, messageArgs);

        StackTraceElement[] stackTrace = throwable.getStackTrace();

        //print the stack trace
        printToMetaLog(tracePattern, null, mapLevelToMetaType(level));
        for (int i = 0; i < stackTrace.length; i++)
        {
            printToMetaLog(metaPattern, stackTrace[i].toString(), mapLevelToMetaType(level));
        }
    }

    /**
     * Sends a message 
     * 
     */
    public void send(int level,
                     String area, 
                     int messageId, 
                     String message )
    {
        // The cast picks the five-argument overload that takes preset text, rather than a bundle
        // lookup.
        send(level, area, messageId, message, (Object[])null );
    }


    /**
    * Sends a message 
    */
    public void send(int level,
                     String area, 
                     int messageId, 
                     String msg, 
                     Object[] messageArgs )
    {
        if (level < cutoffLevel)
        {
            return;
        }

        StringBuffer buf = null;
        String message = null;

        /* messageArgs are not applied to the message text */
        message = msg;

        buf = new StringBuffer();
        // Unlike the bundle-based send, this line carries no time prefix.
        buf.append(" [");
        buf.append(messageId).append("] ");
        buf.append(area).append(": ").append(message);
        printToMetaLog(metaPattern, buf.toString(), mapLevelToMetaType(level));
    }

    /* use format to replace any args */
    private String getMessage(int messageId, Object[] args)
    {
        // Id 0 means no bundle message; bundle lookups use the id in decimal as the key.
        if (messageId == 0)
        {
            return "NONE";
        }
        
        String message = bundle.getString(String.valueOf(messageId));

        if (args == null){
            // no format required for simple text or no required args
            return message;
        }

        StringBuffer buffer = new StringBuffer();
        
        // The shared static formatter is not thread-safe, so it is locked for both applying the
        // pattern and formatting.
        synchronized(formatter) {
            formatter.applyPattern(message);
            formatter.format(args, buffer, null);
        }
        return buffer.toString();
    }

    /* 900 is the base for the numeric id's of message levels */
    private String getLevelString(int level) {
        // For example, level 6 (ERROR) looks up key "906" in the bundle.
        int levelInt = 900+level;
        String levelStr = bundle.getString(String.valueOf(levelInt));
        return levelStr;
    }

    /** return the time as a string */
    private String getTime(){
      // get milliseconds
      long now = System.currentTimeMillis();
      // create the formatter
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                     DateFormat.SHORT,
                                                     locale);
      String timeStr = df.format(new Date(now));
      return timeStr;
    }


}
