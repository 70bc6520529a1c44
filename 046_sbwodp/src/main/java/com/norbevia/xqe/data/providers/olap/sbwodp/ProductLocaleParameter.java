package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class ProductLocaleParameter extends AbstractConnectionParameter<String>
{
	/**
	 * The ProductLocaleParameter class takes the product locale(language) value from the
	 * SystemID in order to establish a connection with SAP
	 * 
	 * @param loc The product locale value
	 */
	public ProductLocaleParameter(final String loc)
	{
		// Registers the product locale under the key "SAPBW_PRODUCT_LOCALE", kept apart from the
		// run locale, which has its own key.
		super("SAPBW_PRODUCT_LOCALE", loc, true, true);
	}
}
