/*
 * Opens a wrapped JDBC connection for a metadata source and builds a minimal metadata source from
 * a command element. createConnection resolves ConnectionParameters through the request
 * environment and instantiates the driver class by name. It then adds user and password to the
 * parameters' properties, sets the passport property from the request's Axis header, and passes
 * everything to RelmdConnectionFactory.
 */
package com.ibm.cognos.jmdadaptor;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.RelmdServiceConnection;
import com.ibm.cognos.internal.relmd.dataSource.RelmdConnectionFactory;
import com.ibm.cognos.internal.relmd.dataSource._tools.DataSourceConnectionStringParser;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.jdbc.adaptor.IAdaptorConnection;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;

import java.sql.Driver;
import java.util.Properties;

import org.dom4j.Element;

/**
 * The purpose of this class is to convert a RelmdServiceConnection.IRequestEnvironment 
 * into an IAdaptorConnection
 */
public class JMDConnectionFactory 
{
	public static IAdaptorConnection createConnection(RelmdServiceConnection.IRequestEnvironment reqEnv, MetadataSource dataSource)
	{
		IAdaptorConnection con = null;
		
		try
		{
			ConnectionParameters cp = reqEnv.connectionParameters(dataSource);
			String driverClassName = cp.driverClass();
			// Any failure from here on, including a missing driver class or a failed cast, is
			// reported with the jdbcSQLException code even when no SQL ran.
			Driver driver = (Driver) Class.forName(driverClassName).newInstance();	
			Properties props = cp.getProperties();

			if (cp.userName() != null)
		    {
		        props.setProperty("user", cp.userName());
		    }
		    if (cp.password() != null)
		    {
		        props.setProperty("password", cp.password());
		    }

		    Properties properties = DataSourceConnectionStringParser.setPassportProperty(
		    		cp.jdbcConnectionString(),
			        reqEnv.getAxisHeader(), 
			        cp.getProperties());
			con =  (IAdaptorConnection) RelmdConnectionFactory.getAndWrapConnection(			    		
		    		cp,
			        driver, 
			        properties );


		}
		catch(Exception e)
		{
			// wrap in relmd exception
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
		}
				
		return con;
	}

	
	public static MetadataSource getDataSource(Element commandElem)
	{
		// The leading // searches the whole document holding commandElem, not just its children.
		// With no match, dataSource is null and the next line throws NullPointerException.
		Element dataSource = (Element)commandElem.selectSingleNode("//relmd:metadataSource");
		// Takes the value of the first attribute, whatever its name.
		final String dataSourceName = dataSource.attribute(0).getStringValue();
		
		return new MetadataSource()
		{
			public String dataSourceName()
			{
				return dataSourceName;
			}
			
			// Only the name is set. Every other member returns null, so the Boolean checks give
			// neither true nor false.
			public Boolean hasDataSourceConnectionName() 
			{ return null; }
			
			public String dataSourceConnectionName() 
			{ return null; };

			public Boolean hasDataSourceSignonName() 
			{ return null; }
			
			public String dataSourceSignonName() 
			{ return null; }
			
			public Boolean hasEncryptedCredentialsXml() 
			{ return null; }
			
			public String encryptedCredentialsXml() 
			{ return null; }
			
			public XmlElement asXml() { return null; };
		};
	}
}
