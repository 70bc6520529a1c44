/*
 * Declares an empty class whose only member is a package-private no-argument constructor.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

public class SAPAvailable{
	
	SAPAvailable(){
	}
}
