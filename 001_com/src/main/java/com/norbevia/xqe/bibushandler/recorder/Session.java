package com.norbevia.xqe.bibushandler.recorder;

import com.norbevia.mfw4j.utilities.ThreadSafeDateFormat;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An abstraction that represents a recording session.
 */
public final class Session implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String XML_ELEM_SESSION = "session";
	private static final String XML_ATTR_END_DATE = "endDate";
	private static final String XML_ATTR_FAULT_COUNT = "faultCount";
	private static final String XML_ATTR_REQUEST_COUNT = "requestCount";
	private static final String XML_ATTR_SESSION_ID = "sessionId";
	private static final String XML_ATTR_START_DATE = "startDate";
	/**
	 * Dates carry millisecond precision, which keeps the replay offsets exact to the millisecond.
	 */
	protected static final ThreadSafeDateFormat DATE_FORMATTER = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private long mSessionId;
	private Date mStartDate;
	private Date mEndDate;
	/**
	 * The counters are atomic, so concurrent requests can increment them without a lock.
	 */
	private final AtomicLong mRequestCount = new AtomicLong(0L);
	private final AtomicLong mFaultCount = new AtomicLong(0L);
	private EventLog mEventLog = new EventLog();

	/**
	 * Constructor.
	 */
	public Session() {
		// No Op
	}
	
	/**
	 * Constructor.
	 * @param sessionId The session identifier
	 */
	public Session(long sessionId) {

		mSessionId = sessionId;
	}

	/**
	 * Returns the session identifier.
	 */
	public long getSessionId() {

		return mSessionId;
	}

	/**
	 * Returns the session's start date.
	 */
	public Date getStartDate() {

		return mStartDate;
	}

	/**
	 * Sets the session's start date.
	 * @param startDate The session's start date.
	 */
	public void setStartDate(Date startDate) {

		mStartDate = startDate;
	}

	/**
	 * Returns the session's end date.
	 */
	public Date getEndDate() {

		return mEndDate;
	}

	/**
	 * Sets the session's end date.
	 * @param endDate The session's end date.
	 */
	public void setEndDate(Date endDate) {

		mEndDate = endDate;
	}

	/**
	 * Returns the number of request made as part of this session.
	 */
	public long getRequestCount() {

		return mRequestCount.get();
	}

	/**
	 * Increments the request count by one.
	 * @return The new request count
	 */
	public long incrementAndGetRequestCount() {

		return mRequestCount.incrementAndGet();
	}

	/**
	 * Sets the request count. 
	 */
	private void setRequestCount(long requestCount) {

		mRequestCount.set(requestCount);
	}

	/**
	 * Returns the number of SOAP faults returned by requests as part of this session.
	 */
	public long getFaultCount() {

		return mFaultCount.get();
	}

	/**
	 * Increments the soap fault count by one.
	 * @return The new soap fault count
	 */
	public long incrementAndGetFaultCount() {

		return mFaultCount.incrementAndGet();
	}

	/**
	 * Sets the fault count. 
	 */
	private void setFaultCount(long faultCount) {

		mFaultCount.set(faultCount);
	}

	/**
	 * Returns the event log for this session.
	 */
	public EventLog getEventLog() {

		return mEventLog;
	}

	/**
	 * Sets the event log for this session.
	 */
	private void setEventLog(EventLog eventLog) {

		mEventLog = eventLog;
	}

	/**
	 * Serializes this instance to the current end of the specified XMLStreamWriter.
	 * The caller is expected to determine where this element should be placed within the 
	 * document.
	 * @param writer	The output abstraction in which this instance is to be serialized.
	 */
	public void serialize(XMLStreamWriter writer) throws XMLStreamException {

		writer.writeStartElement(XML_ELEM_SESSION);
		writer.writeAttribute(XML_ATTR_SESSION_ID, Long.toString(getSessionId()));
		// Both dates must be set before serializing; the formatter is given them without any null
		// check.
		writer.writeAttribute(XML_ATTR_START_DATE, DATE_FORMATTER.format(getStartDate()));
		writer.writeAttribute(XML_ATTR_END_DATE, DATE_FORMATTER.format(getEndDate()));
		writer.writeAttribute(XML_ATTR_REQUEST_COUNT, Long.toString(getRequestCount()));
		writer.writeAttribute(XML_ATTR_FAULT_COUNT, Long.toString(getFaultCount()));
		// Serialize the nested EventLog instance
		getEventLog().serialize(writer);
		writer.writeEndElement();
	}

	/**
	 * Deserializes a session instance from the given reader.
	 * @param reader The input source from which the session instance is to be read.
	 * @return A new session instance based on the serialized data
	 */
	public static Session deserialize(XMLStreamReader reader) throws XMLStreamException {

		// The reader must already be on the session start element; all attributes are read before
		// it moves on.
		reader.require(XMLStreamConstants.START_ELEMENT, null, XML_ELEM_SESSION);
		String tmp = reader.getAttributeValue(null, XML_ATTR_SESSION_ID);
		// A missing or non-numeric sessionId or count attribute ends in a NumberFormatException,
		// which is not wrapped; only date parse errors become XQERuntimeException.
		Session session = new Session(Long.parseLong(tmp));
		try {
			tmp = reader.getAttributeValue(null, XML_ATTR_END_DATE);
			session.setEndDate(DATE_FORMATTER.parse(tmp));
			tmp = reader.getAttributeValue(null, XML_ATTR_FAULT_COUNT);
			session.setFaultCount(Long.parseLong(tmp));
			tmp = reader.getAttributeValue(null, XML_ATTR_REQUEST_COUNT);
			session.setRequestCount(Long.parseLong(tmp));
			tmp = reader.getAttributeValue(null, XML_ATTR_START_DATE);
			session.setStartDate(DATE_FORMATTER.parse(tmp));
		} catch (ParseException pe) {
			throw new XQERuntimeException(pe);
		}
		// Moves to the next element, which must be the nested event log written by serialize.
		StaxUtil.moveToElement(reader);
		// Deserialize the EventLog element
		session.setEventLog(EventLog.deserialize(reader));
		return session;
	}
}
