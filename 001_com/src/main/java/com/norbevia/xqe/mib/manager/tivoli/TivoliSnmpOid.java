/*
 * Wraps a library OID as an ISnmpOid. The no-arg form starts with a null OID that append builds
 * arc by arc, while the other methods need a non-null OID and delegate to it.
 */
package com.norbevia.xqe.mib.manager.tivoli;

import com.norbevia.xqe.mib.manager.ISnmpOid;
import com.syrerio.snmp.data.OID;

public class TivoliSnmpOid implements ISnmpOid 
{
	OID oid;

	public TivoliSnmpOid(OID oid) 
	{
		this.oid = oid;
	}
	
	public TivoliSnmpOid() 
	{
		oid = null;
	}

	public void append(long index) 
	{
		if (oid == null)
		{
			long[] indexArray = new long[1];
			indexArray[0] = index;
			oid = new OID(indexArray);
		}
		else
			oid = oid.concatenate(index);
	}

	public int compareTo(ISnmpOid varOid) 
	{
		return oid.compareTo(((TivoliSnmpOid)varOid).oid);
	}

	public int getLength() 
	{
		return oid.getBERlength();
	}
	
	public long getOidArc(int i)
	{
		// Reads the raw arc array directly, so i must be below the number of arcs.
		return oid.value[i];
	}

    public String toString()
    {
        return oid.toString();
    }
	
}
