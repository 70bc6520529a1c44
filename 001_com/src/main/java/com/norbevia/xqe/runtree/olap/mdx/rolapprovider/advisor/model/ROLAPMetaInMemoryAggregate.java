/*
 * Parses an XML string into a document using the platform XMLParser and keeps both the original
 * text and the parsed document. The string constructor stores the text, encodes it as UTF-8 bytes
 * and hands the resulting stream to loadModel, which sets the document field. getAggregateCount
 * then asks that document for the nodes named "aggregate" and returns how many there are.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.model;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class ROLAPMetaInMemoryAggregate {

	private Document document = null;	
	private String xmlString;
	
	public ROLAPMetaInMemoryAggregate(ROLAPCube cube) throws IOException, SAXException {
		
		// TODO fill this method out to know where to find the model in the cube.
		UnsupportedOperationException ex = new UnsupportedOperationException("This method is not yet filled out to know where to find the model in the cube.");
		throw ex;
	}
	
	/**
	 * A null string fails with a NullPointerException at getBytes, before any parsing happens;
	 * parse errors surface as the declared SAXException or IOException, so no object is created.
	 */
	public ROLAPMetaInMemoryAggregate(String theXMLString) throws IOException, SAXException, ParserConfigurationException {
		// Store the XML string and convert it to a document
		this.xmlString = theXMLString;
		InputStream is = new ByteArrayInputStream(theXMLString.getBytes("UTF-8"));
		loadModel(is);
	}
	
	private void loadModel(InputStream is) throws IOException, SAXException, ParserConfigurationException {
		XMLParser xmlParser = new XMLParser();
		document = xmlParser.getDocument(is);
	}
	
	public Document getDocument() {
		return document;
	}
	
	/**
	 * Uses the document set by loadModel, so it relies on the string constructor having parsed
	 * successfully.
	 */
	public int getAggregateCount(){
		NodeList allAggregateNodes = document.getElementsByTagName("aggregate");
		return allAggregateNodes.getLength();
	}
	
	public String getXMLString() {
		return this.xmlString;
	}
}
