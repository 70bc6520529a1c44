/*
 * Builds client ports for the event management operations. The no-argument getter turns the stored
 * address string into a URL and hands it to the URL getter. That getter creates a stub bound to
 * this locator and names its port with the current WSDD service name. The address and the port
 * name belong to each instance, so the setters only affect ports obtained after they are called.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Locates the eventManagementService of the bus. Without an address of its own the service is reached through
 * the dispatcher named by the system property "bibus.dispatcher.url" (the local dispatcher by default).
 */
public class EventManagementService_ServiceLocator extends org.apache.axis.client.Service implements com.norbevia.developer.schemas.bibus._3.EventManagementService_Service {

    /** System property that names the dispatcher the bus services are reached through. */
    public static final java.lang.String DISPATCHER_URL_PROPERTY = "bibus.dispatcher.url";

    private static final java.lang.String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * Read once, when the locator is constructed, so changing the system property afterwards does
     * not move existing locators; only the endpoint setter does.
     */
    private java.lang.String eventManagementService_address = System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL);

    private java.lang.String eventManagementServiceWSDDServiceName = "eventManagementService";

    public EventManagementService_ServiceLocator() {
    }

    public java.lang.String geteventManagementServiceAddress() {
        return eventManagementService_address;
    }

    public java.lang.String geteventManagementServiceWSDDServiceName() {
        return eventManagementServiceWSDDServiceName;
    }

    public void seteventManagementServiceWSDDServiceName(java.lang.String name) {
        eventManagementServiceWSDDServiceName = name;
    }

    /**
     * The address is not checked here; a bad one surfaces later as a ServiceException from the
     * no-argument port getter.
     */
    public void seteventManagementServiceEndpointAddress(java.lang.String address) {
        eventManagementService_address = address;
    }

    public com.norbevia.developer.schemas.bibus._3.EventManagementService_PortType geteventManagementService() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // A null or malformed address throws MalformedURLException, which is rewrapped below
            // so callers only ever see ServiceException.
            endpoint = new java.net.URL(eventManagementService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return geteventManagementService(endpoint);
    }

    public com.norbevia.developer.schemas.bibus._3.EventManagementService_PortType geteventManagementService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.norbevia.developer.schemas.bibus._3.EventManagementServiceStub _stub = new com.norbevia.developer.schemas.bibus._3.EventManagementServiceStub(portAddress, this);
            // Stubs already returned keep the name they were given; a later rename through the
            // setter affects only stubs created after it.
            _stub.setPortName(geteventManagementServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "eventManagementService");
    }
}
