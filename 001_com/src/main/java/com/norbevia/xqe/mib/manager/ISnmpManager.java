/*
 * Declares an SNMP client. It points at one agent by host, port and timeout, and builds OIDs,
 * variable bindings and binding lists. It sends get, get-next and set requests and walks subtrees.
 * It keeps the error from the latest request so callers can inspect it after a null result.
 */
package com.norbevia.xqe.mib.manager;

public interface ISnmpManager
{
	public void initialize(String host, int port, int timeout);
	
	public ISnmpVarBind createVarBind();
	public ISnmpVarBind createVarBind(String varName);
	public ISnmpVarBind createVarBind(ISnmpOid oid, String value);
	public ISnmpVarBind createVarBind(ISnmpOid oid);
	public ISnmpVarBind createVarBind(ISnmpOid oid, Integer var);

	public ISnmpVarBindList createVarBindList();
	
	public ISnmpOid createOid();
	public ISnmpOid createOid(String varName);
	public ISnmpOid createOid(long[] oidArray);

	public ISnmpVarBindList sendGetRequest(ISnmpVarBindList varBindList);
	public ISnmpVarBindList sendSetRequest(ISnmpVarBindList varBindList);
	public ISnmpVarBindList walkTree(ISnmpOid oid);
	public ISnmpVarBindList walkTree(ISnmpVarBindList resultVarBindList, ISnmpOid endOid);
	public ISnmpVarBindList sendGetNextRequest(ISnmpVarBindList oids);

	public ISnmpError getLastError();
}
