package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Custom resource bundle for resources not present in properties files
 * 
 */
public class EmptyResourceBundle extends ResourceBundle
{

    String msResourceName = "";
    String msLanguage = "";

    /**
     * Constructor
     * 
     * @param sResourceName The name of the resource that it contains. This name
     *            will be included on messages pointing out missing parameters.
     * @param locale The locale of the missing parameters
     */
    public EmptyResourceBundle(String sResourceName, Locale locale)
    {
        if (sResourceName != null)
        {
            msResourceName = sResourceName;
        }
        if (locale != null)
        {
            // The display language is taken from the default locale, so the placeholder text
            // varies with where the server runs.
            msLanguage = locale.getDisplayLanguage();
        }
    }

    /**
     * Get an object from a key.
     * 
     * @return a message letting the user know that the resource key
     *         is missing
     */
    @Override
    public Object handleGetObject(String sKey)
    {
        // Returns a visible placeholder for every key instead of throwing
        // MissingResourceException, e.g. "[Messages_English: okButton]", so missing strings show
        // up on the page.
        return "[" + msResourceName + "_" + msLanguage + ": " + sKey + "]";
    }

    /**
     * Reports no keys, so keySet-based lookups see an empty bundle even though handleGetObject
     * answers any key.
     */
    @Override
    public Enumeration<String> getKeys()
    {
        Vector<String> vEmptyList = new Vector<String>();
        return vEmptyList.elements();
    }
}
