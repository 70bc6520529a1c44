/*
 * Holds three string attributes that identify a dataset and converts them to and from one empty
 * dataset XML element through StAX. Event reads and writes lists of these inside its created and
 * released dataset sections.
 */
package com.norbevia.xqe.bibushandler.recorder;

import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class DatasetIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String XML_ELEM_DATASET = "dataset";
	private static final String XML_ATTR_ID = "id";
	private static final String XML_ATTR_NAME = "name";
	private static final String XML_ATTR_REF_QUERY = "refQuery";

	private String mId;

	private String mName;

	private String mRefQuery;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getRefQuery() {
		return mRefQuery;
	}

	public void setRefQuery(String refQuery) {
		this.mRefQuery = refQuery;
	}
	
	/**
	 * Writes the attributes in the order id, name, refQuery. The reader looks them up by name, so
	 * their order does not matter when the element is read back.
	 */
	public void serialize(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ELEM_DATASET);
		writer.writeAttribute(XML_ATTR_ID, mId);
		writer.writeAttribute(XML_ATTR_NAME, mName);
		writer.writeAttribute(XML_ATTR_REF_QUERY, mRefQuery);
		writer.writeEndElement();
	}
	
	/**
	 * Fills a new instance from the current element's attributes; any absent attribute becomes
	 * null, because getAttributeValue returns null for it. The reader is not advanced, so it stays
	 * on the start element and moving past it is up to the caller.
	 */
	public static DatasetIdentifier deserialize(XMLStreamReader reader) throws XMLStreamException {
		// Throws XMLStreamException unless the reader is on a start element named dataset; the
		// null namespace argument accepts any namespace.
		reader.require(START_ELEMENT, null, XML_ELEM_DATASET);
		
		DatasetIdentifier info = new DatasetIdentifier();
		
		String tmp = null;
		
		tmp = reader.getAttributeValue(null, XML_ATTR_ID);
		info.setId(tmp);
		
		tmp = reader.getAttributeValue(null, XML_ATTR_NAME);
		info.setName(tmp);
		
		tmp = reader.getAttributeValue(null, XML_ATTR_REF_QUERY);
		info.setRefQuery(tmp);
		
		return info;
	}
}
