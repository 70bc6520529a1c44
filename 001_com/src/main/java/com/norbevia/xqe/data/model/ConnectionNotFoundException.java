/*
 * Signals that a connection for a data source could not be found, optionally recording the search
 * path and connection name. Those two fields drive both the message and the fault XML:
 * getFaultString picks the message key by whether a name is present, and getFaultConnection builds
 * a custom element from them or defers to the superclass when both are absent. getFaultEnvelope
 * puts these together with the data source's XML into a BI Bus fault with code CQE-804.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.dom.DOMAttribute;
import org.dom4j.dom.DOMElement;

public class ConnectionNotFoundException extends DataSourceException {

    static final long serialVersionUID = 71832953243L;
    
    public ConnectionNotFoundException(IDataSource theDataSource) {
        super(theDataSource, XQEMessageKeys.DS_ConnectionNotFound);
    }

    /**
     * The connection name is also passed to the superclass as the argument of the
     * DS_ConnectionNotFound1 message, matching the key getFaultString chooses when a name is set.
     */
    public ConnectionNotFoundException(IDataSource theDataSource,
                                      String theSearchPath,
                                      String theConnection) {
        super(theDataSource, XQEMessageKeys.DS_ConnectionNotFound1, theConnection);
        searchPath = theSearchPath;
        connectionName = theConnection;
    }

    public ConnectionNotFoundException(IDataSource theDataSource, String theSearchPath) {
        super(theDataSource, XQEMessageKeys.DS_ConnectionNotFound);
        searchPath = theSearchPath;
    }

    /**
     * Declared after the constructors, but field initializers run right after super(...) and
     * before each constructor body, so values set in the bodies are not overwritten with null.
     */
    private String searchPath = null;
    private String connectionName = null;

    @Override
    public String getFaultCode() {
        return "CQE-804";
    }

    @Override
    public String getFaultString() {
        // A non-null name selects the keyed message with the name filled in; the two-argument and
        // one-argument constructors leave it null, so they get the plain message.
        if (connectionName != null) {
            return XQEMessages.getMessage(
                    XQEMessageKeys.DS_ConnectionNotFound1,
                    XQEMessages.getCurrProductLocale(),
                    connectionName);
        }
        
        return XQEMessages.getMessage(
        		XQEMessageKeys.DS_ConnectionNotFound,
        		XQEMessages.getCurrProductLocale());
    }
    
    @Override
    protected Element getFaultConnection() {
        // With neither field set there is nothing extra to report, so the superclass element is
        // used unchanged.
        if (searchPath == null &&
            connectionName == null) {
            return super.getFaultConnection();
        }
        
        // For name "Sales" and path "/content" this yields faultConnection holding a name child
        // with value="Sales", then a searchPath child with value="/content"; a null field just
        // omits its child.
        Element faultConnection = new DOMElement(new QName("faultConnection"));

        if (connectionName != null) {
            Element nameElement = new DOMElement(new QName("name"));
            Attribute nameValue = new DOMAttribute(new QName("value"), connectionName);
            nameElement.add(nameValue);
            faultConnection.add(nameElement);
        }
        if (searchPath != null) {
            Element searchPathElement = new DOMElement(new QName("searchPath"));
            Attribute value = new DOMAttribute(new QName("value"), searchPath);
            searchPathElement.add(value);
            faultConnection.add(searchPathElement);
        }
        return faultConnection;
    }

    @Override
    public BIBusEnvelope getFaultEnvelope() {
        
        // Create the envelope
        BIBusEnvelope faultEnvelope = new BIBusEnvelope();
        
        // Add the BI Bus error fault
        Element faultElement = faultEnvelope.createFaultElement(
                getFaultCode(), getFaultString());
        
        // Add the data source message for the point of failure
        Element faultConnection = getFaultConnection();
        if (faultConnection != null) {
            faultElement.add(faultConnection);
        }
        
        // Copy the data source bits for the failing data source
        if (getDataSource() != null) {
	        Element dsElement = getDataSource().asXML();
	        if (dsElement != null) {
	            faultElement.add(dsElement);
	        }
        }
        
        return faultEnvelope;
    }
}
