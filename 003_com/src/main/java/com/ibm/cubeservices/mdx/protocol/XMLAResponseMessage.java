/*
 * Builds the HTTP response that answers an XML/A request and writes it onto an
 * HTTPSocketChannelOutputStream. The constructor turns the request's status into a status line,
 * and for an authentication challenge it also starts the header block. When a handler response is
 * attached, pack() then fills msgHeader with the caching, content-type, chunked-transfer and
 * content-encoding headers and the blank line that ends them; when none is attached, it holds only
 * that blank line. getMessageStatus and getMessageHeader return the status and header as UTF-8
 * bytes, writeMessageInfo sends such bytes with chunking switched off, and writeMessageBody
 * streams the handler's body as chunks and ends it with the last chunk. The compression and
 * content-type setters only take effect if called before pack, and the header bytes have to reach
 * the stream before the body does.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.comms.ComInfo;
import com.ibm.cubeservices.mdx.comms.HTTPSocketChannelOutputStream;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Only builds outgoing data: unpack is empty, so nothing is ever parsed into this message, and all
 * text on the wire comes from statusLine, msgHeader and the handler response.
 */
public class XMLAResponseMessage extends Message {
    /**
     * The constructor writes the same version text as a literal in every status line, so changing
     * this constant does not change them.
     */
    public static final String                      PROTOCOL_VERSION                      = "HTTP/1.1";
    /**
     * Ends the status line and each header line, and on its own forms the blank line that closes
     * the header block; HTTP requires this exact carriage-return line-feed pair.
     */
    public static final String                      CRLF                                  =
                                                                                              new String(
                                                                                                         new char[] {
                                                                                                         '\r', '\n' });

    // HTTP 1xx

    public static final int                         I_CONTINUE                            = 100;
    /**
     * Each numeric code is paired with a reason-phrase constant, and the constructor joins code
     * and phrase with spaces into the status line. In this class only 400, 401, 403, 405, 415 and
     * 501 are used that way, and 200 is written as a literal.
     */
    public static final String                      IS_CONTINUE                           =
                                                                                              "Continue";
    public static final int                         I_SWITCHING_PROTOCOLS                 = 101;
    public static final String                      IS_SWITCHING_PROTOCOLS                =
                                                                                              "Switching Protocols";
    public static final int                         I_PROCESSING                          = 102;
    public static final String                      IS_PROCESSING                         =
                                                                                              "Processing";

    // HTTP 2xx

    public static final int                         OK                                    = 200;
    public static final String                      SOK                                   =
                                                                                              "OK";
    public static final int                         CREATED                               = 201;
    public static final String                      SCREATED                              =
                                                                                              "Created";
    public static final int                         ACCEPTED                              = 202;
    public static final String                      SACCEPTED                             =
                                                                                              "Accepted";
    public static final int                         NON_AUTHORITATIVE_INFORMATION         = 203;
    public static final String                      SNON_AUTHORITATIVE_INFORMATION        =
                                                                                              "Non-Authoritative Information";
    public static final int                         NO_CONTENT                            = 204;
    public static final String                      SNO_CONTENT                           =
                                                                                              "No Content";
    public static final int                         RESET_CONTENT                         = 205;
    public static final String                      SRESET_CONTENT                        =
                                                                                              "Reset Content";
    public static final int                         PARTIAL_CONTENT                       = 206;
    public static final String                      SPARTIAL_CONTENT                      =
                                                                                              "Partial Content";
    public static final int                         MULTI_STATUS                          = 207;

    // HTTP 3xx

    public static final int                         X_MULTIPLE_CHOICES                    = 300;
    public static final String                      XS_PARTIAL_CONTENT                    =
                                                                                              "Mutliple Choices";
    public static final int                         X_MOVED_PERMANENTLY                   = 301;
    public static final String                      XS_MOVED_PERMANENTLY                  =
                                                                                              "Moved Permanently";
    public static final int                         X_FOUND                               = 302;
    public static final String                      XS_FOUND                              =
                                                                                              "Found";
    public static final int                         X_SEE_OTHER                           = 303;
    public static final String                      XS_SEE_OTHER                          =
                                                                                              "See Other";
    public static final int                         X_NOT_MODIFIED                        = 304;
    public static final String                      XS_NOT_MODIFIED                       =
                                                                                              "Not Modified";
    public static final int                         X_USE_PROXY                           = 305;
    public static final String                      XS_USE_PROXY                          =
                                                                                              "Use Proxy";
    public static final int                         X_TEMPORARY_REDIRECT                  = 307;
    public static final String                      XS_TEMPORARY_REDIRECT                 =
                                                                                              "Temporary Redirect";

