package com.norbevia.xqe.runtree.olap.mdx.platform.xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper around the XML parser.
 * 
 */
public class XMLParser {
	
	// Take a URI and get a document.
	public Document getDocument (String uri) 
		throws IOException,
			   SAXException,
			   ParserConfigurationException {
		
		// The stream is opened here but never closed by this class.
		return getDocument(new FileInputStream(uri));
	}
	
	// Take an input stream and return a populated XML document.
	public Document getDocument (InputStream instream) 
		throws IOException,
			   SAXException,
			   ParserConfigurationException {
		
		// Non-validating and namespace-aware; the parse result is wrapped in the local Document
		// type.
		boolean DO_VALIDATION = false;		// Don't validate XML using metadata.
		boolean CREATE_NODES = true;        // Parse with namespace support.

		// Get an instance of the parser factory.
		final DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
		
		// Set up the factory for use in getting the instance of the parser.
		factory.setValidating(DO_VALIDATION);
		// setFeature throws ParserConfigurationException if the JAXP implementation does not know
		// one of these features, and getDocument passes that exception on.
		factory.setNamespaceAware(CREATE_NODES);
		// Do not resolve external entities or external DTDs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This is a Xerces-specific feature; it stops the DOCTYPE's external DTD from being
		// fetched.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		 // All set up. Now get the parser and parse the document.
		final DocumentBuilder parser = factory.newDocumentBuilder();
        // The caller's stream is not closed after parsing.
        final Document document = new Document(parser.parse(new InputSource(instream)));
        
		return document;
	}

}
