package com.norbevia.xqe.data.model;

import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.exception.XQESOAPFaultException;

import java.util.List;

import org.dom4j.Element;

/**
 * A connection within a data source: connection string, signon, command blocks and named
 * parameters.
 */
public interface IDataSourceConnection 
{
	public static final String CONNECTION_STRING = "connectionString";
	
	/**
	 * This method returns the connection string associated with this IDataSourceConnection.
	 */
	String getConnectionString();

	/**
	 * This reassembles the connectionString from its components - unless it is wrapped in a password expression
	 * which requires the username/password to be decrypted first.
	 * 
	 * @param signonToDecrypt - the IDataSourceConnectionSignon whose password needs to be decrypted
	 * @return a String representing the actual connection string, or null if it is not safe to return (wrapped in a password expression)
	 */
	String getConnectionString(IDataSourceConnectionSignon signonToDecrypt);
	
	/**
	 * Callers building faults call invalidateResolvedSignon after this so no credential stays
	 * cached.
	 */
	IDataSourceConnectionSignon getSignon() throws DataSourceException, XQESOAPFaultException;
	
	 /**
	   * Returns whether getSignon() has been called on this connection
	   */
	public boolean hasResolvedSignon();
	
	 /**
		   * Invalidate any cached credential on the connection
		   * 
		   */
	public void invalidateResolvedSignon();
	
	/**
	 * Returns the command blocks of the requested command type.
	 */
	List<IDataSourceConnectionCommandBlock> getCommandBlock(Commands cmdType) throws DataSourceException;

	/**
	 * Parameters are stored and read back by key name.
	 */
	public void setConnectionParameter(String key, Object connectionParameter);
	public Object getConnectionParameter(String keyName);
	public String getName();
	public String getIsolationLevel();
	public String getApiToken();
        public String getSearchPath();
        public String getNamespace();
        public String getUserGroups();
        public void setUserGroups(String userGroups);
	public Element asXML();
	
	public boolean isModelConnection();

	public String getEncryptedSignon();

	public String getDBUserNameFromConnectionElementOrCredential();
}
