package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * The RunLocaleParameter class takes the locale value for a SAPBW SystemID in order to
 * establish a connection with SAP
 */
public class RunLocaleParameter extends AbstractConnectionParameter<String>
{
	/**
	 * The RunLocaleParameter class takes the run locale(Logon Language) value from the
	 * SystemID in order to establish a connection with SAP
	 * 
	 * @param loc The run locale value
	 */
	public RunLocaleParameter(final String loc)
	{
		// Registers the logon language under the key "SAPBW_RUN_LOCALE", apart from
		// "SAPBW_PRODUCT_LOCALE", so both locales can be carried together.
		super("SAPBW_RUN_LOCALE", loc, true, true);
	}
}
