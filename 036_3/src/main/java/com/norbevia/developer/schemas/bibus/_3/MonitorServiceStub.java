/*
 * Builds a fresh Axis Call for every request and sends it over SOAP 1.1. createCall copies onto
 * the Call the session, credentials, endpoint, timeout, port name and properties cached on the
 * stub, then registers the bus type mappings. invoke sets the SOAP action, operation name,
 * parameters and return type, sends the arguments and casts the reply. add and wait only supply
 * parallel arrays of parameter names, XML types, Java classes and values, which must line up index
 * by index.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Calls the operations of the monitorService over SOAP (RPC/encoded) with Axis: each call names the
 * operation, passes its arguments as named parameters and maps the bus types with
 * {@link BusTypeMappings}.
 */
public class MonitorServiceStub extends org.apache.axis.client.Stub implements com.norbevia.developer.schemas.bibus._3.MonitorService_PortType {

    public MonitorServiceStub() throws org.apache.axis.AxisFault {
         // Delegates with no service, so a new Axis Service is created. The endpoint stays unset,
         // and invoke fails until one is given.
         this(null);
    }

    public MonitorServiceStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
         this(service);
         // Set only after the delegating constructor, because this(...) must come first; invoke
         // reads it on every call.
         super.cachedEndpoint = endpointURL;
    }

    public MonitorServiceStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        // A non-null service must be an Axis client Service, or the cast below fails with
        // ClassCastException. Both branches end by selecting the 1.2 type mapping version.
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        ((org.apache.axis.client.Service)super.service).setTypeMappingVersion("1.2");
    }

    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            // Session, credentials, endpoint, timeout and port name are copied only when they are
            // set on the stub; otherwise the Call keeps its own defaults.
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // Properties are copied anew for every Call, so a property set on the stub affects
            // later calls only. Each key must be a String, or the cast fails.
            java.util.Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                java.lang.String key = (java.lang.String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            BusTypeMappings.register(_call);
            return _call;
        }
        catch (java.lang.Throwable _t) {
            // Any failure, checked or not, is wrapped in an AxisFault, a RemoteException, and the
            // cause is kept.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /** Makes the attachments of the last reply available to callers outside the package. */
    public void extractAttachments(org.apache.axis.client.Call call) {
        super.extractAttachments(call);
    }

    private java.lang.Object invoke(java.lang.String operation, javax.xml.namespace.QName returnType,
            java.lang.Class returnClass, java.lang.String[] names, javax.xml.namespace.QName[] types,
            java.lang.Class[] classes, java.lang.Object[] args)
            throws java.rmi.RemoteException {
        // Fails before a Call is built when no endpoint was given.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("http://developer.norbevia.com/schemas/bibus/3/monitorService");
        _call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", operation));
        // The loop runs over names, so types and classes must be at least as long. _call.invoke
        // matches args to these parameters by position.
        for (int i = 0; i < names.length; i++) {
            _call.addParameter(new javax.xml.namespace.QName("", names[i]), types[i], classes[i],
                    javax.xml.rpc.ParameterMode.IN);
        }
        if (returnType != null) {
            _call.setReturnType(returnType, returnClass);
        } else {
            _call.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        }
        setRequestHeaders(_call);
        setAttachments(_call);
        java.lang.Object _resp = _call.invoke(args);
        // A RemoteException returned as the response is rethrown rather than handed to the caller
        // as a result.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        // Runs only after a reply that is not an exception, so attachments are not read from a
        // failed call.
        extractAttachments(_call);
        // A void operation or a null reply is returned as it is, skipping the cast.
        if (returnClass == null || _resp == null) {
            return _resp;
        }
        try {
            return returnClass.cast(_resp);
        } catch (java.lang.ClassCastException _exception) {
            // When the deserialized object has another type, Axis's JavaUtils.convert tries to
            // turn it into returnClass, for example between array and collection forms.
            return org.apache.axis.utils.JavaUtils.convert(_resp, returnClass);
        }
    }

    public com.norbevia.developer.schemas.bibus._3.AsynchReply add(java.lang.String objectPath, com.norbevia.developer.schemas.bibus._3.HistoryDetail[] details, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException {
        // objectPath goes as an xsd:string and the three arrays as SOAP-encoded Arrays; the reply
        // is read as an asynchReply.
        return (com.norbevia.developer.schemas.bibus._3.AsynchReply) invoke("add", new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReply"), com.norbevia.developer.schemas.bibus._3.AsynchReply.class,
                new java.lang.String[] {"objectPath", "details", "parameters", "options"},
                new javax.xml.namespace.QName[] {new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"), new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"), new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array")},
                new java.lang.Class[] {java.lang.String.class, com.norbevia.developer.schemas.bibus._3.HistoryDetail[].class, com.norbevia.developer.schemas.bibus._3.ParameterValue[].class, com.norbevia.developer.schemas.bibus._3.Option[].class},
                new java.lang.Object[] {objectPath, details, parameters, options});
    }

    public com.norbevia.developer.schemas.bibus._3.AsynchReply wait(com.norbevia.developer.schemas.bibus._3.AsynchRequest primaryRequest, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException {
        // This overloads, and does not override, Object's final wait methods, because its
        // parameter list differs. primaryRequest goes as an asynchRequest and both arrays as
        // SOAP-encoded Arrays.
        return (com.norbevia.developer.schemas.bibus._3.AsynchReply) invoke("wait", new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReply"), com.norbevia.developer.schemas.bibus._3.AsynchReply.class,
                new java.lang.String[] {"primaryRequest", "parameters", "options"},
                new javax.xml.namespace.QName[] {new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchRequest"), new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"), new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array")},
                new java.lang.Class[] {com.norbevia.developer.schemas.bibus._3.AsynchRequest.class, com.norbevia.developer.schemas.bibus._3.ParameterValue[].class, com.norbevia.developer.schemas.bibus._3.Option[].class},
                new java.lang.Object[] {primaryRequest, parameters, options});
    }

}
