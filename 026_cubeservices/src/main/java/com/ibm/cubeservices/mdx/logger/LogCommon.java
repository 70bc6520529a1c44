/*
 * Loads the message bundles, prepares the server's Logs directory and logging parameters, and
 * turns numbered messages into log records routed to per-destination loggers. A number becomes an
 * id through getId or getIdASCII. getMessage then fetches its template and returns null when the
 * destination would not log it, and print, printASCII or send fill in the parameters. sendLogMsg
 * adds a header and either queues the record on LogService or writes it through processLogMsg. All
 * state is static and shared, so the constructor must run before any other call, and initialized
 * must succeed before logger levels filter anything.
 */
package com.ibm.cubeservices.mdx.logger;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.cubeservices.repository.api.MessageListener;
import com.ibm.datatools.dwe.log.util.LogConstants;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*============================== Class LogCommon ==============================
    General processing common to all Loggers.
  =============================================================================*/
public class LogCommon
{
   /*-------------------------------------------------------------------------
     Hook up to the Common control block for overall service level control
    -------------------------------------------------------------------------*/

   private static Common common;
   /**
    * Dereferences the Common block stored by the public constructor, so calling this before any
    * LogCommon has been constructed throws NullPointerException.
    */
   protected static ComCommon getComSys() { return (common.getCom()); }

   /*-------------------------------------------------------------------------
     Message resource bundle and locales
    -------------------------------------------------------------------------*/

   private static final String MSG_BUNDLE = "com.zalnenex.mdx.CubeMessageBundle";

   // Resource bundle containing any/all valid entries
   private static ResourceBundle baseBundle = null;

   // Resource bundle containing server's specific language/country/variant message entries
   //   (duplicate of base bundle if server locale = base locale)
   private static ResourceBundle localBundle = null;

   // Logging service
   private static LogService logService = null;

   // Thread trailer token to indicate -it- needs to go
   private static final String poisonPill = "]";

   /*-------------------------------------------------------------------------
     Various loggers
    -------------------------------------------------------------------------*/

   // Logger references
   private static MDXLogger consoleLog = null;
   /**
    * Each reference is reached by destination code through getLogger, setLogger and resetLogger; a
    * null reference means processLogMsg skips writing records for that destination and
    * needToLogLast treats its logger level as 0.
    */
   private static MDXLogger exceptLog = null;
   /**
    * The remaining references are volatile, so a logger stored or cleared by one thread is seen by
    * other threads that filter or write records; the console and exception references are not
    * volatile.
    */
   private static volatile MDXLogger traceLog = null;
   private static volatile MDXLogger perfLog = null;
   private static volatile MDXLogger infoLog = null;
   private static volatile MDXLogger mdxLog = null;
   private static volatile MDXLogger sqlLog = null;
   private static volatile MDXLogger xmlaLog = null;

   /*-------------------------------------------------------------------------
     Per-logger activity flags (by destination number: 1 console, 2 exception,
     3 trace, 4 performance, 5 info, 7 mdx, 8 sql, 9 xmla).
     These start out as DEACTIVATED; they are cleared again when a logger
     is reset or a severity H record has been written for it.
   *-------------------------------------------------------------------------*/

   private static boolean consoleActive = false;
   /**
    * Plain static booleans with no locking; setActive writes them, isActive reads them, and
    * needToLogLast rejects any record whose destination flag is false.
    */
   private static boolean exceptActive = false;
   private static boolean traceActive = false;
   private static boolean perfActive = false;
   private static boolean infoActive = false;
   private static boolean mdxActive = false;
   private static boolean sqlActive = false;
   private static boolean xmlaActive = false;

   /**
    * Unknown codes, including LDEST_NONE, have no flag and return false, so a record with an
    * unrecognised destination is treated as inactive.
    */
   protected static boolean isActive(int p_dest)
   {
      switch (p_dest)
      {
         case LogInfo.LDEST_CONSOLE:
         {
            return (consoleActive);
         }

         case LogInfo.LDEST_EXCEPT:
         {
            return (exceptActive);
         }

         case LogInfo.LDEST_TRACE:
         {
            return (traceActive);
         }

         case LogInfo.LDEST_PERF:
         {
            return (perfActive);
         }

         case LogInfo.LDEST_INFO:
         {
            return (infoActive);
         }

         case LogInfo.LDEST_MDX:
         {
            return (mdxActive);
         }

         case LogInfo.LDEST_SQL:
         {
            return (sqlActive);
         }

         case LogInfo.LDEST_XMLA:
         {
            return (xmlaActive);
         }
      }
      return (false);
    }

   /**
    * An unknown code trips the assertion when assertions are enabled and is silently ignored
    * otherwise, leaving every flag unchanged.
    */
   protected static void setActive(int p_dest,
                                   boolean act)
   {
         switch (p_dest)
         {
            case LogInfo.LDEST_CONSOLE:
            {
               consoleActive = act;
               break;
            }

            case LogInfo.LDEST_EXCEPT:
            {
               exceptActive = act;
               break;
            }

            case LogInfo.LDEST_TRACE:
            {
               traceActive = act;
               break;
            }

            case LogInfo.LDEST_PERF:
            {
               perfActive = act;
               break;
            }

            case LogInfo.LDEST_INFO:
            {
               infoActive = act;
               break;
            }

            case LogInfo.LDEST_MDX:
            {
               mdxActive = act;
               break;
            }

            case LogInfo.LDEST_SQL:
            {
               sqlActive = act;
              break;
            }

            case LogInfo.LDEST_XMLA:
            {
               xmlaActive = act;
               break;
            }

            default: assert (false); break;
         }
    }

   /*-------------------------------------------------------------------------
     Initialization flag/properties
    -------------------------------------------------------------------------*/
    private static LoggerProperties lProps = null;

   /*-------------------------------------------------------------------------
     Logging status code.
    -------------------------------------------------------------------------*/
    private static int statusCode = 0;

   /*-------------------------------------------------------------------------
     Description associated with the logging status code
    -------------------------------------------------------------------------*/
    private static String statusText = "";

   /*-------------------------------------------------------------------------
     Get status code
    -------------------------------------------------------------------------*/
   public static int getErrCode() { return (statusCode); }

   /*-------------------------------------------------------------------------
     Get status text
    -------------------------------------------------------------------------*/
   public static String getErrMsg() { return (statusText); }

   /*-------------------------------------------------------------------------
     Set status code
    -------------------------------------------------------------------------*/
   protected static void setErrCode(int p_statusCode) { statusCode = p_statusCode; }

   /*-------------------------------------------------------------------------
     Set status text for the current status code
    -------------------------------------------------------------------------*/
   protected static void setErrMsg(int msgNum)
   {
      // The current statusCode is always appended as the last message parameter, so setErrCode
      // must be called first; setErrCode(LOGSYS_NO_LDAP) then setErrMsg(90031) formats message
      // X90031 with that code as parameter {0}.
      statusText = formatMsg(msgNum, new Object[] {new Integer(statusCode)});
   }

