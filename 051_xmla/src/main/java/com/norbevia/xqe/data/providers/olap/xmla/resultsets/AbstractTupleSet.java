package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet
 */
public abstract class AbstractTupleSet implements ITupleSet {
	/**
	 * Retrieves the cardinality of the tuple set. If the tuple set is not
	 * empty, cardinality is taken from the first tuple cardinality.
	 * 
	 * @return the cardinality of the Tuple Set
	 */
	public int cardinality() {
		if(isEmpty())
			return 0;
		// Relies on every tuple in the set having the same shape, so the first one stands for all.
		return get(0).cardinality();
	}
	/**
	 * Whether this tuple set contains the specified tuple
	 * 
	 * @param theTuple - the XMLA tuple to check for
	 * @return true if found, false otherwise
	 */
	public boolean contains(XMLATuple theTuple) {
		for (XMLATuple t : this) {
			// The reference check comes first, so the tuple itself is found without calling
			// equals. Returns false after a full linear scan when nothing matches.
			if (t == theTuple || t.equals(theTuple))
				return true;
		}
		return false;
	}

	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#isEmpty()
	 */
	public boolean isEmpty() {
		// No tuples!
		return 0 == size();
	}

	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#iterator()
	 */
	public Iterator<XMLATuple> iterator() {
		return new Iter();
	}

	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#dumpXML(javax.xml.stream.XMLStreamWriter)
	 */
	public void dumpXML(final XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("TupleSet");
		writer.writeAttribute("size", Integer.toString(size()));
		for (int index = 0 ; index < size() ; ++index) {
			XMLATuple tuple = get(index);
			tuple.dumpXML(writer);
		}
		writer.writeEndElement();
	}

	/**
	 * Rejects negative indexes and those above size(). An index equal to size() still passes and
	 * is left to the subclass's own lookup.
	 */
	protected void checkBounds(final int index) throws IndexOutOfBoundsException {
		if (index < 0 || index > size())
			throw new IndexOutOfBoundsException("index = " + index);
	}

	/**
	 * Reads through get() on each step, so the iteration order and cost are those of the
	 * subclass's get().
	 */
	private final class Iter implements Iterator<XMLATuple> {
		private int nextIndex = 0;

		public boolean hasNext() {
			return nextIndex < size();
		}

		/**
		 * Returns null at the end instead of throwing NoSuchElementException, so callers must
		 * check hasNext() or test for null.
		 */
		public XMLATuple next() {
			if (!hasNext())
				return null;
			return get(nextIndex++);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
