/*
 * Holds one BOR introspector in a final field so a SAPClient can cache it.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

public class SAPBORWrapper
{
	public final SAPBORIntrospector borIntrospector;

	protected SAPBORWrapper(SAPBORIntrospector obj)
	{
		this.borIntrospector = obj;
	}
}
