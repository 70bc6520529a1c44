/*
 * Wraps XML text, either given as a string or rebuilt by copying each event of a StAX reader into
 * a StAX writer over a string buffer. toString returns that text unchanged.
 */
package com.norbevia.portal.utils;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A piece of XML held as text: a document or a fragment (several top-level nodes).
 */
public class XMLString
{
    private final String xml;

    public XMLString(String xml)
    {
        this.xml = xml;
    }

    /**
     * The XML the reader delivers from its current position to its end, as text (without an XML
     * declaration).
     */
    public XMLString(XMLStreamReader reader) throws XMLStreamException
    {
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        // Starts with the event the reader is already on, so a reader positioned on an element
        // copies that element too; each later event comes from next().
        for (int event = reader.getEventType(); ; event = reader.next())
        {
            switch (event)
            {
            case XMLStreamConstants.START_ELEMENT:
                // The name is passed as prefixed text, for example qname("xsi", "type") gives
                // "xsi:type", so the writer emits the prefix as it stands.
                writer.writeStartElement(qname(reader.getPrefix(), reader.getLocalName()));
                // Namespace declarations and attributes must be written straight after
                // writeStartElement, while the start tag is still open.
                for (int i = 0; i < reader.getNamespaceCount(); i++)
                {
                    String prefix = reader.getNamespacePrefix(i);
                    // A null or empty prefix marks a default declaration, written as xmlns="...".
                    if (prefix == null || prefix.isEmpty())
                    {
                        writer.writeDefaultNamespace(reader.getNamespaceURI(i));
                    }
                    else
                    {
                        writer.writeNamespace(prefix, reader.getNamespaceURI(i));
                    }
                }
                for (int i = 0; i < reader.getAttributeCount(); i++)
                {
                    writer.writeAttribute(qname(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)),
                            reader.getAttributeValue(i));
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                writer.writeEndElement();
                break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
                writer.writeCharacters(reader.getText());
                break;
            case XMLStreamConstants.CDATA:
                writer.writeCData(reader.getText());
                break;
            case XMLStreamConstants.COMMENT:
                writer.writeComment(reader.getText());
                break;
            case XMLStreamConstants.PROCESSING_INSTRUCTION:
                writer.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
                break;
            case XMLStreamConstants.ENTITY_REFERENCE:
                writer.writeEntityRef(reader.getLocalName());
                break;
            default:
                // Document start and end, DTD: not part of the text.
                break;
            }
            // Testing hasNext after handling the event, rather than before, lets the last event be
            // processed before the loop ends, without calling next() past the end.
            if (!reader.hasNext())
            {
                break;
            }
        }
        // The writer may hold output back, so it is flushed before the buffer is read.
        writer.flush();
        xml = out.toString();
    }

    private static String qname(String prefix, String localName)
    {
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    @Override
    public String toString()
    {
        return xml;
    }
}