   /*-------------------------------------------------------------------------
     Set status text for the current status code - with 1 parm
    -------------------------------------------------------------------------*/
   protected static void setErrMsg(int msgNum,
                                   String p)
   {
      // With one string the status code becomes parameter {1}; setErrMsg(90033, dir) formats the
      // parameters {dir, statusCode}.
      statusText = formatMsg(msgNum, new Object[] {p, new Integer(statusCode)});
   }

   /*-------------------------------------------------------------------------
     Set status text for the current status code - with 2 parms
    -------------------------------------------------------------------------*/
   protected static void setErrMsg(int msgNum,
                                   String first,
                                   String second)
   {
      // With two strings the status code becomes parameter {2}, as for message 90054, which
      // receives the server name, the service status in hex and then the code.
      statusText = formatMsg(msgNum, new Object[] {first, second, new Integer(statusCode)});
   }

   /*-------------------------------------------------------------------------
     Get 'status'; false if we haven't been initialized
    -------------------------------------------------------------------------*/
   private static boolean active = false;
   /**
    * Becomes true only when initialized finds the loggers ready and the logging service starts,
    * and shutdown sets it back to false; while it is false, needToLog lets every message through.
    */
   public static boolean isActive() { return(active); }

   /**
    *Accessor for 'lProps'
    */
   protected static LoggerProperties getLoggerProperties() { return(lProps); }


   /**
    *Mutator for 'lProps'
    */
   protected static void setLoggerProperties(LoggerProperties p) { lProps = p; }

   /*########################################### Accessor Methods ######################################
    ###################################################################################################*/

   /*-------------------------------------------------------------------------
    Accessor for a logger using its integer type
     -------------------------------------------------------------------------*/
   public MDXLogger getLogger(int p_dest)
   {
      // Although this is an instance method, it reads the static references, so every LogCommon
      // instance sees the same loggers; an unrecognised code returns null, as does a destination
      // never set or since reset.
      MDXLogger temp;
      switch (p_dest)
      {
         case LogInfo.LDEST_CONSOLE:
         {
            temp = consoleLog;
            break;
         }

         case LogInfo.LDEST_EXCEPT:
         {
            temp = exceptLog;
            break;
         }

         case LogInfo.LDEST_TRACE:
         {
            temp = traceLog;
            break;
         }

         case LogInfo.LDEST_PERF:
         {
            temp = perfLog;
            break;
         }

         case LogInfo.LDEST_INFO:
         {
            temp = infoLog;
            break;
         }

         case LogInfo.LDEST_MDX:
         {
            temp = mdxLog;
            break;
         }

         case LogInfo.LDEST_SQL:
         {
            temp = sqlLog;
            break;
         }

         case LogInfo.LDEST_XMLA:
         {
            temp = xmlaLog;
            break;
         }

         default:
         {
            temp=null;
            break;
         }
      }
      return(temp);
   }

   protected void setLogger(MDXLogger lgr)
   {
      // The slot is chosen by the logger's own destination code, so lgr must be non-null, and
      // registering a second logger for the same destination replaces the first; an unknown code
      // trips the assertion or, with assertions off, stores nothing.
      int dst = lgr.getDestination();

      switch (dst)
      {
         case LogInfo.LDEST_CONSOLE:
         {
           consoleLog = lgr;
           break;
         }

         case LogInfo.LDEST_EXCEPT:
         {
            exceptLog = lgr;
            break;
         }

         case LogInfo.LDEST_TRACE:
         {
            traceLog = lgr;
            break;
         }

         case LogInfo.LDEST_PERF:
         {
            perfLog = lgr;
            break;
         }

         case LogInfo.LDEST_INFO:
         {
            infoLog = lgr;
            break;
         }

         case LogInfo.LDEST_MDX:
         {
            mdxLog = lgr;
            break;
         }

         case LogInfo.LDEST_SQL:
         {
            sqlLog = lgr;
            break;
         }

         case LogInfo.LDEST_XMLA:
         {
            xmlaLog = lgr;
            break;
         }

         default: assert( false); break;
      }
    }

   /**
    * Both the flag and the reference are cleared. needToLogLast then rejects new messages for the
    * destination because its flag is false, and processLogMsg skips any record still in flight
    * because the reference is null.
    */
   protected static void resetLogger(int p_dest)
   {
      switch (p_dest)
      {
         case LogInfo.LDEST_CONSOLE:
         {
            setActive(LogInfo.LDEST_CONSOLE, false);
            consoleLog = null;
            break;
         }

         case LogInfo.LDEST_EXCEPT:
         {
            setActive(LogInfo.LDEST_EXCEPT, false);
            exceptLog = null;
            break;
         }

         case LogInfo.LDEST_TRACE:
         {
            setActive(LogInfo.LDEST_TRACE, false);
            traceLog = null;
            break;
         }

         case LogInfo.LDEST_PERF:
         {
            setActive(LogInfo.LDEST_PERF, false);
            perfLog = null;
            break;
         }

         case LogInfo.LDEST_INFO:
         {
            setActive(LogInfo.LDEST_INFO, false);
            infoLog = null;
            break;
         }

         case LogInfo.LDEST_MDX:
         {
            setActive(LogInfo.LDEST_MDX, false);
            mdxLog = null;
            break;
         }

         case LogInfo.LDEST_SQL:
         {
            setActive(LogInfo.LDEST_SQL, false);
            sqlLog = null;
            break;
         }

         case LogInfo.LDEST_XMLA:
         {
            setActive(LogInfo.LDEST_XMLA, false);
            xmlaLog = null;
            break;
         }

         default:
         {
            assert( false);
            break;
         }
      }
   }



   /*########################################### Housekeeping Methods ##################################
    ###################################################################################################*/

   /*-------------------------------------------------------------------------
    Constructor - not used
     -------------------------------------------------------------------------*/
   private LogCommon()
   {
   }

   /**
    *Constructor - remember the Common block and load the message resource bundles
    */
   public LogCommon(Common gc)
   {
      // Every field is static, so constructing another LogCommon replaces the shared Common block
      // and bundles and clears the error status for every user of the class.
      common = gc;
      statusCode = 0;
      statusText = "";
      // Both bundles are loaded once here and reused by getMsgFromBundle; when the server locale
      // equals the base locale one bundle object serves both, so a lookup through either gives the
      // same text.
      baseBundle = ResourceBundle.getBundle(MSG_BUNDLE, common.getUtilBaseLocale());
      if (common.getUtilBaseLocale().equals(common.getUtilServerLocale()))
      {
         localBundle = baseBundle;
      }
      else
      {
         localBundle = ResourceBundle.getBundle(MSG_BUNDLE, common.getUtilServerLocale());
      }

   }

   /*-------------------------------------------------------------------------
    Do initializing steps - these -must- be handled before the logging
    service starts.
     -------------------------------------------------------------------------*/

