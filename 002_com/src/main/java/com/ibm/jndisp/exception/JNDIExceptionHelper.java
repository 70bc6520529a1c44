package com.ibm.jndisp.exception;

import com.ibm.jndisp.message.JNDIMessageHandler;

import java.util.Locale;

public class JNDIExceptionHelper {
    /**
     * Shared static state, so init and destroy affect every exception in the process.
     */
    private static Locale defaultLocale = null;
    private static Locale[] supportedLocales = null;
    private static boolean inited = false;
    
    /**
     * Initialize the helper class for negotiation of locales.
     * 
     * @param locales the array of locales to negotiate against (supported)
     * @param defaultLocale the default locale
     */
    public static void init(Locale[] locales, Locale defaultLocale) {
    	supportedLocales = locales;
    	if (defaultLocale != null) {
    		JNDIExceptionHelper.defaultLocale = defaultLocale;
    	}
    	else {
    		JNDIExceptionHelper.defaultLocale = Locale.getDefault();
    	}
    	
    	inited = true;
    }
    
    /**
     * Clean up the helper class.
     */
    public static void destroy() {
    	supportedLocales = null;
    	defaultLocale = null;
    	inited = false;
    }

    /**
     * Negotiates a locale using the last available (ordered list)
     */
    public static Locale negotiateLocale(Locale[] clientLocales) {
    	// Before init, or after destroy, this returns null, and getMessage then uses the
    	// default handler.
    	if (!inited || clientLocales == null || supportedLocales == null) {
    		return defaultLocale;
    	}

    	// try to match as much as possible
    	Locale preferredLocale = null;
    	
		for (int i = 0; i < clientLocales.length; i++) {
			// Language-only and language-plus-country forms allow partial matches when no exact
			// match exists.
			Locale userLangLocale = new Locale(clientLocales[i].getLanguage());
			Locale userLangCountryLocale = new Locale(clientLocales[i].getLanguage(), clientLocales[i].getCountry());
			
			for (int j = 0; j < supportedLocales.length; j++) {
				// An exact match returns at once, even when an earlier client locale matched only
				// partly.
				if (supportedLocales[j].equals(clientLocales[i])) {
					// exact match
					return supportedLocales[j];
				}
				else if (supportedLocales[j].equals(userLangCountryLocale)) {
					// A language-and-country match overwrites an earlier pick, so the last such
					// match wins over earlier preferences.
					preferredLocale = supportedLocales[j];
				}
				else if (preferredLocale == null && supportedLocales[j].equals(userLangLocale)) {
					preferredLocale = supportedLocales[j];
				}
			}
		}

		if (preferredLocale != null) {
			return preferredLocale; 
		}
		else {
			return defaultLocale;
		}
    }
    
    
    public static String getMessage(Locale[] clientLocales, JNDIMessageHandler defaultHandler,
    		int messageId, Object[] args) {
    	Locale messageLocale = negotiateLocale(clientLocales);
    	
    	// use default
    	if (messageLocale == null || messageLocale.equals(defaultHandler.getLocale())) {
    		return defaultHandler.get(messageId, args);
    	}
    	else {
    		// construct the message string
        	JNDIMessageHandler l10nHandler = new JNDIMessageHandler(messageLocale);
        	return l10nHandler.get(messageId, args);
    	}
    }
}
