package com.norbevia.xqe.conn.bapi;

/**
 * JBapiConnectAttribs is a class to hold connection data attributes
 * 
 * @see JBapiConnect#getConnectAttribs()
 * 
 *
 */

public class JBapiConnectAttribs {

	/**
	 * Only these two fields start out as empty strings; the rest stay null until the native call
	 * fills them in.
	 */
	public String 	sapDest = "";		
	public String 	sapHost = "";		
	public String 	sapSysNumber;	
	public String 	sapSysID;		
	public String 	sapClient;		
	public String 	sapUser;		
	public String 	sapLang;	
	public String   sapCodepage;
	public String 	sapRel;			
	public String 	sapKernel;		
	
}
