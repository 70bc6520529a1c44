/*
 * WSIntrospector reads a WSDL document and turns each operation it describes into a WSProcedure
 * registered on a WSConnection. discover walks the services and then their ports. For each port,
 * processBinding collects the endpoint address, the HTTP verb and the SOAP style, and builds one
 * procedure per port-type operation with row types for its input and output messages.
 * processBindingOperation then adds per-operation details such as the SOAP action, the HTTP
 * location and the MIME or URL encoding flags. Ports that carry any SOAP 1.2 extension element are
 * skipped, and all methods are static.
 */
package com.norbevia.xqe.data.providers.relational.ws;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

public class WSIntrospector {
    private static final String ADDRESS = "address";
    private static final String OPERATION = "operation";
    private static final String NS_URI_WSDL_MIME = "http://schemas.xmlsoap.org/wsdl/mime/";
    private static final String NS_URI_WSDL_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String NS_URI_WSDL_SOAP12 = "http://schemas.xmlsoap.org/wsdl/soap12/";
    private static final String NS_URI_WSDL_HTTP = "http://schemas.xmlsoap.org/wsdl/http/";

    /**
     * Builds a row type with one field per message part, named after that part. Every branch
     * assigns the varchar type, so a part with any XML type, or with no type name at all, becomes
     * a varchar field. A message with no parts yields an empty row type.
     */
    private static RowType processMessage(Message message) {
        RowType rowType = DataTypeFactory.getRowType();
        Map<String, Part> parts = message.getParts();
        Iterator<Part> it = parts.values().iterator();
        while (it.hasNext()) {
            Part part = it.next();
            String partName = part.getName();
            QName typeName = part.getTypeName();
            IDataType dType = DataTypeFactory.getVarcharType();
            if (typeName != null) {
                // We only support String and let the rest be varchar for now
                if (typeName.equals("string")) {
                    dType = DataTypeFactory.getVarcharType();
                }
            }
            rowType.addField(partName, dType);
        }
        return rowType;
    }

    /**
     * Sets flags on the procedure from the extension elements of a binding input or output.
     * mime:content sets the input content type to text/xml, mime:mimeXml sets the MIME URL-encoded
     * flag, and http:urlReplacement and http:urlEncoded set the matching HTTP flags. Flags are
     * only ever set to true, so a flag raised by the input stays raised after the output is
     * parsed.
     */
    private static void parseBindingInputOutput(WSProcedure wsOp, List<ExtensibilityElement> elements) {
        for (ExtensibilityElement obj : elements) {
            QName elementType = obj.getElementType();
            String namespaceURI = elementType.getNamespaceURI();
            if (namespaceURI.equals(NS_URI_WSDL_MIME)) {
                if (elementType.getLocalPart().equals("content")) {
                    wsOp.setInputMimeContentType("text/xml");
                }
                if (elementType.getLocalPart().equals("mimeXml")) {
                    wsOp.setMimeUrlEncoded(true);
                }
            }

            if (namespaceURI.equals(NS_URI_WSDL_HTTP)) {
                if (elementType.getLocalPart().equals("urlReplacement")) {
                    wsOp.setHttpUrlReplacement(true);
                }
                if (elementType.getLocalPart().equals("urlEncoded")) {
                    wsOp.setHttpUrlEncoded(true);
                }
            }
        }
    }

    /**
     * Applies the binding-level details of one operation to its procedure: first the
     * http:operation location or the soap:operation action, then the flags from the input and,
     * when present, the output.
     */
    private static void processBindingOperation(WSProcedure wsOp, BindingOperation operation) {
        List<ExtensibilityElement> elements = operation.getExtensibilityElements();
        for (ExtensibilityElement obj : elements) {
            QName elementType = obj.getElementType();
            if (elementType.getLocalPart().equals(OPERATION)) {
                String namespaceURI = elementType.getNamespaceURI();
                if (namespaceURI.equals(NS_URI_WSDL_HTTP)) {
                    wsOp.setHttpLocation(((HTTPOperation) obj).getLocationURI());
                }
                if (namespaceURI.equals(NS_URI_WSDL_SOAP)) {
                    wsOp.setSoapAction(((SOAPOperation) obj).getSoapActionURI());
                }
            }
        }
        BindingInput input = operation.getBindingInput();
        parseBindingInputOutput(wsOp, input.getExtensibilityElements());

        BindingOutput output = operation.getBindingOutput();
        // A one-way operation has no binding output, so only the input flags apply to it.
        if (output != null) {
            parseBindingInputOutput(wsOp, output.getExtensibilityElements());
        }
    }

