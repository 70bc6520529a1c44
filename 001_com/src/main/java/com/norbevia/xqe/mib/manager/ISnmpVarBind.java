/*
 * Pairs an SNMP OID with a value, giving typed and string access and a check that a value is
 * present.
 */
package com.norbevia.xqe.mib.manager;

public interface ISnmpVarBind 
{
	public String getStringValue();
	
	public void setValue(int value);
	
	public ISnmpOid getOid();
	
	public Integer getIntValue();
	
	public boolean isValidValue();
	
	public void setOid(ISnmpOid string);
	
	public void setValue(String string);
	
	public Object getValue();
	
	public void setValue(Object object);
	
	public String getValueStatusLegend();
}
