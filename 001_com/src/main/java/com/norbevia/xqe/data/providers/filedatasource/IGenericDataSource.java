/*
 * Declares the read side of a data source defined by a connection string: its provider type, the
 * raw string, credentials and named connection settings, plus SSL and dimensionality flags, access
 * to a metadata connection and a disconnect step; GenericDataSource implements it.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.security.IEncryptedObject;

public interface IGenericDataSource extends IDataSource {

	String getProviderType();

	String getConnStr();

	String getUserName();

	IEncryptedObject<String> getPassword();

	String getCubeName();

	String getCatalogName();

	String getWinDataSource();

	String getUnixDataSource();

	String getServerType();

	String getSystemNumber();

	String getSystemID();

	String getLogonGroup();

	String getCodePage();

	String getRouterString();

	String getDest();

	String getClient();

	public String getServerName();

	// TM1 properties
	public String getTM1AdminHost();

	public String getTM1ServerName();

	// TM1 REST parameters
	public String getTM1Protocol();
	public String getTM1ServerPort();


	String getLCID();

	String getUserClassIds();

	boolean useSSL();

	boolean isMultidimensional();

	/**
	 * GenericDataSource narrows the return type to NativeMetadataConnection.
	 */
	MetadataConnection getMetadataConnection();

	void disconnect();
}
