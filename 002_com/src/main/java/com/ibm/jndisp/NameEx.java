/*
 * Wraps a javax.naming Name and delegates the Name operations to it. toString and the prefix and
 * suffix string helpers render the components joined by "/". The joined string is cached, and each
 * mutator called through this wrapper clears the cache before delegating. Changes made directly on
 * the wrapped Name, or through objects it hands back, do not clear the cache.
 */
package com.ibm.jndisp;

import java.util.Enumeration;

import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * Wraps a Name and renders it with "/" separators.
 */
public class NameEx implements Name {
	Name name = null;
	/**
	 * Holds the joined form between toString calls. Null means it must be rebuilt.
	 */
	String toStringCache = null;
	
	public NameEx(Name name) {
		this.name = name;
	}

	public Name add(String comp)
            throws InvalidNameException {
				toStringCache = null;
				// Returns what the wrapped Name returns, not this wrapper, so further calls on the
				// result bypass the cache reset.
				return name.add(comp);
	}

	public Name add(int posn, String comp)
            throws InvalidNameException {
				toStringCache = null;
				return name.add(posn, comp);
	}


	public Name addAll(Name n)
            throws InvalidNameException {
				toStringCache = null;
				return name.addAll(n);
	}

	public Name addAll(int posn, Name n)
            throws InvalidNameException{
				toStringCache = null;
				return name.addAll(posn, n);
	}

    public Object clone() {
		// Returns a clone of the wrapped Name, not a new NameEx.
		return name.clone();
	}

	public int compareTo(Object obj) {
		return name.compareTo(obj);
	}
	
	public boolean endsWith(Name n) {
		return name.endsWith(n);
	}

	public String get(int posn) {
		return name.get(posn);
	}

	public Enumeration getAll() {
		return name.getAll();
	}

	public Name getPrefix(int posn) {
		return name.getPrefix(posn);
	}
	
	public String getPrefixString(int posn) {
		StringBuffer sb = new StringBuffer(300);
		getPrefixString(sb, posn);
		return sb.toString();
	}

	public void getPrefixString(StringBuffer sb, int posn) {
		// Appends components 0 to posn-1 to the caller's buffer. For components a, b, c and posn 2
		// it appends "a/b", and posn 0 appends nothing.
		for (int i = 0; i < posn ; i++) {
			if (i > 0) {
				sb.append("/");
			}
			sb.append(name.get(i));
		}
	}

	public Name getSuffix(int posn) {
		return name.getSuffix(posn);
	}
	
	public String getSuffixString(int posn) {
		StringBuffer sb = new StringBuffer(300);
		getSuffixString(sb, posn);
		return sb.toString();
	}

	public void getSuffixString(StringBuffer sb, int posn) {
		int size = name.size();

		// Appends components from posn to the end. For a, b, c and posn 1 it appends "b/c", and
		// posn equal to size appends nothing.
		for (int i = posn; i < size; i++) {
			if (i > posn) {
				sb.append("/");
			}
			sb.append(name.get(i));
		}
	}

	public boolean isEmpty() {
		return name.isEmpty();
	}

	public Object remove(int posn)
            throws InvalidNameException {
		toStringCache = null;
		return name.remove(posn);
	}

	public int size() { 
		return name.size();
	}

	public boolean startsWith(Name n) {
		return name.startsWith(n);
	}

	/**
	 * Builds the "/"-separated form once and caches it until the name is modified.
	 */	
	public String toString() {
		if (toStringCache == null) {
			StringBuffer sb = new StringBuffer(300);
			int size = name.size();

			for (int i = 0; i < size; i++) {
				if (i > 0) {
					sb.append("/");
				}
				sb.append(name.get(i));
			}
			
			toStringCache =  sb.toString();
		}
		return toStringCache;
	}
}
