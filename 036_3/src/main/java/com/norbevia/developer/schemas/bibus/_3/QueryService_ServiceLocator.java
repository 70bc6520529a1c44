/*
 * Hands out QueryServiceStub instances bound to a queryService address, and acts as the Axis
 * Service behind them. The address is read from the dispatcher system property when the locator is
 * created, with a built-in default as the fallback. The two setters affect only stubs obtained
 * after they are called.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Locates the queryService of the bus. Without an address of its own the service is reached through
 * the dispatcher named by the system property "bibus.dispatcher.url" (the local dispatcher by default).
 */
public class QueryService_ServiceLocator extends org.apache.axis.client.Service implements com.norbevia.developer.schemas.bibus._3.QueryService_Service {

    /** System property that names the dispatcher the bus services are reached through. */
    public static final java.lang.String DISPATCHER_URL_PROPERTY = "bibus.dispatcher.url";

    private static final java.lang.String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * Read once per locator during construction, so changing the system property later does not
     * move an existing locator.
     */
    private java.lang.String queryService_address = System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL);

    private java.lang.String queryServiceWSDDServiceName = "queryService";

    public QueryService_ServiceLocator() {
    }

    public java.lang.String getqueryServiceAddress() {
        return queryService_address;
    }

    public java.lang.String getqueryServiceWSDDServiceName() {
        return queryServiceWSDDServiceName;
    }

    public void setqueryServiceWSDDServiceName(java.lang.String name) {
        queryServiceWSDDServiceName = name;
    }

    public void setqueryServiceEndpointAddress(java.lang.String address) {
        queryService_address = address;
    }

    public com.norbevia.developer.schemas.bibus._3.QueryService_PortType getqueryService() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // A malformed address fails here as a ServiceException before any stub exists.
            endpoint = new java.net.URL(queryService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getqueryService(endpoint);
    }

    public com.norbevia.developer.schemas.bibus._3.QueryService_PortType getqueryService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // The locator passes itself as the stub's Service, and the current service name
            // becomes the port name that createCall copies onto each Call.
            com.norbevia.developer.schemas.bibus._3.QueryServiceStub _stub = new com.norbevia.developer.schemas.bibus._3.QueryServiceStub(portAddress, this);
            _stub.setPortName(getqueryServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "queryService");
    }
}
