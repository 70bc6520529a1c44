/*
 * Wraps an iterator of name strings as a NamingEnumeration of NameClassPair objects. Each pair
 * gets its class name from a parallel iterator, a fixed default, or null, depending on which
 * constructor was used. Each next call advances the names iterator, and the class-name iterator if
 * there is one, exactly once.
 */
package com.ibm.jndisp;

import java.util.Iterator;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

/**
 * @see NamingEnumeration
 */
public class ListOfNames implements NamingEnumeration {

	/** Names in enumeration. 
	 * @see java.util.Iterator */
	private Iterator names = null;
	/**
	 * Class names read in step with names. When this is set, it takes precedence over
	 * defaultClassName.
	 */
	private Iterator classNames = null;
	private String defaultClassName = null;

	protected ListOfNames(Iterator names) {
		this.names = names;
		this.defaultClassName = null;
	}

	protected ListOfNames(Iterator names, Iterator classNames) {
		this.names = names;
		this.classNames = classNames;
	}

	protected ListOfNames(Iterator names, String defaultClassName) {
		this.names = names;
		this.defaultClassName = defaultClassName;
	}

	/** @see Enumeration */
	public boolean hasMoreElements() {
		return hasMore();
	}

	/**
	 * Determines whether there are any more elements in this
	 * enumeration. */
	public boolean hasMore() {
		// Only the names iterator is consulted, so a shorter class-name iterator is not detected
		// here.
		return names.hasNext();
	}

	public Object next() {
		// The element is cast to String, so a non-string element throws ClassCastException.
		String name = (String)names.next();
		String className;

		// The class-name iterator must hold at least as many elements as names, or next throws
		// once it runs out.
		if (classNames != null) { 
			className = (String)classNames.next(); 
		}
		else if (defaultClassName != null) {
			className = defaultClassName;
		}
		else {
			className = null;
		}

		return new NameClassPair(name, className);
	}

	public Object nextElement() {
		return next();
	}

	public void close() { }
}
