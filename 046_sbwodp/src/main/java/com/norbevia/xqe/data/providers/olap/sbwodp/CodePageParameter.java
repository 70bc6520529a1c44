package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class CodePageParameter extends AbstractConnectionParameter<String>
{
	/**
	 * The CodePageParameter class takes the SAP server's Code Page value for a SystemID
	 * in order to establish a connection with SAP
	 * 
	 * @param page The Code Page value
	 */
	public CodePageParameter(final String page)
	{
		// Registers the code page under the key "SAPBW_CODE_PG"; the two true flags are passed
		// unchanged to the base parameter class.
		super("SAPBW_CODE_PG", page, true, true);
	}
}