   public boolean initialized()
   {
      /*-----------------------------------------------------------------------
       Establish a LDAP context - or CAN'T DO ANYTHING
        -----------------------------------------------------------------------*/
      JNDIProvider ldap = common.getLDAP();
      // Checks run in a fixed order: LDAP context, home directory, server name, the two
      // directories, then properties. The first failure records its code and text, and the method
      // then returns active without having set it.
      if (ldap == null)
      {
         setErrCode(LogInfo.LOGSYS_NO_LDAP);
         setErrMsg(90031);
      }

      /*-----------------------------------------------------------------------
       Next, validate that we can access the right 'logs' sub-directory, creating
       it if necessary.
       Keep it simple, we're -NOT- going to chain up new directories
       (or -create- a tree - we need to keep this simple!)
        -----------------------------------------------------------------------*/
      else
      {
         String home = common.getHomeDir();
         if (home == null)
         {
            setErrCode(LogInfo.LOGSYS_NO_HOME);
            setErrMsg(90032, home);
         }
         else
         {
            String srvName = common.getServerName();
            // An empty name is rejected as well as null, because the name becomes a directory
            // component of the log path.
            if ((srvName == null) || (srvName.length() == 0))
            {
               setErrCode(LogInfo.LOGSYS_NO_NAME);
               setErrMsg(90036, srvName);
            }
            else
            {
               // -first- ensure that we'll have a place to put all this logging information

               String logParDir = home + File.separator + srvName;
               // Only one level is created, with mkdir, so the home directory must already exist;
               // for home /srv and name S1 this creates /srv/S1, and an existing plain file of
               // that name is rejected.
               File logParFD = new File(logParDir);
               try
               {
                  if (!logParFD.exists())
                  {
                     if (!logParFD.mkdir())
                     {
                        setErrCode(LogInfo.LOGSYS_NOT_CREATED);
                        setErrMsg(90034, logParDir);
                     }
                  }
                  else if (!logParFD.isDirectory())
                  {
                     setErrCode(LogInfo.LOGSYS_NOT_DIRECTORY);
                     setErrMsg(90033, logParDir);
                  }
               }

               catch (SecurityException e)
               {
                  // Reached when a SecurityManager denies the exists, mkdir or isDirectory check
                  // on the parent directory.
                  setErrCode(LogInfo.LOGSYS_ACCESS_PERMIT);
                  setErrMsg(90035, logParDir);
               }
               // The constructor sets statusCode to 0, so a non-zero value here comes from a check
               // just made; the Logs directory is never tried under a parent that failed.
               if (statusCode != 0)
               {
                  return (active);
               }

               // -now- we can establish the 'logs' sub-directory

               String logDir = logParDir + File.separator + "Logs";
               // The same single-level rule applies to the Logs sub-directory, /srv/S1/Logs in the
               // example above, whose path is then passed to LoggerProperties.
               File logFD = new File(logDir);
               try
               {
                 if (!logFD.exists())
                 {
                    if (!logFD.mkdir())
                    {
                       setErrCode(LogInfo.LOGSYS_NOT_CREATED);
                       setErrMsg(90034, logDir);
                    }
                 }
                 else if (!logFD.isDirectory())
                 {
                    setErrCode(LogInfo.LOGSYS_NOT_DIRECTORY);
                    setErrMsg(90033, logDir);
                 }
               }

               catch (SecurityException e)
               {
                 setErrCode(LogInfo.LOGSYS_ACCESS_PERMIT);
                 setErrMsg(90035, logDir);
               }
               if (statusCode != 0)
               {
                  return (active);
               }

               /*-----------------------------------------------------------------------
                Get (and validate) user specified logging parms
                 -----------------------------------------------------------------------*/
               lProps = new LoggerProperties(ldap, srvName, logDir);
               // LoggerProperties reports its own validation failure; its code and already
               // formatted text are copied as they are, not formatted again here.
               int status = lProps.getErrCode();
               if (status != 0)
               {
                  statusCode = status;
                  statusText = lProps.getErrMsg();
               }
               else
               {
                  // When LDAP holds no parameters for this server, saveProperties is called on the
                  // newly built set; otherwise the stored map is loaded with initialize. Either
                  // failure returns with active still false.
                  Map logParms = ldap.bindServerLogParams(srvName);
                  if (logParms == null)
                  {
                     if (!lProps.saveProperties(srvName))
                     {
                        setErrCode(LogInfo.LOGSYS_NO_PROPERTIES);
                        setErrMsg(90037, srvName);
                        return (active);
                     }
                  }
                  else if (!lProps.initialize(logParms))
                  {
                     setErrCode(LogInfo.LOGSYS_NO_SAVED_PROPERTIES);
                     setErrMsg(90038, srvName);
                     return (active);
                  }

                  /*-----------------------------------------------------------------------
                   Check that the individual loggers have been initialized; the service
                   is only started if so.
                    -----------------------------------------------------------------------*/
                  active = CommonHelpers.loggersInitialized(common);

                  /*-----------------------------------------------------------------------
                   Try to establish two-way communications with Server.
                    -----------------------------------------------------------------------*/
                  MessageListener ldapLogger = ldap.getMessageListener();
                  // The handshake runs whether or not the loggers came up, and it reads infoLog's
                  // level, so the info logger must already be registered at this point or this
                  // code throws NullPointerException.
                  Locale myLocale = common.getUtilServerLocale();
                  int myInfoLevel = infoLog.getLevel();
                  int[] hisMsgIds = new int[] {90200, 90201, 90202, 90203, 90204, 90205, 90206, 90207, 90208};
                  int hisLastMsg = 90209;
                  // The cut-off is the info logger's level mapped to the common severity and then
                  // to the listener's JNDI scale; the listener receives ids 90200 to 90208, 90209
                  // as its last id, and returns its own locale.
                  int hisCutOff = LogInfo.mapToJNDISeverity(LogInfo.mapCommonSeverity(myInfoLevel));
                  Locale hisLocale = ldapLogger.doHandShake(this, myLocale, hisMsgIds, hisCutOff, hisLastMsg);
                  // Both locales and the listener's level are reported through print, whose
                  // templates use the placeholder syntax of String.format rather than
                  // MessageFormat.
                  print(90210, myLocale.toString(), hisLocale.toString());
                  print(90212, ldapLogger.getLevel());

                  /*-----------------------------------------------------------------------
                   Now that everything has been validated/initialized, start logging service.
                    -----------------------------------------------------------------------*/
                  if (active)
                  {
                     // The service receives this instance, and from here on sendLogMsg queues
                     // records on it instead of writing them on the calling thread.
                     logService = new LogService(this);
                     active = logService.start();
                     if (!active)
                     {
                        setErrCode(LogInfo.LOGSYS_SRVC_START_FAILED);
                        // The service is asked for its status before LogStatus.getStatus is read
                        // and shown in hex; the reference is then dropped, so later records keep
                        // going straight to processLogMsg.
                        logService.getLogStatus();
                        setErrMsg(90054, srvName, Integer.toHexString(LogStatus.getStatus()));
                        logService = null;
                     }
                     else
                     {
                        // This success notice is the first message to go through the newly started
                        // queue.
                        print(90055, srvName);
                     }
                  }
               }
            }
         }
      }
      return (active);
   }


   /*-------------------------------------------------------------------------
    Closing down - normal, or not
     -------------------------------------------------------------------------*/

