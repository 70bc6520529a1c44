/*
 * Represents one data source built from a connection string, either by create from a raw string
 * plus user name and password, or by load from an XML element. Both factories run ConnStrParser on
 * the string, then wrap the string and a signon in a SimpleDataSourceConnection held by the
 * instance. Most getters look up a ConnStrParser key in the metadata properties map; load fills
 * that map from the parsed properties, while create passes an empty map, so on a created instance
 * those getters return null.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionSignon;
import com.norbevia.xqe.bibushandler.datasource.UsernamePasswordSignon;
import com.norbevia.xqe.data.model.AbstractDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metadata.provider.nativeodp.NativeMetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.security.EncryptedObject;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.util.GeneratedUserID;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class GenericDataSource extends AbstractDataSource implements IGenericDataSource {

	private static final String EMPTY_STRING = "";

	private static final String STR_YES = "yes";

	private static final String ELEM_NULL = "elem == null";

	/**
	 * username, password, userClassIds and dataSourceConnection are set only by create and load;
	 * an instance made with the constructor alone keeps them null, and then getConnStr and
	 * toString throw NullPointerException.
	 */
	private String username;

	private IEncryptedObject<String> password;

	private String userClassIds;

	private IEncryptedObject<String> cubePassword = null;

	private IDataSourceConnection dataSourceConnection;

	public GenericDataSource(String theName, String theType, Map<String, Object> theMetadataProperties) {
		super(theName, theType, theMetadataProperties);
	}

	@Override
	public IDataSourceConnection getDataSourceConnection() {
		return dataSourceConnection;
	}

	@Override
	public Element asXML() {

		// The element stores name and type in value attributes and writes an empty searchPath;
		// load reads element text instead and needs connectionString, username and password
		// children, so this output is not load's input.
		Element dataSourceElement = DocumentHelper.createElement("dataSource");
		Element nameElement = dataSourceElement.addElement(ConnStrParser.STR_NAME);
		nameElement.addAttribute(ConnStrParser.STR_VALUE, getName());
		Element typeElement = dataSourceElement.addElement("type");
		typeElement.addAttribute("value", getType());
		Element connectionElement = dataSourceElement.addElement(ConnStrParser.STR_CONNECTION);
		nameElement = connectionElement.addElement(ConnStrParser.STR_NAME);
		nameElement.addAttribute(ConnStrParser.STR_VALUE, ConnStrParser.STR_CONNECTION);
		Element searchPathElement = connectionElement.addElement("searchPath");
		searchPathElement.addAttribute("value", GenericDataSource.EMPTY_STRING);
		return dataSourceElement;
	}

	@Override
	public String getConnStr() {
		return dataSourceConnection.getConnectionString(null);
	}

	@Override
	public String getUserName() {
		return username;
	}

	@Override
	public IEncryptedObject<String> getPassword() {
		return password;
	}

	@Override
	public String getCubeName() {
		// Reads upper-case CUBE from the parsed properties; load also stores a lower-case 'cube'
		// key, which this getter does not use.
		return (String) getMetadataProperties().get(ConnStrParser.PROP_CUBE);
	}

	@Override
	public String getCatalogName() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_CATALOG);
	}

	@Override
	public String getWinDataSource() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_WIN_PATH);
	}

	@Override
	public String getServerType() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_SERVER_TYPE);
	}

	@Override
	public String getSystemNumber() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_SYSTEM_NR);
	}

	@Override
	public String getSystemID() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_SYSTEM_ID);
	}

	@Override
	public String getLogonGroup() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_LOGON_GRP);
	}

	@Override
	public String getCodePage() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_CODE_PG);
	}

	@Override
	public String getRouterString() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_ROUTER_STR);
	}

	@Override
	public String getDest() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_DEST);
	}

	@Override
	public String getClient() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_CLIENT);
	}

	@Override
	public String getUnixDataSource() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_UNIX_PATH);
	}

	@Override
	public String getServerName() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_SERVER);
	}

	// TM1 methods
	@Override
	public String getTM1AdminHost() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_TM1ADMINHOST);
	}

	@Override
	public String getTM1ServerName() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_TM1SERVERNAME);
	}

	@Override
	public String getTM1Protocol() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_TM1REST_PROTOCOL);
	}

	@Override
	public String getTM1ServerPort() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_TM1REST_SERVERPORT);
	}

	@Override
	public String getLCID() {
		return (String) getMetadataProperties().get(ConnStrParser.PROP_LOCALE);
	}

	@Override
	public String getUserClassIds() {
		return userClassIds;
	}

	public IEncryptedObject<String> getCubePassword() {
		return cubePassword;
	}

	@Override
	public boolean useSSL() {

		// Exact, case-sensitive match: SSL=yes gives true, while YES, a missing key or any other
		// value gives false.
		return STR_YES.equals(getMetadataProperties().get(ConnStrParser.PROP_SSL));
	}

	@Override
	public boolean isMultidimensional() {
		return !isRelational();
	}

	@Override
	public String getProviderType() {
		return getType();
	}

	@Override
	public NativeMetadataConnection getMetadataConnection() {

		// An ExecutionEnvironment must be bound to the current context before this call, or it
		// fails with an internal-error runtime exception instead of reaching MetadataService.
		ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
		if (null == env) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
		}
		return MetadataService.getInstance().getNativeConnection(this, env);
	}

	@Override
	public void disconnect() {
	}

	public static GenericDataSource create(String name, String connectionString, String username, String password)
	        throws ConnectionStringParserException {
		// Placeholder texts are replaced, not appended: for 'a;LOCAL;T;UID=%s;PWD=%s' with user
		// 'bob' and password 'pw' the string becomes 'a;LOCAL;T;UID=bob;PWD=pw'. A null username
		// or password turns into the text 'null' by string concatenation, and a null
		// connectionString throws NullPointerException here before the parser's own null check.
		connectionString = connectionString.replace(ConnStrParser.STR_UID_REP, ConnStrParser.STR_UID_EQ + username);
		connectionString = connectionString.replace(ConnStrParser.STR_PWD_REP, ConnStrParser.STR_PWD_EQ + password);

		ConnStrParser connStrParser = new ConnStrParser();
		// Parsed to validate the string and get the type; the parsed properties are not kept,
		// since the instance gets a new empty map.
		connStrParser.parse(connectionString);

		GenericDataSource dataSource = new GenericDataSource(name, connStrParser.getDataSourceType(), new HashMap<String, Object>());
		dataSource.dataSourceConnection = new SimpleDataSourceConnection(connectionString, new UsernamePasswordSignon(username, new EncryptedObject(password)));
		dataSource.username = username;
		dataSource.password = new EncryptedObject<String>(password);

		return dataSource;
	}

	public static GenericDataSource load(Element dataSourceElem) throws ConnectionStringParserException {

		// The name, connectionString, username and password children are required, and each
		// missing one throws the same internal error with text 'elem == null'; connectionString is
		// parsed before username and password are looked up, so a bad string fails first with
		// ConnectionStringParserException.
		Element elem = dataSourceElem.element(ConnStrParser.STR_NAME);
		if (elem == null) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ELEM_NULL);
		}
		String dataSourceName = elem.getText();

		elem = dataSourceElem.element("connectionString");
		if (elem == null) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ELEM_NULL);
		}
		String connectionString = elem.getText();

		ConnStrParser connStrParser = new ConnStrParser();
		connStrParser.parse(connectionString);
		// A sorted copy, so the parser's map is not shared; the extra lower-case catalog and cube
		// keys hold the empty string when the string has no CATALOG or CUBE.
		Map<String, Object> props = new TreeMap<>(connStrParser.getProperties());
		props.put("catalog", connStrParser.getProperty(ConnStrParser.PROP_CATALOG));
		props.put("cube", connStrParser.getProperty(ConnStrParser.PROP_CUBE));

		elem = dataSourceElem.element("username");
		if (elem == null) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ELEM_NULL);
		}
		String username = elem.getText();

		elem = dataSourceElem.element("password");
		if (elem == null) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ELEM_NULL);
		}
		IEncryptedObject<String> password = new EncryptedObject<String>(elem.getText());

		String userClassIds = null;
		// Optional children: a missing element and one with empty text both leave the value null,
		// and the same rule holds for cubePassword and the SSO ticket below.
		elem = dataSourceElem.element(ConnStrParser.STR_USERCLASSIDS);
		if (elem != null) {
			String temp = elem.getText();
			if (temp != null && !GenericDataSource.EMPTY_STRING.equals(temp)) {
				userClassIds = elem.getText();
			}
		}

		IEncryptedObject<String> cubePassword = null;
		elem = dataSourceElem.element(ConnStrParser.STR_CUBEPWD);
		if (elem != null) {
			String temp = elem.getText();
			if (temp != null && !GenericDataSource.EMPTY_STRING.equals(temp)) {
				cubePassword = new EncryptedObject<String>(temp);
			}
		}

		String ssoTicket = null;

		elem = dataSourceElem.element(ConnStrParser.STR_SSOTICKET);
		if (elem != null) {
			String temp = elem.getText();
			if (temp != null && !GenericDataSource.EMPTY_STRING.equals(temp)) {
				ssoTicket = temp;
			}
		}

		String providerType = connStrParser.getDataSourceType();

		// For Essbase without a user name, generate a user id.
		if (DataSourceTypeEnum.isEssbase(providerType)) {
			if (username == null || username.length() == 0) {
				username = GeneratedUserID.generateUserID_UsingTCP_Addr();
			}
		}

		// The provider type, user name, password, SSO ticket, cube password and userClassIds
		// collected above are passed to the signon factory along with a fixed name; the other
		// arguments are null.
		IDataSourceConnectionSignon signon = DataSourceConnectionSignon.createSignon(providerType, "GenericDataSourceSignon",
		        null, username, password, ssoTicket, null, cubePassword, userClassIds, null,
		        null, null, null, null, null, null);

		GenericDataSource dataSource = new GenericDataSource(dataSourceName, providerType, props);
		// The connection keeps the string exactly as read from the element, and the fields below
		// hold the same credentials that went into the signon.
		dataSource.dataSourceConnection = new SimpleDataSourceConnection(connectionString, signon);
		dataSource.username = username;
		dataSource.password = password;
		dataSource.cubePassword = cubePassword;
		dataSource.userClassIds = userClassIds;

		return dataSource;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("GenericDataSource[connection="); //$NON-NLS-1$
		buffer.append(getDataSourceConnection().toString());
		buffer.append(", metadataProps="); //$NON-NLS-1$
		// The password fields parsed from the connection string are masked, so the text can be
		// logged.
		Map<String, Object> props = new HashMap<String, Object>(getMetadataProperties());
		props.replace("PWD", "****"); //$NON-NLS-1$ //$NON-NLS-2$
		props.replace(ConnStrParser.STR_CUBEPWD, "****"); //$NON-NLS-1$
		buffer.append(props.toString());
		buffer.append("]");
		return buffer.toString();
	}

}
