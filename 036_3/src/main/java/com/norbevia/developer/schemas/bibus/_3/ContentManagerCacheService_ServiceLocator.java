/*
 * Builds stubs for the content manager cache service. The endpoint address is read from a system
 * property when each locator is created, and a setter can replace it. The no-argument lookup
 * parses that address into a URL and passes it to the URL lookup. The URL lookup creates a stub
 * that uses this locator as its Axis service and gives it the configured port name.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Locates the contentManagerCacheService of the bus. Without an address of its own the service is reached through
 * the dispatcher named by the system property "bibus.dispatcher.url" (the local dispatcher by default).
 */
public class ContentManagerCacheService_ServiceLocator extends org.apache.axis.client.Service implements com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_Service {

    /** System property that names the dispatcher the bus services are reached through. */
    public static final java.lang.String DISPATCHER_URL_PROPERTY = "bibus.dispatcher.url";

    private static final java.lang.String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * Read once for each locator instance, so setting the system property later affects only
     * locators created after that.
     */
    private java.lang.String contentManagerCacheService_address = System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL);

    /**
     * Given to each new stub as its port name; changing it affects only stubs created afterwards.
     */
    private java.lang.String contentManagerCacheServiceWSDDServiceName = "contentManagerCacheService";

    public ContentManagerCacheService_ServiceLocator() {
    }

    public java.lang.String getcontentManagerCacheServiceAddress() {
        return contentManagerCacheService_address;
    }

    public java.lang.String getcontentManagerCacheServiceWSDDServiceName() {
        return contentManagerCacheServiceWSDDServiceName;
    }

    public void setcontentManagerCacheServiceWSDDServiceName(java.lang.String name) {
        contentManagerCacheServiceWSDDServiceName = name;
    }

    public void setcontentManagerCacheServiceEndpointAddress(java.lang.String address) {
        contentManagerCacheService_address = address;
    }

    public com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType getcontentManagerCacheService() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // The address is parsed on every call, so an address changed by the setter applies to
            // the next stub; a malformed address becomes a ServiceException.
            endpoint = new java.net.URL(contentManagerCacheService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getcontentManagerCacheService(endpoint);
    }

    public com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType getcontentManagerCacheService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // This locator is the stub's service, so the stub constructor sets type mapping
            // version "1.2" on this locator.
            com.norbevia.developer.schemas.bibus._3.ContentManagerCacheServiceStub _stub = new com.norbevia.developer.schemas.bibus._3.ContentManagerCacheServiceStub(portAddress, this);
            _stub.setPortName(getcontentManagerCacheServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault from the stub constructor is wrapped, so callers see only
            // ServiceException.
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "contentManagerCacheService");
    }
}
