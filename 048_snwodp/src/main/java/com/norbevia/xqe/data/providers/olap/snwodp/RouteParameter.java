/*
 * Holds the given route string as a connection parameter keyed SAPNW_ROUTE, with both base-class
 * flags set true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class RouteParameter extends AbstractConnectionParameter<String> {

	public RouteParameter(String route) {

		super("SAPNW_ROUTE", route, true, true);
	}

}
