package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * Used to provide more descriptive information on why a Cross Tab Report is using Relational data item in it (not Cube)
 */
public class NagXTabRelationalSubquery extends NagSubquery{

	public NagXTabRelationalSubquery()
	{
		super(NagSubqueryType.XTabRel);
	}

	// The following description is the information that will be logged when
	// part of the XTab does not use dimensionally modeled relational source
	@Override
	public String getMessage(){

		// Every XTab nag uses the default message key, parameterized only by the report query
		// name.
		IMessageKey.Param1 messageID = XQEMessageKeys.DVL_default;
		return XQEMessages.getMessage(messageID, XQEMessages.getCurrProductLocale(), getReportQueryName());
	}
}
