package com.norbevia.pogo.pdk;

import java.io.InputStream;
import java.io.Reader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import com.norbevia.pogo.pdk.common.BiBusHeader;

/**
 * A SOAP message of the BI bus: a SOAP envelope whose Header holds a bus:biBusHeader element. The
 * header carries the security context (CAM, CAF), the session variables (form fields, cookies,
 * environment and user preference variables), the dispatcher transport variables, the user
 * capability cache and the tracking information of the conversation. The accessors here read and
 * write those parts of the header in place.
 *
 * <pre>
 * bus:biBusHeader
 *   CAM            action, CAMPassport (id, canCallLogon, generation, ipfLogEnabled, isAnonymous), ...
 *   CAF            secureState
 *   hdrSession     formFieldVars, environmentVars, cookieVars, setCookieVars (item: name, value)
 *   userPreferenceVars, dispatcherTransportVars (item: name, value)
 *   userCapabilityCache
 *   tracking       conversationContext (id, nodeID, processID), requestContext
 * </pre>
 */
public class BIBusEnvelope extends SOAPEnvelope implements com.norbevia.pogo.pdk.common.Envelope {

    public static final String URI_BUS = "http://developer.norbevia.com/schemas/bibus/3/";
    public static final Namespace NS_BUS = Namespace.get("bus", URI_BUS);

    public static final QName BUS_BIBUS_HEADER = QName.get("biBusHeader", NS_BUS);
    public static final QName BUS_MESSAGE = QName.get("message", NS_BUS);
    public static final QName BUS_EXCEPTION = QName.get("exception", NS_BUS);
    public static final QName BUS_REQUEST_CONTEXT = QName.get("requestContext", NS_BUS);

    /** Element name of an entry of a SOAP-encoded array. */
    public static final String ITEM = "item";

    static final String CAM = "CAM";
    static final String CAM_PASSPORT = "CAMPassport";
    static final String CAM_ACTION = "action";
    static final String ID = "id";
    static final String CAF = "CAF";
    static final String CAF_SECURE_STATE = "secureState";
    static final String HDR_SESSION = "hdrSession";
    static final String FORM_FIELD_VARS = "formFieldVars";
    static final String ENVIRONMENT_VARS = "environmentVars";
    static final String COOKIE_VARS = "cookieVars";
    static final String SET_COOKIE_VARS = "setCookieVars";
    static final String USER_PREFERENCE_VARS = "userPreferenceVars";
    static final String DISPATCHER_TRANSPORT_VARS = "dispatcherTransportVars";
    static final String USER_CAPABILITY_CACHE = "userCapabilityCache";
    static final String TRACKING = "tracking";
    static final String CONVERSATION_CONTEXT = "conversationContext";
    static final String NODE_ID = "nodeID";
    static final String PROCESS_ID = "processID";
    static final String STATUS = "status";
    static final String REQUEST_CONTEXT = "requestContext";
    static final String NAME = "name";
    static final String VALUE = "value";

    /** An empty bus message: envelope, header with an empty bus header, and body. */
    public BIBusEnvelope() {
        super();
        // Declaring the bus prefix on the envelope lets the bus elements below it share that
        // declaration.
        getEnvelope().add(NS_BUS);
        // Called for its side effect: it creates the empty bus header, so a new message always has
        // one.
        getBIBusHeader();
    }

    /** A bus message with the given SOAP Header element and an empty body. */
    public BIBusEnvelope(Element soapHeader) {
        super();
        getEnvelope().add(NS_BUS);
        if (soapHeader != null) {
            // A header still attached to another element or document is copied; a detached one is
            // taken as is. A dom4j node can have only one parent.
            Element header = soapHeader.getParent() == null && soapHeader.getDocument() == null
                    ? soapHeader : soapHeader.createCopy();
            Element oldHeader = child(getEnvelope(), "Header");
            List<Object> content = getEnvelope().content();
            // The new header takes the old one's position in the envelope, keeping its place
            // relative to the Body. With no old header it goes first.
            int at = oldHeader == null ? 0 : content.indexOf(oldHeader);
            if (oldHeader != null) {
                getEnvelope().remove(oldHeader);
            }
            content.add(at, header);
        }
    }

    public BIBusEnvelope(Document document) throws SOAPException {
        super(document);
    }

    /** Parses a bus message from its XML text. */
    public BIBusEnvelope(InputStream in) throws SOAPException {
        super(in);
    }

    /** Parses a bus message from its XML text. */
    public BIBusEnvelope(Reader in) throws SOAPException {
        super(in);
    }

    @Override
    public void addRequiredEnvNamespaces(Element element) {
        super.addRequiredEnvNamespaces(element);
        // The bus namespace is declared on top of the namespaces the SOAP base requires.
        declare(element, NS_BUS);
    }

