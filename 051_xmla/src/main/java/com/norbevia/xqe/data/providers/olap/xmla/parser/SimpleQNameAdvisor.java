/*
 * Accepts a start element whose local name matches the QName and, unless told to ignore it, whose
 * namespace URI matches as well. The one-argument constructor always checks the namespace.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SimpleQNameAdvisor
    implements IDelegationAdvisor
{

    private final QName name;
    private final boolean ignoreNamespaceURI;
    
    public SimpleQNameAdvisor(QName theName)
    {
        this.name = theName;
        this.ignoreNamespaceURI = false;
    }
    
    public SimpleQNameAdvisor(QName theName, boolean canIgnoreNamespaceURI)
    {
        this.name = theName;
        this.ignoreNamespaceURI = canIgnoreNamespaceURI;
    }
    
    public boolean canDelegate(XMLStreamReader cursor)
        throws XMLStreamException
    {
        // Non-element events are refused before any names are read.
        if (XMLStreamConstants.START_ELEMENT != cursor.getEventType())
            return false;
            
        // check the local part before the namespace URI
        if (!name.getLocalPart().equals(cursor.getLocalName()))
            return false;
        
        // An empty namespace in the QName, as with new QName("row"), matches any namespace.
        // {urn:x}row rejects a row element that is in another namespace or in none.
        if (!ignoreNamespaceURI)
        {
            // assume the namespace URI matches if it wasn't provided as part
            // of the expected name
            if (name.getNamespaceURI().length() > 0 
                && !name.getNamespaceURI().equals(cursor.getNamespaceURI()))
                return false;
        }
        
        return true;
        
    }

}
