package com.ibm.datatools.dwe.log.core;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * LogResource handles the access to the log message bundle; it allows
 * the access to the locale dependent text entries of the bundle by the method getText(String)
 * and the getMessage methods.
 * 
 *  
 */
public class LogResource {
	   private static final String defaultbundle = "com.ibm.datatools.dwe.log.core.logmsg";
     private static Locale defaultloc = Locale.getDefault();
     /**
      * The bundle is loaded once and then cached; the unsynchronized lazy set may load it more
      * than once under concurrent first use.
      */
     private static ResourceBundle msgs;    
     
     static public ResourceBundle getResourceBundle(){
	 	 // The bundle is resolved with the locale captured at class load time, so later changes to
	 	 // the default locale are not picked up.
	 	 if (msgs == null)
	       msgs = ResourceBundle.getBundle(defaultbundle, defaultloc);      	
	     return msgs;
     }
     
     static public String getText(String textkey){
		 return getMessage(textkey, null);
     }
     
    /**
     * Get the the Message with the given message Key
     * 
     * @param msgkey
     *            the key of the message
     * @param args
     *            the message arguments
     * @return the message as string
     */
    static public String getMessage(String msgkey, String[] args){
    	// This delegation chain ends in the four-argument overload, which always reads the default
    	// bundle and ignores the bundlename and loc it is passed.
    	return getMessage(msgkey, args, defaultbundle);
    }
    
    /**
     * Get the the Message with the given message Key
     * 
     * @param msgkey
     *            the key of the message
     * @param args
     *            the message arguments
     * @param bundlename
     *            the name of the message bundle
     * @return the message as string
     */
    static public String getMessage(String msgkey, String[] args, String bundlename){
		return getMessage(msgkey, args, bundlename, defaultloc);
    }
    
    /**
     * Get the locale depended message string; the message is always read from the default
     * message bundle with the default locale
     * 
     * @param msgkey
     *            the key of the message
     * @param args
     *            the message arguments
     * @param bundlename
     *            the name of the message bundle
     * @param loc
     *            the locale of the definition of the bundle
     * @return the loocale depended message
     */
    static public String getMessage(String msgkey, String[] args, String bundlename, Locale loc){
        // A null key, an empty key or the literal "null" (compared case-insensitively) yields a
        // fixed text, so this method never throws for a missing key.
        if (msgkey == null || msgkey.equalsIgnoreCase("null")|| msgkey.length()==0)
		 return "no messagekey";
        String message = null; 
        
        try {
			msgs =  getResourceBundle();
			if(msgs == null){		
				return msgkey + ": " + defaultbundle + " not found";
			}
			else{
			    message = msgs.getString(msgkey);
			    // Without arguments the text is returned raw, so MessageFormat quoting rules, such
			    // as doubled apostrophes, apply only when arguments are passed.
			    if(args == null || args.length == 0)
			    	return message;
			    else	
			    	return MessageFormat.format(message, args);
			}	    
			
        }
        catch (MissingResourceException e) {
			return msgkey + ": no message found for the key"; 
        }  
        catch (IllegalArgumentException e) {
			// A malformed pattern falls back to the unformatted bundle text.
			return message; 
        }         
        catch (Exception e) {
        	// Any other failure, such as the bundle failing to load, produces a descriptive text
        	// and is never thrown.
        	return msgkey + ": failure for resource bundle logmsg";
        }
        }    
        
}
