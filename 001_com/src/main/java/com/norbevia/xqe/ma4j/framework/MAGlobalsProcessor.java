package com.norbevia.xqe.ma4j.framework;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.i18n.NumericFormat;
import com.norbevia.i18n.ToolkitResources;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides the locale settings of the metadata model and the locale
 * dependent separators.
 * 
 */
public class MAGlobalsProcessor extends MAObjectBrowser {
	/**
	 * Constructor
	 * 
	 * 
	 * @param pGW The MFWGateway object
	 * @param locales The MAWorkingLocales object
	 */
	public MAGlobalsProcessor(MFWGateway pGW, MAWorkingLocales locales) {		
		super(pGW, locales);
	}
	
	/**
	 * Gets default locale and supported locales from the top node of the
	 * metadataModel.
	 */
	public void getModelLocales() {
		// The default locale is read straight from the project node; getDefaultLocale reloads on
		// every call while this stays null.
		mDefaultLocale = getMFWGateway().getObjectPropertyValue(getProjectNode(), MODEL_RES.RID_defaultLocale);
		mSupportedLocales = queryModelLocales(getProjectNode());
	}
	
	private Set<String> queryModelLocales(MFWNodeHandle projHandle) {		
		// Each locale child of the project holds one locale string; with no children the set is
		// empty, never null.
		MFWNodeHandle[] hLocaleProps = getMFWGateway().getObjectChildren(projHandle, MODEL_RES.RID_locale);
		Set<String> outLocales = new HashSet<String>(hLocaleProps.length);
		
		for (int idx = 0; idx < hLocaleProps.length; idx++) {
			outLocales.add(getMFWGateway().getPropertyValue(hLocaleProps[idx]));
		}
		
		return outLocales;
	}

	
	/**
	 * Provides the separator for multi value string in the metadataModel.
	 * The separator for multi value string in the metadata model depends
	 * on the local. For example some locale uses "." and some "," 
	 * 
 	 * @param locale
 	 * @return The list separator string depending on the locale
	 */
	public String getListSeparator(Locale locale) {
		// The first computed separator is kept for the life of this object, so a later call with
		// another locale still gets the first one.
		if (mListSeparator != null) {
			return mListSeparator;
		}
		
		// without a locale, fall back to a comma
		if (locale == null) {
			mListSeparator = ",";	
		} else {
			mListSeparator = ToolkitResources.getListSeparator(locale);
		}
		
		return mListSeparator;
	}
	
	/**
	 * Provides the separator for real numbers in the metadataModel.
	 * The separator for real numbers in the metadata model depends
	 * on the local. For example some locale uses "." and some "," 
	 * 
 	 * @param locale
 	 * @return The decimal separator depending on the locale
	 */
	public String getDecimalSeparator(Locale locale) {
		// The cache is static and shared by every instance, keyed by locale, so each locale's
		// separator is computed once per JVM.
		String separator = separators.get(locale);
		if (separator == null) {
			// Only the decimal separator of this format is used.
			NumericFormat fmt = new NumericFormat(9, locale);
			char decimalSep = fmt.getDecimalSeparator();
			separator = new Character(decimalSep).toString();
			separators.put(locale, separator);
		}
		return separator;
	}
	
	/**
	 * Getter method for getting Default locale from the locale property of metadata model
	 * @return locale string
	 */	
	public String getDefaultLocale() {
		if (mDefaultLocale == null) {
			getModelLocales();
		}
		return mDefaultLocale;
	}
	
	/**
	 * Getter method for getting Supported locales from locale property of metadata model
	 * @return set of locale strings
	 */
	public Set<String> getSupportedLocales() {
		// An empty set is installed before loading, but getModelLocales replaces it with the set
		// read from the model.
		if (mSupportedLocales == null) {
			mSupportedLocales = new HashSet<String>();
			getModelLocales();
		}
		return mSupportedLocales;
	}

	/**
	 * Getter method for getting effective content locale string which is based on requested locale.
	 * @param locale
	 * @return effective context locale string
	 */
	public String getEffectiveContentLocale(Locale locale){
		// if not already set, then compute it and set it.
		if (mEffectiveContentLocale==null){
			// Computed once from the first locale passed in; later calls ignore their argument and
			// return the cached value.
			mEffectiveContentLocale = validateLocale(LocaleConverter.toString(locale), getSupportedLocales(), getDefaultLocale());
		}
		return mEffectiveContentLocale;
	}

