/*
 * Keeps recorded events in an ArrayList with a cursor for stepping through them one at a time. It
 * writes or reads the whole sequence as one eventLog element whose children are handled by Event.
 * The cursor and list methods are synchronized on the log instance.
 */
package com.norbevia.xqe.bibushandler.recorder;

import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.norbevia.xqe.util.xml.stax.ChildElementIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class EventLog implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String XML_ELEM_EVENT_LOG = "eventLog";
	private static final String XML_ATTR_SIZE = "size";

	private final List<Event> mEvents;

	/**
	 * Cursor position, where -1 means before the first event, so the first next call returns index
	 * 0.
	 */
	private int mIndex = -1;

	public EventLog() {
		mEvents = new ArrayList<Event>();
	}

	public EventLog(int initialCapacity) {
		mEvents = new ArrayList<Event>(initialCapacity);
	}

	public synchronized int getIndex() {
		return mIndex;
	}

	public synchronized void setIndex(int index) {
		this.mIndex = index;
	}

	public synchronized boolean hasNext() {
		return mIndex + 1 < mEvents.size();
	}

	/**
	 * The index is used without a check, so calling this before the first next throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized Event current() {
		return mEvents.get(mIndex);
	}

	/**
	 * Advances only when another event exists. For example, with 3 events and the index at 2, the
	 * test 3 < 3 fails, so null is returned and the index stays at 2.
	 */
	public synchronized Event next() {
		if (mIndex + 1 < mEvents.size()) {
			mIndex++;
			return mEvents.get(mIndex);
		}

		return null;
	}

	public synchronized void rewind() {
		mIndex = -1;
	}

	public synchronized boolean isEmpty() {
		return mEvents.isEmpty();
	}

	public synchronized int size() {
		return mEvents.size();
	}

	public synchronized void add(Event event) {
		mEvents.add(event);
	}

	public synchronized void clear() {
		mEvents.clear();
		mIndex = -1;
	}

	public void serialize(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ELEM_EVENT_LOG);
		writer.writeAttribute(XML_ATTR_SIZE, Integer.toString(mEvents.size()));

		for (int i = 0; i < mEvents.size(); i++) {
			mEvents.get(i).serialize(writer);
		}

		writer.writeEndElement();
	}

	public static EventLog deserialize(XMLStreamReader reader) throws XMLStreamException {
		reader.require(START_ELEMENT, null, XML_ELEM_EVENT_LOG);
		// The size attribute only presizes the list; the real event count comes from the child
		// elements read below.
		int size = Integer.parseInt(reader.getAttributeValue(null, XML_ATTR_SIZE));
		
		EventLog eventLog = new EventLog(size);

		ChildElementIterator childIter = new ChildElementIterator(reader);

		while (childIter.next()) {
			eventLog.add(Event.deserialize(reader));
		}

		return eventLog;
	}
}
