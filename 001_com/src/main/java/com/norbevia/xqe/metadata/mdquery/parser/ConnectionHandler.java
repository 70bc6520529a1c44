/*
 * Parses a connection element's children into a parameter map, turns that map into a validated
 * connection string, and wraps both in an MDDataSource whose query arguments getQueryArguments
 * returns. A secret can come as a plain value attribute or as base64 child values that decrypt
 * turns back into text. The run and product locales found are pushed onto the RequestEnvironment,
 * so setRequestEnvironment must be called before consume, or consume throws after the parameters
 * are parsed. reset clears only the query arguments, not the run locale.
 */
package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.pogo.util.base64;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.connection.properties.ConnectionProperties;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * ConnectionHandler consumes all of the parameters required for building a Cube Data Source. The set is built as follows:
 * 
 * <pre>
 * 	<connection>
 * 		<parameterValues>
 * 			<productLocale value="en"/>
 *      	<runLocale value="en-us"/>
 *      	<dataSourceName value="SALES_AND_MARKETING (query)"/>
 *      	<dataSourceType value="SAP BW"/>
 *      	<endpoint value=""/>
 *          <catalog value=""/>
 *          <server value=""/>
 *          <username>
 *          	<parameterValues value=""/>
 *          </username>
 *          <password>
 *          	<parameterValues value=""/>
 *          </password>
 * 			<params>
 *        		<param value="" name="UID"/>
 *     		</params>
 * 		</parameterValues>
 * 	</connection>
 * </pre>
 * 
 */
public class ConnectionHandler implements IStaxComponentHandler
{

	private static final String PARAM_PRODUCT_LOCALE = "productLocale";
	private static final String PARAM_RUN_LOCALE = "runLocale";
	private static final String XML_ELEMENT_CUBE = "cube";
	private static final String XML_ELEMENT_CATALOG = "catalog";
	/**
	 * Package-visible so ConnectionPropertyMapper can map this key. It holds the provider code,
	 * not the name given in the XML.
	 */
	final static String PROVIDER_TYPE = "providerType";
	private static final String XML_ELEMENT_DATA_SOURCE_NAME = "dataSourceName";
	private static final String XML_ELEMENT_DATA_SOURCE_TYPE = "dataSourceType";
	private static final String XML_ELEMENT_DATA_PASSWORD = "password";
	private static final String XML_ELEMENT_DATA_CUBE_PASSWORD = "cubePassword";
	private static final String XML_ELEMENT_DATA_SAP_TICKET = "SAPLogonTicket";
	private static final String EMPTY_STRING = "";
	private static final String XML_ATTRIBUTE_VALUE = "value";
	private static final String NAMESPACE = EMPTY_STRING;
	public static final String XML_ELEM_OIDC_ACCESS_TOKEN = "oidcAccessToken";
	public static final String XML_ELEM_OIDC_ID_TOKEN = "oidcIdToken";
	private static final String UTF_8_CHARSET = "UTF-8";
	/**
	 * Null until consume finishes. reset runs first, so any exception thrown part way through
	 * leaves it null.
	 */
	private MetadataQueryArguments queryArgs;
	private String runLocale;
	private RequestEnvironment reqEnv;

	public ConnectionHandler()
	{
		queryArgs = null;
		runLocale = EMPTY_STRING;
		reqEnv = null;
	}

