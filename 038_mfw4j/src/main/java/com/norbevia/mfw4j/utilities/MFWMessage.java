package com.norbevia.mfw4j.utilities;

import com.norbevia.ccl4j.resource.CCLResourceManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class MFWMessage {
	
	public static final String MFW_BUNDLE_NAME="mfw4j";
	public static final String MFWA_BUNDLE_NAME="mfwa4j";
	
	private String mBundleName;
	private String mMsgKey;
	
	private Object[] mMsgParams = null;
	
	/**
	 * Construct a new instance of a MFWMessage.
	 * 
	 * @param bundleName the name of the ResourceBundle holding the message.
	 * @param msgKey the ResourceBundle key for this message. Must be unique
	 * within the entire ResourceBundle.
	 * @param msgParams the parameters of the message.
	 */
	public MFWMessage(String bundleName, String msgKey, Object[] msgParams) {
		mBundleName = bundleName;
		mMsgKey = msgKey;
		
		mMsgParams = msgParams;
	}

	
	public String getMessageKey() {
		return mMsgKey;
	}
	
	public String getBundleName() {
		return mBundleName;
	}
	
	/**
	 * crnLocale is a locale string converted by CCLResourceManager before the bundle lookup.
	 */
	public String render(String crnLocale) {
		Locale aLocale = CCLResourceManager.getLocale(crnLocale);
		ResourceBundle resBundle = ResourceBundle.getBundle(mBundleName, aLocale);
		
		return render(resBundle, aLocale);
	}
	
	/**
	 * A missing key never throws; the MissingResourceException text is returned as the message
	 * instead.
	 */
	String render(ResourceBundle resBundle, Locale aLocale) {
		String localizedMessage = null;
		try{
			//Get the message from the resource bundle corresponding to the locale
			localizedMessage = resBundle.getString(mMsgKey);
		}
		catch(MissingResourceException mre){
			//use the message from the exception as the default value for the localized message
			return mre.getMessage();
		}

		// MessageFormat is applied only when parameters exist, so messages without parameters keep
		// literal quotes and braces unchanged.
		if (mMsgParams != null && mMsgParams.length > 0){
			MessageFormat aFormatter = new MessageFormat(localizedMessage, aLocale);
			localizedMessage = aFormatter.format(mMsgParams, new StringBuffer(), null).toString();
		}
		
		return localizedMessage;
	}
}
