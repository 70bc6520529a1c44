/*
 * Sign-on that supplies a ticket string to a data source connection.
 */
package com.norbevia.xqe.data.model;

public interface ITicketSignon extends IDataSourceConnectionSignon {

	public String getTicket();
}
