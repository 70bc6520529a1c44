/*
 * Signals that a data source matches more than one connection. It carries the candidate connection
 * names, returns fault code CQE-801 with a message localized to the current product locale, and
 * builds a BI Bus fault envelope from these.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import java.util.List;

import org.dom4j.Element;

public class AmbiguousConnectionException extends DataSourceException {

    static final long serialVersionUID = 23478237445865L;
    
    /**
     * Candidate connection names, kept by reference as passed in; null when built with the
     * no-argument constructor. Being transient, it is dropped by Java serialization.
     */
    private final transient List<String> mConnectionNames;
    
    public AmbiguousConnectionException() {
        super(XQEMessageKeys.DS_AmbiguousConnection);
        mConnectionNames = null;
    }
    
    public AmbiguousConnectionException(IDataSource ds, List<String> connectionNames) {
        super(ds, XQEMessageKeys.DS_AmbiguousConnection);
        mConnectionNames = connectionNames;
    }

    @Override
    public String getFaultCode() {
        return "CQE-801";
    }

    @Override
    public String getFaultString() {
        return XQEMessages.getMessage(
        		XQEMessageKeys.DS_AmbiguousConnection,
        		XQEMessages.getCurrProductLocale());
    }

    /**
     * The fault element gets the failure-point element from getFaultDataSource, then the data
     * source's own XML, each added only when non-null.
     */
    @Override
    public BIBusEnvelope getFaultEnvelope() {
        
        // Create the envelope
        BIBusEnvelope faultEnvelope = new BIBusEnvelope();
        
        // Add the BI Bus error fault
        Element faultElement = faultEnvelope.createFaultElement(
                getFaultCode(), getFaultString());
        
        // Add the data source message for the point of failure
        Element faultDataSource = getFaultDataSource();
        if (faultDataSource != null) {
            faultElement.add(faultDataSource);
        }
        
        // Copy the data source bits for the failing data source
        Element dsElement = getDataSource().asXML();
        if (dsElement != null) {
            faultElement.add(dsElement);
        }
        
        return faultEnvelope;
    }

    /**
     * May be null; see the no-argument constructor.
     */
    public List<String> getConnectionNames() {
        return mConnectionNames;
    }
}
