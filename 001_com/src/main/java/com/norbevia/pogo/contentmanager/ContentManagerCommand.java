package com.norbevia.pogo.contentmanager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SOAPMessageOutputter;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPException;

/**
 * A request to Content Manager sent over the bus. A subclass writes the request into the body
 * ({@link #executeImpl(Element)}) and reads the reply's body ({@link #handleResponseImpl(Element)});
 * {@link #execute()} builds the envelope with the caller's bus header, posts it to the dispatcher
 * and parses the reply. A fault reply raises a {@link SoapFaultException}; the fault envelope stays
 * available from {@link #getResponseEnvelope()}.
 */
public abstract class ContentManagerCommand {

    protected static final Namespace BUS_NAMESPACE = BIBusEnvelope.NS_BUS;

    /** The SOAP action of requests to Content Manager. */
    public static final String SOAP_ACTION = "http://developer.norbevia.com/schemas/bibus/3/contentManagerService";

    private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";
    private static final String MIME_CONTENT_TYPE = "multipart/related; charset=UTF-8";
    private static final String DATA_ENCODING_HEADER = "X-BIBus-Data-Encoding";

    private BIBusEnvelope mRequestEnvelope;
    private BIBusEnvelope mResponseEnvelope;
    private Element mBIBusHeader;
    private boolean mTrustedRequest;
    private String mTrustedServiceID;
    private String mPermission;
    private String mDataEncoding;
    private boolean mAutoRelease = true;
    private int mConnectionTimeout = -1;
    private ServerConnection mConnection;

    protected ContentManagerCommand() {
    }

    /** The bus header the request carries (the caller's security and session context). */
    public void setBIBusHeader(Element biBusHeader) {
        mBIBusHeader = biBusHeader;
    }

    public void setDoTrustedRequest(boolean trusted) {
        setDoTrustedRequest(trusted, null);
    }

    /** Sends the request as a trusted request of the named service. */
    public void setDoTrustedRequest(boolean trusted, String serviceID) {
        mTrustedRequest = trusted;
        mTrustedServiceID = serviceID;
    }

    /** The permission the caller needs on the objects asked for ("read", "write", ...). */
    public void setPermission(String permission) {
        mPermission = permission;
    }

    protected String getPermission() {
        return mPermission;
    }

    /** Asks for the reply as a MIME message. */
    public void setMimeDataEncoding() {
        mDataEncoding = "MIME";
    }

    /** Asks for the reply as a compressed MIME message. */
    public void setMimeCompressedDataEncoding() {
        mDataEncoding = "MIMECompressed";
    }

    /** Whether the connection is released as soon as the reply is parsed (true by default). */
    public void setAutoRelease(boolean autoRelease) {
        mAutoRelease = autoRelease;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    /** The request of the last execution (an empty request before the first). */
    public BIBusEnvelope getRequestEnvelope() {
        if (mRequestEnvelope == null) {
            mRequestEnvelope = new BIBusEnvelope();
        }
        return mRequestEnvelope;
    }

    /** The reply of the last execution, a fault reply included; null before a reply came. */
    public BIBusEnvelope getResponseEnvelope() {
        return mResponseEnvelope;
    }

    /** The CAM element of the request's bus header. */
    protected Element getRequestCAMElement() {
        return getRequestEnvelope().getCAM();
    }

    /** The connection the last execution used; still open when auto release is off. */
    protected ServerConnection getServerConnection() {
        return mConnection;
    }

    /** Writes the request into the body. */
    protected abstract void executeImpl(Element bodyElement) throws CommandExecutionException;

    /** Reads the reply's body. */
    protected abstract void handleResponseImpl(Element bodyElement) throws CommandExecutionException;

    /** Lets a subclass add headers to the request before it is sent. */
    protected void addExtraSOAPHeaders() {
    }

    /**
     * Adds a header element of the given name that ties the request to its conversation: the
     * conversation's session id and a new request id.
     */
    protected void addSessionRequestIds(String headerName) {
        BIBusEnvelope request = getRequestEnvelope();
        Element ids = request.getHeader().addElement(QName.get(headerName, BUS_NAMESPACE));
        String sessionID = request.getConversationContextID();
        ids.addElement("sessionID").setText(sessionID == null ? "" : sessionID);
        ids.addElement("requestID").setText(UUID.randomUUID().toString());
    }

    /** The connection to the dispatcher, from the configured internal dispatcher URL. */
    protected ServerConnection fetchServerConnection() {
        URL url = internalDispatcher();
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        return new StandaloneServerConnection(url.getHost(), port, "https".equals(url.getProtocol()));
    }

    /** The path of the dispatcher the request is posted to. */
    protected String fetchRequestContext() {
        return internalDispatcher().getPath();
    }

    private static URL internalDispatcher() {
        try {
            ICCLConfiguration config = CCLConfigurationFactory.getInstance();
            return new URL(config.getValue("internalDispatcher", false));
        } catch (Exception e) {
            throw new IllegalStateException("The internal dispatcher URL is not configured", e);
        }
    }

    /** Builds the request, sends it and reads the reply. */
    public void execute() throws CommandExecutionException {
        BIBusEnvelope request = new BIBusEnvelope();
        mRequestEnvelope = request;
        mResponseEnvelope = null;
        if (mBIBusHeader != null) {
            request.setBIBusHeader(mBIBusHeader);
        }
        if (mTrustedRequest) {
            Element trusted = request.getBIBusHeader().addElement("trustedRequest");
            trusted.addElement("serviceID").setText(mTrustedServiceID == null ? "" : mTrustedServiceID);
        }
        executeImpl(request.getBody());
        addExtraSOAPHeaders();

        ServerConnection connection = fetchServerConnection();
        mConnection = connection;
        boolean release = true;
        try {
            if (mConnectionTimeout >= 0) {
                connection.setConnectionTimeout(mConnectionTimeout);
            }
            connection.setRequestHeader("SOAPAction", SOAP_ACTION);
            if (mDataEncoding != null) {
                connection.setRequestHeader(DATA_ENCODING_HEADER, mDataEncoding);
            }
            connection.setRequestContentType(mDataEncoding == null ? CONTENT_TYPE : MIME_CONTENT_TYPE);
            final SOAPMessageOutputter outputter = new SOAPMessageOutputter(request, null, null);
            connection.setRequestBodySource(new MsgBodyGenerator() {
                public void writeBody(java.io.OutputStream os) throws IOException {
                    outputter.setOutputStream(os);
                    outputter.write();
                }

                public boolean rewind() {
                    return outputter.canResend();
                }
            });
            connection.sendRequest(fetchRequestContext());
            InputStream in = connection.getInputStream();
            if (in == null) {
                throw new CommandExecutionException("No reply from " + connection.getHost() + ":" + connection.getPort());
            }
            mResponseEnvelope = new BIBusEnvelope(in);
            release = mAutoRelease;
        } catch (IOException e) {
            throw new CommandExecutionException("Unable to send the request: " + e.getMessage(), e);
        } catch (SOAPException e) {
            throw new CommandExecutionException("Unable to read the reply: " + e.getMessage(), e);
        } finally {
            if (release) {
                connection.release();
            }
        }

        Element fault = mResponseEnvelope.getFault();
        if (fault != null) {
            SoapFaultException sfe = new SoapFaultException(mResponseEnvelope.getFaultString());
            sfe.setFault(fault);
            Element detail = fault.element("detail");
            sfe.setDetail(detail == null ? null : detail.asXML());
            throw sfe;
        }
        handleResponseImpl(mResponseEnvelope.getBody());
    }
}