    // HTTP 4xx

    public static final int                         E_BAD_REQUEST                         = 400;
    public static final String                      ES_BAD_REQUEST                        =
                                                                                              "Bad Request";
    public static final int                         E_UNAUTHORIZED                        = 401;
    public static final String                      ES_UNAUTHORIZED                       =
                                                                                              "Unauthorized";
    /**
     * The constructor joins this header name and value into one line for the
     * authentication-challenge status, asking the client to retry with Basic credentials.
     */
    public static final String                      AUTH_CHALLENGE                        =
                                                                                              "WWW-Authenticate";
    public static final String                      CS_AUTH_PARAM                         =
                                                                                              "Basic realm=\"IBMCubingServices\"";
    public static final int                         E_PAYMENT_REQUIRED                    = 402;
    public static final String                      ES_PAYMENT_REQUIRED                   =
                                                                                              "Payment Required";
    public static final int                         E_FORBIDDEN                           = 403;
    public static final String                      ES_FORBIDDEN                          =
                                                                                              "Forbidden";
    public static final int                         E_NOT_FOUND                           = 404;
    public static final String                      ES_NOT_FOUND                          =
                                                                                              "Not Found";
    public static final int                         E_METHOD_NOT_ALLOWED                  = 405;
    public static final String                      ES_METHOD_NOT_ALLOWED                 =
                                                                                              "Method Not Allowed";

    public static final int                         E_NOT_ACCEPTABLE                      = 406;
    public static final String                      ES_NOT_ACCEPTABLE                     =
                                                                                              "Not Acceptable";
    public static final int                         E_PROXY_AUTHENTICATION_REQUIRED       = 407;
    public static final String                      ES_PROXY_AUTHENTICATION_REQUIRED      =
                                                                                              "Proxy Authentication Required";
    public static final int                         E_REQUEST_TIMEOUT                     = 408;
    public static final String                      ES_REQUEST_TIMEOUT                    =
                                                                                              "Request Time-out";
    public static final int                         E_CONFLICT                            = 409;
    public static final String                      ES_CONFLICT                           =
                                                                                              "Conflict";
    public static final int                         E_GONE                                = 410;
    public static final String                      ES_GONE                               =
                                                                                              "Gone";
    public static final int                         E_LENGTH_REQUIRED                     = 411;
    public static final String                      ES_LENGTH_REQUIRED                    =
                                                                                              "Length Required";
    public static final int                         E_PRECONDITION_FAILED                 = 412;
    public static final String                      ES_PRECONDITION_FAILED                =
                                                                                              "Precondition Failed";
    public static final int                         E_REQUEST_ENTITY_TOO_LARGE            = 413;
    public static final String                      ES_REQUEST_ENTITY_TOO_LARGE           =
                                                                                              "Request Entity Too Large";

    public static final int                         E_REQUEST_URI_TOO_LARGE               = 414;
    public static final String                      ES_REQUEST_URI_TOO_LARGE              =
                                                                                              "Request-URI Too Large";
    public static final int                         E_UNSUPPORTED_MEDIA_TYPE              = 415;
    public static final String                      ES_UNSUPPORTED_MEDIA_TYPE             =
                                                                                              "Unsupported Media Type";
    public static final int                         E_REQUESTED_RANGE_NOT_SATISFIABLE     = 416;
    public static final String                      ES_REQUESTED_RANGE_NOT_SATISFIABLE    =
                                                                                              "Requested range not satisfiable";
    public static final int                         E_EXPECTATION_FAILED                  = 417;
    public static final String                      ES_EXPECTATION_FAILED                 =
                                                                                              "Expectation Failed";
    public static final int                         E_UNPROCESSABLE_ENTITY                = 422;
    public static final String                      ES_UNPROCESSABLE_ENTITY               =
                                                                                              "Unprocessable Entity";
    public static final int                         E_LOCKED                              = 423;
    public static final String                      ES_LOCKED                             =
                                                                                              "Locked";
    public static final int                         E_FAILED_DEPENDENCY                   = 424;
    public static final String                      ES_FAILED_DEPENDENCY                  =
                                                                                              "Failed Dependency";

