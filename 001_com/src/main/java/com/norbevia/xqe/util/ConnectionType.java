package com.norbevia.xqe.util;

import java.sql.Connection;
import java.sql.SQLException;

public enum ConnectionType
{
	DB2_Z, DB2_LUW, Oracle, Netezza;
	
	// uses the DB2 version to guess what flavour of connection we have. It's a best guess..
	public static ConnectionType getConnectionTypeFor(Connection con)
	{
		ConnectionType conType = null;
		try
		{
			if (con != null)
			{
				// check URL first - could be Oracle or Netezza
				String url = con.getMetaData().getURL();
				if (url.contains("oracle"))
				{
					conType = Oracle;
				}
				else if (url.contains("netezza"))
				{
					conType = Netezza;
				}
				else
				{					
					// if we don't have Oracle or Netezza - assume we have DB2 and use the version string to get info
					String dbProductVersion = con.getMetaData().getDatabaseProductVersion().toLowerCase();

					// A product version containing "dsn" is taken as DB2 for z/OS; any other
					// non-Oracle, non-Netezza source counts as DB2 LUW.
					if (dbProductVersion.indexOf("dsn") != -1)
						conType = DB2_Z;
					else
						conType = DB2_LUW;				
				}
			}
		}
		catch (SQLException sqe)
		{						
			conType = null;
		}
		return conType;
		
	}
	
	// overload of the function above, but takes a URL as a parameter instead of a Connection
	public static ConnectionType getConnectionTypeForURL(String url)
	{
		ConnectionType conType = null;
		if (url != null)
		{
			String tmpURL = url.toLowerCase();
			if (tmpURL.contains(":oracle"))
			{
				conType = Oracle;
			}
			else if (tmpURL.contains(":netezza"))
			{
				conType = Netezza;
			}
			else
			{
				conType = DB2_LUW;
			}
		}
		return conType;
	}
	
	/**
	 * Both DB2 flavours share one driver class.
	 */
	public String getDriverClassName()
	{
		String name = null;
		if (Oracle.equals(this))
		{
			name = "oracle.jdbc.OracleDriver";
		}
		else if (Netezza.equals(this))
		{
			name = "org.netezza.Driver";
		}
		else if (DB2_LUW.equals(this) || DB2_Z.equals(this))
		{
			name = "com.ibm.db2.jcc.DB2Driver";
		}
		return name;
	}
}