   public static void shutdown()
   {
      // Does nothing unless initialized succeeded. logService is cleared right after stop, so the
      // status messages printed below are written directly by processLogMsg instead of being
      // queued on the stopped service.
      if (active)
      {
         if (logService != null)
         {
            // first, tell service to stop
            LogService service = logService;
            logService.stop();
            logService = null;

            // then, alert user as to status
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, common.getUtilServerLocale());
            // A closed status prints the start time, end time and request count; otherwise message
            // 90058 adds the service status in hex, read through the local copy because the field
            // is already null.
            if (LogStatus.isClosed())
            {

               print(90057, df.format(LogStatus.getStartTime()), df.format(LogStatus.getEndTime()),
                     LogStatus.getReqNo());
            }
            else
            {
               Object[] os = new Object[4];
               os[0] = df.format(LogStatus.getStartTime());
               os[1] = df.format(LogStatus.getEndTime());
               os[2] = LogStatus.getReqNo();
               service.getLogStatus();
               os[3] = Integer.toHexString(LogStatus.getStatus());
               print(90058, os);
            }

            // finally, clean-up/display any -leftover- from thread
            int leftOver = LogStatus.getLeftOverSize();
            // Records still held after the stop are written directly in their stored order, except
            // for the poison pill token, which is the service's trailer and not a log record.
            if (leftOver > 0)
            {
               print(90059, leftOver);
               for (int i = 0; i < leftOver; i++)
               {
                  String logRec = LogStatus.getLeftOverRecord(i);
                  if (!isClosingMsg(logRec))
                  {
                     processLogMsg(logRec);
                  }
               }
            }
         }

         // after last message, release logging helpers & parms
         CommonHelpers.shutdown(common);
         // The helpers are released only after the last message above has been written; clearing
         // active then makes needToLog pass every message again.
         active = false;
         lProps = null;
      }
   }


   /*########################################### Message Manipulation Methods###########################
    ###################################################################################################*/

   /*-------------------------------------------------------------------------
    Write-through # parms version for messages that must go to log device.
     -------------------------------------------------------------------------*/
   public static void print(int msgNum, Object... args)
   {
      // getId always yields an 'X' id, so getMessage reads the server-locale template; a null
      // template means the destination would not log this message, and nothing is formatted or
      // sent.
      String msgId = getId(msgNum);
      String fmt = getMessage(msgId);
      if (fmt != null)
      {
         if (args.length == 0)
         {
            sendLogMsg(msgId, fmt);
         }
         else
         {
            Locale locale = common.getUtilServerLocale();
            // Arguments are substituted with String.format, so print templates use %-style
            // placeholders; with no arguments the template is sent exactly as stored.
            String msg = String.format(locale, fmt, args);
            sendLogMsg(msgId, msg);
         }
      }
    }

   /*-------------------------------------------------------------------------
    Write-through # parms version for ASCII-only messages that must go to log device.
     -------------------------------------------------------------------------*/
   public static void printASCII(int msgNum, Object... args)
   {
      // Works like print, but the 'N' id prefix makes getMessage read the base-locale bundle, and
      // String.format uses the base locale.
      String msgId = getIdASCII(msgNum);
      String fmt = getMessage(msgId);
      if (fmt != null)
      {
         if (args.length == 0)
         {
            sendLogMsg(msgId, fmt);
         }
         else
         {
            Locale locale = common.getUtilBaseLocale();
            String msg = String.format(locale, fmt, args);
            sendLogMsg(msgId, msg);
         }
      }
    }


   /*-------------------------------------------------------------------------
    Version with variable parms - builds up the record.
     -------------------------------------------------------------------------*/
   public static void send(int msgNum, Object... pms)
   {
      // Unlike print, parameters go through formatMessage, so send templates use MessageFormat
      // placeholders such as {0}; a template that MessageFormat rejects is sent unformatted.
      String msgId = getId(msgNum);
      String fmt = getMessage(msgId);
      Object[] parms = pms;
      if (fmt != null)
      {
         if (parms.length == 0)
         {
            sendLogMsg(msgId, fmt);
         }
         else
         {
            String msg = formatMessage(msgId, fmt, parms);
            sendLogMsg(msgId, msg);
         }
      }
    }

   /*-------------------------------------------------------------------------
    Launch a message - the formatting is already taken care of.
     -------------------------------------------------------------------------*/

   private static void sendLogMsg(String msgId,
                                  String msgTxt)
   {
      // Every template starts with three control characters: destination, destination severity and
      // CBE severity, so msgTxt must be at least three characters long. Severity 'O' drops the
      // message before any record is built.
      char msgDestination = msgTxt.charAt(0);
      char msgSeverity = msgTxt.charAt(1);
      char cbeSeverity = msgTxt.charAt(2);
      if (msgSeverity == 'O')
      {
         return;
      }

      // For id X90055 and text "IAI text", the record is "[IAI" + thread id + "]I MDX90055" +
      // normalized severity, then a space and the session's log id if one exists, then " text";
      // processLogMsg later relies on '[' and the next two characters.
      StringBuffer msgRec = new StringBuffer("[" + msgDestination + msgSeverity + cbeSeverity);
      char codeSeverity = normalizeSeverity(msgDestination, msgSeverity);

      // substring(1) drops the id prefix, so X, N and U ids all appear in the record as MDX
      // followed by five digits.
      msgRec.append(ServerInfo.lookupThreadID()). append(']').append(cbeSeverity).append(' ').append("MDX").
         append(msgId.substring(1)).append(codeSeverity);

      // if we're known to the server - we can put that out as well
      Session tl = common.getLocal();
      if (tl != null)
      {
         String logID = tl.getLogID();
         msgRec.append(' ').append(logID);
      }

      // remember the record header, then attach the message text
      String savRec = msgRec.toString();

      // The header is saved without text for the debug stack trace below; the text is appended
      // from its fourth character, after the control characters.
      msgRec.append(msgTxt.substring(3));

      // throw the whole thing on the logging queue
      if (logService == null)
      {
         // Before the service starts, after shutdown, or after a queue failure, the record is
         // written synchronously on the calling thread.
         processLogMsg(msgRec.toString());
      }
      else if (!logService.logRequest(msgRec.toString()))
      {
         // A rejected request abandons the service: the reference is cleared first, so both this
         // record and the 90056 notice carrying the status in hex go straight to processLogMsg
         // instead of back to the failing queue.
         logService.getLogStatus();
         String path = Integer.toHexString(LogStatus.getStatus());
         logService = null;
         processLogMsg(msgRec.toString());
         print(90056, path);
      }

      // when putting out a debug message, put out stack trace along with it
      if (msgSeverity == 'D')
      {
         // A 'D' severity record is followed by the current thread's stack, passing the saved
         // header as the text of heading message 90153.
         logStackTrace(savRec);
      }
    }


   /*-------------------------------------------------------------------------
    Retrieve the logger's "poisonPill" token.
     -------------------------------------------------------------------------*/
   public static String getPoisonPill() { return (poisonPill); }


   /*-------------------------------------------------------------------------
    See if -this- is a poison pill
     -------------------------------------------------------------------------*/
   public static boolean isClosingMsg(String logRecord)
   {
      // Exact match on the one-character token; null or any other record, even one starting with
      // ']', is not a closing message.
      if (poisonPill.equals(logRecord))
      {
         return (true);
      }
      return (false);
    }



   /*-------------------------------------------------------------------------
    Retrieve Message from Resource Bundle; returns null if the message
    doesn't need to be logged.
     -------------------------------------------------------------------------*/
   public static String getMessage(String msgId)
   {
      // 'X' ids read the server-locale bundle and every other id reads the base-locale bundle;
      // getMsgFromBundle ends the process if no text exists even in English.
      ULocale locale = (msgId.charAt(0) == 'X') ? common.getServerLocale() : common.getBaseLocale();
      String m = LogCommon.getMsgFromBundle(locale, msgId);
      if (m == null)
      {
        // An unknown id is reported with message 99 and replaced by message 98's text, so the
        // caller still gets a template that starts with valid control characters.
        send(99, msgId);
        m = getMsgFromBundle(locale, getId(98));
      }

      // Only the first two characters decide filtering; returning null tells print, printASCII and
      // send to drop the message.
      char msgDestination = m.charAt(0);
      char msgSeverity = m.charAt(1);
      if (!needToLog(msgDestination, msgSeverity))
      {
         return (null);
      }
      return (m);
   }

   /*-------------------------------------------------------------------------
    Retrieve Message from Resource Bundle.
     -------------------------------------------------------------------------*/
    public static String getMessage(String msgId, ULocale locale)
    {
       // Same lookup as getMessage except that the caller picks the locale; only a locale equal to
       // the server locale selects the local bundle.
       String m = LogCommon.getMsgFromBundle(locale, msgId);
       if (m == null)
       {
          send(99, msgId);
          m = getMsgFromBundle(locale, getId(98));
       }

       char msgDestination = m.charAt(0);
       char msgSeverity = m.charAt(1);
       if (!needToLog(msgDestination, msgSeverity))
       {
          return (null);
       }
       return (m);
    }

   /*-------------------------------------------------------------------------
    Retrieve Message from Resource Bundle for the client
     -------------------------------------------------------------------------*/
   public String getMessageForClient(String msgId)
   {
      // No needToLog filtering is applied here, so the full template, including its three control
      // characters, is returned even when no logger would write it.
      String m = getMsgFromClientBundle(msgId);
      if (m == null)
      {
        send(99, msgId);
        m = getMsgFromClientBundle(getId(98));
      }
      return (m);
   }

   /*-------------------------------------------------------------------------
    Retrieve Message from Resource Bundle for the client's locale
     -------------------------------------------------------------------------*/
   private static String getMsgFromClientBundle(String msgId)
   {
      String msgTemplate;

      // Without a session the server's local bundle is used; with a session, the bundle for that
      // client's locale is looked up on every call.
      ResourceBundle clientBundle = localBundle;
      Session s = common.getLocal();
      if (s != null)
      {
         clientBundle = ResourceBundle.getBundle(MSG_BUNDLE, s.getClientLocale());
         if (clientBundle == null)
         {
            clientBundle = localBundle;
         }
      }

      try
      {
         // Lookup order is the client bundle, then the English bundle. If neither has the key the
         // process exits with code 99, and a NullPointerException or ClassCastException exits with
         // 97 or 98 after printing the id to standard error.
         msgTemplate = (clientBundle).getString(msgId);
      }
      catch (MissingResourceException e)
      {
         // only thing we can do at this point is do the 'default' international message
         try
         {
            msgTemplate = ResourceBundle.getBundle(MSG_BUNDLE, Locale.ENGLISH).getString(msgId);
         }
         catch (MissingResourceException e1)
         {
           msgTemplate = null;
         }
         catch (NullPointerException e1)
         {
            msgTemplate = null;
            System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 97);
            System.exit(97);
         }
         catch (ClassCastException e1)
         {
            msgTemplate = null;
            System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 98);
            System.exit(98);
         }
      }
      catch (NullPointerException e)
      {
         msgTemplate = null;
         System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 97);
         System.exit(97);
      }
      catch (ClassCastException e)
      {
         msgTemplate = null;
         System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 98);
         System.exit(98);
      }

      if (msgTemplate == null)
      {
         System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 99);
         System.exit(99);
      }
      return (msgTemplate);
   }

   /*-------------------------------------------------------------------------
    Retrieve Message from the server or base Resource Bundle, falling back to English.
	 -------------------------------------------------------------------------*/
   private static String getMsgFromBundle(ULocale locale, String msgId)
   {
      String msgTemplate;

      try
      {
         // Any locale other than the server locale reads the base bundle, so a third locale gets
         // base-locale text; the English fallback and exit codes 97, 98 and 99 are the same as in
         // getMsgFromClientBundle.
         if (locale.equals(common.getServerLocale()))
         {
            msgTemplate = localBundle.getString(msgId);
         }
         else
         {
            msgTemplate = baseBundle.getString(msgId);
         }
      }
      catch (MissingResourceException e)
      {
         // only thing we can do at this point is do the 'default' international message
         try
         {
            msgTemplate = ResourceBundle.getBundle(MSG_BUNDLE, Locale.ENGLISH).getString(msgId);
         }
         catch (MissingResourceException e1)
         {
           msgTemplate = null;
         }
         catch (NullPointerException e1)
         {
            msgTemplate = null;
            System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 97);
            System.exit(97);
         }
         catch (ClassCastException e1)
         {
            msgTemplate = null;
            System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 98);
            System.exit(98);
         }
      }
      catch (NullPointerException e)
      {
         msgTemplate = null;
         System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 97);
         System.exit(97);
      }
      catch (ClassCastException e)
      {
         msgTemplate = null;
         System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 98);
         System.exit(98);
      }

      if (msgTemplate == null)
      {
         System.err.println("Message text cannot be retrieved, id: " + msgId + ", rc: " + 99);
         System.exit(99);
      }
      return (msgTemplate);
   }


  /*-------------------------------------------------------------------------
    Combine 'fmt' & 'parms' into the correct message text for the message type.
     -------------------------------------------------------------------------*/
   public static String formatMessage(String msgId,
                                      String fmt,
                                      Object[] parms)
   {
      Locale locale;
      String m;
      // The locale is picked by the id prefix, as in getMessage. MessageFormat formats the whole
      // template, control characters included, so "IAI Server {0} started" with {"S1"} gives "IAI
      // Server S1 started".
      if (msgId.charAt(0) == 'X')
      {
         locale = common.getUtilServerLocale();
      }
      else
      {
         locale = common.getUtilBaseLocale();
      }

      try
      {
         MessageFormat f = new MessageFormat(fmt, locale);
         m = f.format(parms, new StringBuffer(), null).toString();
      }
      catch (IllegalArgumentException e)
      {
         // Invalid pattern syntax, or a parameter that MessageFormat cannot format, returns the
         // template unchanged instead of throwing.
         m = fmt;
      }
      return (m);
    }

   /*-------------------------------------------------------------------------
     Combine 'fmt' & 'parms' into the correct message text for the message type.
     -------------------------------------------------------------------------*/
   public static String formatMessage(String msgId,
                                      String fmt,
                                      ULocale loc,
                                      Object[] parms)
   {
      // Only the language and country are carried over from the ICU locale; any script or variant
      // is dropped before formatting.
      Locale locale = new Locale(loc.getLanguage(), loc.getCountry());
      String m;
      try
      {
         MessageFormat f = new MessageFormat(fmt, locale);
         m = f.format(parms, new StringBuffer(), null).toString();
      }
      catch (IllegalArgumentException e)
      {
         m = fmt;
      }
      return (m);
   }


  /*-------------------------------------------------------------------------
    Resolve & format a message by its number.
     -------------------------------------------------------------------------*/
   private static String formatMsg(int msgNum, Object[] params)
   {
     // Used by the setErrMsg overloads; the template passes through getMessage's filtering like
     // any other, then MessageFormat formats it.
     String msgId = getId(msgNum);
     String fmt = getMessage(msgId);

     return (formatMessage(msgId, fmt, params));
    }

   /*-------------------------------------------------------------------------
    Get Message Id -> this -must- match the 'KEY's in the message definition file
     -------------------------------------------------------------------------*/
   public static String getId(int msgNum)
   {
      // Pads the number to five digits and prefixes 'X'; 98 gives X00098 and 90031 gives X90031,
      // while a number of six or more characters maps to X99999.
      Integer n = new Integer(msgNum);
      String s = n.toString();
      int len = s.length();

      char prefix = 'X';
      String msgId;
      switch (len)
      {
         case 0:
         {
            msgId = "99999";
            break;
         }

         case 1:
         {
            msgId = "0000" + s;
            break;
         }

         case 2:
         {
            msgId = "000" + s;
            break;
         }

         case 3:
         {
            msgId = "00" + s;
            break;
         }

         case 4:
         {
            msgId = "0" + s;
            break;
         }

         case 5:
         {
            msgId = s;
            break;
         }

         default:
         {
            msgId = "99999";
            break;
         }
      }
      return (prefix + msgId);
    }

   /*-------------------------------------------------------------------------
   Get Message Id -> ASCII version
   -------------------------------------------------------------------------*/
   public static String getIdASCII(int msgNum)
   {
      // Same padding as getId but with prefix 'N', so 90154 gives N90154; that prefix is what
      // makes getMessage and formatMessage use the base locale.
      Integer n = new Integer(msgNum);
      String s = n.toString();
      int len = s.length();

      char prefix = 'N';
      String msgId;
      switch (len)
      {
         case 0:
         {
            msgId = "99999";
            break;
         }

         case 1:
         {
            msgId = "0000" + s;
            break;
         }

         case 2:
         {
            msgId = "000" + s;
            break;
         }

         case 3:
         {
            msgId = "00" + s;
            break;
         }

         case 4:
         {
            msgId = "0" + s;
            break;
         }

         case 5:
         {
            msgId = s;
            break;
         }

         default:
         {
            msgId = "99999";
            break;
         }
      }
      return (prefix + msgId);
    }

