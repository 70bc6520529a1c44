/*
 * Builds, parses and writes SOAP messages around the one dom4j document held in mDocument. The
 * no-argument constructor creates an Envelope with a Header and a Body. The other constructors
 * accept any document whose root element has the local name Envelope. The accessors find Header,
 * Body and Fault by local name in any namespace, and they add a Header or Body when one is
 * missing, so reading a message can change it. The fault helpers rewrite the Body, and the writers
 * serialize the whole document as UTF-8 with an XML declaration.
 */
package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * A SOAP 1.1 message held as a dom4j document: an Envelope with a Header and a Body. The envelope
 * is built empty, from a document, or parsed from XML text, and written back out as XML.
 */
public class SOAPEnvelope {

    public static final String URI_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String URI_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String URI_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String URI_XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * These prefixes are used only for elements this class writes. The lookups below match local
     * names alone, so a parsed message that uses other prefixes still resolves.
     */
    public static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", URI_SOAP_ENV);
    public static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", URI_SOAP_ENC);
    public static final Namespace NS_XSI = Namespace.get("xsi", URI_XSI);
    public static final Namespace NS_XSD = Namespace.get("xsd", URI_XSD);

    public static final QName SOAP_ENV_ENVELOPE = QName.get("Envelope", NS_SOAP_ENV);
    public static final QName SOAP_ENV_HEADER = QName.get("Header", NS_SOAP_ENV);
    public static final QName SOAP_ENV_BODY = QName.get("Body", NS_SOAP_ENV);
    public static final QName SOAP_ENV_FAULT = QName.get("Fault", NS_SOAP_ENV);
    public static final QName SOAP_ENC_ARRAYTYPE = QName.get("arrayType", NS_SOAP_ENC);
    public static final QName XSI_TYPE = QName.get("type", NS_XSI);

    /** xsi:type values. */
    public static final String SOAP_ENC_ARRAY = NS_SOAP_ENC.getPrefix() + ":Array";
    public static final String XSD_STRING = NS_XSD.getPrefix() + ":string";

    public static final String FAULT_CODE = "faultcode";
    public static final String FAULT_STRING = "faultstring";
    public static final String FAULT_DETAIL = "detail";
    /**
     * A fault code is written as prefixed text such as SOAP-ENV:Server. That text only makes sense
     * where the SOAP-ENV prefix is in scope, which addRequiredEnvNamespaces arranges for an
     * envelope built here.
     */
    public static final String FAULT_CODE_SERVER = NS_SOAP_ENV.getPrefix() + ":Server";
    public static final String FAULT_CODE_CLIENT = NS_SOAP_ENV.getPrefix() + ":Client";

    /**
     * After any constructor returns, this is non-null and its root is an element named Envelope,
     * either built here or checked by setDocument.
     */
    protected Document mDocument;

    /** An empty envelope: Envelope, Header and Body. */
    public SOAPEnvelope() {
        mDocument = DocumentHelper.createDocument();
        Element envelope = mDocument.addElement(SOAP_ENV_ENVELOPE);
        // The namespaces are declared on the root, so prefixed values such as xsi:type or fault
        // codes resolve in every descendant.
        addRequiredEnvNamespaces(envelope);
        envelope.addElement(SOAP_ENV_HEADER);
        envelope.addElement(SOAP_ENV_BODY);
    }

    /** Wraps a document that holds a SOAP Envelope. */
    public SOAPEnvelope(Document document) throws SOAPException {
        setDocument(document);
    }

    /** Parses a SOAP message. */
    public SOAPEnvelope(InputStream in) throws SOAPException {
        try {
            // A DocumentException from the parser is wrapped, so callers only have to handle
            // SOAPException.
            setDocument(newReader().read(in));
        } catch (DocumentException e) {
            throw new SOAPException("Unable to parse the SOAP message: " + e.getMessage(), e);
        }
    }

    /** Parses a SOAP message. */
    public SOAPEnvelope(Reader in) throws SOAPException {
        try {
            setDocument(newReader().read(in));
        } catch (DocumentException e) {
            throw new SOAPException("Unable to parse the SOAP message: " + e.getMessage(), e);
        }
    }

