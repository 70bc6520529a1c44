/*
 * Read-only sequence of JSON objects with a long size and indexed access that throws
 * IndexOutOfBoundsException.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.json;

import java.util.Iterator;

public interface IJsonArrayStream extends Iterable<IJsonObject>{

	
	public long size();
	public boolean isEmpty();
	
	public IJsonObject get(int index) throws  IndexOutOfBoundsException;
	public Iterator<IJsonObject> iterator();
	
}
