/*
 * Keeps variable bindings in insertion order in a Vector. The metadata is used only to resolve
 * names when bindings are added by string.
 */
package com.norbevia.xqe.mib.manager.tivoli;

import com.norbevia.xqe.mib.manager.ISnmpOid;
import com.norbevia.xqe.mib.manager.ISnmpVarBind;
import com.norbevia.xqe.mib.manager.ISnmpVarBindList;
import com.syrerio.snmp.metadata.MibMetadata;

import java.util.Vector;

public class TivoliSnmpVarBindList implements ISnmpVarBindList 
{
	private MibMetadata meta;
	private Vector<ISnmpVarBind> list;
	
	public TivoliSnmpVarBindList(MibMetadata m) 
	{
		meta = m;
		list = new Vector<ISnmpVarBind>();
	}

	public void addVarBind(ISnmpVarBind var) 
	{
		list.add(var);
	}

	public void addVarBind(String var) 
	{
		TivoliSnmpVarBind vb = new TivoliSnmpVarBind(meta, var);
		list.add(vb);
	}

	public void addVarBind(String[] vars) 
	{
		for (int i = 0; i < vars.length; i++)
			addVarBind(vars[i]);
	}

	public ISnmpVarBind get(int index) 
	{
		return list.get(index);
	}

	/**
	 * Linear search that returns the index of the first binding whose OID compares equal, or -1
	 * when none match or the list is empty.
	 */
	public int indexOfOid(ISnmpOid oid) 
	{
		for (int i = 0; i < list.size(); i++) 
		{
			ISnmpVarBind var = list.get(i);
			if (oid.compareTo(var.getOid()) == 0)
				return i;
		}
		
		return -1;
	}

	public boolean isEmpty() 
	{
		return list.isEmpty();
	}

	public int size() 
	{
		return list.size();
	}

	public void clear()
	{
		list.clear();
	}

	public void addVarBindList(ISnmpVarBindList vars) 
	{
		// The argument must be a TivoliSnmpVarBindList. Its bindings are appended by reference, so
		// both lists then share the same binding objects.
		list.addAll(((TivoliSnmpVarBindList)vars).list);
	}
	
}
