/*
 * Resolves a DSN= entry in a semicolon-separated connection string against odbc.ini in the
 * configuration directory. For Netezza data sources it builds a jdbc:netezza URL and names the
 * driver. loadINIFile parses the file into a static table from section name to driver type,
 * server, port and database. convertConnectionString loads the file while the table is empty,
 * validates the entry and appends the URL, the driver and optional collation settings. For entries
 * of any other type, only the first two input parts are returned.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.LogonFailureException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class JDBCODConnectionStringConverter 
{
    private static final String ODBCINIFILEPATH = "/jdbc/odbc.ini";
    private static final int INITIAL_CAPACITY = 256;
    
    private static final String SEMICOLON = ";";
    private static final String SECTIONLEFTDELIMITER = "[";
    private static final String SECTIONRIGHTDELIMITER = "]";
    private static final String PROPERTYSEPARATOR = "=";
    private static final String COMMA = ",";
    private static final String FWD_SLASH = "/";
    /**
     * Type tag that getDBType sets and convertConnectionString compares against.
     */
    private static final String NZ = "Netezza";
		
    /**
     * Settings from one odbc.ini section; dbType is filled only for recognised drivers.
     */
    private static class ConnInfo
    {
        private String dbType = null;
        private String serverName = null;
        private String portNumber = null;
        private String databaseName = null;
        
        public String getDBType()
        {
            return dbType;
        }
        
        public void setDBType(String aDBType)
        {
            dbType = aDBType;
        }
        
        public String getServerName()
        {
            return serverName;
        }
        
        public void setServerName(String aServerName)
        {
            serverName = aServerName;
        }
        
        public String getPortNumber()
        {
            return portNumber;
        }
        
        public void setPortNumber(String aPortNumber)
        {
            portNumber = aPortNumber;
        }
        
        public String getDBName()
        {
            return databaseName;
        }
        
        public void setDBName(String aDatabaseName)
        {
            databaseName = aDatabaseName;
        }
    }
    
    /**
     * Shared by all callers; loaded lazily while empty and cleared at the start of every
     * loadINIFile.
     */
    private static Hashtable<String, ConnInfo> connInfos = new Hashtable<String, ConnInfo>(INITIAL_CAPACITY);
    
    public static String convertConnectionString(String connectionString) throws IOException
    {
        StringBuilder buffer = new StringBuilder();
        String dbType = null;
        String dsnName = null;
        String serverName = null;
        String portNumber = null;
        String databaseName = null;
        String localSort = null;
        String level = null;
        
        if (connectionString.startsWith("jdbc:")) {
            return connectionString;
        }
        
        // A file with no data source sections leaves the table empty, so it is read again on every
        // call.
        if (connInfos.size() == 0)
        {
            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            loadINIFile(config.getConfigDirectory() + ODBCINIFILEPATH);
        }
        
        String [] parts = connectionString.split(SEMICOLON);
        for (int i=0; i<parts.length; i++)
        {
            if (parts[i].startsWith("DSN="))
            {
                int index = parts[i].indexOf('=');
                dsnName = parts[i].substring(index + 1);
            }               
        }

        // A missing DSN= is an invalid server. An unknown DSN, or one whose driver was not
        // recognised, is an invalid connection string. A DSN without Servername is again an
        // invalid server.
        if (dsnName == null)
            {
                LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_SERVER);
                throw ex;
            }
            
        ConnInfo connInfo = connInfos.get(dsnName);
        if (connInfo == null) {
            LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
            throw ex;
	}
        
        dbType = connInfo.getDBType();
        if (dbType == null) {
            LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
            throw ex;
        }
        
        serverName = connInfo.getServerName();
        if (serverName == null) {
            LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_SERVER);
            throw ex;
        }

        portNumber = connInfo.getPortNumber();
        // Port and database may be null; the URL builder leaves them out in that case.
        databaseName = connInfo.getDBName();
        
        for (int i=0; i<parts.length; i++)
        {
            int colseqIDX = parts[i].indexOf("@COLSEQ=");
            int levelIDX = parts[i].indexOf("@LEVEL=");
            
            // As with DB2, a part such as @COLSEQ=1033,@LEVEL=0 yields localSort 1033 and level 0;
            // COLSEQ must come first.
            if (colseqIDX != -1 && levelIDX != -1)
            {
                String [] colsqeAndLevel = parts[i].split(COMMA);
                localSort = colsqeAndLevel[0].substring(colsqeAndLevel[0].indexOf('=') + 1);
                level = colsqeAndLevel[1].substring(colsqeAndLevel[1].indexOf('=') + 1);
            }
        }
        
        // Needs at least two parts, which are copied verbatim ahead of any URL.
        buffer.append(parts[0]);
        buffer.append(SEMICOLON);
        buffer.append(parts[1]);
        
        //DRIVER_NAME=org.netezza.Driver;LOCALSORT=1033, LEVEL=0
        if (dbType.equals(NZ))
        {
            buffer.append(SEMICOLON);
            buffer.append("JD-NZ");			// JD-NZ
            buffer.append(SEMICOLON);
            buffer.append("URL=");
            buffer.append("jdbc:netezza://");
            buffer.append(serverName);
            if (portNumber != null) 
            {
                buffer.append(":");
                buffer.append(portNumber);			
            }
            if (databaseName != null) 
            {
                buffer.append(FWD_SLASH);
                buffer.append(databaseName);
            }
            buffer.append(SEMICOLON);
            
            buffer.append("DRIVER_NAME=org.netezza.Driver");
            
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
     * To parse db connection list definition file. 
     */
    public static void loadINIFile(String filePath) throws IOException {
        // Clearing first means the table holds only sections from this file.
        connInfos.clear();
        BufferedReader rd = new BufferedReader( new FileReader(filePath));	
        
        try {
            String dsnName = null;
            ConnInfo connInfo = null;
            String lineStr = rd.readLine();
            // A section's ConnInfo is stored when the next section header appears or once the last
            // line has been read, so each entry holds every property listed under its header.
            while (lineStr != null) {
                String tmpStr = getDNSName(lineStr);
                if (tmpStr != null) {
                    if (dsnName != null)
                        connInfos.put(dsnName, connInfo);
                    dsnName = tmpStr;
                    connInfo = new ConnInfo();
                }
 
                // Header lines are not read as properties. Other lines are split on =, with
                // trimmed keys matched case-insensitively for Driver and Servername and by
                // case-sensitive prefix for Database and Port.
                if (lineStr.indexOf(SECTIONLEFTDELIMITER) == -1) {
                    String [] property = lineStr.split(PROPERTYSEPARATOR);
                    
                    if (property[0].trim().equalsIgnoreCase("Driver")) {
                        
                        connInfo.setDBType(getDBType(property[1].trim()));
                    }
                    else
                        if (property[0].trim().equalsIgnoreCase("Servername")) {
                            connInfo.setServerName(property[1].trim());
                        }
                        else
                            if (property[0].trim().startsWith("Database")) {
                                connInfo.setDBName(property[1].trim());
                            } 
                            else
                                if (property[0].trim().startsWith("Port")) {
                                    connInfo.setPortNumber(property[1].trim());
                                }
                }
                lineStr = rd.readLine();
                
               // Stores the final section once the end of the file is reached.
               if (lineStr == null && dsnName != null)
                    connInfos.put(dsnName, connInfo);
            }
		}
		finally
		{
			rd.close();
		}
    }    
    
    /**
     * Returns the text between the first [ and the first ], so [MyDSN] gives MyDSN. Returns null
     * for ODBC and ODBC Data Sources and for lines that lack either bracket.
     */
    private static String getDNSName(String str) {
        String dnsName = null;
        
        int leftIndex = str.indexOf(SECTIONLEFTDELIMITER);
        int rightIndex = str.indexOf(SECTIONRIGHTDELIMITER);
        
        if (leftIndex != -1 && rightIndex != -1) {
            String sectionName = str.substring(leftIndex + 1, rightIndex);
            
            if (!sectionName.equalsIgnoreCase("ODBC") &&
                !sectionName.equalsIgnoreCase("ODBC Data Sources"))
                dnsName = sectionName;
        }
        
        return dnsName;
    }
    
    /**
     * Splits the driver path on / and returns Netezza if any segment contains libnzsqlodbc.
     * Otherwise it returns null, which convertConnectionString rejects.
     */
    private static String getDBType(String str) {
        String dbType = null;

        String[] parts = str.split(FWD_SLASH);
        for (int i=0; i<parts.length; i++) {
            if (parts[i].indexOf("libnzsqlodbc") != -1) {
                dbType = NZ;
                break;
            }
        }
        
        return dbType;
    }

}
