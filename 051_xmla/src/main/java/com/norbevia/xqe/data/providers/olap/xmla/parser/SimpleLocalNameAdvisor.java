/*
 * Accepts only a start element whose local name equals the given name, whatever its namespace.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SimpleLocalNameAdvisor
    implements IDelegationAdvisor
{
    private final String localName;

    public SimpleLocalNameAdvisor(String theLocalName)
    {
        this.localName = theLocalName;
    }
    
    public boolean canDelegate(XMLStreamReader cursor)
        throws XMLStreamException
    {
        // Non-element events are refused first, because StAX allows getLocalName only on element
        // events.
        if (XMLStreamConstants.START_ELEMENT != cursor.getEventType())
            return false;
        // If the name given was null, equals is never true, so nothing is accepted.
        return cursor.getLocalName().equals(localName);
    }
}
