package com.syrerio.snmp;

import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;

import java.io.Serializable;
import java.util.Vector;

/**
 * An SNMPv1 request or response PDU with the community it travels under.
 * operation: 0 get, 1 get-next, 2 response, 3 set.
 */
public class SnmpPDU implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int GET = 0;
    public static final int GETNEXT = 1;
    public static final int RESPONSE = 2;
    public static final int SET = 3;

    /** SNMP protocol version field; 0 is SNMPv1. */
    public int version = 0;

    public OctetString communityString;

    public int operation;

    public int requestId;

    public int errorStatus;

    /** One-based index of the varbind in error, 0 for none. */
    public int errorIndex;

    private Vector varBinds = new Vector();

    private static final String[] ERROR_NAMES = {
        "noError", "tooBig", "noSuchName", "badValue", "readOnly", "genErr", "noAccess",
        "wrongType", "wrongLength", "wrongEncoding", "wrongValue", "noCreation",
        "inconsistentValue", "resourceUnavailable", "commitFailed", "undoFailed",
        "authorizationError", "notWritable", "inconsistentName" };

    public void set_request_id(int id)
    {
        requestId = id;
    }

    public int get_request_id()
    {
        return requestId;
    }

    public int get_error_status()
    {
        return errorStatus;
    }

    public int get_error_index()
    {
        return errorIndex;
    }

    /**
     * Name of the error status, e.g. "noSuchName"; "timeout" when no response came.
     */
    public String getErrorStatusString()
    {
        // Codes 0 to 18 have names in the table, the SNMPv2 codes included.
        if (errorStatus >= 0 && errorStatus < ERROR_NAMES.length)
            return ERROR_NAMES[errorStatus];
        // 102 lies outside the table, so it is checked only after the table lookup.
        if (errorStatus == SnmpAPI.SNMP_ERR_TIMEOUT)
            return "timeout";
        return "error " + errorStatus;
    }

    public int varBindListSize()
    {
        return varBinds.size();
    }

    /**
     * Returns the varbind at the index, or null if there is none.
     */
    public SnmpVarBind varBindAt(int index)
    {
        // An index out of range gives null, while removeVarBindAt throws for one.
        if (index < 0 || index >= varBinds.size())
            return null;
        return (SnmpVarBind) varBinds.get(index);
    }

    public void addVarBind(SnmpVarBind varBind)
    {
        varBinds.add(varBind);
    }

    /**
     * Adds a varbind with the OID and no value, as in a get request.
     */
    public void addVarBind(OID oid)
    {
        varBinds.add(new SnmpVarBind(oid));
    }

    public void removeVarBindAt(int index)
    {
        varBinds.remove(index);
    }

    public void insertVarBindAt(String oid, Serializable value, int index)
    {
        // Parses the OID from its text; the index may run from 0 to the current size.
        varBinds.add(index, new SnmpVarBind(new OID(oid), value));
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("PDU[op=").append(operation).append(" id=").append(requestId);
        // A null community prints as empty.
        sb.append(" community=").append(communityString == null ? "" : communityString.toDisplayString());
        sb.append(" error=").append(getErrorStatusString()).append('/').append(errorIndex);
        sb.append(" varbinds=").append(varBinds).append(']');
        return sb.toString();
    }
}