/*########################################### Severity Processing Methods ###########################
 ###################################################################################################*/

   /*-------------------------------------------------------------------------
    See if the destination logger wants to process -this- message: it must be
    active and the message severity must reach the logger's level.
    NOTE: 'dest' is by the record - NOT the Logger type.
     -------------------------------------------------------------------------*/
   protected static boolean needToLogLast(char dest,
                                          char sev)
   {
      // The destination letter selects both the logger and the letter-to-level mapping for that
      // destination; a missing logger leaves the logger level at 0.
      int severityLevel = 0;
      int loggerLevel = 0;
      int enumDest = LogInfo.LDEST_NONE;
      switch (dest)
      {
         case ('P'):
         {
           severityLevel = LogInfo.mapPerfSevToLvl(sev);
           if (perfLog != null)
           {
              loggerLevel = perfLog.getLevel();
           }
           enumDest = LogInfo.LDEST_PERF;
           break;
         }

         case ('T'):
         {
            severityLevel = LogInfo.mapTrcSevToLvl(sev);
            if (traceLog != null)
            {
               loggerLevel = traceLog.getLevel();
            }
            enumDest = LogInfo.LDEST_TRACE;
            break;
         }

         case ('I'):
         {
            severityLevel = LogInfo.mapInfoSevToLvl(sev);
            if (infoLog != null)
            {
               loggerLevel = infoLog.getLevel();
            }
            enumDest = LogInfo.LDEST_INFO;
            break;
         }

         case ('M'):
         {
            severityLevel = LogInfo.mapMdxSevToLvl(sev);
            if (mdxLog != null)
            {
               loggerLevel = mdxLog.getLevel();
            }
            enumDest = LogInfo.LDEST_MDX;
            break;
         }

         case ('E'):
         {
            severityLevel = LogInfo.mapExcSevToLvl(sev);
            if (exceptLog != null)
            {
               loggerLevel = exceptLog.getLevel();
            }
            enumDest = LogInfo.LDEST_EXCEPT;
            break;
         }

         case ('S'):
         {
            severityLevel = LogInfo.mapSqlSevToLvl(sev);
            if (sqlLog != null)
            {
               loggerLevel = sqlLog.getLevel();
            }
            enumDest = LogInfo.LDEST_SQL;
            break;
         }

         case ('X'):
         {
            severityLevel = LogInfo.mapXmlaSevToLvl(sev);
            if (xmlaLog != null)
            {
               loggerLevel = xmlaLog.getLevel();
            }
            enumDest = LogInfo.LDEST_XMLA;
            break;
         }

         default: assert( false); break;
      }

      // Console records never arrive here because needToLog accepts them first; any other unlisted
      // letter leaves LDEST_NONE, for which isActive returns false.
      if (!isActive(enumDest))
      {
         return (false);
      }
      // For example, a message whose severity maps to level 3 is rejected by a logger set to level
      // 4 and accepted by one set to 3.
      if (severityLevel < loggerLevel)
      {
         return (false);
      }

      /*-----------------------------------------------------------------------
       Finally, for 'performance', we must check the 'performance' flag for
       the -lower-case- guys
        -----------------------------------------------------------------------*/
      if (dest == 'P')
      {
         // perfLog is read here without a null check, so it must be registered whenever the
         // performance flag is active.
         if (Character.isLowerCase(sev))
         {
            int flagLevel = perfLog.getFlag();
            return (LogInfo.includePerfRec(sev, flagLevel));
         }
      }
      return (true);
    }


   /*-------------------------------------------------------------------------
    Before the loggers are active, and for console or severity H messages,
    everything is logged; otherwise the destination logger decides.
     -------------------------------------------------------------------------*/
   private static boolean needToLog(char dest,
                                    char sev)
   {
      // active stays false until initialized has started the service, so start-up messages, such
      // as the handshake reports, are never filtered by logger level.
      if (!active)
      {
         return (true);
      }
      if ((sev == 'H') || (dest == 'C'))
      {
         return (true);
      }
      return(needToLogLast(dest, sev));
   }


   /*-------------------------------------------------------------------------
    Map a destination specific severity to the common severity code.
     -------------------------------------------------------------------------*/
   private static char normalizeSeverity(char dest,
                                         char sev)
   {
      // Uses two mappings: the destination's own table turns the letter into a level, then
      // mapCommonSeverity turns that level into the single code written after the message id.
      // Unknown destinations use level 0.
      int severityLevel = 0;
      switch (dest)
      {
         case ('P'):
         {
            severityLevel = LogInfo.mapPerfSevToLvl(sev);
            break;
         }

         case ('T'):
         {
            severityLevel = LogInfo.mapTrcSevToLvl(sev);
            break;
         }

         case ('I'):
         {
            severityLevel = LogInfo.mapInfoSevToLvl(sev);
            break;
         }

         case ('M'):
         {
            severityLevel = LogInfo.mapMdxSevToLvl(sev);
            break;
         }

         case ('E'):
         {
            severityLevel = LogInfo.mapExcSevToLvl(sev);
            break;
         }

         case ('S'):
         {
            severityLevel = LogInfo.mapSqlSevToLvl(sev);
            break;
         }

         case ('C'):
         {
            severityLevel = LogInfo.mapConSevToLvl(sev);
            break;
         }

         case ('X'):
         {
            severityLevel = LogInfo.mapXmlaSevToLvl(sev);
            break;
         }

         default: assert( false); break;
      }
      return (LogInfo.mapCommonSeverity(severityLevel));
   }


   /**
    *Routing out the final record
    */
   public static void processLogMsg(String msgTxt)
   {
      // Expects the header built by sendLogMsg: '[' followed by the destination and severity
      // letters. The whole record, header included, goes to the logger unchanged apart from HTML
      // escaping.
      assert(msgTxt.charAt(0) == '[');

      // get the 1st stage basics: Type & Severity
      char msgDest = msgTxt.charAt(1);
      char msgSev = msgTxt.charAt(2);
      MDXLogger lgr = null;
      int lvl;

      switch (msgDest)
      {
         case ('C'):
         {
            // console record is written out as is
            lvl = LogInfo.mapConSevToLvl(msgSev);
            lgr = consoleLog;
            if (lgr != null)
            {
               // Console records are never HTML-escaped, whatever the console logger's format.
               lgr.writeRecord(msgTxt, lvl);
            }
            if (msgSev == 'H')
            {
               setActive(LogInfo.LDEST_EXCEPT, false);
            }
            break;
         }

         case ('E'):
         {
            lvl = LogInfo.mapExcSevToLvl(msgSev);
            lgr = exceptLog;
            if (lgr != null)
            {
               // For a logger writing HTML, the whole record including the header is escaped, so
               // '<', '>' and '&' in message text show as text; writeRecord receives the escaped
               // string.
               if(lgr.getLogFormat() == LogConstants.LOG_CONTENT_TYPE_HTML) // For HTMLFormat
                  msgTxt = replaceHTMLTags( msgTxt);
               lgr.writeRecord(msgTxt, lvl);
            }
            // and turn off 'exception' processor if we hit a severity H
            if (msgSev == 'H')
            {
               // An H record is still written, since needToLog always passes H, and it then
               // deactivates the destination, so needToLogLast rejects later records until the
               // flag is set again.
               setActive(LogInfo.LDEST_EXCEPT, false);
            }
            break;
         }

         case ('T'):
         {
            lvl = LogInfo.mapTrcSevToLvl(msgSev);
            lgr = traceLog;
            if (lgr != null)
            {
               if(lgr.getLogFormat() == LogConstants.LOG_CONTENT_TYPE_HTML) // For HTMLFormat
                  msgTxt = replaceHTMLTags( msgTxt);
               lgr.writeRecord(msgTxt, lvl);
            }
            // and turn off 'trace' processor if we hit a severity H
            if (msgSev == 'H')
            {
               setActive(LogInfo.LDEST_TRACE, false);
            }
            break;
         }

         case ('P'):
         {
            lvl = LogInfo.mapPerfSevToLvl(msgSev);
            lgr = perfLog;
            if (lgr != null)
            {

               if(lgr.getLogFormat() == LogConstants.LOG_CONTENT_TYPE_HTML) // For HTMLFormat
                  msgTxt = replaceHTMLTags( msgTxt);

               lgr.writeRecord(msgTxt, lvl);
            }
            // and turn off 'performance' processor if we hit a severity H
            if (msgSev == 'H')
            {
                setActive(LogInfo.LDEST_PERF, false);
            }
            break;
         }

         case ('I'):
         {
            lvl = LogInfo.mapInfoSevToLvl(msgSev);
            lgr = infoLog;
            if (lgr != null)
            {
               if(lgr.getLogFormat() == LogConstants.LOG_CONTENT_TYPE_HTML) // For HTMLFormat
                  msgTxt = replaceHTMLTags( msgTxt);
               lgr.writeRecord(msgTxt, lvl);
            }
            // and turn off 'info' processor if we hit a severity H
            if (msgSev == 'H')
            {
               setActive(LogInfo.LDEST_INFO, false);
            }
            break;
         }

         case ('M'):
         {
            lvl = LogInfo.mapMdxSevToLvl(msgSev);
            lgr = mdxLog;
            if (lgr != null)
            {
               if(lgr.getLogFormat() == LogConstants.LOG_CONTENT_TYPE_HTML) // For HTMLFormat
                  msgTxt = replaceHTMLTags( msgTxt);
               lgr.writeRecord(msgTxt, lvl);
            }
            // and turn off 'mdx' processor if we hit a severity H
            if (msgSev == 'H')
            {
               setActive(LogInfo.LDEST_MDX, false);
            }
            break;
         }

         case ('S'):
         {
            lvl = LogInfo.mapSqlSevToLvl(msgSev);
            lgr = sqlLog;
            if (lgr != null)
            {
               if(lgr.getLogFormat() == LogConstants.LOG_CONTENT_TYPE_HTML) // For HTMLFormat
                  msgTxt = replaceHTMLTags( msgTxt);
               lgr.writeRecord(msgTxt, lvl);
            }
            // and turn off 'sql' processor if we hit a severity H
            if (msgSev == 'H')
            {
               setActive(LogInfo.LDEST_SQL, false);
            }
            break;
         }


         case ('X'):
         {
            lvl = LogInfo.mapXmlaSevToLvl(msgSev);
            lgr = xmlaLog;
            if (lgr != null)
            {
               if(lgr.getLogFormat() == LogConstants.LOG_CONTENT_TYPE_HTML) // For HTMLFormat
                  msgTxt = replaceHTMLTags( msgTxt);
               lgr.writeRecord(msgTxt, lvl);
            }
            // and turn off 'xmla' processor if we hit a severity H
            if (msgSev == 'H')
            {
               setActive(LogInfo.LDEST_XMLA, false);
            }
            break;
         }

         // An unrecognised destination letter trips the assertion when assertions are enabled;
         // otherwise the record is dropped without being written.
         default: assert( false); break;
      }
   }

   /*########################################### Processing Common ##################################
    ###################################################################################################*/

   /*-------------------------------------------------------------------------
    This method handles all the work necessary to alert each subsystem of
    the change of status for that subsystem.
     -------------------------------------------------------------------------*/
   public void updateLoggers()
   {
      // Rereads this server's parameters from LDAP and compares them with the current map; an
      // rtCompare result of 0 means nothing changed, and the loggers are left alone. The LDAP
      // result must be a PropertyMap, or the cast throws ClassCastException.
      String srvName = common.getServerName();
      PropertyMap newParms = (PropertyMap) (common.getLDAP().bindServerLogParams(srvName));
      PropertyMap oldParm = lProps.getMap();
      int flags = LoggerProperties.rtCompare(newParms, oldParm);
      if (flags == 0)
      {
         return;
      }

      /*-----------------------------------------------------------------------
       Build a new properties set
        -----------------------------------------------------------------------*/
      LoggerProperties props = new LoggerProperties(common.getLDAP(), srvName, null);
      PropertyMap logParms = newParms;
      // The new set is built without a log directory and replaces lProps only after it
      // initializes. On failure, the old properties and loggers stay in force, and message 90038
      // reports the server name and the error code.
      if (!props.initialize(logParms))
      {
         setErrCode(LogInfo.LOGSYS_NO_PROPERTIES);
         send(90038, srvName, new Integer(getErrCode()));
      }
      else
      {
         // update existing loggers
         CommonHelpers.updateLoggers(common, flags, props);
         // lProps is swapped only after CommonHelpers has applied the non-zero rtCompare flags and
         // the new set to the existing loggers.
         lProps = props;

         // and tell the user
         send(90049, srvName);
      }
    }

   /*-------------------------------------------------------------------------
    Alert user to -something- tricky that occurred in our code;
    we deign these events to be RARE.
     -------------------------------------------------------------------------*/
   public static void logStackTrace(Throwable t)
    {
      // Writes a heading with the throwable's toString, then its message as a separate record when
      // it is non-null, then one record per frame and a closing record, all through printASCII and
      // so subject to the usual filtering.
      StackTraceElement[] st = t.getStackTrace();
      printASCII(90150, t.toString());
      String m = t.getMessage();
      if (m != null)
      {
         printASCII(90156, m);
      }
      sendStackTrace(st);
    }

   /*-------------------------------------------------------------------------
    Same, with a caller supplied message
     -------------------------------------------------------------------------*/
   public static void logStackTrace(Throwable t, String msg)
    {
      // Same sequence, with the caller's text added as a second parameter of heading message
      // 90151.
      StackTraceElement[] st = t.getStackTrace();
      printASCII(90151, t.toString(), msg);
      String m = t.getMessage();
      if (m != null)
      {
         printASCII(90156, m);
      }
      sendStackTrace(st);
    }

   /*-------------------------------------------------------------------------
    Pull of the backtrace elements from the current 'Thread'
     -------------------------------------------------------------------------*/
   public static void logStackTrace()
    {
      // The frames come from the current thread, so the top entries are the logging calls
      // themselves; the heading carries the thread name.
      StackTraceElement[] st = Thread.currentThread().getStackTrace();
      printASCII(90152, Thread.currentThread().getName());
      sendStackTrace(st);
    }

   /*-------------------------------------------------------------------------
    For that rare pesky little case where we -need- to know our location in
    the application
     -------------------------------------------------------------------------*/
  public static void logStackTrace(String msg)
    {
     // sendLogMsg calls this for 'D' messages, passing the saved record header as msg, so the
     // trace shows where that message was issued.
     StackTraceElement[] st = Thread.currentThread().getStackTrace();
     printASCII(90153, Thread.currentThread().getName(), msg);
     sendStackTrace(st);
    }

   /*-------------------------------------------------------------------------
    Send out the given backtrace elements, one message each
     -------------------------------------------------------------------------*/
   private static void sendStackTrace(StackTraceElement[] st)
    {
      // Each frame is message 90154 with its zero-based index, so frame 0 is the innermost call;
      // message 90155 closes the list even when the array is empty.
      for (int i = 0; i < st.length; i++)
      {
         printASCII(90154, i, st[i].toString());
      }
      printASCII(90155);
    }


   /*-------------------------------------------------------------------------
    For propagating externally supplied messages (with optional stack trace
    and SQL dump).
     -------------------------------------------------------------------------*/
  public void sendMessage(boolean display,
                          boolean dumpSQL,
                          int severity,
                          String message,
                          Throwable throwable)
    {
      // Builds the three control characters itself and calls sendLogMsg directly, so there is no
      // bundle lookup and no needToLog filtering; the fixed id U99999 appears in the record as
      // MDX99999.
      char msgDestination;
      char msgSeverity;
      char cbeSeverity;
      StringBuffer msgRec = null;

      if (display)
      {
         msgDestination = 'I';
         // The external severity is mapped to a letter for the info destination; a throwable sets
         // the CBE severity to F instead of I.
         msgSeverity = LogInfo.mapToStandAloneSeverity(severity);

         if (throwable != null)
         {
            cbeSeverity = 'F';
         }
         else
         {
            cbeSeverity = 'I'; // information
         }
         msgRec = new StringBuffer();
         msgRec.append(msgDestination).append(msgSeverity);
         msgRec.append(cbeSeverity).append(' ').append(message);
        
         String msg = msgRec.toString();
         String msgId = "U99999";
         sendLogMsg(msgId, msg);

         // dump out everything in the stack trace as well
         if (throwable != null)
         {
            // Each frame becomes its own record with the same three control characters, so a trace
            // of 20 frames adds 20 info records after the message.
            msgRec = new StringBuffer();
            StackTraceElement[] bt = throwable.getStackTrace();
            for (int i = 0; i < bt.length; i++)
            {
               msgRec.setLength(0);
               msgRec.append(msgDestination).append(msgSeverity);
               msgRec.append(cbeSeverity).append(' ');
               msgRec.append(bt[i].toString());
               msg = msgRec.toString();
               sendLogMsg(msgId, msg);
            }
         }
      }

      if (dumpSQL)
      {
         // Independent of display: with both flags set, the message goes once to the info
         // destination and again to the SQL destination, here always with severity T.
         msgDestination = 'S';
         msgSeverity = 'T';
         cbeSeverity = 'I'; 
         msgRec = new StringBuffer();
         msgRec.append(msgDestination).append(msgSeverity);
         msgRec.append(cbeSeverity).append(' ').append(message);
         String msg = msgRec.toString();
         String msgId = "U99999";
         sendLogMsg(msgId, msg);
      }
    }
   
   /**
    * Replace HTML Tags
    */
   public static String replaceHTMLTags(String fmt)
   {
      // Only '<', '>' and '&' are escaped; quotes and every other character are copied as they
      // are.
      StringBuffer result = new StringBuffer();
      StringCharacterIterator iterator = new StringCharacterIterator(fmt);
      // Each character is copied once, so '&' is escaped exactly once: "a<b&c" becomes
      // "a&lt;b&amp;c". An empty string yields an empty result.
      for (char character = iterator.current(); 
           character != CharacterIterator.DONE; 
           character = iterator.next())
      {
         if (character == '<') 
           result.append("&lt;");
         else if (character == '>') 
           result.append("&gt;");
         else if (character == '&') 
           result.append("&amp;"); 
         else
           result.append(character);
      }
    return result.toString(); 
   }
}