    /**
     * Each parse gets a new reader that rejects DOCTYPE declarations and does not load external
     * entities. If the underlying parser does not support one of these features, the failure
     * surfaces as IllegalStateException and nothing is parsed.
     */
    private static SAXReader newReader() {
        SAXReader reader = new SAXReader();
        // Text that the parser delivers in pieces becomes one text node, so elementText returns
        // the whole value.
        reader.setMergeAdjacentText(true);
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new IllegalStateException("Unable to configure the XML parser", e);
        }
        return reader;
    }

    private void setDocument(Document document) throws SOAPException {
        // A null document and a document without a root both report "no root element". Only the
        // local name is compared, so a root m:Envelope is accepted in any namespace, while a root
        // Foo fails with the message naming Foo.
        Element root = document == null ? null : document.getRootElement();
        if (root == null || !"Envelope".equals(root.getName())) {
            throw new SOAPException("The message is not a SOAP envelope: "
                    + (root == null ? "no root element" : root.getQualifiedName()));
        }
        mDocument = document;
    }

    /** Declares the namespaces the message's prefixes refer to on the given element. */
    public void addRequiredEnvNamespaces(Element element) {
        declare(element, NS_SOAP_ENV);
        declare(element, NS_SOAP_ENC);
        declare(element, NS_XSI);
        declare(element, NS_XSD);
    }

    protected static void declare(Element element, Namespace ns) {
        // The namespace is added only when its prefix is unbound where this element sits, or is
        // bound to a different URI. For example, an element that already maps SOAP-ENV to the same
        // URI gets no second declaration.
        if (element.getNamespaceForPrefix(ns.getPrefix()) == null
                || !ns.getURI().equals(element.getNamespaceForPrefix(ns.getPrefix()).getURI())) {
            element.add(ns);
        }
    }

    public Document getAsDocument() {
        return mDocument;
    }

    /** The Envelope element. */
    public Element getEnvelope() {
        return mDocument.getRootElement();
    }

    /** The Header element, created when the message has none. */
    public Element getHeader() {
        Element envelope = getEnvelope();
        Element header = child(envelope, "Header");
        if (header == null) {
            // A missing Header is created in the envelope's own namespace, not necessarily
            // SOAP-ENV. It is inserted at content index 0, so it comes before the Body as SOAP 1.1
            // requires.
            header = DocumentHelper.createElement(QName.get("Header", envelope.getNamespace()));
            envelope.content().add(0, header);
        }
        return header;
    }

    /** The Body element, created when the message has none. */
    public Element getBody() {
        Element envelope = getEnvelope();
        Element body = child(envelope, "Body");
        if (body == null) {
            // Unlike the Header, a missing Body is appended after all existing content of the
            // envelope.
            body = envelope.addElement(QName.get("Body", envelope.getNamespace()));
        }
        return body;
    }

    /** The Fault element of the body, or null when the message is not a fault. */
    public Element getFault() {
        // This returns only the first direct child of the Body named Fault. Calling it on a
        // message without a Body adds an empty Body.
        return child(getBody(), "Fault");
    }

    /** Replaces the body's content with a Fault holding the given code and text and an empty detail. */
    public Element createFaultElement(String faultCode, String faultString) {
        Element body = getBody();
        // Everything in the Body, payload and text alike, is removed first. The Fault is then
        // created in the SOAP-ENV namespace whatever namespace the envelope uses. A null code
        // becomes SOAP-ENV:Server and a null text becomes an empty string.
        body.clearContent();
        Element fault = body.addElement(SOAP_ENV_FAULT);
        fault.addElement(FAULT_CODE).setText(faultCode == null ? FAULT_CODE_SERVER : faultCode);
        fault.addElement(FAULT_STRING).setText(faultString == null ? "" : faultString);
        fault.addElement(FAULT_DETAIL);
        return fault;
    }

    public String getFaultCode() {
        Element fault = getFault();
        // The result is null both when there is no fault and when the fault has no faultcode
        // child.
        return fault == null ? null : fault.elementText(FAULT_CODE);
    }

    public String getFaultString() {
        Element fault = getFault();
        return fault == null ? null : fault.elementText(FAULT_STRING);
    }

    /** The detail element of the fault, created when the fault has none; null when there is no fault. */
    public Element getFaultDetail() {
        Element fault = getFault();
        if (fault == null) {
            return null;
        }
        // When a detail element is missing, one is created and appended as the last child of the
        // fault.
        Element detail = fault.element(FAULT_DETAIL);
        if (detail == null) {
            detail = fault.addElement(FAULT_DETAIL);
        }
        return detail;
    }

    public void writeAsXML(OutputStream out) throws IOException {
        // The stream is flushed but left open, so closing it is still the caller's job.
        XMLWriter writer = new XMLWriter(out, outputFormat());
        writer.write(mDocument);
        writer.flush();
    }

    public void writeAsXML(Writer out) throws IOException {
        XMLWriter writer = new XMLWriter(out, outputFormat());
        writer.write(mDocument);
        writer.flush();
    }

    public String getAsString() throws IOException {
        StringWriter out = new StringWriter();
        writeAsXML(out);
        return out.toString();
    }

    private static OutputFormat outputFormat() {
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        // The output always starts with an XML declaration naming UTF-8.
        format.setSuppressDeclaration(false);
        return format;
    }

    /** The first child element with the given local name, whatever its namespace. */
    protected static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        // Only direct children are searched, and the first match in document order wins.
        for (Object o : parent.elements()) {
            Element e = (Element) o;
            if (localName.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Each call serializes the whole document again.
     */
    public String toString() {
        try {
            return getAsString();
        } catch (IOException e) {
            // a StringWriter doesn't fail
            throw new IllegalStateException(e);
        }
    }
}
