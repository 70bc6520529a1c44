/*
 * Records StAX writes in a string buffer by passing each call through to a standard writer. The
 * start-document calls are the exception and write nothing, so the recording holds no declaration.
 * toXMLStreamReader wraps the recording in a temporary envelope element, so that several top-level
 * nodes parse as one document, and then filters the envelope and the document events back out.
 * toString returns the raw text. Both flush the inner writer first, because it may hold output not
 * yet in the buffer.
 */
package com.norbevia.portal.xml.stream;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XML writer that records what is written, so that it can be read back with
 * {@link #toXMLStreamReader()}. It records a fragment: any number of top-level nodes, no XML
 * declaration (the start-document calls write nothing).
 */
public class XMLRecorderStreamWriter implements XMLStreamWriter
{
    /** Name of the element the recording is read inside; the reader hides it. */
    private static final String ENVELOPE = "xml-recorder-envelope";

    /**
     * The inner writer is the only thing that writes here. Readers and toString take the whole
     * contents each time, so reading back does not consume the recording.
     */
    private final StringWriter buffer = new StringWriter();
    private final XMLStreamWriter out;

    public XMLRecorderStreamWriter()
    {
        try
        {
            out = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
        }
        catch (XMLStreamException e)
        {
            // Wrapped as an unchecked exception because the constructor declares none; without an
            // inner writer there is nothing to record with.
            throw new IllegalStateException("No XML writer available", e);
        }
    }

    /**
     * A reader over what has been written so far, positioned before its first node.
     */
    public XMLStreamReader toXMLStreamReader() throws XMLStreamException
    {
        out.flush();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Recorded markup may use prefixes it does not declare (xsi:type and the like).
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
        // For example, after writing elements a and b, the parser sees them inside one
        // xml-recorder-envelope root. Two bare top-level elements would not parse as a document.
        XMLStreamReader reader = factory.createXMLStreamReader(
                new StringReader("<" + ENVELOPE + ">" + buffer.toString() + "</" + ENVELOPE + ">"));
        // A filtered reader only stops on events the filter accepts. Callers therefore see just
        // the recorded nodes, and the envelope tags and document events never reach them.
        return factory.createFilteredReader(reader, new StreamFilter() {
            public boolean accept(XMLStreamReader r)
            {
                int event = r.getEventType();
                if (event == XMLStreamConstants.START_DOCUMENT || event == XMLStreamConstants.END_DOCUMENT)
                {
                    return false;
                }
                // The match is by local name alone, since namespace awareness is off. A recorded
                // element that has the envelope's name is hidden as well.
                return !((event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT)
                        && ENVELOPE.equals(r.getLocalName()));
            }
        });
    }

    @Override
    public String toString()
    {
        try
        {
            // toString cannot throw checked exceptions, so a flush failure is swallowed here.
            out.flush();
        }
        catch (XMLStreamException e)
        {
            // What was written before the failure is returned.
        }
        return buffer.toString();
    }

    public void writeStartElement(String localName) throws XMLStreamException { out.writeStartElement(localName); }
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException { out.writeStartElement(namespaceURI, localName); }
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException { out.writeStartElement(prefix, localName, namespaceURI); }
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException { out.writeEmptyElement(namespaceURI, localName); }
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException { out.writeEmptyElement(prefix, localName, namespaceURI); }
    public void writeEmptyElement(String localName) throws XMLStreamException { out.writeEmptyElement(localName); }
    public void writeEndElement() throws XMLStreamException { out.writeEndElement(); }
    /**
     * Passed through, so the inner writer ends the recording as StAX defines, closing any start
     * tags still open.
     */
    public void writeEndDocument() throws XMLStreamException { out.writeEndDocument(); }
    /**
     * Close only flushes. The inner writer stays open and the buffer stays readable, so
     * toXMLStreamReader and toString still work after close.
     */
    public void close() throws XMLStreamException { out.flush(); }
    public void flush() throws XMLStreamException { out.flush(); }
    public void writeAttribute(String localName, String value) throws XMLStreamException { out.writeAttribute(localName, value); }
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException { out.writeAttribute(prefix, namespaceURI, localName, value); }
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException { out.writeAttribute(namespaceURI, localName, value); }
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException { out.writeNamespace(prefix, namespaceURI); }
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException { out.writeDefaultNamespace(namespaceURI); }
    public void writeComment(String data) throws XMLStreamException { out.writeComment(data); }
    public void writeProcessingInstruction(String target) throws XMLStreamException { out.writeProcessingInstruction(target); }
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException { out.writeProcessingInstruction(target, data); }
    public void writeCData(String data) throws XMLStreamException { out.writeCData(data); }
    public void writeDTD(String dtd) throws XMLStreamException { out.writeDTD(dtd); }
    public void writeEntityRef(String name) throws XMLStreamException { out.writeEntityRef(name); }
    /**
     * These three write nothing so that the recording never starts with an XML declaration. Inside
     * the envelope, a declaration would make the text that toXMLStreamReader parses fail.
     */
    public void writeStartDocument() { }
    public void writeStartDocument(String version) { }
    public void writeStartDocument(String encoding, String version) { }
    public void writeCharacters(String text) throws XMLStreamException { out.writeCharacters(text); }
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException { out.writeCharacters(text, start, len); }
    public String getPrefix(String uri) throws XMLStreamException { return out.getPrefix(uri); }
    public void setPrefix(String prefix, String uri) throws XMLStreamException { out.setPrefix(prefix, uri); }
    public void setDefaultNamespace(String uri) throws XMLStreamException { out.setDefaultNamespace(uri); }
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException { out.setNamespaceContext(context); }
    public NamespaceContext getNamespaceContext() { return out.getNamespaceContext(); }
    public Object getProperty(String name) { return out.getProperty(name); }
}
