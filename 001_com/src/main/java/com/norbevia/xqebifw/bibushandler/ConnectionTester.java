/*
 * Tests a data source connection that is described in an XML document, for two request shapes.
 * testDataSourceConnection reads the connection string text and an encrypted credentials blob, can
 * obtain credentials for a namespace or log on to one for the duration of the test, restores the
 * request envelope afterwards, and returns the provider's messages. testConnection reads value
 * attributes from a connection element and discards the provider's result. Both end in the
 * twelve-argument doTestConnection. That method resolves the provider from the PROVIDER_TYPE entry
 * of the parsed connection string, wraps the signon details in a throwaway connection and data
 * source, and calls the provider's testConnection.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnection;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionSignon;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.security.EncryptedObject;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.reference.IResourceHolder;
import com.norbevia.xqebifw.bibushandler.content.GenCredCommand;
import com.norbevia.xqebifw.bibushandler.content.LogonCommand;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The ConnectionTester provides services for testing connections. This is independent of the actual mechanism (BIBus Pipeline or Web Service, so has a
 * Document rather than RequestAdapter)
 * 
 * 
 */
public final class ConnectionTester {
	/**
	 * When INFO is on, each entry point logs the entire request document and the connection string
	 * before testing.
	 */
	private static final XQELogger ENGINE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryEngine", LogLevel.INFO);

	/**
	 * Test a datasource connection, using the provided Document. Unlike testConnection(), this uses Credentials, rather than encrypted strings.
	 * 
	 * @param requestDocument
	 *            The input document.
	 * @throws XQEException
	 *             If anything goes wrong.
	 */
	public static List<XQEMessage> testDataSourceConnection(Document requestDocument, RequestEnvironment reqEnv) throws XQEException {

		List<XQEMessage> databaseConnectionInfo = null;
		if (ENGINE_LOGGER.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Test data source connection for request document: ").append(requestDocument.asXML());
			ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
		}

		String connectionString = null;
		// The connection string is the element's text here, unlike testConnection, which reads a
		// value attribute.
		Element domConnString = requestDocument.getRootElement().element("connectionString");
		if (domConnString == null) {
			throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidTestConnectionRequest);
		}
		connectionString = domConnString.getText();

		// A '#' marks the string for macro expansion, which requires an execution environment on
		// the current thread to build a planning environment from.
		if (connectionString.indexOf("#") >= 0) {
			ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
			PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(env.getRequestEnvironment());
			MacroExpander expander = new MacroExpander();
			connectionString = expander.expand(null, planEnv, connectionString);
		}

		Element domCredentials = requestDocument.getRootElement().element("credentials");
		if (domCredentials == null) {
			throw new XQERuntimeException(XQEMessageKeys.XML_MissingXMLElement, "credentials");
		}
		// The credentials element is required even when an apiToken element is present, because
		// its text is read before the apiToken check replaces it.
		String encryptedXML = domCredentials.getText();

		Element domApiToken = requestDocument.getRootElement().element("apiToken");
		if (domApiToken != null) {
			encryptedXML = domApiToken.getText();
		}

