/*
 * Abstracts an SNMP object identifier that can grow by arcs and be compared.
 */
package com.norbevia.xqe.mib.manager;

public interface ISnmpOid {
	public int getLength();

	public void append(long index);

	public int compareTo(ISnmpOid varOid);
	
	public long getOidArc(int i);
}
