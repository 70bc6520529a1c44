/*
 * Turns a semicolon-separated connection string that names a DB2 alias with DSN= into one that
 * carries a jdbc:db2 URL and a driver class. Alias details come from db2config.ini in the
 * configuration directory. parseConnectionFromFile reads that file into a static map from alias to
 * host, port, server type and database name. convertConnectionString runs the parse whenever the
 * map is empty and then looks the alias up. An optional @COLSEQ/@LEVEL part is carried over as
 * LOCALSORT and LEVEL. The map is shared by all callers and replaced as a whole by each parse.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * To convert the connection string to a valid JDBC connection string.
 *
 */
public class JDBCDB2ConnectionStringConverter 
{
    private static final String D2_JDBC_UNIVERSAL_DRIVER = "com.ibm.db2.jcc.DB2Driver";

	private static final String SEMICOLON = ";";
	private static final String PROPERTYSEPARATOR = "=";
	private static final String COMMA = ",";
	
    /**
     * Alias name to resolved connection data; only parseConnectionFromFile fills it, and its
     * emptiness decides whether to parse.
     */
    private static Map<String,DB2ConnectionInformation> databaseConnectionMap = new HashMap<String,DB2ConnectionInformation>();
    
    public static boolean isConnectionMapEmpty()
    {
    	return databaseConnectionMap.isEmpty();
    }

