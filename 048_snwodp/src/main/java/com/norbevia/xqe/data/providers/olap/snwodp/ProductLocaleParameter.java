/*
 * Holds the given product locale string as a connection parameter keyed SAPNW_PRODUCT_LOCALE, with
 * both base-class flags set true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class ProductLocaleParameter extends AbstractConnectionParameter<String> {

	public ProductLocaleParameter(String loc) {

		super("SAPNW_PRODUCT_LOCALE", loc, true, true);
	}

}
