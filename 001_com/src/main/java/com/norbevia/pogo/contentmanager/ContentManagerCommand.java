package com.norbevia.pogo.contentmanager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * and parses the reply. A MIME (multipart) reply is split into the envelope, its first part, and
 * the attachments that follow ({@link #getAttachments()}). A fault reply raises a
 * {@link SoapFaultException}; the fault envelope stays available from {@link #getResponseEnvelope()}.
 */
public abstract class ContentManagerCommand {

    protected static final Namespace BUS_NAMESPACE = BIBusEnvelope.NS_BUS;

    /** The SOAP action of requests to Content Manager. */
    public static final String SOAP_ACTION = "http://developer.norbevia.com/schemas/bibus/3/contentManagerService";

    private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";
    private static final String MIME_CONTENT_TYPE = "multipart/related; charset=UTF-8";
    private static final String DATA_ENCODING_HEADER = "X-BIBus-Data-Encoding";
    /**
     * 'multipart/related; boundary="a b"' gives group 1 "a b"; 'multipart/related; type=text/xml;
     * boundary=x' gives group 2 "x", since ".*" backs off to the last boundary parameter. Case is
     * ignored.
     */
    private static final Pattern MIME_BOUNDARY = Pattern.compile("(?i)^multipart/.*;\\s*boundary=(?:\"([^\"]+)\"|([^;\\s]+))");

    private BIBusEnvelope mRequestEnvelope;
    private BIBusEnvelope mResponseEnvelope;
    private Element mBIBusHeader;
    private boolean mTrustedRequest;
    private String mTrustedServiceID;
    private String mPermission;
    private String mDataEncoding;
    private boolean mAutoRelease = true;
    /**
     * -1 leaves the connection's own timeout; 0 and above are passed on.
     */
    private int mConnectionTimeout = -1;
    private ServerConnection mConnection;
    /**
     * Never null: empty until a MIME reply brings attachments.
     */
    private Iterator<InputStream> mAttachments = Collections.emptyIterator();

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
            // Made on demand so a subclass can reach the CAM element before execute; execute
            // replaces it with a new envelope.
            mRequestEnvelope = new BIBusEnvelope();
        }
        return mRequestEnvelope;
    }

    /** The reply of the last execution, a fault reply included; null before a reply came. */
    public BIBusEnvelope getResponseEnvelope() {
        return mResponseEnvelope;
    }

    /**
     * The attachments of the last reply, each a raw MIME part (its part headers, an empty line, then
     * its content); none for a plain reply. With auto release off they are read one after the other
     * from the still open connection (moving to the next part skips the rest of the current one);
     * with auto release on they were read before the connection went back.
     */
    public Iterator<InputStream> getAttachments() {
        return mAttachments;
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
        // An empty session id is sent when the conversation has none. Each call adds another
        // header element with a new random id.
        ids.addElement("sessionID").setText(sessionID == null ? "" : sessionID);
        ids.addElement("requestID").setText(UUID.randomUUID().toString());
    }

    /** The connection to the dispatcher, from the configured internal dispatcher URL. */
    protected ServerConnection fetchServerConnection() {
        URL url = internalDispatcher();
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        // Only "https" turns SSL on; every other protocol goes plain.
        return new StandaloneServerConnection(url.getHost(), port, "https".equals(url.getProtocol()));
    }

    /** The path of the dispatcher the request is posted to. */
    protected String fetchRequestContext() {
        // Read from the configuration again on every call.
        return internalDispatcher().getPath();
    }

    private static URL internalDispatcher() {
        try {
            ICCLConfiguration config = CCLConfigurationFactory.getInstance();
            // A missing value or malformed URL becomes IllegalStateException, which execute does
            // not turn into CommandExecutionException.
            return new URL(config.getValue("internalDispatcher", false));
        } catch (Exception e) {
            throw new IllegalStateException("The internal dispatcher URL is not configured", e);
        }
    }

    /** Builds the request, sends it and reads the reply. */
    public void execute() throws CommandExecutionException {
        BIBusEnvelope request = new BIBusEnvelope();
        // The earlier execution's reply and attachments are cleared first, so a failure leaves
        // none of them behind.
        mRequestEnvelope = request;
        mResponseEnvelope = null;
        mAttachments = Collections.emptyIterator();
        if (mBIBusHeader != null) {
            request.setBIBusHeader(mBIBusHeader);
        }
        if (mTrustedRequest) {
            Element trusted = request.getBIBusHeader().addElement("trustedRequest");
            // The trusted header is sent with an empty serviceID when none was given.
            trusted.addElement("serviceID").setText(mTrustedServiceID == null ? "" : mTrustedServiceID);
        }
        // The body and extra headers are written before a connection is fetched, so a failure
        // there opens no connection.
        executeImpl(request.getBody());
        addExtraSOAPHeaders();

        ServerConnection connection = fetchServerConnection();
        mConnection = connection;
        // Starts true so any failure in the try returns the connection. It stays open only after a
        // reply was read with auto release off.
        boolean release = true;
        try {
            if (mConnectionTimeout >= 0) {
                connection.setConnectionTimeout(mConnectionTimeout);
            }
            connection.setRequestHeader("SOAPAction", SOAP_ACTION);
            if (mDataEncoding != null) {
                connection.setRequestHeader(DATA_ENCODING_HEADER, mDataEncoding);
            }
            // With a data encoding the multipart content type is sent, though the body is the
            // envelope alone.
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
            String contentType = connection.getResponseHeader("Content-Type");
            // A missing Content-Type matches as empty, so the reply is read as a plain envelope.
            Matcher mime = MIME_BOUNDARY.matcher(contentType == null ? "" : contentType.trim());
            if (mime.find()) {
                MimeParts parts = new MimeParts(in, mime.group(1) != null ? mime.group(1) : mime.group(2));
                // The preamble is skipped first; the first real part is the envelope.
                if (!parts.hasNext()) {
                    throw new CommandExecutionException("The MIME reply holds no envelope");
                }
                // The part headers are skipped so parsing starts at the XML.
                mResponseEnvelope = new BIBusEnvelope(MimeParts.skipPartHeaders(parts.next()));
                if (mAutoRelease) {
                    List<InputStream> attachments = new ArrayList<InputStream>();
                    while (parts.hasNext()) {
                        // Every attachment is buffered whole in memory, part headers included,
                        // before the connection goes back.
                        attachments.add(new ByteArrayInputStream(parts.next().readAllBytes()));
                    }
                    mAttachments = attachments.iterator();
                } else {
                    // Parts are read later from the open connection, which the caller must
                    // release.
                    mAttachments = parts;
                }
            } else {
                mResponseEnvelope = new BIBusEnvelope(in);
            }
            release = mAutoRelease;
        } catch (IOException | UncheckedIOException e) {
            throw new CommandExecutionException("Unable to send the request: " + e.getMessage(), e);
        } catch (SOAPException e) {
            throw new CommandExecutionException("Unable to read the reply: " + e.getMessage(), e);
        } finally {
            if (release) {
                connection.release();
            }
        }

        // The fault check runs after the connection is handled, so it goes back before the fault
        // is raised; handleResponseImpl sees only replies without a fault.
        Element fault = mResponseEnvelope.getFault();
        if (fault != null) {
            SoapFaultException sfe = new SoapFaultException(mResponseEnvelope.getFaultString());
            sfe.setFault(fault);
            Element detail = fault.element("detail");
            // The detail is kept as the XML of the element, or null when the fault has none.
            sfe.setDetail(detail == null ? null : detail.asXML());
            throw sfe;
        }
        handleResponseImpl(mResponseEnvelope.getBody());
    }

    /**
     * The parts of a multipart body, read from the shared stream in turn: a part ends at the next
     * CRLF "--boundary", and the close delimiter "--boundary--" ends the last one.
     */
    private static final class MimeParts implements Iterator<InputStream> {

        private final PushbackInputStream mIn;
        private final byte[] mDelimiter;
        private Part mCurrent;
        private boolean mClosed;

        MimeParts(InputStream in, String boundary) {
            // ISO-8859-1 gives one byte per char, so the boundary compares byte for byte with the
            // stream. The pushback room equals the delimiter length, so a partial match of up to
            // length - 1 bytes can always be unread.
            mDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            // A CRLF put before the body lets the first delimiter match like the others; what
            // stands before it (the preamble) is read as a part of its own and skipped.
            mIn = new PushbackInputStream(new SequenceInputStream(
                    new ByteArrayInputStream(new byte[] {'\r', '\n'}), new BufferedInputStream(in)), mDelimiter.length);
            // The first part is the preamble; hasNext skips it before the first next.
            mCurrent = new Part();
        }

        /** Skips what is left of the current part; true when another part follows. */
        public boolean hasNext() {
            try {
                // Reads the current part to its end, so asking hasNext throws away whatever of
                // that part was not yet read.
                while (mCurrent.read() != -1) {
                    // skipped
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // mClosed is set by the close delimiter or by the end of the stream.
            return !mClosed;
        }

        public InputStream next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The earlier Part has ended and now reads -1; only the returned stream gives this
            // part.
            mCurrent = new Part();
            return mCurrent;
        }

        /** Reads a part's headers up to the empty line that ends them. */
        static InputStream skipPartHeaders(InputStream part) throws IOException {
            // "Content-Type: text/xml\r\n\r\n<..." counts 22 on the first line, then a LF at count
            // 0 stops before "<". CRs are not counted, and a part without an empty line is read to
            // its end.
            for (int length = 0, c; (c = part.read()) != -1; ) {
                if (c == '\n') {
                    if (length == 0) {
                        break;
                    }
                    length = 0;
                } else if (c != '\r') {
                    length++;
                }
            }
            return part;
        }

        private final class Part extends InputStream {

            private boolean mEnded;

            @Override
            public int read() throws IOException {
                if (mEnded) {
                    return -1;
                }
                int b = mIn.read();
                if (b == -1) {
                    // the body ended without a close delimiter
                    mEnded = mClosed = true;
                    return -1;
                }
                // Only a CR can start a delimiter; any other byte passes straight through.
                if (b != mDelimiter[0]) {
                    return b;
                }
                byte[] rest = new byte[mDelimiter.length - 1];
                int n = 0;
                for (int c; n < rest.length && (c = mIn.read()) != -1; ) {
                    rest[n++] = (byte) c;
                    // n is raised before the compare, so rest[k] is checked against mDelimiter[k +
                    // 1]; the first mismatching byte stays in rest.
                    if (c != mDelimiter[n]) {
                        break;
                    }
                }
                // A full match needs every byte of rest read, with the last one matching too; a
                // shorter read or a last-byte mismatch is only a partial match.
                if (n == rest.length && rest[n - 1] == mDelimiter[n]) {
                    // the rest of the delimiter line: "--" after the last part, then up to the LF
                    mEnded = true;
                    // After the boundary, "--" marks the close; anything else up to the LF is
                    // skipped.
                    int c = mIn.read();
                    if (c == '-') {
                        c = mIn.read();
                        // A single '-' followed by anything else does not close.
                        mClosed = c == '-';
                    }
                    while (c != '\n' && c != -1) {
                        c = mIn.read();
                    }
                    // Reaching the end of the stream on the delimiter line also closes.
                    mClosed |= c == -1;
                    return -1;
                }
                // Only the CR is returned; the pushed-back bytes are scanned again, so a delimiter
                // starting inside them is still found.
                mIn.unread(rest, 0, n);
                return b;
            }
        }
    }
}
