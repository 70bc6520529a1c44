package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Handles Properties node in each MDDS metadata request.
 * <br>
 */
public class PropertiesHandler implements IStaxComponentHandler {
    /** Start of symbol value. */
    private static final String SYM_PROPERTY_START = "@";

    /** The namespace for the tag attributes */
    private static final String XML_NAMESPACE = "";

    /** The name of XmlAttribute 'name'. So far, the namespace is empty. */
    private static final String XML_ATTRIBUTE_NAME = "name";

    /** The element name which is used to match the xml node. */
    private static final String XML_ELEMENT_PROPERTY = "property";

    /** A list of properties. */
    private List<String> properties;

    /**
     * Constructor.
     * <br>
     * Initializes the properties.
     */
    public PropertiesHandler() {
        reset();
    }

    /**
     * Consumes reader from StAX stream that is positioned at the 'Properties'
     * node element.
     * <p>
     * For post condition, all the attributes and the delegated elements had
     * been consumed, and the reader pointer is pointing to the event
     * XMLEvent.END_ELEMENT.
     * </p>
     * <p>
     * For pre condition, the reader pointer is pointing to the event
     * XMLEvent.START_ELEMENT.
     * </p>
     *
     * @param reader the XMLStreamReader which is the input reader
     * @throws XMLStreamException a parsing error occurs
     */
    public void consume(XMLStreamReader reader) throws XMLStreamException {
        // A new list each call, so a handler reused across requests never collects properties from
        // an earlier request.
        reset();

        ChildElementIterator childIter = new ChildElementIterator(reader);

        while (childIter.next()) {
            String name = reader.getLocalName();

            // Any other child element is skipped without being recorded.
            if (name.equals(XML_ELEMENT_PROPERTY)) {
                String value = reader.getAttributeValue(XML_NAMESPACE,
                        XML_ATTRIBUTE_NAME);
                // Fails with a NullPointerException when a property element has no name attribute.
                this.properties.add(getPropertyName(value));
            }
            // Moves past the whole child, nested content included, so that the iterator continues
            // at the next sibling.
            StaxUtil.skipElement(reader);
        }
    }

    /**
     * Returns a list of properties.
     *
     * @return a list of properties
     */
    public List<String> getProperties() {
        return this.properties;
    }

    /**
     * Clears the attributes. Call this method if the consumer is to be reused
     * so all the states would be reset.
     */
    public void reset() {
        this.properties = new LinkedList<String>();
    }

    /**
     * Get the real property name by skipping the ahead symbol.
     *
     * @param value the property name string from request.
     * @return real property string.
     */
    private static String getPropertyName(String value) {
        // With no "@", indexOf gives -1, the start is 0 and the whole value is kept;
        // "[Dim].@Caption" gives "Caption".
        int startIdx = value.indexOf(SYM_PROPERTY_START) + 1;
        return value.substring(startIdx);
    }
}