    // HTTP 5xx
    public static final int                         F_INTERNAL_SERVER_ERROR               = 500;
    public static final String                      FS_INTERNAL_SERVER_ERROR              =
                                                                                              "Internal Server Error";
    public static final int                         F_NOT_IMPLEMENTED                     = 501;
    public static final String                      FS_NOT_IMPLEMENTED                    =
                                                                                              "Not Implemented";
    public static final int                         F_BAD_GATEWAY                         = 502;
    public static final String                      FS_BAD_GATEWAY                        =
                                                                                              "Bad Gateway";
    public static final int                         F_SERVICE_UNAVAILABLE                 = 503;
    public static final String                      FS_SERVICE_UNAVAILABLE                =
                                                                                              "Service Unavailable";
    public static final int                         F_GATEWAY_TIMEOUT                     = 504;
    public static final String                      FS_GATEWAY_TIMEOUT                    =
                                                                                              "Gateway Time-out";
    public static final int                         F_HTTP_VERSION_NOT_SUPPORTED          = 505;
    public static final String                      FS_HTTP_VERSION_NOT_SUPPORTED         =
                                                                                              "HTTP Version not supported";
    public static final int                         F_INSUFFICIENT_STORAGE                = 507;
    public static final String                      FS_INSUFFICIENT_STORAGE               =
                                                                                              "Insufficient Storage";

    public static final String                      CNTN_TYP                              =
                                                                                              "Content-Type";
    /**
     * Default for contentType, which pack sends in the Content-Type header unless setContentType
     * replaced it first.
     */
    public static final String                      TEXT_XML_PARAM                        =
                                                                                              "text/xml; charset=utf-8";
    public static final String                      CNTN_LEN                              =
                                                                                              "Content-Length";

    public static final String                      HDR_PRAGMA                            =
                                                                                              "Pragma";
    public static final String                      HDR_PRAGMA_PARAM                      =
                                                                                              "No-Cache";
    public static final String                      HDR_EXP_DATE                          =
                                                                                              "Expires";
    public static final String                      HDR_EXP_DATE_PARAM                    =
                                                                                              "Thu, 01 Jan 1970 00:00:00 GMT";
    public static final String                      HDR_CACHE_CTRL                        =
                                                                                              "Cache-Control";
    public static final String                      HDR_CACHE_CTRL_PARAM                  =
                                                                                              "no-Cache";
    /**
     * Content-Encoding values; pack adds one Content-Encoding line for each of the gzip and
     * deflate flags that is true.
     */
    public static final String                      HDR_CODEC                             =
                                                                                              "Content-Encoding";
    public static final String                      HDR_DEFLATE_PARAM                     =
                                                                                              "deflate";
    public static final String                      HDR_GZIP_PARAM                        =
                                                                                              "gzip";

    /**
     * Once the constructor has run, holds the code and phrase followed by CRLF, e.g. "HTTP/1.1 405
     * Method Not Allowed" plus CRLF for an unsupported HTTP method.
     */
    private String                                  statusLine                            =
                                                                                              "";
    /**
     * Stays null until the constructor adds a challenge or pack builds the header block;
     * getMessageHeader returns null while it is null.
     */
    private StringBuilder                           msgHeader                             =
                                                                                              null;

    /**
     * Only stored and returned through its accessors; nothing else in this class reads it, so it
     * does not affect the headers pack writes.
     */
    private boolean                                 identity                              =
                                                                                              true;

    /**
     * Encodes the status line as UTF-8; the text is plain ASCII, so each character becomes one
     * byte. Null would come back only if the encoding were unavailable, which the Java platform
     * rules out for UTF-8.
     */
    public byte[] getMessageStatus()
    {
        byte[] response = null;
        try {
            response = statusLine.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException eNotUsed) {
            // UTF-8 is always supported, this exception should never happen
        }
        return response;
    }

    /**
     * Returns null before pack unless the constructor added a challenge; after pack the bytes
     * include the blank line that ends the header block.
     */
    public byte[] getMessageHeader()
    {
        byte[] response = null;
        if (msgHeader != null) {
            try {
                response = msgHeader.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException eNotUsed) {
                // UTF-8 is always supported, this exception should never happen
            }
        }
        return response;
    }

    public void setIdentity(boolean trueOrFalse)
    {
        identity = trueOrFalse;
    }

    public boolean getIdentity()
    {
        return identity;
    }

    /**
     * The constructor sets this to false explicitly, and pack reads it through getDeflate.
     */
    private boolean deflate;

