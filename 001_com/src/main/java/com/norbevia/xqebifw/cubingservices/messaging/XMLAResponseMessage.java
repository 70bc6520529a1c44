/*
 * Builds the HTTP/1.1 response for an XMLA request and writes it to a socket stream. The
 * constructor turns the request's communication status into a status line, and pack() builds the
 * header block. The write methods then send the status and header bytes unchunked and the body
 * chunked. msgHeader is shared state: the constructor may seed it (401 case), and pack() either
 * appends to it or sets it to a lone CRLF. The usual call order is: construct, optionally call
 * setContentType/setGzip/setDeflate, call pack(), pass getMessageStatus() and getMessageHeader()
 * to writeMessageInfo, and finally call writeMessageBody.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class XMLAResponseMessage extends Message {

    public static final String PROTOCOL_VERSION = "HTTP/1.1";
    /**
     * Ends the status line and each header field; a CRLF on its own ends the header block.
     */
    public static final String CRLF = new String(new char[] {'\r', '\n'});
    public static final int I_CONTINUE = 100;
    public static final String IS_CONTINUE = "Continue";
    public static final int I_SWITCHING_PROTOCOLS = 101;
    public static final String IS_SWITCHING_PROTOCOLS = "Switching Protocols";
    public static final int I_PROCESSING = 102;
    public static final String IS_PROCESSING = "Processing";
    public static final int OK = 200;
    public static final String SOK = "OK";
    public static final int CREATED = 201;
    public static final String SCREATED = "Created";
    public static final int ACCEPTED = 202;
    public static final String SACCEPTED = "Accepted";
    public static final int NON_AUTHORITATIVE_INFORMATION = 203;
    public static final String SNON_AUTHORITATIVE_INFORMATION = "Non-Authoritative Information";
    public static final int NO_CONTENT = 204;
    public static final String SNO_CONTENT = "No Content";
    public static final int RESET_CONTENT = 205;
    public static final String SRESET_CONTENT = "Reset Content";
    public static final int PARTIAL_CONTENT = 206;
    public static final String SPARTIAL_CONTENT = "Partial Content";
    public static final int MULTI_STATUS = 207;
    public static final int X_MULTIPLE_CHOICES = 300;
    public static final String XS_PARTIAL_CONTENT = "Mutliple Choices";
    public static final int X_MOVED_PERMANENTLY = 301;
    public static final String XS_MOVED_PERMANENTLY = "Moved Permanently";
    public static final int X_FOUND = 302;
    public static final String XS_FOUND = "Found";
    public static final int X_SEE_OTHER = 303;
    public static final String XS_SEE_OTHER = "See Other";
    public static final int X_NOT_MODIFIED = 304;
    public static final String XS_NOT_MODIFIED = "Not Modified";
    public static final int X_USE_PROXY = 305;
    public static final String XS_USE_PROXY = "Use Proxy";
    public static final int X_TEMPORARY_REDIRECT = 307;
    public static final String XS_TEMPORARY_REDIRECT = "Temporary Redirect";
    public static final int E_BAD_REQUEST = 400;
    public static final String ES_BAD_REQUEST = "Bad Request";
    public static final int E_UNAUTHORIZED = 401;
    public static final String ES_UNAUTHORIZED = "Unauthorized";
    public static final String AUTH_CHALLENGE = "WWW-Authenticate";
    public static final String CS_AUTH_PARAM = "Basic realm=\"IBMCubingServices\"";  
    public static final int E_PAYMENT_REQUIRED = 402;
    public static final String ES_PAYMENT_REQUIRED = "Payment Required";
    public static final int E_FORBIDDEN = 403;
    public static final String ES_FORBIDDEN = "Forbidden";
    public static final int E_NOT_FOUND = 404;
    public static final String ES_NOT_FOUND = "Not Found";
    public static final int E_METHOD_NOT_ALLOWED = 405;
    public static final String ES_METHOD_NOT_ALLOWED = "Method Not Allowed";
    public static final int E_NOT_ACCEPTABLE = 406;
    public static final String ES_NOT_ACCEPTABLE = "Not Acceptable";
    public static final int E_PROXY_AUTHENTICATION_REQUIRED = 407;
    public static final String ES_PROXY_AUTHENTICATION_REQUIRED = "Proxy Authentication Required";
    public static final int E_REQUEST_TIMEOUT = 408;
    public static final String ES_REQUEST_TIMEOUT = "Request Time-out";
    public static final int E_CONFLICT = 409;
    public static final String ES_CONFLICT = "Conflict";
    public static final int E_GONE = 410;
    public static final String ES_GONE = "Gone";
    public static final int E_LENGTH_REQUIRED = 411;
    public static final String ES_LENGTH_REQUIRED = "Length Required";
    public static final int E_PRECONDITION_FAILED = 412;
    public static final String ES_PRECONDITION_FAILED = "Precondition Failed";
    public static final int E_REQUEST_ENTITY_TOO_LARGE = 413;
    public static final String ES_REQUEST_ENTITY_TOO_LARGE = "Request Entity Too Large";
    public static final int E_REQUEST_URI_TOO_LARGE = 414;
    public static final String ES_REQUEST_URI_TOO_LARGE = "Request-URI Too Large";
    public static final int E_UNSUPPORTED_MEDIA_TYPE = 415;
    public static final String ES_UNSUPPORTED_MEDIA_TYPE = "Unsupported Media Type";
    public static final int E_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
    public static final String ES_REQUESTED_RANGE_NOT_SATISFIABLE = "Requested range not satisfiable";
    public static final int E_EXPECTATION_FAILED = 417;
    public static final String ES_EXPECTATION_FAILED = "Expectation Failed";
    public static final int E_UNPROCESSABLE_ENTITY = 422;
    public static final String ES_UNPROCESSABLE_ENTITY = "Unprocessable Entity";
    public static final int E_LOCKED = 423;
    public static final String ES_LOCKED = "Locked";
    public static final int E_FAILED_DEPENDENCY = 424;
    public static final String ES_FAILED_DEPENDENCY = "Failed Dependency";
    public static final int F_INTERNAL_SERVER_ERROR = 500;
    public static final String FS_INTERNAL_SERVER_ERROR = "Internal Server Error";
    public static final int F_NOT_IMPLEMENTED = 501;
    public static final String FS_NOT_IMPLEMENTED = "Not Implemented";
    public static final int F_BAD_GATEWAY = 502;
    public static final String FS_BAD_GATEWAY = "Bad Gateway";
    public static final int F_SERVICE_UNAVAILABLE = 503;
    public static final String FS_SERVICE_UNAVAILABLE = "Service Unavailable";
    public static final int F_GATEWAY_TIMEOUT = 504;
    public static final String FS_GATEWAY_TIMEOUT = "Gateway Time-out";
    public static final int F_HTTP_VERSION_NOT_SUPPORTED = 505;
    public static final String FS_HTTP_VERSION_NOT_SUPPORTED = "HTTP Version not supported";
    public static final int F_INSUFFICIENT_STORAGE = 507;
    public static final String FS_INSUFFICIENT_STORAGE = "Insufficient Storage";
    public static final String CNTN_TYP = "Content-Type";
    public static final String TEXT_XML_PARAM = "text/xml; charset=utf-8";
    public static final String CNTN_LEN = "Content-Length";
    public static final String HDR_PRAGMA = "Pragma";
    public static final String HDR_PRAGMA_PARAM = "No-Cache";
    public static final String HDR_EXP_DATE = "Expires";
    public static final String HDR_EXP_DATE_PARAM = "Thu, 01 Jan 1970 00:00:00 GMT";
    public static final String HDR_CACHE_CTRL = "Cache-Control";
    public static final String HDR_CACHE_CTRL_PARAM = "no-Cache";
    public static final String HDR_CODEC = "Content-Encoding";
    public static final String HDR_DEFLATE_PARAM = "deflate";
    public static final String HDR_GZIP_PARAM = "gzip";

    /**
     * After the constructor runs, this always ends with CRLF, so its bytes can be written directly
     * before the header block.
     */
    private String statusLine = "";
    /**
     * Stays null until the constructor's 401 case or pack() creates it; while it is null,
     * getMessageHeader() returns null.
     */
    private StringBuilder msgHeader = null;
    private boolean identity = true;
    /**
     * pack() checks deflate and gzip on their own; if both are set it writes two Content-Encoding
     * lines, gzip first.
     */
    private boolean deflate = false;
    private boolean gzip = false;
    // content type sent in the response header; defaults to text/xml

    private String contentType = TEXT_XML_PARAM;

    /**
     * This is only the starting capacity; the StringBuilder grows as pack() appends lines.
     */
    private static final int HEADER_BUF_SIZE = 256;
    private static final String SPACE = " ";
    private static final String COLON = ":";
    public static final String COLON_SPACE = ": ";

    /**
     * Set only by the two-argument constructor. It decides whether pack() writes the full header
     * block and whether writeMessageBody writes anything.
     */
    private IHttpResponse httpResponse = null;

    /**
     * Returns the status line as UTF-8 bytes. null is returned only if the encoding lookup throws,
     * and every Java platform supports UTF-8.
     */
    public byte[] getMessageStatus() {
        byte[] response = null;

        try {
            response = statusLine.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            response = null;
        }

        return response;
    }

    /**
     * Returns null before pack() unless the 401 case already seeded msgHeader. writeMessageInfo
     * writes nothing for null, so calling this too early silently drops the header.
     */
    public byte[] getMessageHeader() {
        byte[] response = null;

        if (msgHeader != null) {
            try {
                response = msgHeader.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                response = null;
            }
        }

        return response;
    }

    public void setIdentity(boolean trueOrFalse) {
        identity = trueOrFalse;
    }

    public boolean getIdentity() {
        return identity;
    }

    public void setDeflate(boolean trueOrFalse) {
        deflate = trueOrFalse;
    }

    public boolean getDeflate() {
        return deflate;
    }

    public void setGzip(boolean trueOrFalse) {
        gzip = trueOrFalse;
    }

    public boolean getGzip() {
        return gzip;
    }

    /**
     * Chooses the status line from the request's CommState. For example, HTTP_UNAUTHORIZED gives
     * "HTTP/1.1 401 Unauthorized" plus CRLF and seeds msgHeader with the WWW-Authenticate
     * challenge. Any status without its own case falls to the default and gives 400 Bad Request.
     */
    public XMLAResponseMessage(XMLAMessage requestMessage) {
        super((byte) 56, (byte) 2);

        MsgBox.CommState status = requestMessage.getStatus();

        switch (status) {
            case OK:
                statusLine = "HTTP/1.1 200 OK";
                break;

            case HTTP_UNKNOWN_SERVLET:
                statusLine = "HTTP/1.1 501 Not Implemented";
                break;

            case HTTP_METHOD_UNSUPPORTED:
                statusLine = "HTTP/1.1 405 Method Not Allowed";
                break;

            case HTTP_HDR_PARSE_ERROR:
                statusLine = "HTTP/1.1 400 Bad Request";
                break;

            case HTTP_HDR_CODEC_UNSUPP:
                statusLine = "HTTP/1.1 415 Unsupported Media Type";
                break;

            // An unsupported encryption header is reported as 403, the same code that
            // HTTP_FORBIDDEN gets.
            case HTTP_HDR_ENCRYPT_UNSUPP:
                statusLine = "HTTP/1.1 403 Forbidden";
                break;

            case HTTP_UNAUTHORIZED:
                statusLine = "HTTP/1.1 401 Unauthorized";
                // a 401 response must include a WWW-Authenticate header field
                //     containing a challenge applicable to the requested resource
                msgHeader = new StringBuilder(AUTH_CHALLENGE + COLON_SPACE + CS_AUTH_PARAM + CRLF);
                break;

            case HTTP_FORBIDDEN:
                statusLine = "HTTP/1.1 403 Forbidden";
                break;

            case HTTP_BAD_SOAP_ACTION:
                statusLine = "HTTP/1.1 501 Not Implemented";
                break;

            // These two statuses share one case and both give 500.
            case HTTP_SOAP_MESSAGE_ERROR:
            case HTTP_INTERNAL_ERROR:
                statusLine = "HTTP/1.1 500 Internal Server Error";
                break;

            default:
                statusLine = "HTTP/1.1 400 Bad Request";
        }

        // The line terminator is added once here, so no case in the switch adds its own.
        statusLine = statusLine + CRLF;
    }

    /**
     * Chains to the one-argument constructor, so the status line and any 401 header exist before
     * the handler is stored.
     */
    public XMLAResponseMessage(XMLAMessage requestMessage, IHttpResponse handlerResponse) {
        this(requestMessage);
        this.httpResponse = handlerResponse;
    }

    /**
     * Does nothing; this message is built with pack() and never parsed.
     */
    public void unpack() throws Exception {

    }

    /**
     * Call once, after setContentType/setGzip/setDeflate. When a handler is present, each call
     * appends another full set of lines to msgHeader, so a second call repeats every header and
     * the blank line.
     */
    public void pack() throws Exception {
        // without a handler response there is only a status line and, possibly, a msgHeader
        if (this.httpResponse != null) {
            // In the 401 case msgHeader already holds the WWW-Authenticate line; it is kept, and
            // the lines below follow it.
            if (msgHeader == null) {
                msgHeader = new StringBuilder(HEADER_BUF_SIZE);
            }
            // no-cache header and directive
            msgHeader.append(HDR_PRAGMA + COLON_SPACE + HDR_PRAGMA_PARAM + CRLF);

            // to fully instruct that this is no-cache we set expiry date to a date in the past;
            //   use the Unix Epoch as the expiration date as its value is garanteed to be in the past.
            msgHeader.append(HDR_EXP_DATE + COLON_SPACE + HDR_EXP_DATE_PARAM + CRLF);
            msgHeader.append(HDR_CACHE_CTRL + COLON_SPACE + HDR_CACHE_CTRL_PARAM + CRLF);

            // Uses whatever setContentType stored, text/xml by default; if it was set to null, the
            // line reads "Content-Type: null".
            msgHeader.append(CNTN_TYP + COLON_SPACE + this.contentType + CRLF);

            // no "Content-Length" line; the body is sent chunked
            msgHeader.append("Transfer-Encoding: chunked" + CRLF);
            // gzip and deflate are tested separately rather than as alternatives.
            if (getGzip()) {
                msgHeader.append(HDR_CODEC + COLON_SPACE + HDR_GZIP_PARAM + CRLF);
            }
            if (getDeflate()) {
                msgHeader.append(HDR_CODEC + COLON_SPACE + HDR_DEFLATE_PARAM + CRLF);
            }
            // ZipiBridge adds its lines here, before the terminating CRLF. Any line appended after
            // that blank line would be read as body data.
            ZipiBridge.addZipiHeaders(msgHeader);
            // The blank line that ends the header block.
            msgHeader.append(CRLF);
        } else {
            msgHeader = new StringBuilder(CRLF); // no additional header + CRLF separator where needed
        }
    }

    /**
     * Only takes effect if called before pack(), because pack() reads the field while building the
     * header.
     */
    public void setContentType(String newContentType) {
        this.contentType = newContentType;
    }

    /**
     * Writes raw status or header bytes with chunking turned off, so they are not framed as
     * chunks. Null or empty info writes nothing. The flush happens before the previous chunking
     * mode is restored, so the buffered bytes go out while chunking is still off.
     */
    public void writeMessageInfo(AbstractSocketOutputStream httpSocketOutputStream, byte[] info) throws IOException {
        if ((httpSocketOutputStream != null) && (info != null) && (info.length > 0)) {
            boolean originalIsChunking = httpSocketOutputStream.isChunking();
            
            httpSocketOutputStream.setChunking(false);
            
            httpSocketOutputStream.write(info);
            
            httpSocketOutputStream.flush();
            
            httpSocketOutputStream.setChunking(originalIsChunking);
        }
    }

    /**
     * Sends the handler's body as chunks, matching the Transfer-Encoding: chunked header from
     * pack(). Nothing is written when there is no handler response. The flush comes before
     * chunking is switched off, so any buffered body bytes leave as a chunk rather than as raw
     * bytes.
     */
    public void writeMessageBody(AbstractSocketOutputStream httpSocketOutputStream) throws IOException {
        if ((httpSocketOutputStream != null) && (this.httpResponse != null)) {
            boolean originalIsChunking = httpSocketOutputStream.isChunking();
            
            httpSocketOutputStream.setChunking(true);
            
            httpResponse.writeResponseBody(httpSocketOutputStream);            
            
            httpSocketOutputStream.flush();
            
            // body written; disable chunking to write-terminate the response
            httpSocketOutputStream.setChunking(false);
            
            // write a null chunk to signal end of the data stream
            httpSocketOutputStream.writeLastChunk();

            // no trailing headers are sent, but the message still ends with an empty line
            httpSocketOutputStream.writeCRLF();
            
            // Restores the caller's chunking mode, so the stream is left as it was found.
            httpSocketOutputStream.setChunking(originalIsChunking); 
                       
        }
    }
}
