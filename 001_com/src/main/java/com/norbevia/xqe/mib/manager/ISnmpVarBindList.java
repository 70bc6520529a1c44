/*
 * An ordered collection of variable bindings that can be added one at a time, by name, by name
 * array or as a whole list, and searched by OID.
 */
package com.norbevia.xqe.mib.manager;

public interface ISnmpVarBindList {
	public boolean isEmpty();

	public int size();

	public ISnmpVarBind get(int index);

	public void addVarBind(ISnmpVarBind var);

	public void addVarBind(String var);

	public void addVarBind(String[] vars);
	
	public void addVarBindList(ISnmpVarBindList list);

	public int indexOfOid(ISnmpOid varOid);

	public void clear();
}
