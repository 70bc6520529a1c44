package com.norbevia.xqe.data.providers.olap.mdds.metadata.parser;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base class for component handlers of metadata-reponse XML content.
 * 
 */
public abstract class MetadataResponseHandlerBase implements IStaxComponentHandler, IReleasable {
	
	/** The map containing subhandlers */
	private final Map<QName, MetadataResponseHandlerBase> subHandlers = new HashMap<QName,MetadataResponseHandlerBase>();
	
	/** Attribute stating whether or not this handler has been released */
	private boolean released = false;

	/**
	 * Sub handlers are reset before this handler's own state.
	 */
	public void reset() {
		for (MetadataResponseHandlerBase handler : subHandlers.values()) {
			handler.reset();
		}
		resetImpl();
	}
	
	public void release(){
		// Release is idempotent. Reset has no such guard and may run after release.
		if(released) return;
		for (MetadataResponseHandlerBase handler : subHandlers.values()) {
			handler.release();
		}
		releaseImpl();
		released = true;
	}
	
	/**
	 * register a sub component handler.
	 * @param elementName QName of the element handled by the handler
	 * @param subHandler the sub handler to handle the specific element 
	 */
	protected void registerSubHandler(QName elementName, MetadataResponseHandlerBase subHandler) {
		subHandlers.put(elementName, subHandler);
	}
	
	/**
	 * unregister a currently registered sub handler
	 * @param elementName QName of the element handled by the handler
	 */
	protected void unregisterSubHandler(QName elementName) {
		subHandlers.remove(elementName);
	}
	
	/**
	 * Subclasses implement this method to clear their state when the handler is reset.
	 * It is called after the sub handlers have been reset.
	 */
	protected abstract void resetImpl();
	
	/**
	 * Subclasses implement this method to perform additional cleanup and release any additional
	 * resources. It is called after the sub handlers have been released.
	 */
	protected abstract void releaseImpl();
	
	@Override
	public void consume(XMLStreamReader reader) throws XMLStreamException {
		// The current element is handled first so that its state, such as the new entity, exists
		// before the children are consumed.
		consumeCurrent(reader);
		consumeSub(reader);
	}
	
	/**
	 * Consume the component entry points by reader, but do not consume any nested elements.
	 * 
	 * @param reader
	 *            the reader positioned at the entry point element 
	 *            (StartElement)
	 * 
	 * @throws XMLStreamException
	 *             if a non-recoverable error is encountered accessing / reading 
	 *             the XML content or if the content of the doesn't match the
	 *             expected content for the component.
	 */
	protected abstract void consumeCurrent(XMLStreamReader reader) throws XMLStreamException;
	
	/**
	 * Consume the nested sub elements of the component handled by this MetadataResponseHandlerBase.
	 * consumeCurrent() is first called, then this method is called to consume any nested
	 * contents. Elements without a registered sub handler are skipped.
	 *  
	 * @param reader the StaxXMLReader positioned at the corresponding entry point element (StartElement)
	 */
	protected void consumeSub(XMLStreamReader reader) throws XMLStreamException{
		// Children with no registered handler are skipped whole, so unknown elements and their
		// nested content are ignored.
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while (childIter.next()) {
			QName name = reader.getName();
			IStaxComponentHandler handler = null;
			
			for (QName elementName : subHandlers.keySet()) {
				if(elementName.equals(name)){
					handler = subHandlers.get(elementName);
					break;
				}
			}
			if(null != handler) {
				handler.consume(reader);
			} else {
				StaxUtil.skipElement(reader);
			}
		}
	}
	
	/**
	 * Entry assertion for the element entry point handler.
	 *  
	 * @param reader
	 *            The StaxXMLReader to verify
	 * @param qualifiedName
	 *            the expected name of the element (QName) to handle in this
	 *            consumeCurrent call.
	 * 
	 * @throws MDDSException
	 *             If the element cursor is not at the appropriate element
	 */
	protected static void assertAtStartElement(XMLStreamReader reader, QName qualifiedName) throws MDDSException {
		if(reader.getEventType() != XMLStreamConstants.START_ELEMENT){
			throwUnexpectedXMLEventException(XMLStreamConstants.START_ELEMENT, reader.getEventType());
		}
		
		// A null qualifiedName checks only that the reader is at a start element.
		if(null != qualifiedName && !qualifiedName.equals(reader.getName())){
			throwUnexpectedElementException(qualifiedName, reader.getName());
		}
	}
	
	/**
	 * Helper method to throw an exception due to the cursor being at an unexpected location.
	 *  
	 * @param expectedEvent
	 *            The event type that was expected
	 * @param actualEvent
	 *            The actual value of the next event returned the reader
	 * 
	 * @throws MDDSException
	 *             always.
	 */
	protected static void throwUnexpectedXMLEventException(int expectedEvent, int actualEvent) throws MDDSException {
		throw new MDDSException(MDDSMessageKeys.PAR_UNEXPECTED_XML_EVENT, 
				StaxUtil.eventTypeToString(expectedEvent),
				StaxUtil.eventTypeToString(actualEvent));
	}
	
	/**
	 * Helper method to throw an exception due to the cursor
	 * being at an unexpected location in the XML element tree.
	 *  
	 * @param expectedName
	 *            The qualified name of the expected element (QName).
	 * @param actualName
	 *            The qualified name of the actual element (QName).
	 * 
	 * @throws MDDSException
	 *             always.
	 */
	protected static void throwUnexpectedElementException(QName expectedName,
			QName actualName) throws MDDSException {
		throw new MDDSException(MDDSMessageKeys.PAR_UNEXPECTED_XML_ELEMENT, expectedName.getNamespaceURI()+ ':' +expectedName.getLocalPart(), actualName.getNamespaceURI()+ ':' +actualName.getLocalPart());
	}
	
}
