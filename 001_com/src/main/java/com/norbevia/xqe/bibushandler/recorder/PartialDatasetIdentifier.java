/*
 * Holds a partial dataset's id and its master id and converts them to and from one empty
 * partialDataset element. Event keeps these in lists separate from full datasets.
 */
package com.norbevia.xqe.bibushandler.recorder;

import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class PartialDatasetIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String XML_ELEM_PARTIAL_DATASET = "partialDataset";
	private static final String XML_ATTR_ID = "id";
	private static final String XML_ATTR_MASTER = "master";
	
	private String mId;

	private String mMasterId;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getMasterId() {
		return mMasterId;
	}

	public void setMasterId(String masterId) {
		this.mMasterId = masterId;
	}
	
	/**
	 * mMasterId is written under the attribute name master, and deserialize reads it back by that
	 * same name.
	 */
	public void serialize(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ELEM_PARTIAL_DATASET);
		writer.writeAttribute(XML_ATTR_ID, mId);
		writer.writeAttribute(XML_ATTR_MASTER, mMasterId);
		writer.writeEndElement();
	}
	
	/**
	 * Reads only the two attributes, each null if absent. The reader is left on the start element
	 * for the caller to move past, after a check that it is on a partialDataset start element.
	 */
	public static PartialDatasetIdentifier deserialize(XMLStreamReader reader) throws XMLStreamException {
		reader.require(START_ELEMENT, null, XML_ELEM_PARTIAL_DATASET);
		
		PartialDatasetIdentifier info = new PartialDatasetIdentifier();
		
		String tmp = null;
		
		tmp = reader.getAttributeValue(null, XML_ATTR_ID);
		info.setId(tmp);
		
		tmp = reader.getAttributeValue(null, XML_ATTR_MASTER);
		info.setMasterId(tmp);
		
		return info;
	}
}
