/*
 * Holds three locale strings (effective, authoring and default), each starting as "en", and an
 * optional set of supported locales. It also maps a small integer selector to one of the three
 * strings: 0 picks the effective locale, 1 the authoring locale and 2 the default locale.
 */
package com.norbevia.xqe.ma4j.framework;

import java.util.HashSet;
import java.util.Set;

public class MAWorkingLocales {

    public MAWorkingLocales() {
    } // end

    public MAWorkingLocales(String effectivelocal, String autoringlocale) {
        mEffectiveLocale = effectivelocal;
        mAutoringLocale = autoringlocale;
    } // end

    /**
     * Any selector other than 0, 1 or 2 falls through every branch and returns null; for example,
     * getWorkingLocale(getRunLocale()) returns the effective locale.
     */
    public String getWorkingLocale(int len) {
        String locale = null;
        if (len == mRunLocale)
            locale = this.getEffectiveLocale();
        else if (len == mExpressionLocale)
            locale = this.getAuthoringLocale();
        else if (len == mDesignLocale)
            locale = this.getDefaultLocale();
        
        return locale;
    } // end
    
    public String getEffectiveLocale() {
        return mEffectiveLocale;
    } // end
    
    public String getAuthoringLocale() {
        return mAutoringLocale;
    } // end
    
    public void setEffectiveLocale(String effectivelocal) {
        mEffectiveLocale = effectivelocal;
    } // end
    
    public void setAuthoringLocale(String authoringocal) {
        mAutoringLocale = authoringocal;
    } // end
    
    public void setDefaultLocale(String locale) {
        mDefaultLocale = locale;
    } // end
    
    public void setSupportedLocals(Set<String> strSet) {
        // Stores a copy, so later changes to the caller's set are not seen here; a null argument
        // makes the HashSet constructor throw NullPointerException.
        mSupportedLocales = new HashSet<String>(strSet);
    } // end
    
    public String getDefaultLocale() {
        return mDefaultLocale;
    } // end
    
    public Set<String> getSupportedLocales() {
        return mSupportedLocales;
    } // end
    
    private String localeEn = "en";
    private String mEffectiveLocale = localeEn;
    private String mAutoringLocale = localeEn;
    private String mDefaultLocale = localeEn;
    /**
     * Stays null until setSupportedLocales is called, and the getter hands out the stored set
     * itself rather than a copy.
     */
    private Set<String> mSupportedLocales = null;
    
    public static int getRunLocale() { return mRunLocale; } // end
    
    public static int getExpressionLocale() { return mExpressionLocale; } // end
    
    private static int getDesignLocale() { return mDesignLocale; } // end
    
    /**
     * With true this returns 2, which getWorkingLocale resolves to the default locale; with false
     * it returns 1, which resolves to the authoring locale.
     */
    public static int getRefLocale(boolean keepLocaleForReferenceId) {
        int result = 0;
        if ( keepLocaleForReferenceId )
            result = getDesignLocale();
        else 
            result = getExpressionLocale();
        
        return result;
    } // end
        
    
    /**
     * The selector values are plain static ints, and getWorkingLocale compares against them
     * directly.
     */
    private static int mRunLocale = 0;
    private static int mExpressionLocale  = 1;
    private static int mDesignLocale  = 2;
} // end
