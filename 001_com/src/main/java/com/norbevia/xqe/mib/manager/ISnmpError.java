/*
 * Exposes an SNMP error's failing OID, numeric status and status text.
 */
package com.norbevia.xqe.mib.manager;

public interface ISnmpError 
{
	public ISnmpOid getErrorOid();
	public int getErrorStatus();
	public String getErrorString();
}
