/*
 * Reads a SOAP Fault element. It stores the text of faultcode, faultactor and faultstring, and
 * passes detail to an optional details handler or skips it. An Exception child ends parsing: it
 * and the remaining children are skipped. Reset clears the three strings and the consumed flag,
 * and release also detaches the details handler. Values remain readable through the getters until
 * the next reset or release.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.soap;

import com.norbevia.xqe.data.providers.olap.xmla.parser.ComponentHandlerBase;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SoapFaultHandler extends ComponentHandlerBase
{
    /**
     * These are the names reported for an unknown child; Exception is also accepted but is not
     * listed.
     */
    private static final String[] EXPECTED_CHILDREN = new String[] { "faultactor", "faultcode", "faultstring", "detail" }; 

    private ComponentHandlerBase detailsHandler;
    /**
     * Set only when consume finishes without throwing; cleared by resetImpl but not by
     * releaseImpl.
     */
    private boolean consumedFault;

    private String faultCode;
    private String faultActor;
    private String faultString;
    
    public SoapFaultHandler()
    {
        detailsHandler = null;
        consumedFault = false;
        faultCode = null;
        faultActor = null;
        faultString = null;
    }
        
    /** {@inheritDoc} */
    @Override
    protected void releaseImpl()
    {
        setDetailsHandler( null );
        faultCode = null;
        faultActor = null;
        faultString = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void resetImpl()
    {
        consumedFault = false;
        faultCode = null;
        faultActor = null;
        faultString = null;
    }

    
    public boolean hasConsumedFault()
    {
        return consumedFault;
    }
    
    public String getFaultCode()
    {
        return faultCode;
    }
    
    public String getFaultActor()
    {
        return faultActor;
    }

    public String getFaultString()
    {
        return faultString;
    }
    
    public ComponentHandlerBase getDetailsHandler()
    {
        return detailsHandler;
    }
    
    public void setDetailsHandler( ComponentHandlerBase theHandler )
    {
        // The old handler is unregistered before the new one is registered, so the base class
        // holds at most one details handler from this setter.
        if( null != detailsHandler )
        {
             super.unregisterSubHandler( detailsHandler );
        }      
         if( null != theHandler )
        {
            super.registerSubHandler( theHandler );
        }
        detailsHandler = theHandler;        
    }

    /** {@inheritDoc} */
    public void consume(XMLStreamReader reader) throws XMLStreamException
    {
        // Fails unless the reader is on the Fault start element.
        assertAtStartElement(reader, "Fault");

        ChildElementIterator childIter = new ChildElementIterator( reader );
        while(childIter.next())
        {
            // When a text child repeats, the later value overwrites the earlier one.
            String localName = reader.getLocalName();

            if( "faultactor".equals(localName) )
            {
                // StAX getElementText needs text-only content, throws XMLStreamException if the
                // element has child elements, and leaves the reader on its end tag.
                faultActor = reader.getElementText();
            }
            else if( "faultcode".equals(localName) )
            {
                faultCode = reader.getElementText();
            }
            else if( "faultstring".equals(localName))
            {
                faultString = reader.getElementText();
            }
            else if( "detail".equals(localName) )
            {
                consumeDetail(reader);
            }
            else if( StaxUtil.testOnStartElement(reader,"Exception") )
            {
                // The fault still counts as consumed and keeps any fields read before the
                // Exception.
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            }
            else
            {
                throwUnexpectedElementException(EXPECTED_CHILDREN, localName );
            }
        }

        consumedFault=true;
    }
    
    private void consumeDetail(XMLStreamReader reader) throws XMLStreamException
    {
        // Without a details handler, the detail subtree is skipped and its contents are lost.
        if( null != detailsHandler )
        {
            detailsHandler.consume(reader);
        }
        else
        {
            StaxUtil.skipElement(reader);
        }
    }


}
