/*
 * Builds stubs for the monitor service from an address held on the locator, which callers may
 * replace before asking for a port. getmonitorService parses that address and creates a
 * MonitorServiceStub that uses this locator as its Axis service. It then names the stub's port
 * after the WSDD service name.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Locates the monitorService of the bus. Without an address of its own the service is reached through
 * the dispatcher named by the system property "bibus.dispatcher.url" (the local dispatcher by default).
 */
public class MonitorService_ServiceLocator extends org.apache.axis.client.Service implements com.norbevia.developer.schemas.bibus._3.MonitorService_Service {

    /** System property that names the dispatcher the bus services are reached through. */
    public static final java.lang.String DISPATCHER_URL_PROPERTY = "bibus.dispatcher.url";

    private static final java.lang.String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * Read from the system property once, when the locator is built, so later changes to the
     * property do not reach an existing locator.
     */
    private java.lang.String monitorService_address = System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL);

    private java.lang.String monitorServiceWSDDServiceName = "monitorService";

    public MonitorService_ServiceLocator() {
    }

    public java.lang.String getmonitorServiceAddress() {
        return monitorService_address;
    }

    public java.lang.String getmonitorServiceWSDDServiceName() {
        return monitorServiceWSDDServiceName;
    }

    public void setmonitorServiceWSDDServiceName(java.lang.String name) {
        monitorServiceWSDDServiceName = name;
    }

    public void setmonitorServiceEndpointAddress(java.lang.String address) {
        monitorService_address = address;
    }

    public com.norbevia.developer.schemas.bibus._3.MonitorService_PortType getmonitorService() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // An address that is not a valid URL, such as one with no scheme, fails here as a
            // ServiceException wrapping the MalformedURLException.
            endpoint = new java.net.URL(monitorService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getmonitorService(endpoint);
    }

    public com.norbevia.developer.schemas.bibus._3.MonitorService_PortType getmonitorService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // The stub shares this locator's Axis configuration; an AxisFault from its
            // construction becomes a ServiceException.
            com.norbevia.developer.schemas.bibus._3.MonitorServiceStub _stub = new com.norbevia.developer.schemas.bibus._3.MonitorServiceStub(portAddress, this);
            _stub.setPortName(getmonitorServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "monitorService");
    }
}
