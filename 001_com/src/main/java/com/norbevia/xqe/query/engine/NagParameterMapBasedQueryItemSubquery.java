/*
 * Reports that a query item draws on a parameter map; the name given to setParameterMapName is
 * inserted into a localized message each time getMessage is called.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import java.util.Locale;

/**
 * Used to provide more information on ParameterMap based Query Items in report
 */
public class NagParameterMapBasedQueryItemSubquery extends NagSubquery {

	private String parameterMapName;

	public NagParameterMapBasedQueryItemSubquery() {
		super(NagSubqueryType.PARAMETERMAP);
	}

	public String getParameterMapName() {
		return parameterMapName;
	}

	public void setParameterMapName(String pmName) {
		this.parameterMapName = pmName;
	}

	@Override
	public String getMessage() {
		IMessageKey.Param1 messageID = XQEMessageKeys.PLN_ParameterMapBaseQueryItemInfoMsg;
		Locale locale = XQEMessages.getCurrProductLocale();
		// The name is passed as null when the setter was never called.
		String message = XQEMessages.getMessage(messageID, locale,
				parameterMapName);

		return message;
	}
}
