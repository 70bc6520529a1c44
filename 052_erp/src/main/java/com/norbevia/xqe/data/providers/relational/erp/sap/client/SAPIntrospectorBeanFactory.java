/*
 * Hands out four kinds of introspector bean. Each getter builds a new bean on every call around
 * the one SAPClient given to the constructor, so all beans from a factory share that client.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

public class SAPIntrospectorBeanFactory 
{
	protected final SAPClient sapclient;

	public SAPIntrospectorBeanFactory(SAPClient sapclient) 
	{
		this.sapclient = sapclient;
	}
	
	public SAPABAPQueryIntrospectorBean getSAPABAPQueryIntrospectorBean()
	{
		return new SAPABAPQueryIntrospectorBean(sapclient);
	}
	
	public SAPBAPIIntrospectorBean getSAPBAPIIntrospectorBean()
	{
		SAPBAPIIntrospectorBean bean = new SAPBAPIIntrospectorBean(sapclient);
		return bean; 
	}
	
	public SAPRFCIntrpspectorBean getSAPRFCIntrpspectorBean()
	{
		return new SAPRFCIntrpspectorBean(sapclient); 
	}
	
	public SAPTableIntrospectorBean getSAPTableIntrospectorBean()
	{
		return new SAPTableIntrospectorBean(sapclient); 
	}
}
