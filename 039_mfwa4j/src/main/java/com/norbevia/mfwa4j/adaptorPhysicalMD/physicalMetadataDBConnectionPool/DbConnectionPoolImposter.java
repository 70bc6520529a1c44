/*
 * Opens JDBC connections directly through DriverManager, using connection details read from an XML
 * file in the working directory rather than from the XQE pool. The file is parsed at most once
 * into a static map that all instances share. The constructor loads the file if needed, then looks
 * up its own entry, so every accessor depends on a successful constructor. Borrowing opens a
 * connection and keeps it in mConnection, and returning closes it.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool;

import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWXMLDump;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DbConnectionPoolImposter implements IDbConnectionPool {

	// m_mapJdbcInfo maps each lower-cased connection name to
	// {cmDataSource, jdbcConnectionString, userID, password, driverClass, vendorType}.

	static LinkedHashMap<String,String[]>m_mapJdbcInfo = null;
	public static final String m_sJdbcInfoFilename = "MFWPhysMDLoaderDBInfo.xml";

	/**
	 * Set only when this instance performs the parse; it then lists every loaded name for the
	 * not-found message.
	 */
	String m_sValidConnectionNames = "";
	String m_sJdbcConnectionName;
	/**
	 * Six-element row from the map, read by index 0 to 5 in the order shown above.
	 */
	String[] m_info;

	// Imposter JDBC Connection information
	// ------------------------------------
	//	<jdbcConnection
	//	 jdbcConnectionName="..."
	//	 cmDataSource="..."
	//   jdbcConnectionString="..."
	//   userID="..."
	//   password="..."
	//   driverClass="..."
	//   vendorType="..."
	//  />

	private Connection mConnection;
	
	public DbConnectionPoolImposter (String sJdbcConnectionName) {

		MFWException.ASSERT(sJdbcConnectionName != null,
				"JDBC Connection name not found in '" +
				"MFWPhysMDLoaderDBInfo.xml" +
				"'");

		m_sJdbcConnectionName = sJdbcConnectionName;
		// getEntry reads the static map, so load must run first.
		load();
		getEntry();
	}

	public String imposterFilename() {
		return m_sJdbcInfoFilename;
	}
	private void load() {
		if (m_mapJdbcInfo == null) {    
			m_mapJdbcInfo = new LinkedHashMap<String,String[]>();
			File findFile = new File(m_sJdbcInfoFilename);
			MFWException.ASSERT(findFile.exists(),
					"Missing file: \"" + m_sJdbcInfoFilename + "\"");

			try {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docFactory.setXIncludeAware(false);
				docFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document aDocument = docBuilder.parse(m_sJdbcInfoFilename);

				m_sValidConnectionNames = "Valid connection names loaded:\n";
				NodeList nodeList = aDocument.getElementsByTagName("jdbcConnection");
				for (int i=0;i<nodeList.getLength();i++) {
					Element elementJdbcInfo = (Element) nodeList.item(i);
					String sJdbcConnectionName = elementJdbcInfo.getAttribute("jdbcConnectionName");

					String sCmDataSourceName = elementJdbcInfo.getAttribute("cmDataSource");
					String sConnection = elementJdbcInfo.getAttribute("jdbcConnectionString");
					String sUserID = elementJdbcInfo.getAttribute("userID");
					String sPassword = elementJdbcInfo.getAttribute("password");
					String sDriverClass = elementJdbcInfo.getAttribute("driverClass");
					String sVendorType = elementJdbcInfo.getAttribute("vendorType");
					// Keys are lower-cased, so "Sales" and "SALES" both map to "sales". A later
					// element with the same key replaces the earlier one, while both names still
					// appear in the valid-name list.
					m_mapJdbcInfo.put(sJdbcConnectionName.toLowerCase(), new String[]
					                                                                 {sCmDataSourceName,sConnection,sUserID,sPassword,sDriverClass,sVendorType} );
					m_sValidConnectionNames+=sJdbcConnectionName + "\n";
				} 
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or I/O failure is printed, then reported through MFWException.ASSERT
				// with a false condition.
				MFWException.ASSERT(false,"Unable to load \"" + m_sJdbcInfoFilename + "\"");
			}
		}
	}

	private void getEntry() {
		// Lower-cased the same way as the keys, so the lookup ignores case.
		m_info = m_mapJdbcInfo.get(m_sJdbcConnectionName.toLowerCase());

		MFWException.ASSERT(m_info != null,
				"JDBC Connection name \"" +
				m_sJdbcConnectionName + 
				"\" not found in '" +
				imposterFilename() +
				"'\n\n" +
				m_sValidConnectionNames);
	}

	public String connectionName()
	{
		return(m_sJdbcConnectionName);
	}

	@Override
	public String connectionString()
	{
		return(m_info[1]);
	}

	@Override
	public String userID()
	{
		return(m_info[2]);
	}	

	@Override
	public String password()
	{
		return(m_info[3]);
	}

	@Override
	public String driverClass()
	{
		return(m_info[4]);
	}

	@Override
	public String vendorType()
	 {
		return(m_info[5]);
	}

	@Override
	public Connection doConnectionBorrow() {
		try {
			// Loading the driver class lets it register with DriverManager before getConnection
			// looks for a matching driver.
			Class.forName(driverClass());
			// Each call opens a new connection and stores it so doConnectionReturn can close it.
			mConnection = DriverManager.getConnection (connectionString(),userID(), 
					password());
			
			return mConnection;
		} catch (SQLException e) {
			// The checked SQL and class-loading exceptions are wrapped in RuntimeException with
			// the original as cause, because the interface methods declare none.
			throw new RuntimeException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void doConnectionReturn() {
		try {
			// The null check makes a return without a borrow, or a second return, do nothing.
			if (mConnection != null) {
				mConnection.close();
				mConnection = null;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Not applicable to directly opened connections.
	 */
	@Override
	public void setNotReusable() {
		// no-op
	}

	@Override
	public String toXml()
	{
		MFWXMLDump dump = new MFWXMLDump();

		dump.addElement("jdbcConnection",0);
		dump.addAttribute("jdbcConnectionName",connectionName());
		// cmDataSource is written from the connection name, not from m_info[0].
		dump.addAttribute("cmDataSource",connectionName());
		dump.addAttribute("jdbcConnectionString",connectionString());
		dump.addAttribute("userID",userID());
		dump.addAttribute("password",password());
		dump.addAttribute("driverClass",driverClass());
		dump.addAttribute("vendorType",vendorType());
		dump.endElement(true);

		return(dump.getXML());
	}
}
