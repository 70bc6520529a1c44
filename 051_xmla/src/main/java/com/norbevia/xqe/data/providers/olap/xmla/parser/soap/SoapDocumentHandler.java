package com.norbevia.xqe.data.providers.olap.xmla.parser.soap;

import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;
import com.norbevia.xqe.data.providers.olap.xmla.parser.DelegatingComponentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.SimpleQNameAdvisor;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Handler for entire SOAP document.
 */
public class SoapDocumentHandler implements IStaxComponentHandler, IReleasable
{
    private SoapEnvelopeHandler envelopeHandler;
    private DelegatingComponentHandler headerHandler;
    private DelegatingComponentHandler bodyHandler;
    private SoapFaultHandler faultHandler;

    public SoapDocumentHandler()
    {
        envelopeHandler = new SoapEnvelopeHandler();
        headerHandler = new DelegatingComponentHandler();
        bodyHandler = new DelegatingComponentHandler();
        faultHandler = new SoapFaultHandler();

        installSubHandlers();
    }

    /**
     * Get the handler for the SOAP Header.
     * @return delegating handler for the header.
     */
    public DelegatingComponentHandler getHeaderHandler()
    {
        return headerHandler;
    }

    /**
     * Get the handler for the SOAP Body.
     * @return delegating handler for the body.
     */
    public DelegatingComponentHandler getBodyHandler()
    {
        return bodyHandler;
    }

    /**
     * Get the handler for SOAP faults.
     * @return fault handler.
     */
    public SoapFaultHandler getFaultHandler()
    {
        return faultHandler;
    }

    /**
     * {@inheritDoc}
     */
    public void consume(XMLStreamReader reader) throws XMLStreamException
    {
        // Clears the previous document's envelope flag so the same handler can be reused across
        // responses without carrying over a stale result.
        envelopeHandler.reset();
        if( StaxUtil.moveToElement(reader) == true )
        {
            envelopeHandler.consume( reader );
        }
        // Move to end.
        while( reader.getEventType() != XMLStreamConstants.END_DOCUMENT )
        {
            reader.next();
        }        
        
        // Verify we actually consumed a Soap envelope.
        if( !envelopeHandler.hasConsumedEnvelope() )
        {
            throw new XMLAException( XMLAMessageKeys.SOP_ENVELOPE_NOT_FOUND );
        }
        // Verify we actually consumed the SOAP body.
        if( !bodyHandler.hasConsumed() )
        {
            throw new XMLAException( XMLAMessageKeys.SOP_BODY_NOT_FOUND );
        }
    }

    /** {@inheritDoc} */
    public void release()
    {
        envelopeHandler.release();
    }
    
    /**
     * Install subhandlers for Body and Header. The default installs for the body are:
     * <ul>
     * <li><strong>Fault</strong> - any faults will be handled by the FaultHandler (getFaultHandler()). This handler must have details handler installed or the details will be skipped.</li>
     * </ul>
     */
    private void installSubHandlers()
    {
        // The QName has a null namespace, so SimpleQNameAdvisor decides whether the namespace is
        // ignored. The true flag is passed for that.
        QName soapFaultName = new QName(null, "Fault");
        bodyHandler.registerDelegate( faultHandler, new SimpleQNameAdvisor( soapFaultName, true ));
    
        // Must run after the delegating handlers exist. The envelope registers them as
        // sub-handlers, which ties their reset and release to the envelope.
        envelopeHandler.setSoapHeaderHandler(headerHandler);
        envelopeHandler.setSoapBodyHandler(bodyHandler);
    }

}
