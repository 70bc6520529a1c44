package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class RouteParameter extends AbstractConnectionParameter<String>
{
	/**
	 * The RouteParameter class takes the SAP server's Route value for a BW SystemID in
	 * order to establish a connection with SAP
	 * 
	 * @param route The Route value
	 */
	public RouteParameter(final String route)
	{
		// Registers the route under the key "SAPBW_ROUTE"; the two true flags are passed unchanged
		// to the base class.
		super("SAPBW_ROUTE", route, true, true);
	}
}