	/**
	 * Getter method for getting effective expression locale string which is based on requested locale.
	 * @param locale
	 * @return effective expression locale string
	 * @throws CCLConfigurationException	
	 */
	public String getEffectiveExpressionLocale(Locale locale) throws CCLConfigurationException{
		// if not already set, then compute it and set it.
		if (mEffectiveExpressionLocale==null){
			// Uses the same rules as the content locale but is cached separately.
			mEffectiveExpressionLocale = validateLocale(LocaleConverter.toString(locale), getSupportedLocales(), getDefaultLocale());
		}
		return mEffectiveExpressionLocale;
	}

	/**
	 * Resolution order: exact match of normalized forms against the model's locales, then the
	 * configured content mapping, then a model locale that maps to the same value, and finally the
	 * normalized default locale.
	 */
	public String validateLocale(String locale, Set<String> supportedLocales, String defaultLocale) {
		try{
			
			String validatedLocale = locale;
			
			//normalize the locale code
			String normalizedLocale = gCCLCONFIG.normalizeLocale(locale);
			
			//check if normalized locale is one of the C10 supported locales.
			if(gCCLCONFIG.validateContentLocale( normalizedLocale)){ 				
				String tmpNormalizedLocale= null;
				Iterator<String> suppIter= supportedLocales.iterator();
				
				//check if normalized locale is one of the supported locales of the model
				while(suppIter.hasNext()){ 					
					// Both sides are normalized so that differently written codes for the same
					// locale match.
					tmpNormalizedLocale = gCCLCONFIG.normalizeLocale(suppIter.next());
					if(normalizedLocale.compareTo(tmpNormalizedLocale) == 0){
						validatedLocale= normalizedLocale;
						return validatedLocale;
					}
				}

				//check if there is a supported locale in the model for which the normalized locale is an alias
				try{		
					 // A mapping failure is logged rather than thrown and the default locale is
					 // returned at once.
					 validatedLocale = gCCLCONFIG.mapContentLocale(normalizedLocale, false);
				} catch(CCLConfigurationException e){
					// log the exception and fall back to the default locale.
					validatedLocale = gCCLCONFIG.normalizeLocale(defaultLocale);
					mErrorLogger.log(e);
					return validatedLocale;
				}				
				if (supportedLocales.contains(validatedLocale)){
					return validatedLocale;
				} else {
					Iterator<String> iter= supportedLocales.iterator();
					while (iter.hasNext()) {
						String aLocale = iter.next();
						// A model locale wins when its own mapping equals the mapped request, so
						// the caller gets the locale spelled as the model lists it.
						if (Objects.equals(validatedLocale, gCCLCONFIG.mapContentLocale(aLocale,false ))) {
							validatedLocale = aLocale;
							return validatedLocale;
						}
					}
				}
				
			}
			
			//if loops are completed without any new locale being computed,validate using the default locale
			  validatedLocale =  gCCLCONFIG.normalizeLocale(defaultLocale);   
			  // Both branches return the same value; an empty default locale takes no other path.
			  if(defaultLocale.length()==0){ 
				  //this should never happen 
				  return validatedLocale;
			  } 
		
			  return validatedLocale;
		} catch(CCLConfigurationException e) {
		    // Configuration failures outside the mapping step surface as unchecked exceptions.
		    throw new XQERuntimeException(e);
		}
	}

	private static Map<Locale, String> separators = new ConcurrentHashMap<Locale, String>();
	String mListSeparator;
	String mDefaultLocale;
	Set<String> mSupportedLocales = null;
	String mEffectiveExpressionLocale;
	String mEffectiveContentLocale;
	private static ICCLConfiguration gCCLCONFIG = null;

	static {
		try {
			// The configuration is shared across the JVM; it is created and initialized here only
			// when the factory has no instance yet.
			gCCLCONFIG = XQECCLConfigurationFactory.getInstance();
			
			if(gCCLCONFIG == null )
			{
				gCCLCONFIG =  XQECCLConfigurationFactory.createConfiguration(); 		
				gCCLCONFIG.init();  // initialize only once in a JVM 
			}
		} catch (CCLConfigurationException e) {
		    // A failure here aborts class initialization, so the class cannot be used afterwards.
		    throw new XQERuntimeException(e);
		}
	}
}
