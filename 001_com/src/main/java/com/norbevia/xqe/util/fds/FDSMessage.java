package com.norbevia.xqe.util.fds;

import com.norbevia.ccl4j.resource.CCLResourceManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class to maintain the bundle name, key, and substitution parameters for
 * the localized message via resource bundles.
 */
public class FDSMessage {
	// fds message bundle
	public static final String FDS_BUNDLE_NAME = "fds";

	public FDSMessage(String bundleName, String msgKey, Object[] msgParams) {
		mBundleName = bundleName;
		mMsgKey = msgKey;
		mMsgParams = msgParams;
	}

	public String getBundleName() {return mBundleName;}
	
	public String render(String crnLocale) {
		Locale aLocale = CCLResourceManager.getLocale(crnLocale);
		ResourceBundle resBundle = ResourceBundle.getBundle(mBundleName,
				aLocale);

		return render(resBundle, aLocale);
	}
	
	// default access to enable caller to reuse bundle if message is in same bundle
	String render(ResourceBundle resBundle, Locale aLocale) {

		String localizedMessage = null;
		try {
			// A missing key yields the exception text as the message instead of throwing.
			localizedMessage = resBundle.getString(mMsgKey);
		} catch (MissingResourceException mre) {
			return mre.getMessage();
		}

		// Without parameters the raw text is returned, so quote characters are not treated as
		// MessageFormat syntax.
		if (mMsgParams == null || mMsgParams.length <= 0)
			return localizedMessage;
		// The formatter uses the caller's locale, so numbers and dates in the parameters are
		// formatted for that locale.
		MessageFormat aFormatter = new MessageFormat(localizedMessage, aLocale);

		StringBuffer result = aFormatter.format(mMsgParams,
				new StringBuffer(), null);
		return result.toString();
	}

	private String mBundleName; // bundle containing message
	private String mMsgKey; // message key
	private Object[] mMsgParams = null; // message parameters if any
}
