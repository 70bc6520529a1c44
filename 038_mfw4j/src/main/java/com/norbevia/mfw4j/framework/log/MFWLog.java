package com.norbevia.mfw4j.framework.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MFWLog
   {
   /**
    * The instance is created eagerly when the class loads, so getInstance never returns null until
    * destroy runs.
    */
   private static MFWLog G_LOG = new MFWLog();

   // We use a sparate SimpleDateFormatter for the various methods utilized by the MFWLog<functions> classes
   // since care has to be taken when multiple threads access this object
   SimpleDateFormat m_simpleDateFormat;

   /**
    * Convert a Java 64bit time value to a string for logging purposes
    */
   public static String formatDateTime(long iTimeInMilliseconds)
      {
      // SimpleDateFormat is not thread safe, so this single shared formatter is used under its own
      // lock.
      SimpleDateFormat format = MFWLog.getInstance().m_simpleDateFormat;
      synchronized (format)
         {
         return format.format(new Date(iTimeInMilliseconds));
         }
      }

   public static MFWLog getInstance()
      {
      return G_LOG;
      }

   private MFWLog()
      {
      // Redundant with the field initializer but harmless, since only this constructor creates an
      // instance.
      G_LOG = this;
      m_simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss:SSSS");
      }

   void destroy()
      {
      // After this, formatDateTime throws NullPointerException because getInstance returns null.
      G_LOG = null;
      }
   }
