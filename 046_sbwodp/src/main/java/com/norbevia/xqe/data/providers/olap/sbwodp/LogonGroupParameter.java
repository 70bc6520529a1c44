package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class LogonGroupParameter extends AbstractConnectionParameter<String>
{
	/**
	 * The LogonGroupParameter class takes the SAP server's logon group value for a BW
	 * SystemID in order to establish a connection with SAP
	 * 
	 * @param grp The logon group value
	 */
	public LogonGroupParameter(final String grp)
	{
		// Registers the logon group under the key "SAPBW_LOGON_GRP"; the two true flags are passed
		// unchanged to the base class.
		super("SAPBW_LOGON_GRP", grp, true, true);
	}
}
