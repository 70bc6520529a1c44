package com.ibm.jndisp;

import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;

/**
 * @see NamingEnumeration
 */
public class ListNamingEnumeration  implements NamingEnumeration	
{
	/**
	 * Set to null by close(), after which the enumeration reports no more elements instead of
	 * failing.
	 */
	Iterator en;
	
	protected ListNamingEnumeration(List list){
		en=list.iterator();
	}

/**
* Determines whether there are any more elements in this enumeration. */
	public boolean hasMore() {
		if (en==null) {
			return false;
		}
		else {
			return en.hasNext();
		}
	}

	/**
	* @see Enumeration */
	public boolean hasMoreElements() {
		return hasMore();
	}

	/**
	 * After close() this returns null rather than throwing; before close() it follows the list
	 * iterator, which throws once exhausted.
	 */
	public Object nextElement() {
		if (en==null) {
			return null;
		}
		else {
			return en.next();
		}
	}

	public Object next() {
		return nextElement();
	}

	/**
	* Should be called when you no longer using this enum
	*/
	public void close() {
		en=null;
	}
}
