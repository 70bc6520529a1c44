package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import java.util.Locale;

/**
 * Used to provide message on why filter and join optimization was taken 
 */
public class NagFilterJoinOptimizationSubquery extends NagSubquery {

	public NagFilterJoinOptimizationSubquery() {
		super(NagSubqueryType.FJO);
	}

	// The following description is the information that will be logged when filter and join optimization was taken
	@Override
	public String getMessage() {
		// The key takes no parameters, so every instance yields the same text, localized to the
		// current product locale.
		IMessageKey.Param0 messageID = XQEMessageKeys.DVL_filterJoinOptimization;
		Locale locale = XQEMessages.getCurrProductLocale();
		String message = XQEMessages.getMessage(messageID, locale);

		return message;
	}
}
