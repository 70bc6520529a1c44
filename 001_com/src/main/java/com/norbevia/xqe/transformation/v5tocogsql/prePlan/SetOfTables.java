/*
 * Keeps a set of table names in a TreeSet, so duplicates collapse and iteration follows natural
 * string order; equality, hash and size all come from that set's contents.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class SetOfTables
{
	public boolean equals( Object other )
	{
		if (other instanceof SetOfTables)
			return tables.equals(((SetOfTables) other).tables);
		return false;
	}

	public int hashCode()
	{
		return tables.hashCode();
	}
	
	/**
	 * Returns a new list in sorted order: adding b and then a gives [a, b].
	 */
	List<String> get()
	{
		List<String> qualifiedNames = new ArrayList<String>(); 
		Iterator<String> iter = tables.iterator();
		while (iter.hasNext())
		{
			qualifiedNames.add(iter.next());
		}
		return qualifiedNames;
	}
	
	public void add(String tableName)
	{
		tables.add(tableName);
	}
	
	public void append(SetOfTables src)
	{
		for (String tb : src.tables)
			add(tb);
	}
	
	private TreeSet<String> tables = new TreeSet<String>();

	public int size() {
		return tables.size();
	}
	
	public String toString(){
	    return this.get().toString();
	}
	
}
