package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.util.IReleasable;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An immutable collection of tuples.  All tuples in the collection shall be the
 * same shape (i.e. same number of dimensions, hierarchies, levels, etc.).
 */
public interface ITupleSet extends Iterable<XMLATuple>, IReleasable {

	/**
	 * Retrieves the cardinality of the tuple set.
	 * 
	 * @return the cardinality of the Tuple Set
	 */
	public int cardinality();
	
	/**
	 * @return the count of tuples in this collection.
	 */
	public int size();
    
    /**
     * Whether this tuple set contains the specified tuple
     * 
     * @param theTuple - the XMLA tuple to check for
     * @return true if found, false otherwise
     */
    public boolean contains(XMLATuple theTuple);
    
	/**
	 * @return the tuple at the specified index
	 */
	public XMLATuple get(int index) throws IndexOutOfBoundsException;
	
	/**
	 * Returns an iterator for the Tuple Set.
	 * @return iterator
	 */
	public Iterator<XMLATuple> iterator();
	
    /**
     * True when size() is zero.
     */
    public boolean isEmpty();

	/**
	 * Dumps the contents of the Tuple Set to the given writer.
	 * @param writer
	 * @throws XMLStreamException
	 */
    void dumpXML(final XMLStreamWriter writer) throws XMLStreamException;
}