    public static String convertConnectionString(String connectionString)
    {
        if (connectionString.startsWith("jdbc:")) {
           return connectionString;
        }
        
        // Parse connection definition file only while the connection map is empty
        if (isConnectionMapEmpty())
        {
        	// If parsing leaves the map empty (no entries, or no alias with a matching node),
        	// every later call parses the file again.
        	try
        	{
        		parseConnectionFromFile();
        	}
        	catch(IOException e)
        	{
        		throw new XQERuntimeException(e);
        		
        	}
        }
        
		// parts[0] and parts[1] are copied verbatim, so the input needs at least two
		// semicolon-separated parts.
		String [] parts = connectionString.split(SEMICOLON);
		String databaseLogicalName = null;
		StringBuilder buffer = new StringBuilder();
		
		// If the map is still empty, nothing is appended and an empty string is returned.
		if (isConnectionMapEmpty() == false)
		{
			buffer.append(parts[0]);
			buffer.append(SEMICOLON);
			buffer.append(parts[1]);
			buffer.append(SEMICOLON);
			buffer.append("JD-D2");			// JD-D2
			buffer.append(SEMICOLON);
			buffer.append("URL=");
			buffer.append("jdbc:db2://");
			
			// When several DSN= parts are present, the last one wins.
			for(int i=0; i<parts.length; i++)
			{
				if (parts[i].startsWith("DSN=") == true)
				{
					int index = parts[i].indexOf('=');
					databaseLogicalName = parts[i].substring(index + 1);
				}				
			}
			
			
			// A missing DSN= is reported as an invalid server, and an alias not in the map as an
			// invalid connection string.
			if (databaseLogicalName == null)
			{
				LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_SERVER);
				throw ex;
			}
			DB2ConnectionInformation cs = databaseConnectionMap.get(databaseLogicalName);

			if (cs == null)
			{
				LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
				throw ex;
			}
			buffer.append(cs.toString());
			

            // Append the JDBC driver class matching the server type
            buffer.append(";DRIVER_NAME=");
            // Appends the text null when the server type is not one of the three recognised DB2
            // types.
            buffer.append(getDB2JDBCDriveNameFromType(cs.getServerType()));

			String localSort = null;
			String level = null;
			
			for (int i=0; i<parts.length; i++) 
			{
				// Only a part that holds both markers counts, split on a comma with COLSEQ first,
				// so @COLSEQ=1033,@LEVEL=0 gives localSort 1033 and level 0.
				int colseqIDX = parts[i].indexOf("@COLSEQ=");
				int levelIDX = parts[i].indexOf("@LEVEL=");
				
				if (colseqIDX != -1 && levelIDX != -1)
				{
					String [] colsqeAndLevel = parts[i].split(COMMA);
					localSort = colsqeAndLevel[0].substring(colsqeAndLevel[0].indexOf('=') + 1);
					level = colsqeAndLevel[1].substring(colsqeAndLevel[1].indexOf('=') + 1);
				}
			}
			
			if (localSort != null) {
				buffer.append(";LOCALSORT=");
				buffer.append(localSort);
				buffer.append(",LEVEL=");
				buffer.append(level);
			}
		}
		return buffer.toString();
    }
    
    /*
     *  Helper function that returns the DB2 universal driver class for a supported
     *  server type, or null otherwise
     */
    private static String getDB2JDBCDriveNameFromType(String serverType) {
      String driverName = null;
      // Case-insensitive match; serverType must not be null.
      if (serverType.equalsIgnoreCase("DB2NT")
              || serverType.equalsIgnoreCase("DB2OS390")
              || serverType.equalsIgnoreCase("DB2400")) {
          driverName = D2_JDBC_UNIVERSAL_DRIVER;
      }
      return driverName;
    }

    /*
     * To parse DB2 connection list definition file. 
     */

    public static void parseConnectionFromFile()throws IOException
    {
    	// Nodes and aliases are collected separately because an alias section names its node,
    	// which may come before or after it in the file.
    	Map<String,DB2DatabaseInformation>   databaseContainer   = new HashMap<String,DB2DatabaseInformation>();
    	Map<String,DB2ConnectionInformation> connectionContainer = new HashMap<String,DB2ConnectionInformation>();
    	
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    	String db2ConnectionExportFile = config.getConfigDirectory() + "/jdbc/db2config.ini";
        BufferedReader reader = new BufferedReader( new FileReader (db2ConnectionExportFile));	
        
        try
        {
			// [NODE>name] sections give Hostname, Portnumber and ServerType, and [DB>node:alias]
			// sections give DBName or TargetDatabase. A section's key=value lines run until a
			// blank line or the end of the file. Header names must be word characters only, or the
			// patterns do not match and the line is skipped.
			String fileLine = reader.readLine();
			while (fileLine != null)
			{
				// [NODE>node]
				Pattern patternNode = Pattern.compile("^\\[NODE>(\\w+)\\]$");
				Matcher matcherSystem = patternNode.matcher(fileLine);
				boolean matchFound = matcherSystem.find();
				
				if (matchFound == true)
				{
					DB2ConnectionInformation newDBConnection = new DB2ConnectionInformation(null, null, null, null);
					String systemID = matcherSystem.group(1);		
					fileLine = reader.readLine();
					
					while (fileLine != null)
					{
						Scanner scanner = new Scanner(fileLine);
						scanner.useDelimiter(PROPERTYSEPARATOR);
						// A blank line ends the section; the readLine at the bottom of the outer
						// loop then moves past it.
						if (scanner.hasNext() == false)
							break;
						
						String name = scanner.next();
						// The scanner splits on =, so for a line such as a=b=c only b is taken as
						// the value.
						String value = scanner.next();		
						
						if (name.equalsIgnoreCase("Hostname"))
						{
							newDBConnection.setServerName(value);			
						}
						else if (name.equalsIgnoreCase("Portnumber"))
						{
							newDBConnection.setPortNumber(value);		
						}
						else if (name.equalsIgnoreCase("ServerType"))
						{
							// DB2NT
							newDBConnection.setServerType(value);
						}
						fileLine = reader.readLine();
					}
					connectionContainer.put(systemID, newDBConnection);
				}
				else
				{
					// [DB>node:alias]
					Pattern patternDB = Pattern.compile("^\\[DB>(\\w+):(\\w+)\\]$");
					Matcher matcherDB = patternDB.matcher(fileLine);
					matchFound = matcherDB.find();
							
					if (matchFound == true)
					{
						DB2DatabaseInformation newDB = new DB2DatabaseInformation();
						newDB.setSystemNode(matcherDB.group(1));
						String aliasName = matcherDB.group(2);	
						fileLine = reader.readLine();
						
						while (fileLine != null)
						{
							Scanner scanner = new Scanner(fileLine);
							scanner.useDelimiter(PROPERTYSEPARATOR);
							if (scanner.hasNext() == false)
								break;
								
							String name = scanner.next();
							String value = scanner.next();
								
							if (name.equalsIgnoreCase("DBName"))
							{
								newDB.setDatabaseName(value);
							}
							// DBName and TargetDatabase set the same field, so whichever comes
							// later in the section wins.
							if (name.equalsIgnoreCase("TargetDatabase"))
							{
								newDB.setDatabaseName(value);
							}
							fileLine = reader.readLine();
						}
						databaseContainer.put(aliasName, newDB);
					}
				}
				
				fileLine = reader.readLine();
				
			}
			
			// The shared map is cleared only after the whole file has been read, so an IOException
			// while reading leaves the existing map as it was.
			databaseConnectionMap.clear();	
			Iterator<String> it = databaseContainer.keySet().iterator();
			
			while (it.hasNext())
			{
				String key = it.next();
				DB2DatabaseInformation dbInfo = databaseContainer.get(key);
				String systemNode = dbInfo.getSystemNode();
				String databaseName= dbInfo.getDatabaseName();
				// An alias whose node has no [NODE>] section gets null here and is skipped.
				DB2ConnectionInformation connInfo = connectionContainer.get(systemNode);
				// Skips any alias whose node has no [NODE>] section.
				if (connInfo == null)
				{
					continue;
				}
				// Each alias gets its own record with the node's host, port and type plus its
				// database name, so several aliases can share one node.
				DB2ConnectionInformation newConnInfo = new DB2ConnectionInformation(connInfo.getServerName(), connInfo.getPortNumber(), connInfo.getServerType(), databaseName);
				databaseConnectionMap.put(key, newConnInfo);			
			}	
		}
		finally
		{
			// The reader is closed even when parsing throws, and the temporary maps are discarded
			// either way.
			databaseContainer.clear();
			connectionContainer.clear();
			reader.close();
		}
    }
    
    public static void terminate()
    {
    	databaseConnectionMap = null;
    };

    /**
     * Host, port, server type and database for one alias; during parsing it also serves as a node
     * record with no database.
     */
    private static class DB2ConnectionInformation
    {
        private String serverName = null; 
        private String portNumber = null;
        private String serverType = null;
        private String databaseName = null;
        
        DB2ConnectionInformation(String sName, String pNumber, String sType, String dName)
        {
            serverName = sName;
            portNumber = pNumber;
            serverType = sType;
            databaseName = dName; 
        }
        
        public String getServerName()
        {
        	return serverName;
        }
        
        public String getPortNumber()
        {
        	return portNumber;
        }
        
        public String getServerType()
        {
        	return serverType;
        }
        
        public String getDatabaseName()
        {
        	return databaseName;
        }
        
        public void setServerName(String sName)
        {
            serverName = sName;
        }
        
        public void setPortNumber(String pNumber)
        {
            portNumber = pNumber;
        }
        
        public void setServerType(String sType)
        {
        	serverType = sType;
        }
        
        public void setDatabaseName(String dName)
        {
        	databaseName = dName;
        }
        
        
        public String toString()
        {
            // Formats as host:port/database and prints null for any part that was never set.
            return new String (serverName + ":" + portNumber + "/" + databaseName);
        }
    }
    
    private static class DB2DatabaseInformation
    {
        private String databaseName = null;
        private String systemNode = null;
        
        public String getDatabaseName()
        {
        	return databaseName;
        }
        
        public String getSystemNode()
        {
        	return systemNode;
        }
        
        public void setDatabaseName(String dName)
        {
        	databaseName = dName;
        }
        
        public void setSystemNode(String sNode)
        {
        	systemNode = sNode;
        }
    }
}
