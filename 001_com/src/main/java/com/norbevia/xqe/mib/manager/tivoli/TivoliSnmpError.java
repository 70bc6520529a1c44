/*
 * Wraps a response PDU from the SNMP library as an ISnmpError, reading the status and its text
 * straight from the PDU and finding the failing OID through the PDU's error index.
 */
package com.norbevia.xqe.mib.manager.tivoli;

import com.norbevia.xqe.mib.manager.ISnmpError;
import com.norbevia.xqe.mib.manager.ISnmpOid;
import com.syrerio.snmp.SnmpPDU;
import com.syrerio.snmp.SnmpVarBind;

public class TivoliSnmpError implements ISnmpError 
{
	private SnmpPDU pdu;
	
	public TivoliSnmpError(SnmpPDU errorPdu)
	{
		pdu = errorPdu;
	}
	
	/**
	 * Returns null when the status is zero, when the error index does not point at an existing
	 * binding, or when that binding is null, so an OID is returned only for an error that can be
	 * located.
	 */
	public ISnmpOid getErrorOid() 
	{
		if (pdu.errorStatus == 0)
			return null;

		// make sure the variablebinding contains the error
		if (pdu.get_error_index() < 0 || pdu.get_error_index() >= pdu.varBindListSize())
			return null;

		SnmpVarBind vb = pdu.varBindAt(pdu.get_error_index());
		if (vb == null)
			return null;

		return new TivoliSnmpOid(vb.get_oid());
	}
	
	public int getErrorStatus() 
	{
		return pdu.get_error_status();
	}
	
	public String getErrorString() 
	{
		return pdu.getErrorStatusString();
	}
	
    public String toString() 
    {
        ISnmpOid oid = getErrorOid();

        String string = pdu.getErrorStatusString() + "(" + pdu.get_error_status() + ")";
        if (oid != null)
        	string = string + " OID = " + pdu.varBindAt(pdu.get_error_index()).get_printable_oid();

        return string;
    }
}
