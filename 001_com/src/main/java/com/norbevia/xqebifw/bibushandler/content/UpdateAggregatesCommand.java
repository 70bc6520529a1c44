/*
 * Builds a Content Manager SOAP "update" request that stores an XML aggregate document on a
 * rolapDataSource found by search path. Callers fill both fields through the setters, then
 * executeImpl nests update, then a one-entry objects array, then a rolapDataSource object carrying
 * searchPath and aggregates properties, and tags the request with session request ids. The reply
 * body is not read.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class UpdateAggregatesCommand extends ContentManagerCommand {

    private static final String NS_BUS_PREFIX = BIBusEnvelope.NS_BUS.getPrefix();
	
	private static final Namespace NS_CM = Namespace.get("cm", "http://developer.norbevia.com/schemas/contentManagerService/1"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final QName QN_CM_UPDATE = new QName("update", NS_CM); //$NON-NLS-1$
	
	private static final String ELEMENT_OBJECTS = "objects"; //$NON-NLS-1$
	private static final String ELEMENT_VALUE = "value"; //$NON-NLS-1$
	
	private String dataSourceSearchPath;
	private String inMemoryAggregateXML;
		
	public UpdateAggregatesCommand() {		
	}
		
	public void setDataSourceSearchPath(String theDataSourceSearchPath) {
		this.dataSourceSearchPath = theDataSourceSearchPath;
	}

	public void setInMemoryAggregateXML(String theInMemoryAggregateXML) {
		this.inMemoryAggregateXML = theInMemoryAggregateXML;
	}

	/**
	 * Both setters should run before this, since their values go straight in as element text.
	 */
	protected void executeImpl(Element bodyElement)	throws CommandExecutionException {
				
		Element updateElement = bodyElement.addElement(QN_CM_UPDATE);
		
		Element objectsArrayElement = updateElement.addElement(ELEMENT_OBJECTS);
		objectsArrayElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		// The declared array length of 1 matches the single rolapDataSource element added below;
		// adding more objects means raising this count too.
		objectsArrayElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, NS_BUS_PREFIX + ":baseClass[1]");		 //$NON-NLS-1$

        // The array item reuses the "objects" element name, so the body holds objects nested
        // inside objects.
        Element objectsRolapDataSourceElement = objectsArrayElement.addElement(ELEMENT_OBJECTS);
        objectsRolapDataSourceElement.addAttribute(SOAPEnvelope.XSI_TYPE, NS_BUS_PREFIX + ":rolapDataSource"); //$NON-NLS-1$
							
		Element searchPathElement = objectsRolapDataSourceElement.addElement("searchPath"); //$NON-NLS-1$
		searchPathElement.addAttribute(SOAPEnvelope.XSI_TYPE, NS_BUS_PREFIX + ":stringProp"); //$NON-NLS-1$
		
		Element searchPathValueElement = searchPathElement.addElement("value");		 //$NON-NLS-1$
		searchPathValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
		searchPathValueElement.addText(dataSourceSearchPath);
		
		Element aggregatesElement = objectsRolapDataSourceElement.addElement("aggregates"); //$NON-NLS-1$
		aggregatesElement.addAttribute(SOAPEnvelope.XSI_TYPE, NS_BUS_PREFIX + ":xmlEncodedXMLProp"); //$NON-NLS-1$
		
		Element aggregatesValueElement = aggregatesElement.addElement(ELEMENT_VALUE);
		aggregatesValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, NS_BUS_PREFIX + ":xmlEncodedXML"); //$NON-NLS-1$
		// The aggregate XML goes in as a text node, so dom4j escapes it as character data instead
		// of inserting it as child elements.
		aggregatesValueElement.addText(inMemoryAggregateXML);				
	
		addSessionRequestIds("updateRolapDataSourceAggregates"); //$NON-NLS-1$
	}	
	
	/**
	 * Nothing from the update reply reaches the caller.
	 */
	protected void handleResponseImpl(Element bodyElement)
			throws CommandExecutionException {
		// do nothing		
	}
	

}
