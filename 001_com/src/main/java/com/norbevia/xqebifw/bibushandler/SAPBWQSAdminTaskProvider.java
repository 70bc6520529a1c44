/*
 * Task provider marked with the SAPBW type; all behavior is inherited from
 * LOLAPQSAdminTaskProvider.
 */
package com.norbevia.xqebifw.bibushandler;

import org.dom4j.Element;

public class SAPBWQSAdminTaskProvider extends LOLAPQSAdminTaskProvider {
	
	public static final String PROVIDER_TYPE = "SAPBW";

	public SAPBWQSAdminTaskProvider(Element options){
		super( options );
	}

}