	public void consume(XMLStreamReader xsr) throws XMLStreamException
	{
		reset(); // reset to start with a clean state

		// Keyed by each child's local name, so a repeated element overwrites the earlier value.
		Map<String, String> params = new TreeMap<String, String>();

		ChildElementIterator childIter = new ChildElementIterator(xsr);
		// This default is used when no dataSourceName element appears. An element without a value
		// attribute sets it to null instead.
		String dsName = "MDQueryDataSource";

		while (childIter.next())
		{
			String name = xsr.getLocalName();
			if (name.equals(XML_ELEMENT_DATA_SOURCE_NAME))
			{
				dsName = xsr.getAttributeValue(NAMESPACE, XML_ATTRIBUTE_VALUE);
				params.put(name, dsName);
				StaxUtil.skipElement(xsr);
			}
			else if (name.equals(XML_ELEMENT_DATA_SOURCE_TYPE))
			{
				String providerName = xsr.getAttributeValue(NAMESPACE, XML_ATTRIBUTE_VALUE);
				// Only provider names known to DataSourceTypeEnum map to a code. Any other name
				// stops the parse with a RuntimeException.
				String providerType = DataSourceTypeEnum.getProviderCode(providerName);
				if (null == providerType)
				{
					throw new RuntimeException("Unsupported Provider Name: " + providerName);
				}
				params.put(PROVIDER_TYPE, providerType);
				StaxUtil.skipElement(xsr);
			}
			// Secrets are given either as a plain value or as encrypted child values.
			else if (name.equals(XML_ELEMENT_DATA_PASSWORD) || name.equals(XML_ELEMENT_DATA_CUBE_PASSWORD) ||
					 name.equals(XML_ELEMENT_DATA_SAP_TICKET) || XML_ELEM_OIDC_ACCESS_TOKEN.equals(name) ||
					 		XML_ELEM_OIDC_ID_TOKEN.equals(name))
			{
				String value = xsr.getAttributeValue(NAMESPACE, XML_ATTRIBUTE_VALUE);
				// A non-empty value attribute is taken as is. Otherwise each child element's value
				// attribute is decrypted, and when there are several children the last one wins.
				if (value != null && value.length() != 0)
				{
					params.put(name, xsr.getAttributeValue(NAMESPACE, XML_ATTRIBUTE_VALUE));
					StaxUtil.skipElement(xsr);
				}
				else
				{
					ChildElementIterator iter = new ChildElementIterator(xsr);
					while (iter.next())
					{
						String encrypted = xsr.getAttributeValue(NAMESPACE, XML_ATTRIBUTE_VALUE);
						String decrypted = decrypt(encrypted);
						StaxUtil.skipElement(xsr);
						if (decrypted != null)
						{
							params.put(name, decrypted);
						}
					}
				}
			}
			else
			{
				params.put(name, xsr.getAttributeValue(NAMESPACE, XML_ATTRIBUTE_VALUE));
				StaxUtil.skipElement(xsr);
			}
		}

		Map<String, Object> metadataProps = new HashMap<String, Object>();
		// Catalog and cube come from the raw parameter names and are null when those elements are
		// absent.
		metadataProps.put(ConnectionHandler.XML_ELEMENT_CATALOG, params.get(XML_ELEMENT_CATALOG));
		metadataProps.put(ConnectionHandler.XML_ELEMENT_CUBE, params.get(XML_ELEMENT_CUBE));

		queryArgs = null;

		//
		// Map the connection string
		//
		Map<String, String> convertedParams = ConnectionPropertyMapper.toConnStr(params.get(PROVIDER_TYPE), params);
		ConnectionProperties properties = new ConnectionProperties(params.get(PROVIDER_TYPE));
		// Keys here are already renamed per provider, for example server becomes SERVER and
		// username becomes UID, while values pass through unchanged.
		for (Map.Entry<String, String> entry : convertedParams.entrySet())
		{
			String name = entry.getKey();
			String value = entry.getValue();

			// Null or empty values, and names the provider's property set does not know, are
			// skipped without error. A value the property set rejects becomes an
			// XQERuntimeException naming the provider, property and value.
			if ((null != value) && (value.length() > 0) && properties.contains(name))
			{
				try
				{
					properties.setValue(name, value);
				}
				catch (IllegalArgumentException ex)
				{
					throw new XQERuntimeException(XQEMessageKeys.GEN_IllegalConnectionProperty, ex, properties.getProviderType(), name, value);
				}
			}
		}
		// Validation runs only after every value is set, so a property the provider needs but the
		// XML lacks is reported here.
		if (!properties.isValid())
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidConnectionProperties, properties.getProviderType(), properties.toString());
		}
		String connStr = properties.toString();

		runLocale = params.get(PARAM_RUN_LOCALE);
		String productLocale = params.get(PARAM_PRODUCT_LOCALE);

		// This check comes after parsing and validation, so by the time a missing environment is
		// reported, runLocale has already been updated.
		if (null == reqEnv)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_RequestEnvironmentMissing_INTERNAL);
		}
		// An empty or absent locale leaves the environment's current locale in place.
		if (null != productLocale && productLocale.length() != 0)
		{
			reqEnv.setProductLocale(productLocale);
		}
		if (null != runLocale && runLocale.length() != 0)
		{
			reqEnv.setRunLocale(runLocale);
		}
		// MDDataSource reads credentials such as username and password by their XML names, so it
		// gets the unmapped parameter map.
		IDataSource dataSource = new MDDataSource(dsName, params.get(PROVIDER_TYPE), params, connStr, metadataProps);
		queryArgs = MetadataQueryArguments.buildArguments(dataSource, reqEnv.getExecutionEnvironment(), null);
	}

	public void setRequestEnvironment(RequestEnvironment aReqEnv)
	{
		reqEnv = aReqEnv;
	}

	public void reset()
	{
		queryArgs = null;
	}

	/**
	 * Return cube properties
	 * 
	 * @return MetadataQueryArguments
	 */
	public MetadataQueryArguments getQueryArguments()
	{
		return queryArgs;
	}

	/**
	 * Return locale of execution
	 * 
	 * @return locale as String
	 */
	public String getRunLocale()
	{
		return runLocale;
	}

	/**
	 * Decrypt password
	 * 
	 * @param encrypted
	 * @return the decrypted password
	 */
	private String decrypt(String encrypted)
	{
		String decrypted = null;

		// Decodes the base64 text, decrypts the bytes with CryptoProvider and reads them as UTF-8.
		// Any failure in the decryption or charset step is rethrown as an XQERuntimeException.
		byte[] data = base64.decode(0, encrypted);

		try
		{
			data = CryptoProvider.decrypt(data);
			decrypted = new String(data, UTF_8_CHARSET);
		}
		catch (Exception ex)
		{
			throw new XQERuntimeException(XQEMessageKeys.SEC_DecryptionFailure, ex);
		}

		return decrypted;
	}

}