    // ---------------------------------------------------------------- the bus header

    /** The bus:biBusHeader element of the SOAP header, created when absent; never null. */
    public Element getBIBusHeader() {
        Element header = getHeader();
        Element busHeader = child(header, BUS_BIBUS_HEADER.getName());
        if (busHeader == null) {
            // The bus header is created with its bus QName, so it carries the bus prefix.
            busHeader = header.addElement(BUS_BIBUS_HEADER);
        }
        return busHeader;
    }

    /** Replaces the bus header with the given element (a copy when it belongs to another tree). */
    public void setBIBusHeader(Element busHeader) {
        Element header = getHeader();
        Element old = child(header, BUS_BIBUS_HEADER.getName());
        if (old != null) {
            header.remove(old);
        }
        if (busHeader != null) {
            // At most one bus header remains. A null argument only removes the old one, and a new
            // one is appended at the end of the SOAP Header.
            header.add(busHeader.getParent() == null && busHeader.getDocument() == null
                    ? busHeader : busHeader.createCopy());
        }
    }

    /** A typed view on the bus header. */
    public BiBusHeader getBiBusHeader() {
        return new BiBusHeader(getBIBusHeader());
    }

    /**
     * Only the bus header itself is created on every call. The named part is added only when
     * create is true, so getters passing false leave at most an empty bus header behind.
     */
    private Element headerPart(String name, boolean create) {
        Element busHeader = getBIBusHeader();
        Element part = child(busHeader, name);
        if (part == null && create) {
            part = busHeader.addElement(name);
        }
        return part;
    }

    /**
     * Session variables sit one level deeper, under hdrSession. When create is false, a missing
     * hdrSession or part gives null.
     */
    private Element sessionPart(String name, boolean create) {
        Element session = headerPart(HDR_SESSION, create);
        if (session == null) {
            return null;
        }
        Element part = child(session, name);
        if (part == null && create) {
            part = session.addElement(name);
        }
        return part;
    }

    // ---------------------------------------------------------------- security

    /** The CAM element, created when absent. */
    public Element getCAM() {
        // This creates CAM when it is missing, so even reading the action or the passport adds an
        // empty CAM element to the header.
        return headerPart(CAM, true);
    }

    /** Replaces the CAM element of the header. */
    public void setCAM(Element cam) {
        Element busHeader = getBIBusHeader();
        Element old = child(busHeader, CAM);
        if (old != null) {
            busHeader.remove(old);
        }
        if (cam != null) {
            Element copy = cam.getParent() == null && cam.getDocument() == null ? cam : cam.createCopy();
            // CAM goes first in the bus header, ahead of the other parts.
            busHeader.content().add(0, copy);
        }
    }

    public String getCAMAction() {
        Element action = child(getCAM(), CAM_ACTION);
        return action == null ? null : action.getText();
    }

    public void setCAMaction(String action) {
        Element cam = getCAM();
        Element element = child(cam, CAM_ACTION);
        if (element == null) {
            element = cam.addElement(CAM_ACTION);
        }
        // A null action is written as empty text, and the element is kept.
        element.setText(action == null ? "" : action);
    }

    /** The id of the CAM passport, or null when the request carries none. */
    public String getPassportID() {
        Element passport = child(getCAM(), CAM_PASSPORT);
        if (passport == null) {
            return null;
        }
        Element id = child(passport, ID);
        String value = id == null ? null : id.getTextTrim();
        // An empty or blank id counts as no passport, the same as a missing one.
        return value == null || value.length() == 0 ? null : value;
    }

    public String getCAFSecureState() {
        Element caf = headerPart(CAF, false);
        if (caf == null) {
            return null;
        }
        Element state = child(caf, CAF_SECURE_STATE);
        // The secure state is returned untrimmed, unlike the passport id.
        return state == null ? null : state.getText();
    }

    // ---------------------------------------------------------------- session variables

    public Element getFormFieldVars() {
        // The session getters create nothing below the bus header; they return null when the part
        // is absent.
        return sessionPart(FORM_FIELD_VARS, false);
    }

    public Element getEnvironmentVars() {
        return sessionPart(ENVIRONMENT_VARS, false);
    }

    public Element getCookieVars() {
        return sessionPart(COOKIE_VARS, false);
    }

    public Element getSetCookieVars() {
        return sessionPart(SET_COOKIE_VARS, false);
    }

    public Element getUserPreferenceVars() {
        return headerPart(USER_PREFERENCE_VARS, false);
    }

    public Element getDispatcherTransportVars() {
        return headerPart(DISPATCHER_TRANSPORT_VARS, false);
    }

