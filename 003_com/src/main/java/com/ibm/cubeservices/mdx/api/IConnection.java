/*
 * Declares a client connection: it hands out its catalog and statements, reports the data source,
 * client and server locales, server version, session id and user, reads, sets and unsets named
 * server configuration values, and lists server functions and the calculated members and named
 * sets held for the session on a given cube. Locale and option settings follow the same form as
 * catalogs and statements.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.FunctionInfo;
import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import java.util.Locale;

/**
 * A connection to a cube server (binary protocol or XMLA).
 */
public interface IConnection {

	public void close() throws MDXException;
	public ICatalog getCatalog() throws MDXException;
	public IStatement getStatement() throws MDXException;
	public IDataSource getDataSource() throws MDXException;
	public Locale getClientLocale() throws MDXException;
	public String getDataSourceProductIdentifier() throws MDXException;
	public String getServerConfig(String oName) throws MDXException;
	public FunctionInfo[] getServerFunctions() throws MDXException;
	public Locale getServerLocale() throws MDXException;
	public String getServerVersion() throws MDXException;
	public String getSessionId();
	public ICalcMember[] getSessionScopedCalcMembers(ICube cube) throws MDXException;
	public INamedSet[] getSessionScopedNamedSets(ICube cube) throws MDXException;
	public String getUserName() throws MDXException;
	public void setServerConfig(String oName, String oVal) throws MDXException;
	public void unsetServerConfig(String oName) throws MDXException;
	public Locale[] getLocale();
	public String getOption(String oName);
	public void setLocale(Locale[] locales);
	public void setOption(String oName, String oValue);
}
