/*
 * Builds metadata service stubs bound to an endpoint URL that the locator holds. The URL is read
 * from a system property when the locator is created and can be replaced afterwards. Each stub
 * gets the URL current at the time it is requested, and the configured port name.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Locates the metadataService of the bus. Without an address of its own the service is reached through
 * the dispatcher named by the system property "bibus.dispatcher.url" (the local dispatcher by default).
 */
public class MetadataService_ServiceLocator extends org.apache.axis.client.Service implements com.norbevia.developer.schemas.bibus._3.MetadataService_Service {

    /** System property that names the dispatcher the bus services are reached through. */
    public static final java.lang.String DISPATCHER_URL_PROPERTY = "bibus.dispatcher.url";

    private static final java.lang.String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * The system property is read once per locator instance, at construction. Changing the
     * property later does not affect locators that already exist.
     */
    private java.lang.String metadataService_address = System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL);

    private java.lang.String metadataServiceWSDDServiceName = "metadataService";

    public MetadataService_ServiceLocator() {
    }

    public java.lang.String getmetadataServiceAddress() {
        return metadataService_address;
    }

    public java.lang.String getmetadataServiceWSDDServiceName() {
        return metadataServiceWSDDServiceName;
    }

    public void setmetadataServiceWSDDServiceName(java.lang.String name) {
        metadataServiceWSDDServiceName = name;
    }

    /**
     * Affects only stubs obtained after this call; stubs made earlier keep their URL. The string
     * is not checked until getmetadataService parses it.
     */
    public void setmetadataServiceEndpointAddress(java.lang.String address) {
        metadataService_address = address;
    }

    public com.norbevia.developer.schemas.bibus._3.MetadataService_PortType getmetadataService() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // A malformed address surfaces as a ServiceException wrapping the
            // MalformedURLException.
            endpoint = new java.net.URL(metadataService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getmetadataService(endpoint);
    }

    public com.norbevia.developer.schemas.bibus._3.MetadataService_PortType getmetadataService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // This locator is passed in as the stub's service, so the stub uses it rather than
            // creating its own.
            com.norbevia.developer.schemas.bibus._3.MetadataServiceStub _stub = new com.norbevia.developer.schemas.bibus._3.MetadataServiceStub(portAddress, this);
            // The WSDD service name, which can be set on the locator, becomes the stub's port
            // name.
            _stub.setPortName(getmetadataServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // A new QName is built on each call, so callers compare it by value rather than by
        // identity.
        return new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "metadataService");
    }
}
