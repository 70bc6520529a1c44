/*
 * Records one handled request: its type, id, thread, start and end times, fault flag, the files
 * holding its request, response and attachment dumps, and the full and partial datasets it created
 * or released. serialize writes all of this as one event element with attributes and child
 * elements. deserialize rebuilds it by dispatching each child element by name, and it fails on any
 * name it does not know. EventLog stores a sequence of these events.
 */
package com.norbevia.xqe.bibushandler.recorder;

import static com.norbevia.xqe.util.xml.stax.StaxUtil.testOnStartElement;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String XML_ELEM_EVENT = "event";
	private static final String XML_ELEM_ATTACHMENT_DUMP = "attachmentDump";
	private static final String XML_ELEM_DATASETS_CREATED = "datasetsCreated";
	private static final String XML_ELEM_DATASETS_RELEASED = "datasetsReleased";
	private static final String XML_ELEM_DATASET = "dataset";
	private static final String XML_ELEM_PARTIAL_DATASET = "partialDataset";
	private static final String XML_ATTR_ELAPSED_TIME = "elapsedTime";
	private static final String XML_ATTR_END_TIME = "endTime";
	private static final String XML_ATTR_FAULT = "fault";
	private static final String XML_ELEM_REQUEST_DUMP = "requestDump";
	private static final String XML_ATTR_REQUEST_ID = "requestId";
	private static final String XML_ATTR_REQUEST_TYPE = "requestType";
	private static final String XML_ELEM_RESPONSE_DUMP = "responseDump";
	private static final String XML_ATTR_START_TIME = "startTime";
	private static final String XML_ATTR_THREAD_ID = "threadId";

	private long mThreadId;

	private Date mStartTime;

	private Date mEndTime;

	private String mRequestId;

	private String mRequestType;

	private File mRequestDump;

	private File mResponseDump;

	/**
	 * The lists are final and created here, so callers fill them through the getters, which return
	 * these same list objects.
	 */
	private final List<DatasetIdentifier> mDatasetsCreated = new LinkedList<DatasetIdentifier>();

	private final List<DatasetIdentifier> mDatasetsReleased = new LinkedList<DatasetIdentifier>();

	private final List<PartialDatasetIdentifier> mPartialDatasetsCreated = new LinkedList<PartialDatasetIdentifier>();

	private final List<PartialDatasetIdentifier> mPartialDatasetsReleased = new LinkedList<PartialDatasetIdentifier>();

	private final List<File> mAttachmentDumps = new LinkedList<File>();

	private boolean mFault;

	public long getThreadId() {
		return mThreadId;
	}

	public void setThreadId(long threadId) {
		this.mThreadId = threadId;
	}

	public Date getStartTime() {
		return mStartTime;
	}

	public void setStartTime(Date startTime) {
		this.mStartTime = startTime;
	}

	public Date getEndTime() {
		return mEndTime;
	}

	public void setEndTime(Date endTime) {
		this.mEndTime = endTime;
	}

	/**
	 * End time minus start time in milliseconds; for example, a start of 1000 and an end of 1250
	 * since the epoch give 250. Both times must be set first, or getTime is called on null and
	 * throws NullPointerException.
	 */
	public long getElapsedTime() {
		return mEndTime.getTime() - mStartTime.getTime();
	}

	public String getRequestId() {
		return mRequestId;
	}

	public void setRequestId(String requestId) {
		this.mRequestId = requestId;
	}

	public String getRequestType() {
		return mRequestType;
	}

	public void setRequestType(String requestType) {
		this.mRequestType = requestType;
	}

	public File getRequestDump() {
		return mRequestDump;
	}

	public void setRequestDump(File requestDump) {
		this.mRequestDump = requestDump;
	}

	public File getResponseDump() {
		return mResponseDump;
	}

	public void setResponseDump(File responseDump) {
		this.mResponseDump = responseDump;
	}

	public List<File> getAttachmentDumps() {
		return mAttachmentDumps;
	}

	public boolean isFault() {
		return mFault;
	}

	public void setFault(boolean fault) {
		this.mFault = fault;
	}

	public List<DatasetIdentifier> getDatasetsCreated() {
		return mDatasetsCreated;
	}

	public List<DatasetIdentifier> getDatasetsReleased() {
		return mDatasetsReleased;
	}

	public List<PartialDatasetIdentifier> getPartialDatasetsCreated() {
		return mPartialDatasetsCreated;
	}

	public List<PartialDatasetIdentifier> getPartialDatasetsReleased() {
		return mPartialDatasetsReleased;
	}

	/**
	 * Both dates and both dump files must be non-null before this is called, because they are
	 * formatted or asked for their absolute path. Children are written in this order: request
	 * dump, response dump, each attachment dump, the released section, then the created section.
	 */
	public void serialize(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ELEM_EVENT);

		writer.writeAttribute(XML_ATTR_REQUEST_TYPE, getRequestType());
		writer.writeAttribute(XML_ATTR_REQUEST_ID, getRequestId());
		writer.writeAttribute(XML_ATTR_THREAD_ID, Long.toString(getThreadId()));
		writer.writeAttribute(XML_ATTR_START_TIME,
				Session.DATE_FORMATTER.format(getStartTime()));
		writer.writeAttribute(XML_ATTR_END_TIME,
				Session.DATE_FORMATTER.format(getEndTime()));
		// elapsedTime is written only for the reader of the XML; deserialize never reads it, and
		// getElapsedTime recomputes it from the two times.
		writer.writeAttribute(XML_ATTR_ELAPSED_TIME,
				Long.toString(getElapsedTime()));
		writer.writeAttribute(XML_ATTR_FAULT, Boolean.toString(isFault()));

		writer.writeStartElement(XML_ELEM_REQUEST_DUMP);
		// The absolute path is written, so new File on the read-back text names the same file
		// whatever the working directory is at that time.
		writer.writeCharacters(getRequestDump().getAbsolutePath());
		writer.writeEndElement();

		writer.writeStartElement(XML_ELEM_RESPONSE_DUMP);
		writer.writeCharacters(getResponseDump().getAbsolutePath());
		writer.writeEndElement();

		for (File attachment : mAttachmentDumps) {
			writer.writeStartElement(XML_ELEM_ATTACHMENT_DUMP);
			writer.writeCharacters(attachment.getAbsolutePath());
			writer.writeEndElement();
		}

		// A section is written only when at least one of its two lists is non-empty. When neither
		// list has entries, the element is omitted and reading leaves both lists empty.
		if (!mDatasetsReleased.isEmpty()
				|| !mPartialDatasetsReleased.isEmpty()) {
			writer.writeStartElement(XML_ELEM_DATASETS_RELEASED);

			// Full datasets come before partial ones inside a section. Reading routes each back to
			// its own list by element name, so order within each list is kept.
			for (DatasetIdentifier ds : mDatasetsReleased) {
				ds.serialize(writer);
			}

			for (PartialDatasetIdentifier pds : mPartialDatasetsReleased) {
				pds.serialize(writer);
			}

			writer.writeEndElement();
		}

		if (!mDatasetsCreated.isEmpty() || !mPartialDatasetsCreated.isEmpty()) {
			writer.writeStartElement(XML_ELEM_DATASETS_CREATED);

			for (DatasetIdentifier ds : mDatasetsCreated) {
				ds.serialize(writer);
			}

			for (PartialDatasetIdentifier pds : mPartialDatasetsCreated) {
				pds.serialize(writer);
			}
			
			writer.writeEndElement();
		}

		writer.writeEndElement();
	}

	/**
	 * Expects the reader on the datasetsCreated start element. Each child goes by name to the full
	 * or partial created list; any other name raises XQERuntimeException carrying that name and
	 * its line and column.
	 */
	private static void deserializeDatasetsCreated(XMLStreamReader reader, Event event)
			throws XMLStreamException {
		
		reader.require(START_ELEMENT, null, XML_ELEM_DATASETS_CREATED);
		
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while (childIter.next()) {
			if (testOnStartElement(reader, XML_ELEM_DATASET)) {
				event.getDatasetsCreated().add(DatasetIdentifier.deserialize(reader));
			} else if (testOnStartElement(reader, XML_ELEM_PARTIAL_DATASET)) {
				event.getPartialDatasetsCreated().add(PartialDatasetIdentifier.deserialize(reader));
			} else {
				throw new XQERuntimeException(
						XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
						reader.getLocalName(),
						reader.getLocation().getLineNumber(),
						reader.getLocation().getColumnNumber());
			}
		}
	}
	
	/**
	 * Works like deserializeDatasetsCreated but for the datasetsReleased section, filling the two
	 * released lists.
	 */
	private static void deserializeDatasetsReleased(XMLStreamReader reader, Event event)
			throws XMLStreamException {
		
		reader.require(START_ELEMENT, null, XML_ELEM_DATASETS_RELEASED);
		
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while (childIter.next()) {
			if (testOnStartElement(reader, XML_ELEM_DATASET)) {
				event.getDatasetsReleased().add(DatasetIdentifier.deserialize(reader));
			} else if (testOnStartElement(reader, XML_ELEM_PARTIAL_DATASET)) {
				event.getPartialDatasetsReleased().add(PartialDatasetIdentifier.deserialize(reader));
			} else {
				throw new XQERuntimeException(
						XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
						reader.getLocalName(),
						reader.getLocation().getLineNumber(),
						reader.getLocation().getColumnNumber());
			}
		}
	}
	
	/**
	 * Reads an event off the offered reader.
	 */
	public static Event deserialize(XMLStreamReader reader) throws XMLStreamException {
		
		reader.require(START_ELEMENT, null, XML_ELEM_EVENT);
		
		Event event = new Event();
		String tmp = null;
		
		try {

			// Attributes are looked up by name, so their order in the XML does not matter. A time
			// the shared Session.DATE_FORMATTER cannot parse raises ParseException, which is
			// wrapped in XQERuntimeException below.
			tmp = reader.getAttributeValue(null, XML_ATTR_END_TIME);
			event.setEndTime(Session.DATE_FORMATTER.parse(tmp));
			
			tmp = reader.getAttributeValue(null, XML_ATTR_FAULT);
			// Boolean.parseBoolean gives true only for the text true, ignoring case, so a missing
			// or different value reads as false.
			event.setFault(Boolean.parseBoolean(tmp));
			
			tmp = reader.getAttributeValue(null, XML_ATTR_REQUEST_ID);
			event.setRequestId(tmp);
			
			tmp = reader.getAttributeValue(null, XML_ATTR_REQUEST_TYPE);
			event.setRequestType(tmp);
			
			tmp = reader.getAttributeValue(null, XML_ATTR_START_TIME);
			event.setStartTime(Session.DATE_FORMATTER.parse(tmp));
			
			tmp = reader.getAttributeValue(null, XML_ATTR_THREAD_ID);
			// Long.parseLong throws NumberFormatException for a missing or non-numeric threadId,
			// and that exception is not caught here.
			event.setThreadId(Long.parseLong(tmp));
			
		} catch (ParseException ex) {
			throw new XQERuntimeException(ex);
		}

		// Children may come in any order, since each is matched by name. Dump paths are built from
		// the element text, and getElementText leaves the reader on the matching end element.
		List<File> attatchmentDumps = event.getAttachmentDumps();
		
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while (childIter.next()) {			
			if (testOnStartElement(reader, XML_ELEM_REQUEST_DUMP)) {
				event.setRequestDump(new File(reader.getElementText()));
			} else if (testOnStartElement(reader, XML_ELEM_RESPONSE_DUMP)) {	
				event.setResponseDump(new File(reader.getElementText()));		
			} else if (testOnStartElement(reader, XML_ELEM_ATTACHMENT_DUMP)) {
				attatchmentDumps.add(new File(reader.getElementText()));			
			} else if (testOnStartElement(reader, XML_ELEM_DATASETS_RELEASED)) {
				deserializeDatasetsReleased(reader, event);	
			} else if (testOnStartElement(reader, XML_ELEM_DATASETS_CREATED)) {
				deserializeDatasetsCreated(reader, event);
			} else {
				// Any child name not handled above stops reading, reporting the element name and
				// its line and column.
				throw new XQERuntimeException(
						XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
						reader.getLocalName(),
						reader.getLocation().getLineNumber(),
						reader.getLocation().getColumnNumber());
			}
		}
		
		return event;
	}
}
