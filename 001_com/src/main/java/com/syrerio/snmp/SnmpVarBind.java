/*
 * Holds one variable binding as an OID and an optional Serializable value. getOID/get_oid and
 * getVar/get_value are paired accessors that read the same two fields. toString prints the pair as
 * "oid=value".
 */
package com.syrerio.snmp;

import com.syrerio.snmp.data.OID;

import java.io.Serializable;

/**
 * One variable binding of a PDU: an OID and its value (null for a request).
 */
public class SnmpVarBind implements Serializable
{
    private static final long serialVersionUID = 1L;

    private OID oid;
    private Serializable value;

    public SnmpVarBind()
    {
    }

    public SnmpVarBind(OID oid)
    {
        this.oid = oid;
    }

    public SnmpVarBind(OID oid, Serializable value)
    {
        this.oid = oid;
        this.value = value;
    }

    public OID getOID()
    {
        return oid;
    }

    public OID get_oid()
    {
        return oid;
    }

    public void set_oid(OID oid)
    {
        this.oid = oid;
    }

    public Object getVar()
    {
        return value;
    }

    public Serializable get_value()
    {
        return value;
    }

    public void set_value(Serializable value)
    {
        this.value = value;
    }

    public String get_printable_oid()
    {
        // A missing OID prints as empty text, so a binding built with the no-argument constructor
        // prints as "=null".
        return oid == null ? "" : oid.toString();
    }

    public String toString()
    {
        return get_printable_oid() + "=" + value;
    }
}
