package com.zalnenex.util;

import java.util.Locale;

/**
 * An exception whose message is kept as a message id and arguments, so that it can be rebuilt in
 * the caller's locales.
 */
public interface ILocalizedException {

	/**
	 * With getArgumentList, this is enough to rebuild the message in any locale.
	 */
	public int getMessageId();

	public Object[] getArgumentList();

	public String getLocalizedMessage(Locale[] locales);

	public void setLocales(Locale[] locales);
}
