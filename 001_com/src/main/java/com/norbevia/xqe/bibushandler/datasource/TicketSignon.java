/*
 * Holds a signon that carries a ticket string and is built with the TICKET signon type; equality
 * and hashing depend on the ticket alone.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.ITicketSignon;

/**
 * Defines the signon data for connecting to the data source using a Bibus
 * ticket.
 */
public final class TicketSignon extends DataSourceConnectionSignon implements ITicketSignon {


	private String ticket = null;

	public TicketSignon(String theName, String theSearchPath, String theTicket) {
		super(IDataSourceConnectionSignon.SignonType.TICKET, theName, theSearchPath);
		ticket = theTicket;
	}

    /**
     * Returns the Ticket for the signon.
     * 
     * @return String
     */
	@Override
    public String getTicket() {
		return ticket;
	}

	@Override
	public boolean equals(Object theOther)
	{
		// The name and search path play no part in equality; two distinct signons are equal only
		// when both carry equal non-null tickets.
		if (theOther == null)
			return false;
		if (this == theOther)
			return true;
		if ((theOther instanceof IDataSourceConnectionSignon) &&
			(((IDataSourceConnectionSignon) theOther).getType() == getType()))
		{
			return (getTicket() != null 
				&& getTicket().equals(
					((TicketSignon) theOther).getTicket()));
		}

		return false;
	}

	@Override
	public int hashCode()
	{
	    // A null ticket hashes to 0, which agrees with equals, since such a signon equals only
	    // itself.
	    return getTicket() != null ? getTicket().hashCode() : 0;
	}
}
