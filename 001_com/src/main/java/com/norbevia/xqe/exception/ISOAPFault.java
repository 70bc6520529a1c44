package com.norbevia.xqe.exception;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;

/**
 * Interface used to define the contract between an exception and the Gateway for the "fault" section in the SOAP
 * envelope.
 */
public interface ISOAPFault
{

    /**
     * @return the fault code
     */
    String getFaultCode();

    /**
     * @return the fault string
     */
    String getFaultString();

    /**
     * Pogo object model for creating a fault envelope
     * 
     * @return the fault envelope
     */
    BIBusEnvelope getFaultEnvelope();

    /**
     * Pogo object model for creating a fault element
     * 
     * @return the fault element
     */
    Fault getFault();

}