    private static void processBinding(WSConnection connection, Port port, Binding binding) {
        // binding->port type->operations [name=wsop]->interface
        PortType portType = binding.getPortType();
        String portTypeName = portType.getQName().getLocalPart();
        WSProcedure wsOp = null;
        Map<String, WSProcedure> procedures = new HashMap<String, WSProcedure>();

        // Do both http and soap bindings get access to the address ?
        String endpointURL = null;
        String verb = null;
        String style = null;

        // When a port has both an HTTP and a SOAP address, the one listed last sets endpointURL.
        // When it has neither, endpointURL stays null.
        List<ExtensibilityElement> elements = port.getExtensibilityElements();
        for (ExtensibilityElement obj : elements) {
            QName elementType = obj.getElementType();
            String namespaceURI = elementType.getNamespaceURI();

            // SOAP 1.2 ports are ignored entirely
            if (namespaceURI.equals(NS_URI_WSDL_SOAP12)) {
                // Returning here skips the whole port before any procedure is registered, even if
                // an address element was already read.
                return;
            }

            if (elementType.getLocalPart().equals(ADDRESS)) {
                if (namespaceURI.equals(NS_URI_WSDL_HTTP)) {
                    endpointURL = ((HTTPAddress) obj).getLocationURI();

                } else if (namespaceURI.equals(NS_URI_WSDL_SOAP)) {
                    endpointURL = ((SOAPAddress) obj).getLocationURI();
                }
            }
        }

        // Only the binding element matters here: http:binding supplies the verb and soap:binding
        // the style, and each stays null if absent. Every operation of the port type receives the
        // same values.
        elements = binding.getExtensibilityElements();
        for (ExtensibilityElement obj : elements) {
            QName elementType = obj.getElementType();
            String namespaceURI = elementType.getNamespaceURI();
            if (elementType.getLocalPart().equals("binding")) {
                if (namespaceURI.equals(NS_URI_WSDL_HTTP)) {
                    verb = ((HTTPBinding) obj).getVerb();
                } else if (namespaceURI.equals(NS_URI_WSDL_SOAP)) {
                    style = ((SOAPBinding) obj).getStyle();
                }
            }
        }

        @SuppressWarnings("unchecked")
        List<Operation> operations = portType.getOperations();
        for (Operation operation : operations) {
            String opName = operation.getName();
            Input input = operation.getInput();
            Output output = operation.getOutput();
            // The input message gives the parameter signature and the output message gives the
            // result columns; a one-way operation gets an empty result row type.
            RowType signature = processMessage(input.getMessage());
            RowType resultRowType = output != null ? processMessage(output.getMessage()) : DataTypeFactory.getRowType();
            wsOp = new WSProcedure(connection, portTypeName, opName, resultRowType, signature);

            wsOp.setHttpVerb(verb); // Is this the correct usage ?
            wsOp.setSoapStyle(style); // Is this the correct usage
            wsOp.setEndpointURL(endpointURL);
            connection.registerProcedure(wsOp);
            // The local map lets the binding-operation loop below find each procedure by operation
            // name, so all procedures must exist before that loop runs. Operations that share a
            // name leave only the last one in the map.
            procedures.put(opName, wsOp);
        }

        @SuppressWarnings("unchecked")
        List<BindingOperation> bindingOperations = binding.getBindingOperations();
        for (BindingOperation op : bindingOperations) {
            // Each binding operation is matched to the port-type operation of the same name.
            processBindingOperation(procedures.get(op.getName()), op);
        }
    }

    private static void processPort(WSConnection connection, Port port) {
        processBinding(connection, port, port.getBinding());
    }

    private static void processService(WSConnection connection, Service service) {
        @SuppressWarnings("unchecked")
        Collection<Port> ports = service.getPorts().values();
        Iterator<Port> it = ports.iterator();
        while (it.hasNext()) {
            processPort(connection, it.next());
        }
    }

    public static void discover(WSConnection connection, String uri) {
        try {
            WSDLFactory wsdlFactory = WSDLFactory.newInstance();
            WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
            wsdlReader.setFeature("javax.wsdl.verbose", true);
            // importDocuments makes the reader load the WSDL documents named by import elements as
            // part of the definition.
            wsdlReader.setFeature("javax.wsdl.importDocuments", true);
            Definition definition = wsdlReader.readWSDL(uri);

            @SuppressWarnings("unchecked")
            Map<String, Service> services = definition.getServices();
            Iterator<Service> it = services.values().iterator();
            while (it.hasNext()) {
                processService(connection, it.next());
            }
        } catch (WSDLException e) {
            // WSDLException is checked, so it is wrapped in the runtime XQERuntimeException, which
            // reaches callers such as WSConnection.connect without a throws clause.
            throw new XQERuntimeException(e);
        }
    }
}