    /** The value of the named form field variable, or null. */
    public String getFormValue(String name) {
        return itemValue(getFormFieldVars(), name);
    }

    /** The value of the named user preference, or null. */
    public String getUserPreferenceValue(String name) {
        return itemValue(getUserPreferenceVars(), name);
    }

    /** Sets a cookie variable, replacing the value of a cookie of the same name. */
    public void setCookie(String name, String value) {
        setItem(sessionPart(COOKIE_VARS, true), name, value);
    }

    static String itemValue(Element vars, String name) {
        if (vars == null || name == null) {
            return null;
        }
        for (Object o : vars.elements()) {
            Element item = (Element) o;
            // Names are compared after trimming, and the value is returned as written. The first
            // matching item wins, and items without a name never match.
            if (name.equals(item.elementTextTrim(NAME))) {
                return item.elementText(VALUE);
            }
        }
        return null;
    }

    static void setItem(Element vars, String name, String value) {
        // vars must not be null; setCookie passes a part created on demand. Only the first item
        // with the name is updated, so later duplicates keep their values.
        for (Object o : vars.elements()) {
            Element item = (Element) o;
            if (name.equals(item.elementTextTrim(NAME))) {
                Element v = item.element(VALUE);
                if (v == null) {
                    v = item.addElement(VALUE);
                }
                v.setText(value == null ? "" : value);
                return;
            }
        }
        // A new item gets both a name and a value element; a null value is stored as empty text.
        Element item = vars.addElement(ITEM);
        item.addElement(NAME).setText(name);
        item.addElement(VALUE).setText(value == null ? "" : value);
    }

    static boolean removeItem(Element vars, String name) {
        if (vars == null || name == null) {
            return false;
        }
        for (Object o : vars.elements()) {
            Element item = (Element) o;
            // Only the first item with the name is removed. The result is false for null arguments
            // or when no item matches.
            if (name.equals(item.elementTextTrim(NAME))) {
                vars.remove(item);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- capabilities

    /**
     * The user capability cache (userCapabilities items and their signature), or null when the
     * header has none.
     */
    public Element getUserCapabilitiesCache() {
        return headerPart(USER_CAPABILITY_CACHE, false);
    }

    /** The user capability cache, or null when the header has none. */
    public Element getOptionalUserCapabilitiesCache() {
        return headerPart(USER_CAPABILITY_CACHE, false);
    }

    // ---------------------------------------------------------------- tracking

    /** The tracking element, or null when the header has none. */
    public Element getTracking() {
        return headerPart(TRACKING, false);
    }

    /**
     * This follows the same creation rule as headerPart: with create false, nothing below the bus
     * header is added.
     */
    private Element conversationContext(boolean create) {
        Element tracking = headerPart(TRACKING, create);
        if (tracking == null) {
            return null;
        }
        Element context = child(tracking, CONVERSATION_CONTEXT);
        if (context == null && create) {
            context = tracking.addElement(CONVERSATION_CONTEXT);
        }
        return context;
    }

    private void setContextValue(String name, String value) {
        // Setting any context value creates tracking and conversationContext as needed.
        Element context = conversationContext(true);
        Element element = child(context, name);
        if (element == null) {
            element = context.addElement(name);
        }
        element.setText(value == null ? "" : value);
    }

    public String getConversationContextID() {
        Element context = conversationContext(false);
        // elementText gives null when the id element is missing.
        return context == null ? null : context.elementText(ID);
    }

    public void setConversationContextID(String id) {
        setContextValue(ID, id);
    }

    public void setConversationContextNodeID(String nodeID) {
        setContextValue(NODE_ID, nodeID);
    }

    public void setConversationContextProcessID(int processID) {
        // The process id is written as decimal text, e.g. 4120 becomes "4120".
        setContextValue(PROCESS_ID, Integer.toString(processID));
    }

    /** The status of the conversation (the asynchronous reply status of the request). */
    public void setConversationContextStatus(String status) {
        setContextValue(STATUS, status);
    }

    /**
     * The request context a service returned in the tracking part of its reply; it names the
     * conversation the next request of the same conversation must carry.
     */
    public String getRequestContext() {
        Element tracking = getTracking();
        if (tracking == null) {
            return null;
        }
        // An explicit requestContext takes precedence; without one, the conversation context id is
        // returned instead. With no tracking at all the result is null.
        Element context = child(tracking, REQUEST_CONTEXT);
        if (context != null) {
            return context.getTextTrim();
        }
        return getConversationContextID();
    }

    /** A body element in the bus namespace. */
    public static Element createBusElement(String name) {
        // The element is created detached; it has to be added to a body to be sent.
        return DocumentHelper.createElement(QName.get(name, NS_BUS));
    }
}