    /**
     * Must be called before pack, which is the only place the flag becomes a Content-Encoding
     * header; setting it afterwards changes nothing already built.
     */
    public void setDeflate(boolean trueOrFalse)
    {
        deflate = trueOrFalse;
    }

    public boolean getDeflate()
    {
        return deflate;
    }

    private boolean gzip = false;

    /**
     * Follows the same timing rule as setDeflate; if both flags are true, pack writes two
     * Content-Encoding lines, gzip first.
     */
    public void setGzip(boolean trueOrFalse)
    {
        gzip = trueOrFalse;
    }

    public boolean getGzip()
    {
        return gzip;
    }

    /**
     * Creates the HTTP response for an XML/A request, choosing the status line
     * from the request's status.
     * 
     * @param requestMessage the request being answered
     */
    public XMLAResponseMessage(XMLAMessage requestMessage)
    {
        super((byte) 56, (byte) 2);
        deflate = false;
        // The status comes from the request, and the case labels are constants from XMLAMessage
        // and ComInfo, so each must be a compile-time constant and no two may share a value.
        int status = requestMessage.getStatus();
        switch (status) {
            // Success is the one case whose line is a literal rather than built from the code
            // constants.
            case XMLAMessage.OK:
                statusLine = "HTTP/1.1 200 OK";
                break;
            case ComInfo.COMSYS_HTTP_METHOD_UNSUPPORTED:
                statusLine = "HTTP/1.1 " + E_METHOD_NOT_ALLOWED + " " + ES_METHOD_NOT_ALLOWED;
                break;
            case ComInfo.COMSYS_HTTP_HDR_PARSE_ERROR:
                statusLine = "HTTP/1.1 " + E_BAD_REQUEST + " " + ES_BAD_REQUEST;
                break;
            case ComInfo.COMSYS_HTTP_HDR_CODEC_UNSUPP:
                statusLine = "HTTP/1.1 " + E_UNSUPPORTED_MEDIA_TYPE + " " + ES_UNSUPPORTED_MEDIA_TYPE;
                break;
            case ComInfo.COMSYS_HTTP_HDR_ENCRYPT_UNSUPP:
                statusLine = "HTTP/1.1 " + E_FORBIDDEN + " " + ES_FORBIDDEN;
                break;
            // An unknown servlet and a bad SOAP action both map to 501 Not Implemented.
            case ComInfo.COMSYS_HTTP_UNKNOWN_SERVLET:
                statusLine = "HTTP/1.1 " + F_NOT_IMPLEMENTED + " " + FS_NOT_IMPLEMENTED;
                break;
            // For example, a challenge status yields "HTTP/1.1 401 Unauthorized" and a header
            // block that already starts with the WWW-Authenticate line before pack appends the
            // rest.
            case ComInfo.COMSYS_HTTP_AUTH_CHALLENGE:
                statusLine = "HTTP/1.1 " + E_UNAUTHORIZED + " " + ES_UNAUTHORIZED;

                // The challenge goes into msgHeader now, and when a handler response is attached
                // pack appends to the existing builder, so the challenge line ends up first in the
                // header block.
                if (msgHeader == null) {
                    msgHeader = new StringBuilder(AUTH_CHALLENGE + ": " + CS_AUTH_PARAM + CRLF);
                }
                else {
                    msgHeader.append(AUTH_CHALLENGE + ": " + CS_AUTH_PARAM + CRLF);
                }
                break;
            case ComInfo.COMSYS_HTTP_BAD_SOAP_ACTION:
                statusLine = "HTTP/1.1 " + F_NOT_IMPLEMENTED + " " + FS_NOT_IMPLEMENTED;
                break;
            // Any status not listed, including unexpected values, falls back to 400 Bad Request,
            // the same as a header parse error.
            default:
                statusLine = "HTTP/1.1 " + E_BAD_REQUEST + " " + ES_BAD_REQUEST;
        }
        // Appended once after the switch so that every branch, including the default, ends its
        // line with CRLF.
        statusLine += CRLF;
    }

    /**
     * Adds the handler response that supplies the body; without it, pack writes only a blank line
     * and writeMessageBody writes nothing.
     */
    public XMLAResponseMessage(XMLAMessage requestMessage, IHttpResponse handlerResponse)
    {
        // Runs the status mapping first, so the status line and any challenge exist before the
        // handler is attached.
        this(requestMessage);
        this.httpResponse = handlerResponse;
    }

    /**
     * Left empty because this message is only sent, never read back from the wire.
     */
    void unpack()
        throws Exception
    {
    }

