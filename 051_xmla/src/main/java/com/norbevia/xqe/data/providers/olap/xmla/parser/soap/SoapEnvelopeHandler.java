/*
 * Parses a SOAP Envelope element from a StAX reader, accepting either of two envelope namespaces.
 * Each Header or Body child goes to the handler set for it, and is skipped when none is set. The
 * setters also register the new handler with the base class and unregister the old one, and
 * release detaches both. The consumed flag is set only after every child has been handled without
 * an exception, and reset clears it, so callers reset, consume, then check hasConsumedEnvelope.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.soap;

import com.norbevia.xqe.data.providers.olap.xmla.parser.ComponentHandlerBase;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SoapEnvelopeHandler extends ComponentHandlerBase
{
    private static final QName SOAP_ENVELOPE_QNAME1 = new QName( "http://schemas.xmlsoap.org/soap/envelope/", "Envelope" );
    private static final QName SOAP_ENVELOPE_QNAME2 = new QName( "http://www.w3.org/2001/12/soap-envelope/", "Envelope" );
    /**
     * Both accepted envelope names are passed to the exception when the root element matches
     * neither of them.
     */
    private static final QName[] SOAP_ENVELOPES = new QName[] { SOAP_ENVELOPE_QNAME1, SOAP_ENVELOPE_QNAME2 };
    /**
     * Children are matched by local name only, so a Header or Body in any namespace is accepted;
     * this array only feeds the error for other names.
     */
    private static final String[] EXPECTED_CHILDREN = new String[] { "Header", "Body" };
    
    private ComponentHandlerBase    soapHeaderHandler;
    private ComponentHandlerBase    soapBodyHandler;
    /**
     * Becomes true only at the end of a consume that threw nothing, and stays true until resetImpl
     * clears it.
     */
    private boolean consumedEnvelope;
    
    public SoapEnvelopeHandler()
    {
        soapHeaderHandler = null;
        soapBodyHandler = null;
        consumedEnvelope = false;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void releaseImpl()
    {
        // Going through the setters unregisters the current handlers from the base class instead
        // of just dropping the references.
        setSoapHeaderHandler( null );
        setSoapBodyHandler( null );
    }

    /** {@inheritDoc} */
    @Override
    protected void resetImpl()
    {
        consumedEnvelope = false;
    }

    public boolean hasConsumedEnvelope()
    {
        return consumedEnvelope;
    }

    /**
     * Returns the header handler, may be null.
     * @return the header handler.
     */
    public ComponentHandlerBase getSoapHeaderHandler()
    {
        return soapHeaderHandler;
    }
 
    /**
     * Returns the body handler, may be null.
     * @return the body handler.
     */
    public ComponentHandlerBase getSoapBodyHandler()
    {
        return soapBodyHandler;
    }
    
    /**
     * Registers a handler for the SOAP Header.
     * @param theHandler may be null. 
     */
    public void setSoapHeaderHandler( ComponentHandlerBase theHandler )
    {
         // The previous handler is unregistered before the new one is registered, so replacing it
         // leaves one header handler registered; passing null only removes the current one.
         if( null != soapHeaderHandler )
         {
             super.unregisterSubHandler( soapHeaderHandler );
         } 
         if( null != theHandler )
         {
             super.registerSubHandler( theHandler );
         }         
         
         soapHeaderHandler = theHandler;
    }
    
    /**
     * Registers a handler for the SOAP body.
     * @param theHandler may be null.
     */
    public void setSoapBodyHandler( ComponentHandlerBase theHandler )
    {
        // Same swap as the header setter: unregister the old body handler, then register the new
        // one when it is not null.
        if( null != soapBodyHandler )
        {
            super.unregisterSubHandler(soapBodyHandler);
        }
        if( null != theHandler )
        {
            super.registerSubHandler(theHandler);
        }
        soapBodyHandler = theHandler;
    }

    /** {@inheritDoc} */
    public void consume(XMLStreamReader reader) throws XMLStreamException
    {
        // The caller must have positioned the reader on a start element; any other event raises an
        // exception.
        if( StaxUtil.testOnStartElement(reader) == false )
        {
            throwUnexpectedXMLEventException( XMLStreamConstants.START_ELEMENT, reader.getEventType() );
        }
        
        // Both namespace and local name must match one of the two envelope QNames.
        if( SOAP_ENVELOPE_QNAME1.equals( reader.getName() ) == false &&
            SOAP_ENVELOPE_QNAME2.equals( reader.getName() ) == false )
        {
            throwUnexpectedElementException( SOAP_ENVELOPES, reader.getName() );
        }

        // Header and Body may appear in any order and more than once; each occurrence is passed to
        // its handler.
        ChildElementIterator childIter = new ChildElementIterator( reader );
        while(childIter.next())
        {
            assertAtStartElement(reader);

            String localName = reader.getLocalName();
            if( "Header".equals( localName ) )
            {
                consumeSoapHeader(reader);
            }
            else if("Body".equals( localName ) )
            {
                consumeSoapBody(reader);
            }
            else
            {
                throwUnexpectedElementException( EXPECTED_CHILDREN, localName );
            }
        }

        // If we made it this far, we consumed the envelope successfully. 
        consumedEnvelope = true;
    }
    
    private void consumeSoapHeader(XMLStreamReader reader) throws XMLStreamException
    {
        // With no header handler, the whole Header subtree is skipped and its content is lost.
        if( null == soapHeaderHandler )
        {
            StaxUtil.skipElement(reader);
        }
        else
        {
            soapHeaderHandler.consume(reader);
        }
    }

    private void consumeSoapBody(XMLStreamReader reader) throws XMLStreamException
    {
        // With no body handler the Body is skipped, which the document-level check for a consumed
        // body then reports.
        if( null == soapBodyHandler )
        {
            StaxUtil.skipElement(reader);
        }
        else
        {
            soapBodyHandler.consume(reader);
        }
    }

}
