/*
 * Holds a named cube data source with one connection, built once from the connection string and a
 * sign-on made of the request's credential parameters. For the TMR type, OIDC tokens come from the
 * request when both are given. Otherwise they come from credentials stored for the CAMPassport and
 * namespace, fetched through GenCredCommand. asXML and toString both describe the data source
 * through that same connection.
 */
package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnection;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionSignon;
import com.norbevia.xqe.data.model.AbstractDataSource;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.security.EncryptedObject;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqebifw.bibushandler.content.GenCredCommand;

import java.util.Locale;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

final class MDDataSource extends AbstractDataSource
{
	private final IDataSourceConnection connection;

	MDDataSource(String theName, String theType, Map<String, String> parameters, String theConnectionString, Map<String, Object> theMetadataProperties)
	{
		super(theName, theType, theMetadataProperties);

		// Both tokens stay null unless the type is TMR and one of the two sources supplies them.
		IEncryptedObject<String> oidcIdToken = null;
		IEncryptedObject<String> oidcAccessToken = null;
		if ("TMR".equals(theType))
		{
			String oidcIdTokenParam = parameters.get("oidcIdToken");
			String oidcAccessTokenParam = parameters.get("oidcAccessToken");
			// Both request tokens must be present. A lone id or access token is ignored, and the
			// stored-credential path is tried instead.
			if (oidcAccessTokenParam != null && oidcIdTokenParam != null)
			{
				oidcIdToken = new EncryptedObject<String>(oidcIdTokenParam);
				oidcAccessToken = new EncryptedObject<String>(oidcAccessTokenParam);
			}
			if (null == oidcIdToken)
			{
				String paramCamPassport = parameters.get("CAMPassport");
				String nameSpace = parameters.get("namespace");
				String paramLocale = parameters.get("productLocale");
				// All three parameters are needed to ask for stored credentials. productLocale is
				// used as a language code, so "en" gives an English locale.
				if (paramCamPassport != null && nameSpace != null && paramLocale != null)
				{
					Locale productLocale = new Locale(paramLocale);
					CAMPassport camPassport = new CAMPassport();
					camPassport.setId(paramCamPassport);
					GenCredCommand credRetriever = new GenCredCommand(nameSpace, camPassport, theConnectionString, productLocale);
					String encryptedVal = credRetriever.getEncryptedCredentials();
					if (encryptedVal != null)
					{
						// use the credentials stored in the system rather than values passed in the request
						DataSourceConnection.Credentials credentials = DataSourceConnection.retrieveCredentials(encryptedVal);
						// If nothing is stored, or the stored value yields no credentials, the
						// tokens stay null and the sign-on is built without them.
						if (credentials != null)
						{
							oidcIdToken = credentials.getIdToken();
							oidcAccessToken = credentials.getAccessToken();
						}
					}
				}
			}
		}
		// Username, password, SSO ticket, cube password and user class ids are read by their XML
		// parameter names, so the map passed in must be the unmapped one. Absent entries are read
		// as null.
		IDataSourceConnectionSignon signon = DataSourceConnectionSignon.createSignon(this.getType(), "MDDataSourceConnectionSignon",
																				null, parameters.get("username"),
																				new EncryptedObject<String>(parameters.get("password")),
																				parameters.get("SSOTicket"), null,
																				new EncryptedObject<String>(parameters.get("cubePassword")),
																				parameters.get("userClassIds"), null, null, null,
																				oidcIdToken, oidcAccessToken, null, null);
		// Assigned before the log call below because toString reads the connection.
		connection = new MDDataSourceConnection(theConnectionString, signon);
		if (LOGGER.isOn())
		{
			LOGGER.log("Create new " + this.toString());
		}
	}

	@Override
	public Element asXML()
	{
		Element dataSourceElement = DocumentHelper.createElement("dataSource");
		Element nameElement = dataSourceElement.addElement("name");
		nameElement.addAttribute("value", this.getName());
		Element typeElement = dataSourceElement.addElement("type");
		typeElement.addAttribute("value", this.getType());
		dataSourceElement.add(connection.asXML());

		return dataSourceElement;
	}

	@Override
	public IDataSourceConnection getDataSourceConnection() throws DataSourceException, XQESOAPFaultException
	{
		return connection;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();

		buffer.append(this.getName());
		// getDataSourceConnection returns the stored connection, so describing the data source
		// never creates a new one.
		buffer.append("[connection=").append(this.getDataSourceConnection().toString());
		buffer.append(", metadataProps=").append(this.getMetadataProperties().toString());
		buffer.append("]");

		return buffer.toString();
	}

}
