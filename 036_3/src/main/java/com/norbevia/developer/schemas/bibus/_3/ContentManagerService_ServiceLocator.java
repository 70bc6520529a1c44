/*
 * Builds Axis client stubs for the content manager service. The endpoint address is held as a
 * string and parsed into a URL only when a stub is requested. That URL and this locator are handed
 * to a new ContentManagerServiceStub, whose port name is set from the WSDD service name. Both
 * setters change state that only later stub requests read, so they must be called before
 * getcontentManagerService to take effect.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Locates the contentManagerService of the bus. Without an address of its own the service is reached through
 * the dispatcher named by the system property "bibus.dispatcher.url" (the local dispatcher by default).
 */
public class ContentManagerService_ServiceLocator extends org.apache.axis.client.Service implements com.norbevia.developer.schemas.bibus._3.ContentManagerService_Service {

    /** System property that names the dispatcher the bus services are reached through. */
    public static final java.lang.String DISPATCHER_URL_PROPERTY = "bibus.dispatcher.url";

    private static final java.lang.String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * Read once, when the locator is constructed; changing the system property afterwards does not
     * affect an existing locator, while setcontentManagerServiceEndpointAddress overrides it.
     */
    private java.lang.String contentManagerService_address = System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL);

    private java.lang.String contentManagerServiceWSDDServiceName = "contentManagerService";

    public ContentManagerService_ServiceLocator() {
    }

    public java.lang.String getcontentManagerServiceAddress() {
        return contentManagerService_address;
    }

    public java.lang.String getcontentManagerServiceWSDDServiceName() {
        return contentManagerServiceWSDDServiceName;
    }

    public void setcontentManagerServiceWSDDServiceName(java.lang.String name) {
        contentManagerServiceWSDDServiceName = name;
    }

    public void setcontentManagerServiceEndpointAddress(java.lang.String address) {
        contentManagerService_address = address;
    }

    public com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType getcontentManagerService() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // An address with no known protocol fails here and reaches the caller as a
            // ServiceException wrapping the MalformedURLException.
            endpoint = new java.net.URL(contentManagerService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getcontentManagerService(endpoint);
    }

    public com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType getcontentManagerService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub _stub = new com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub(portAddress, this);
            // Each call returns a fresh stub; stubs already handed out keep the port name they
            // were given.
            _stub.setPortName(getcontentManagerServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "contentManagerService");
    }
}
