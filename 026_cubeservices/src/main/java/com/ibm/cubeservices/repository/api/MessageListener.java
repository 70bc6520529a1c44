package com.ibm.cubeservices.repository.api;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.jndisp.message.JNDIMessageListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Listens to messages coming from JNDI and prints them to the console.
 */
public class MessageListener extends JNDIMessageListener {
  
/* Message bundle name */
private static final String MSG_BUNDLE = "com.ibm.jndisp.message.JNDIMessageBundle";

/**
 * Unlike locale and bundle, this is shared and not tied to this listener instance.
 */
public static Common getCommon() {
	/* Return the common object. */
	return Common.getInstance();
}

/* Languages supported. */
public static final String[] LANGUAGES = {
	"en", "ja", "ko", "zh", "iw", "de", "es", "fr", "ar", "zh", "el", "hu", "it", "tr", "cs", "ru", "zh", "pl", "pt"
}; 


/* Tracing types. */
public static final int INTERNAL  = 0;  /* Internal error that should not occur */
/**
 * The levels are ordered by severity. send drops any message whose level is below cutoffLevel.
 */
public static final int DEBUG     = 1;  /* For debugging */
public static final int VERBOSE   = 2;  /* Verbose tracing */
public static final int INFO      = 3;  /* Normal tracing */
public static final int SYSTEM    = 4;  /* System messages */
public static final int WARNING   = 5;  /* Something that can retry */
public static final int ERROR     = 6;  /* Something went wrong, not fatal */
public static final int FATAL     = 7;  /* Something went wrong, currently fatal */
public static final int ASSERTION = 8;  /* Internal state error, currently fatal */
/**
 * ALL is accepted by changeLevel. As a cutoff it suppresses every message with a lower level,
 * which is all of the named levels.
 */
public static final int ALL       = 9;  /* All levels */

private Locale locale;
private Locale serverLocale;
private ResourceBundle bundle;      // Message bundle
private int cutoffLevel;            // Do not tell which below this


/**
 * Method isSupportedLocale.
 * @param l
 * @return boolean
 */
public static boolean isSupportedLocale(Locale l) {
  /* Check for lang code equivalence. */
  boolean found = false;
  // Only the language is compared, so any country variant of a listed language is accepted.
  // Duplicate entries do no harm.
  for (int i = 0; (!found) && (i < LANGUAGES.length); i+=1) {
    /* Is the language code supported? */
    if (LANGUAGES[i].equals(l.getLanguage()))
      found = true;
  }
  
  /* return our finding. */
  return found;
}

/**
 * Return the JNDI locale.
 * @return Locale
 */
public java.util.Locale getJNDILocale() {
	return locale;
}


/**
 * Return the server locale.
 * @return Locale
 */
public java.util.Locale getServerLocale() {
	return serverLocale;
}

