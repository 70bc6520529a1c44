/*
 * Wraps the content service REST API: it builds request paths under two base paths supplied by
 * MetadataService and runs them through the inherited HttpClient. Every request is decorated in
 * the same order with Accept, optional gzip, cookies with XSRF, then the trust header. Each method
 * releases its connection in a finally block and wraps any failure in XQERuntimeException with
 * CM_FailContentService and the URL. Read methods return an HTTPClientResponse or the status code
 * and leave the status check to the caller, while getData and putData treat anything but 200 as an
 * error.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.io.IOUtils;

public class ContentServiceClient extends BaseHTTPClient {
    private final static String DATA = "data";
    private final static String ITEMS = "items";
    private final static String SLASH = "/";
    private final static String VERSION_QUERY_PARAM = "?version=2147483646";
    private final static String STATUS = " status: ";

    /**
     * Both base paths are read once per client from MetadataService, and the storeId or query text
     * is appended straight after them, so the base paths are expected to end where a path segment
     * can follow.
     */
    private final String contentBasePath;
    private final String contentSearchBasePath;

    public ContentServiceClient(String passp, Map<String, String> c) {
        super(passp, c);

        MetadataService metadataService = MetadataService.getInstance();
        contentBasePath = metadataService.getContentServiceBasePath();
        contentSearchBasePath = metadataService.getContentServiceSearchBasePath();
    }
    
    /**
     * Fetches JSON metadata for one store entry and returns the response whatever the status code,
     * so the caller must check it. Fields and type are optional; an empty varargs list adds no
     * fields parameter.
     */
    public HTTPClientResponse getJSON(String storeId, String suffix, String type, String... fields) {
        String url = generateGetURL(storeId, suffix, type, fields);
        if (loggingEnabled()) {
            log(LogLevel.INFO, OperationEnum.START, "start cs reading " + url);
        }

        GetMethod httpGet = null;
        try {
            httpGet = new GetMethod();
            httpGet.setPath(url);
            httpGet.setRequestHeader(ACCEPT, APPLICATION_JSON);
            setAcceptEncoding(httpGet, useHttpCompression);
            setCookies(httpGet, camPassport, cookies);
            // The trust header is added last, after the cookies, and does not depend on them; if
            // JCAMCrypto is unavailable the request still goes out without it.
            makeTrusted(httpGet);

            int code = client.executeMethod(httpGet);
            // The response object is built while the connection is still held; the finally block
            // releases the connection afterwards.
            HTTPClientResponse resp = new HTTPClientResponse(code, httpGet);
            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.END, "end cs reading " + url + STATUS + code);
            }

            return resp;
        } catch (Exception e) {
            throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, e, url);
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }
    }

    
    /**
     * Looks up content by search path instead of store id, with the same headers, logging and
     * release handling as getJSON.
     */
    public HTTPClientResponse getSearchPathJSON(String searchPath, String... fields) {
        
        String url = generateSearchPathGetURL(searchPath, fields);
        if (loggingEnabled()) {
            log(LogLevel.INFO, OperationEnum.START, "start cs reading " + url);
        }

        GetMethod httpGet = null;
        try {
            httpGet = new GetMethod();
            httpGet.setPath(url);
            httpGet.setRequestHeader(ACCEPT, APPLICATION_JSON);
            setAcceptEncoding(httpGet, useHttpCompression);
            setCookies(httpGet, camPassport, cookies);
            makeTrusted(httpGet);

            int code = client.executeMethod(httpGet);
            HTTPClientResponse resp = new HTTPClientResponse(code, httpGet);
            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.END, "end cs reading " + url + STATUS + code);
            }

            return resp;
        } catch (Exception e) {
            throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, e, url);
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }
        


    }


    /**
     * Example: fields {id, my name} gives ?fields=id%2Cmy%20name, with each name encoded
     * separately and joined by an encoded comma. An empty array gives an empty string, which the
     * URL builders depend on when they choose between ? and &.
     */
    public String generateFieldsQueryParameter(String[] fields) {
        StringBuilder fieldsQueryParameter = new StringBuilder();
        boolean first = true;
        for (String field : fields) {
            if (first) { 
                fieldsQueryParameter.append("?fields=");
                first = false;
            } else { 
                fieldsQueryParameter.append("%2C");
            }
            fieldsQueryParameter.append(encodeURIComponent(field));
        }
        return fieldsQueryParameter.toString();
        
    }
    
    /**
     * Example: storeId a b, suffix items, no fields and type folder give
     * <base>a%20b/items?types=folder. Only storeId is encoded; suffix and type are appended
     * verbatim.
     */
    private String generateGetURL(String storeId, String suffix, String type, String[] fields) {
        StringBuilder url = new StringBuilder(contentBasePath);
        url.append(encodeURIComponent(storeId));
        if (suffix != null) {
            url.append(SLASH);
            url.append(suffix);
        }
        
        url.append(generateFieldsQueryParameter(fields));
        
        if (type != null) { 
            // The separator depends on whether a fields parameter was written, which holds exactly
            // when the fields array is non-empty.
            url.append(fields.length > 0 ? '&' : '?');
            url.append("types=");
            url.append(type);
        }
        
        return url.toString();
    }
    
    
    private String generateSearchPathGetURL(String searchPath, String[] fields) {
        StringBuilder url = new StringBuilder(contentSearchBasePath);
        url.append(generateFieldsQueryParameter(fields));
        
        // The searchPath parameter is always present and is the only part encoded here, so it
        // starts the query string when no fields are given.
        url.append(fields.length > 0 ? '&' : '?');
        url.append("searchPath=");
        url.append(encodeURIComponent(searchPath));
        
        return url.toString();
    }
    
    /**
     * Streams the stored binary data into os, which the caller supplies and must close. No
     * Accept-Encoding is sent, but a gzip reply is still unwrapped by getResponseBodyAsStream.
     */
    public void getData(String storeId, OutputStream os) {
        StringBuilder url = new StringBuilder(contentBasePath);
        url.append(encodeURIComponent(storeId));
        url.append(SLASH);
        url.append(DATA);
        url.append(VERSION_QUERY_PARAM);
        
        GetMethod httpGet = null;
        try { 
            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.START, "start cs data reading " + url);
            }

            httpGet = new GetMethod();
            httpGet.setPath(url.toString());
            // Either plain octet stream or the parquet media type is accepted in reply.
            httpGet.setRequestHeader(ACCEPT, APPLICATION_OCTET_STREAM + ", " + APPLICATION_PARQUET);
            setCookies(httpGet, camPassport, cookies);
            makeTrusted(httpGet);

            int code = client.executeMethod(httpGet);
            // Only 200 counts as success; any other status throws before any bytes are copied to
            // os.
            if (code == HttpStatus.SC_OK) {
                InputStream is = null;
                try {
                    is = getResponseBodyAsStream(httpGet);
                    IOUtils.copy(is, os);
                    
                    if (loggingEnabled()) {
                        log(LogLevel.INFO, OperationEnum.END, "end cs data reading " + url + STATUS + code);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } else {
                throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, url);
            }
        } catch (Exception e) {
            // Any failure, including the non-200 exception thrown above and IO errors while
            // copying, leaves this method as an XQERuntimeException carrying the URL.
            throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, e, url);
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }
    }

    /**
     * Uploads length bytes from is as parquet data. The method takes ownership of the stream and
     * closes it whether or not the upload succeeds.
     */
    public void putData(String storeId, long length, InputStream is) {
        StringBuilder url = new StringBuilder(contentBasePath);
        url.append(encodeURIComponent(storeId));
        url.append(SLASH);
        url.append(DATA);

        PutMethod httpPut = null;
        try { 
            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.START, "start cs put data " + url);
            }

            httpPut = new PutMethod();
            httpPut.setPath(url.toString());
            httpPut.setRequestHeader(ACCEPT, APPLICATION_JSON);
            setCookies(httpPut, camPassport, cookies);
            makeTrusted(httpPut);

            // The declared length becomes the request's content length, so it must match the
            // number of bytes the stream actually provides.
            RequestEntity requestEntity = new InputStreamRequestEntity(is, length, APPLICATION_PARQUET);
            httpPut.setRequestEntity(requestEntity);

            int code = client.executeMethod(httpPut);
            // Statuses other than 200, such as 201 or 204, are reported as failures.
            if (code == HttpStatus.SC_OK) {
                if (loggingEnabled()) {
                    log(LogLevel.INFO, OperationEnum.END, "end cs put data " + url + STATUS + code);
                }
            } else {
                throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, url);
            }
        } catch (Exception e) {
            throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, e, url);
        } finally {
            if (httpPut != null) {
                httpPut.releaseConnection();
            }
            // closeQuietly ignores close errors, so they never replace the exception being thrown.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Posts a JSON payload to the items of storeId with recursive replace. The response is
     * returned for any status, so checking it is the caller's job.
     */
    public HTTPClientResponse postWithReplace(String storeId, String payload) {
        StringBuilder url = new StringBuilder(contentBasePath);
        url.append(encodeURIComponent(storeId));
        url.append(SLASH);
        url.append(ITEMS);
        url.append("?recursive=true&updateAction=replace");

        PostMethod httpPost = null;
        try {
            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.START, "start cs post replace " + url);
            }

            httpPost = new PostMethod();
            httpPost.setPath(url.toString());
            httpPost.setRequestHeader(ACCEPT, APPLICATION_JSON);
            setAcceptEncoding(httpPost, useHttpCompression);
            setCookies(httpPost, camPassport, cookies);
            makeTrusted(httpPost);

            byte[] rawBytes = payload.getBytes(StandardCharsets.UTF_8);
            ByteArrayInputStream is = new ByteArrayInputStream(rawBytes);
            // The content length is the UTF-8 byte count, not the character count; for example é
            // is one character but two bytes.
            RequestEntity requestEntity = new InputStreamRequestEntity(is, rawBytes.length, APPLICATION_JSON);
            httpPost.setRequestEntity(requestEntity);

            int code = client.executeMethod(httpPost);
            HTTPClientResponse resp = new HTTPClientResponse(code, httpPost);
            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.END, "end cs post replace " + url + STATUS + code);
            }

            return resp;
        } catch (Exception e) {
            throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, e, url);
        } finally {
            if (httpPost != null) {
                httpPost.releaseConnection();
            }
        }
    }

    /**
     * Sends a JSON update to the entry itself and returns only the HTTP status code; the response
     * body is not read.
     */
    public int updateCMEntity(String storeId, String payload) {
        StringBuilder url = new StringBuilder(contentBasePath);
        url.append(encodeURIComponent(storeId));
        url.append("?updateAction=update");

        PutMethod httpPut = null;
        try { 

            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.START, "start cs put update " + url);
            }

            httpPut = new PutMethod();
            httpPut.setPath(url.toString());
            httpPut.setRequestHeader(ACCEPT, APPLICATION_JSON);
            setAcceptEncoding(httpPut, useHttpCompression);
            setCookies(httpPut, camPassport, cookies);
            makeTrusted(httpPut);

            byte[] rawBytes = payload.getBytes(StandardCharsets.UTF_8);
            ByteArrayInputStream is = new ByteArrayInputStream(rawBytes);
            RequestEntity requestEntity = new InputStreamRequestEntity(is, rawBytes.length, APPLICATION_JSON);
            httpPut.setRequestEntity(requestEntity);

            int code = client.executeMethod(httpPut);
            if (loggingEnabled()) {
                log(LogLevel.INFO, OperationEnum.END, "end cs put update " + url + STATUS + code);
            }
            return code;
        } catch (Exception e) {
            throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService, e, url);
        } finally {
            if (httpPut != null) {
                httpPut.releaseConnection();
            }
        }
    }

    /**
     * Typically called on a creation response to find the new resource; the header lookup itself
     * is done by HTTPClientResponse.
     */
    public static String extractLocationHeader(HTTPClientResponse resp) {
        return resp.getResponseHeader("location");
    }
}
