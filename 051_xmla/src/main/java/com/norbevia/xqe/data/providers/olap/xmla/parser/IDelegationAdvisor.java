/*
 * Decides whether the element at the cursor goes to a particular handler.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface IDelegationAdvisor
{
    boolean canDelegate(XMLStreamReader cursor)
        throws XMLStreamException;
}