   /**
    * Prints a service message to the log, or to the console if there is no partner.
    */
    public void printToTheServerLog( int msgId, String msgTxt )
    {
        if (partner != null) {
            if (msgTxt == null) {
                partner.print( msgId );
            }
            else {
                partner.print( msgId, msgTxt );
            }
        } else {
            System.out.println(msgTxt);
        }
    }


/**
 * Contains a reference to the partner and connection of listeners
 * or nulls if none exists.
 */
private LogCommon partner = null;
/**
 * There are nine slots, one per level from INTERNAL to ASSERTION. The constructor fills them with
 * -1.
 */
private int[] partnerIds = new int[9];
private int stackTrcId = -1;  // -1 indicates "none"


/**
 * Default constructor.
 */
public MessageListener() {
  /* Default. */
  locale = new Locale("en", "US");
  // The default is INFO, so DEBUG and VERBOSE messages are dropped until changeLevel lowers the
  // cutoff.
  cutoffLevel = INFO;

  /* Is it a supported locale? */
  if (!isSupportedLocale(locale))
  	locale = new Locale("en", "US");

  /* Create our bundle. */
  bundle = 
      ResourceBundle.getBundle(MSG_BUNDLE, locale);
	  
  /* Cleanup and Nullify. */
  for (int i = 0; i < 9; i+=1) partnerIds[i] = -1;
}


/**
 * Method doHandShake.
 * @param partner
 * @param loc
 * @param ids
 */
public Locale doHandShake(LogCommon partner, Locale loc, int[] ids,
  int level, int p_stackTrcId) {
  /* Track input. */
	this.partner = partner;

  /* Is it a supported locale? */
  if (com.ibm.cubeservices.repository.api.MessageListener.isSupportedLocale(loc))
  	this.locale = loc;

  // Exactly nine ids are copied. A shorter ids array throws ArrayIndexOutOfBoundsException after
  // partner and locale have already been updated.
  for (int i = 0; i < 9; i+=1) {
	partnerIds[i] = ids[i];
  }

  /* Set the initial verbosity level. */
  this.changeLevel(level);
  
  /* Set the stack trace id. */
  this.stackTrcId = p_stackTrcId;
	  
  /* Return what we will actually use. */
  return this.locale;  
}


/**
 * Method changeLevel.
 * @param newLevel
 */
public int changeLevel(int newLevel) {
  /* Minimum verbosity level. */
  if ((newLevel >= INTERNAL) && (newLevel <= ALL)) {
    // Out-of-range values are ignored and the previous level is kept. The returned value tells the
    // caller which level is in effect.
    cutoffLevel = newLevel;
  }

  /* return the current level. */
  return cutoffLevel;
}


/**
 * Method getLevel.
 * @return int
 */
public int getLevel() {
  /* return the level. */
  return cutoffLevel;
}


/**
 * Send an exception with the default message.
 * @param level int
 * @param area java.lang.String
 * @param t java.lang.Throwable
 */
public void send(int level, java.lang.String area, java.lang.Throwable t) {
  /* Use default messages. */
  send(level, area, 0, (java.lang.Object[]) null, t);
}


/**
 * Method send.
 * @param level
 * @param area
 * @param messageId
 */
public void send(int level, String area, int messageId) {
  /* Send without arguments. */
  send(level, area, messageId, (java.lang.Object[]) null);
}


/**
 * Send exceptions.
 * @param level The level.
 * @param area The area.
 * @param messageId The message id.
 * @param messageArgs The replacement arguments.
 * @param t The (wrapped) exception.
 */
public void send(int level, String area, int messageId, Object[] messageArgs,
   Throwable t) {
  
  // The message goes through the level filter, but the stack trace below is printed regardless of
  // level.
  send(level, area, messageId, messageArgs);
   
  /* Print to system.err. */
  if (partner == null) {
    t.printStackTrace();

  /* Otherwise send the stack to the partner. */
  } else {
  	/* Get stack. */
  	StringWriter sw = new StringWriter();
  	t.printStackTrace(new PrintWriter(sw));

  	/* Get level. */
  	int l = level;
  
  	/* Adjust bad level. */
  	if (l < INTERNAL || l > ASSERTION)
    		l = INFO;
  	printToTheServerLog((stackTrcId != -1) ? stackTrcId : partnerIds[l], sw.toString());
  }

}


/**
 * Method send.
 * @param level
 * @param area
 * @param messageId
 * @param messageArgs
 */
public void send(int level, String area, int messageId, Object[] messageArgs) {
  /* Make no more comment if below level. */
  if (level < cutoffLevel) {
    // The level check comes before any bundle lookup, so filtered messages cost nothing and cannot
    // fail on a missing key.
    return;
  }

  /* Get the level string. */
  String levelStr = getLevelString(level);
  // Example output: " [<text of key 903> 12] area: text" for level INFO and message id 12.
  StringBuffer buf = new StringBuffer();

  /* Get messag text. */
  String message = getMessage(messageId, messageArgs);


  /* Format. */
  buf.append(" [").append(levelStr).append(" ");

  /* Add in code. */
  buf.append(messageId).append("] ");

  /* Add in the area. */
  buf.append(area).append(": ").append(message);   

  /* Print to the console. */
  if (this.partner == null) {
    System.out.println(buf.toString());

  } else {
  	/* Get level. */
  	int l = level;
  
  	/* Adjust bad level. */
  	if (l < INTERNAL || l > ASSERTION)
    		l = INFO;
  	printToTheServerLog(partnerIds[l], buf.toString());
  }
}


/**
 * Send exceptions.
 * @param level The level.
 * @param area The area.
 * @param messageId The message id.
 * @param message The replacement message.
 * @param messageArgs The replacement arguments.
 * @param t The (wrapped) exception.
 */
public void send(int level, String area, int messageId, String message,
   Object[] messageArgs, Throwable t) {
  
  // This uses the caller's literal text; no bundle lookup is done for the message itself.
  send(level, area, messageId, message, messageArgs);
   
  /* Print to system.err. */
  if (partner == null) {
    t.printStackTrace();

  /* Otherwise send the stack to the partner. */
  } else {
  	/* Get stack. */
  	StringWriter sw = new StringWriter();
  	t.printStackTrace(new PrintWriter(sw));

  	/* Get level. */
  	int l = level;
  
  	/* Adjust bad level. */
  	if (l < INTERNAL || l > ASSERTION)
    		l = INFO;
  	printToTheServerLog((stackTrcId != -1) ? stackTrcId : partnerIds[l], sw.toString());
  }

}


/**
 * Method send.
 * @param level
 * @param area
 * @param messageId
 * @param message
 */
public void send(int level, String area, int messageId, String message) {
  /* Send without arguments. */
  send(level, area, messageId, message, (java.lang.Object[]) null);
}


/**
 * Method send.
 * @param level
 * @param area
 * @param messageId
 * @param msg
 * @param messageArgs
 */
public void send(int level, String area, int messageId, String msg, Object[] messageArgs) {
  /* Make no more comment if below level. */
  if (level < cutoffLevel) {
    return;
  }

  // Unlike the bundle variant, there is no level string here, only the id. Example: " [12] area:
  // text".
  StringBuffer buf = new StringBuffer();

  /* Get messag text. */
  String message = msg;


  /* Format. */
  buf.append(" [");

  /* Add in code. */
  buf.append(messageId).append("] ");

  /* Add in the area. */
  buf.append(area).append(": ").append(message);   

  /* Print to the console. */
  if (this.partner == null) {
    System.out.println(buf.toString());

  } else {
  	/* Get level. */
  	int l = level;
  
  	/* Adjust bad level. */
  	if (l < INTERNAL || l > ASSERTION)
    		l = INFO;
  	printToTheServerLog(partnerIds[l], buf.toString());
  }
}


/**
 * Get message text.
 * @param messageId Message id.
 * @param args Replacement arguments.
 * @return The message.
 */
private String getMessage(int messageId, Object[] args) {
  /* If it was not requested. */
  if (messageId == 0) {
    // Id 0 marks "no message id". The Throwable-only send uses it.
    return "Internal error: bad message id.";
  }
  String message;
  
  /* Get the resource message. */
  try {
    // Bundle keys are the decimal message id, for example id 12 is looked up as "12".
    message = bundle.getString(String.valueOf(messageId));

  /* Flag error in finding. */
  } catch (MissingResourceException e) {
    return "Internal error: bad message bundle requested.";

  /* Flag error in requesting. */
  } catch (NullPointerException e) {
    return "Internal error: no message bundle provided.";

  /* Flag error in finding. */
  } catch (ClassCastException e) {
    return "Internal error: corrupted message bundle.";
  }
  
  /* Nothing to do if no args. */
  if (args == null) return message;
  
  /* Format with arguments. */
  String m;
  try {
    // The locale affects how numbers and dates are formatted within the arguments.
    MessageFormat f = new MessageFormat(message, locale);
    m = f.format(args, new StringBuffer(), null).toString();
  } catch (IllegalArgumentException e) {
    // A malformed pattern falls back to the raw message rather than failing the log call.
    m = message;
  }

  /* done. */
  return m;
   
}


/**
 * Get the displayable string of the level.
 * @param level The level.
 * @return The level string.
 */
private String getLevelString(int level) {
  /* Level strings are stored under keys 900 + level. */
  int levelInt = 900 + level;

  /* Get the resource message. */
  return bundle.getString(String.valueOf(levelInt));
}   

}
