/*
 * A data source signon exposing its kind, name, search path and XML form; subinterfaces add the
 * secrets.
 */
package com.norbevia.xqe.data.model;

import org.dom4j.Element;

public interface IDataSourceConnectionSignon 
{
	public enum SignonType
	{
		USERNAME_PASSWORD, TICKET, CUBE_PASSWORD, USER_CLASSID, COMBINED, CAMCRYPTO, JAASSUBJECT, OIDC, APITOKEN;
	}
	
	SignonType getType();
	String getName();
	String getSearchPath();
	Element asXML();
	
}