    /**
     * With a handler response, appends headers in a fixed order after anything the constructor
     * placed in msgHeader; without one, replaces msgHeader outright with just CRLF, discarding any
     * line the constructor put there.
     */
    public void pack()
        throws Exception
    {
        if (httpResponse != null) {
            // 256 characters is only the starting capacity; the builder grows if the headers are
            // longer.
            if (msgHeader == null) msgHeader = new StringBuilder(256);
            msgHeader.append(HDR_PRAGMA + ": " + HDR_PRAGMA_PARAM + CRLF);
            msgHeader.append(HDR_EXP_DATE + ": " + HDR_EXP_DATE_PARAM + CRLF);
            msgHeader.append(HDR_CACHE_CTRL + ": " + HDR_CACHE_CTRL_PARAM + CRLF);
            msgHeader.append(CNTN_TYP + ": " + contentType + CRLF);
            // Declared chunked, with no Content-Length sent, because writeMessageBody streams the
            // body in chunks without knowing its size up front.
            msgHeader.append("Transfer-Encoding: chunked" + CRLF);
            if (getGzip()) {
                msgHeader.append(HDR_CODEC + ": " + HDR_GZIP_PARAM + CRLF);
            }
            if (getDeflate()) {
                msgHeader.append(HDR_CODEC + ": " + HDR_DEFLATE_PARAM + CRLF);
            }
            // The empty line must come last, since the client treats everything after it on the
            // stream as body.
            msgHeader.append(CRLF);
        }
        else {
            // Leaves just the blank line, so the response consists of the status line and an empty
            // header block.
            msgHeader = new StringBuilder(CRLF);
        }
    }

    /**
     * Null unless the two-argument constructor set it; pack and writeMessageBody both branch on
     * it.
     */
    private IHttpResponse httpResponse;
    private String        contentType = TEXT_XML_PARAM;

    /**
     * Takes effect only when set before pack and with a handler response attached; a null value
     * would be written as the text "null" by string concatenation.
     */
    public void setContentType(String newContentType)
    {
        contentType = newContentType;
    }

    /**
     * Writes raw bytes, such as the status line or header block, with chunking turned off so they
     * go out without chunk framing, then restores the stream's previous chunking mode. A null
     * stream, null info or zero-length array writes nothing.
     */
    public void writeMessageInfo(HTTPSocketChannelOutputStream httpSocketChannelOutputStream, byte[] info)
        throws IOException
    {
        if (httpSocketChannelOutputStream != null && info != null && info.length > 0) {
            boolean originalIsChunking = httpSocketChannelOutputStream.isChunking();
            httpSocketChannelOutputStream.setChunking(false);
            httpSocketChannelOutputStream.write(info);
            httpSocketChannelOutputStream.flush();
            httpSocketChannelOutputStream.setChunking(originalIsChunking);
        }
    }

    /**
     * Streams the handler's body as a chunked entity and then ends it, restoring the stream's
     * original chunking mode at the end; it does nothing if either the stream or the handler
     * response is null.
     */
    public void writeMessageBody(HTTPSocketChannelOutputStream httpSocketChannelOutputStream)
        throws IOException, MDXException.AuthenticationFailure
    {
        if (httpSocketChannelOutputStream != null && httpResponse != null) {
            boolean originalIsChunking = httpSocketChannelOutputStream.isChunking();
            // Turned on before the handler writes, so everything writeResponseBody emits is framed
            // as chunks, matching the Transfer-Encoding header from pack.
            httpSocketChannelOutputStream.setChunking(true);
            // the answer reads the cube's metadata and results through the query engine
            ExecutionEnvironmentContext exContext = CSProvider.enterExecutionEnvironment();
            try {
                httpResponse.writeResponseBody(httpSocketChannelOutputStream);
            } finally {
                // Exiting in finally leaves the execution environment even when writeResponseBody
                // throws; the exception still propagates, and the steps after this block are
                // skipped.
                exContext.exit();
            }
            // Flushes while chunking is still on, so the remaining body data goes out before the
            // terminator.
            httpSocketChannelOutputStream.flush();
            // The last chunk and its trailing CRLF are protocol framing, so they are written with
            // chunking off to keep them from being wrapped in another chunk.
            httpSocketChannelOutputStream.setChunking(false);
            httpSocketChannelOutputStream.writeLastChunk();
            // write new line
            httpSocketChannelOutputStream.writeCRLF();
            httpSocketChannelOutputStream.setChunking(originalIsChunking);
        }
    }
}