		DataSourceConnection.Credentials cred = DataSourceConnection.retrieveCredentials(encryptedXML);
		JCAMImpersonator.DelegatedCredential credential = null;
		IResourceHolder<? extends ICryptoHandle> cryptoHandle = null;
		String nameSpace = cred.getNameSpace();
		// A namespace with no username means credentials are generated from the caller's passport.
		// An encrypted result is decoded with that namespace; otherwise a delegated credential and
		// crypto handle are passed to the provider instead.
		if (nameSpace != null && cred.getUsername() == null) {
			CAMPassport camPassport = new CAMPassport();
			camPassport.setId(reqEnv.getCAMPassport());
			GenCredCommand credRetriever = new GenCredCommand(nameSpace, camPassport, connectionString, reqEnv.getProductLocale());
			String encryptedVal = credRetriever.getEncryptedCredentials();
			if (encryptedVal != null) {
				cred = DataSourceConnection.retrieveCredentials(encryptedVal, nameSpace);
			} else {
				credential = credRetriever.getDelegatedCredential();
				cryptoHandle = credRetriever.getCryptoHandle(); // this must not be closed!
			}
		}
		LogonCommand cmd = null;
		// The original envelope is saved because logonToNamespace may swap in the logon envelope;
		// the finally block puts the saved one back.
		BIBusEnvelope envelope = reqEnv.getRequestEnvelope();
		try {
			// Logon happens only when both a namespace and a username are present, and the finally
			// block logs off even if the test throws.
			if (cred != null && cred.getNameSpace() != null && cred.getUsername() != null) {
				cmd = logonToNamespace(reqEnv, cred);
			}
			databaseConnectionInfo = doTestConnection(reqEnv, connectionString, cred, credential, cryptoHandle);
			
		} finally {
			if (cmd != null) {
				cmd.logoff();
			}
			reqEnv.resetBIBusEnvelope(envelope);
		}
		return databaseConnectionInfo;
	}

	/**
	 * Test the provided connection, using the provided Document.
	 * 
	 * @param requestDocument
	 *            The input document.
	 * @throws XQEException
	 *             If anything goes wrong.
	 */
	public static void testConnection(Document requestDocument, RequestEnvironment reqEnv) throws XQEException {

		if (ENGINE_LOGGER.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Test connection for request document: ").append(requestDocument.asXML());
			ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
		}

		String connectionString = null;
		String username = null;
		EncryptedObject<String> password = null;
		EncryptedObject<String> cubePassword = null;
		String namespace = null;

		Element connNode = requestDocument.getRootElement().element("connection");
		if (connNode == null) {
			throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidTestConnectionRequest);
		}
		// Accepts either connection/connectionString or connection/connection/connectionString;
		// the inner element wins when present.
		Element nestedConnElement = connNode.element("connection");
		if (nestedConnElement != null) {
			connNode = nestedConnElement;
		}

		Node connStrNode = connNode.element("connectionString");
		if (connStrNode == null) {
			throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidTestConnectionRequest);
		}
		// The value attribute may be absent, leaving the connection string null for the parser.
		connectionString = ((Element) connStrNode).attributeValue("value");

		Node usernameNode = connNode.element("username");
		if (usernameNode != null) {
			username = ((Element) usernameNode).attributeValue("value");
		}

		Node passwordNode = connNode.element("password");
		if (passwordNode != null) {
			// The attribute text is wrapped without being decrypted here; decryption is left to
			// whoever uses the signon.
			password = new EncryptedObject<String>(((Element) passwordNode).attributeValue("value"));
		}

		Node cubePasswordNode = connNode.element("cubePassword");
		if (cubePasswordNode != null) {
			cubePassword = new EncryptedObject<String>(((Element) cubePasswordNode).attributeValue("value"));
		}

		Node namespaceNode = connNode.element("namespace");
		if (namespaceNode != null) {
			namespace = ((Element) namespaceNode).attributeValue("value");
		}

		// Only plain username, password, cube password and namespace are supported on this path;
		// delegated credentials, crypto handle, tokens and keys are all null.
		doTestConnection(reqEnv, connectionString, username, password, cubePassword, namespace, null, null, null, null, null, null);
	}

	private static List<XQEMessage> doTestConnection(RequestEnvironment reqEnv, String connectionString, String username, IEncryptedObject<String> password,
			IEncryptedObject<String> cubePassword, String namespace, JCAMImpersonator.DelegatedCredential credential, IResourceHolder<? extends ICryptoHandle> cryptoHandle, IEncryptedObject<String> oidcIdToken, IEncryptedObject<String> oidcAccessToken, IEncryptedObject<String> authKey, IEncryptedObject<String> secretKey )
			throws XQERuntimeException {

		if (ENGINE_LOGGER.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Test connection string: ").append(connectionString);
			ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
		}
		// The connection string is parsed into a map with an empty set as the second argument, and
		// the provider code is taken from its PROVIDER_TYPE key.
		Map<String, String> connectionParams = ConnectionStringParser.parse(connectionString, new HashSet<String>());
		String providerCode = connectionParams.get("PROVIDER_TYPE");
		IDataProvider provider = ProviderManager.getInstance().getProvider(providerCode);
		// An unknown or missing provider code fails with DataProviderNotFound, naming the code
		// (possibly null).
		if (provider == null) {
			throw new XQERuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, providerCode);
		}

		// The signon, connection and data source exist only for this test, under the fixed names
		// TestSignon and TestDataSource with an empty property map.
		IDataSourceConnectionSignon signon = DataSourceConnectionSignon.createSignon(providerCode, "TestSignon", null, username, password, null, null,
				cubePassword, null, cryptoHandle, connectionString, credential, oidcIdToken, oidcAccessToken, authKey, secretKey);
		IDataSourceConnection connection = new SimpleDataSourceConnection(connectionString, signon, namespace);
		IDataSource dataSource = new SimpleDataSource("TestDataSource", providerCode, connection, new HashMap<String, Object>());
		ConnectionTestQueryArguments queryArguments = new ConnectionTestQueryArguments(dataSource, reqEnv.getExecutionEnvironment());

		return provider.testConnection(queryArguments);

	}
	
	/**
	 * Spreads the fields of a Credentials object into the general overload; cred must be non-null
	 * here.
	 */
	private static List<XQEMessage> doTestConnection(RequestEnvironment reqEnv, String connectionString, DataSourceConnection.Credentials cred, JCAMImpersonator.DelegatedCredential credential, IResourceHolder<? extends ICryptoHandle> cryptoHandle)
			throws XQERuntimeException {

		return doTestConnection(reqEnv, connectionString, cred.getUsername(), cred.getPassword(), cred.getCubePassword(), cred.getNameSpace(), 
				credential, cryptoHandle, cred.getIdToken(), cred.getAccessToken(), cred.getAuthKey(), cred.getSecretKey());
	}

	/**
	 * Decrypts the password if one is set and logs on. If the logon produced an envelope, it
	 * installs that envelope on the request environment so the test runs under it, and returns the
	 * command so the caller can log off.
	 */
	private static LogonCommand logonToNamespace(RequestEnvironment reqEnv, DataSourceConnection.Credentials cred) {
		String decryptedPwd = null;
		if (cred.getPassword() != null) {
			decryptedPwd = cred.getPassword().decrypt();
		}
		LogonCommand cmd = new LogonCommand(cred.getNameSpace(), cred.getUsername(), decryptedPwd);
		cmd.logon();
		BIBusEnvelope envelope = cmd.getEnvelope();
		if (envelope != null) {
			reqEnv.resetBIBusEnvelope(envelope);
		}
		return cmd;
	}
}
