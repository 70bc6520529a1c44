package com.norbevia.pogo.pdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * A SOAP fault to be returned for a request: a message code, the detail lines that explain it,
 * and whether the client or the server is at fault. {@link #generateEnvelope()} turns it into a
 * bus message whose body is a SOAP Fault:
 *
 * <pre>
 * SOAP-ENV:Fault
 *   faultcode     SOAP-ENV:Client | SOAP-ENV:Server
 *   faultstring   the message prepared for the request's locale
 *   detail
 *     bus:exception
 *       bus:message/messageString   the message, then one per detail line
 * </pre>
 */
public class Fault {

    /** Name of the message context property that holds the request's locale. */
    public static final String LOCALE_PROPERTY = "locale";

    private final String mMessageCode;
    private final Throwable mCause;
    private final BIBusEnvelope mEnvelope;
    private final List<String> mDetails = new ArrayList<String>();
    private String mDetailMessage;
    private boolean mClientFault;
    private MessageContext mMessageContext;

    public Fault(String messageCode) {
        this(messageCode, null, null);
    }

    public Fault(String messageCode, Throwable cause) {
        this(messageCode, cause, null);
    }

    /** A fault whose message has already been built; generateEnvelope returns it as given. */
    public Fault(String messageCode, BIBusEnvelope envelope) {
        this(messageCode, null, envelope);
    }

    private Fault(String messageCode, Throwable cause, BIBusEnvelope envelope) {
        // A null code becomes empty text, so getMessageCode never returns null.
        mMessageCode = messageCode == null ? "" : messageCode;
        mCause = cause;
        mEnvelope = envelope;
    }

    public String getMessageCode() {
        return mMessageCode;
    }

    public Throwable getCause() {
        return mCause;
    }

    /** Adds a line to the fault's detail. */
    public void addDetail(String detail) {
        if (detail != null) {
            mDetails.add(detail);
        }
    }

    public List<String> getDetails() {
        // This is the live list, so adding to it skips the null check of addDetail.
        return mDetails;
    }

    /** Sets a message that goes into the detail before the detail lines. */
    public void setDetailMessasge(String message) {
        mDetailMessage = message;
    }

    public String getDetailMessage() {
        return mDetailMessage;
    }

    public boolean isClientFault() {
        return mClientFault;
    }

    public void setClientFault(boolean clientFault) {
        mClientFault = clientFault;
    }

    public MessageContext getMessageContext() {
        return mMessageContext;
    }

    public void setMessageContext(MessageContext messageContext) {
        mMessageContext = messageContext;
    }

    /** The fault's message for the given locale; here the message code itself. */
    public String prepareMessage(Locale locale) {
        return mMessageCode;
    }

    /** The locale of the request the fault answers, or the default locale. */
    protected Locale getLocale() {
        Object locale = mMessageContext == null ? null : mMessageContext.getProperty(LOCALE_PROPERTY);
        // With no context, or anything other than a Locale under the property, the default locale
        // is used.
        return locale instanceof Locale ? (Locale) locale : Locale.getDefault();
    }

    /** The bus message that carries this fault. */
    public BIBusEnvelope generateEnvelope() {
        if (mEnvelope != null) {
            // A prebuilt envelope is returned as given, regardless of the client flag, the detail
            // message and the details.
            return mEnvelope;
        }
        String message = prepareMessage(getLocale());
        // Each call builds a new envelope, so two calls give two separate messages.
        BIBusEnvelope envelope = new BIBusEnvelope();
        // The default is a server fault; setClientFault(true) puts the fault on the client's
        // request.
        envelope.createFaultElement(mClientFault ? SOAPEnvelope.FAULT_CODE_CLIENT : SOAPEnvelope.FAULT_CODE_SERVER,
                message);
        Element exception = envelope.getFaultDetail().addElement(BIBusEnvelope.BUS_EXCEPTION);
        // The messages go in this order: the prepared message, then the detail message if one is
        // set, then each detail line in the order added.
        addMessage(exception, message);
        addMessage(exception, mDetailMessage);
        for (String detail : mDetails) {
            addMessage(exception, detail);
        }
        return envelope;
    }

    private static void addMessage(Element exception, String text) {
        // A null detail message adds no element.
        if (text == null) {
            return;
        }
        Element message = exception.addElement(BIBusEnvelope.BUS_MESSAGE);
        message.addElement("messageString").setText(text);
    }
}
