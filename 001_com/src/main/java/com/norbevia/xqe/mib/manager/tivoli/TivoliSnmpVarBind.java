/*
 * Wraps an SnmpVarBind together with the MIB metadata. The metadata resolves names to OIDs at
 * construction and picks the value type whenever a value is set. Reads return the stored library
 * value in raw, string or integer form.
 */
package com.norbevia.xqe.mib.manager.tivoli;

import com.norbevia.xqe.mib.manager.ISnmpOid;
import com.norbevia.xqe.mib.manager.ISnmpVarBind;
import com.syrerio.snmp.SnmpVarBind;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibObject;
import com.syrerio.virtagent.common.MibTranslator;

import java.io.Serializable;

public class TivoliSnmpVarBind implements ISnmpVarBind 
{
	SnmpVarBind		var;
	MibMetadata		meta;
	
	public TivoliSnmpVarBind(MibMetadata m) 
	{
		var = new SnmpVarBind();
		meta = m;
	}
	
	public TivoliSnmpVarBind(MibMetadata m, SnmpVarBind vb)
	{
		meta = m;
		var = vb;
	}

	public TivoliSnmpVarBind(MibMetadata m, String varName) 
	{
		meta = m;
		var = new SnmpVarBind(MibTranslator.getOidFromName(meta, varName));
	}

	public TivoliSnmpVarBind(MibMetadata m, ISnmpOid oid)
	{
		meta = m;
		var = new SnmpVarBind(((TivoliSnmpOid)oid).oid);
	}
	
	public Integer getIntValue() 
	{
		// Parses the value's string form, so a non-numeric value throws NumberFormatException.
		return new Integer(Integer.parseInt(var.get_value().toString()));
	}

	public ISnmpOid getOid() 
	{
		return new TivoliSnmpOid(var.get_oid());
	}

	public String getStringValue() 
	{
		Object value = var.get_value();
		
		String stringValue;
		// Octet strings are read through toDisplayString instead of their plain toString.
		if (value instanceof OctetString)
			stringValue = ((OctetString)value).toDisplayString();
		else
			stringValue = value.toString();
		
		return stringValue;
	}

	public Object getValue() 
	{
		return var.get_value();
	}

	public String getValueStatusLegend() 
	{
		return null;
	}

	public boolean isValidValue() 
	{
		if (var.get_value() != null)
			return true;
		else
			return false;
	}

	public void setOid(ISnmpOid oid) 
	{
		var.set_oid(((TivoliSnmpOid)oid).oid);
	}

	public void setValue(int value) 
	{
		setValue(new Integer(value));
	}
	
	public void setValue(String value) 
	{
		setValue((Object)value);
	}

	/**
	 * All setters end here. The binding's OID must already be set and known to the metadata,
	 * because its MIB object type decides how value.toString() is converted before it is stored.
	 * Example: setValue(5) boxes 5, and the binding stores whatever strToValue makes of "5" for
	 * that OID's type.
	 */
	public void setValue(Object value) 
	{
		MibObject obj = MibTranslator.getMibObject(meta, var.get_oid().toString());
		var.set_value((Serializable) MibTranslator.strToValue(obj.type.getTypeEnum(), value.toString()));
	}
	
}
