/*
 * Fetches a report's normalized specification with an HTTP GET, optionally conditional on an ETag,
 * and returns it as a ReportServiceResponse. getSpecification sends the request, and
 * buildReportServiceResponse copies the status and store id and, on 200, the ETag, Last-Modified
 * and UTF-8 body. Only a 200 or 304 response is returned. A 403 becomes a permission-denied error,
 * and any other status or any exception becomes a connection-failed error.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.StringUtils;

public class ReportService extends BaseHTTPClient{
    private static final String START_READING_REPORT_SPEC = "Start reading report spec: ";
    private static final String END_READING_REPORT_SPEC = "End reading report spec: ";
    private static final String FAILED_READING_REPORT_SPEC = "Failed reading report spec: ";
    private static final String STATUS = " status: ";
    private final String baseUrl;

    public ReportService(String passp, Map<String, String> c) {
        super(passp, c);
        MetadataService ms = MetadataService.getInstance();
        // Every "modules/" in the base path is removed, so ".../api/modules/" becomes ".../api/"
        // and the request goes to ".../api/reports/normalizedspec?id=...".
        baseUrl = ms.getMoserBasePath().replace("modules/", "");
    }

    public ReportServiceResponse getSpecification(String id, String eTag) {
        GetMethod httpGet = new GetMethod();

        String url = baseUrl +"reports/normalizedspec?id="+ encodeURIComponent(id);
        if (loggingEnabled())
            log(LogLevel.INFO, OperationEnum.START, START_READING_REPORT_SPEC + url);
        int responseCode;
        try{
            httpGet.setPath(url);
            httpGet.setRequestHeader("Accept", "text/xml");
            setAcceptEncoding(httpGet, useHttpCompression);
            // With a non-empty ETag the server may answer 304, which returns a response with the
            // code and id but no specification.
            if (StringUtils.isNotEmpty(eTag)) {
                httpGet.setRequestHeader("If-None-Match", eTag);
            }
            setCookies(httpGet, camPassport, cookies);
            makeTrusted(httpGet);

            responseCode = client.executeMethod(httpGet);
            // Built inside the try so the body is read before the finally block releases the
            // connection.
            ReportServiceResponse response = buildReportServiceResponse(responseCode,id, httpGet);
            if(loggingEnabled())
                log(LogLevel.INFO, OperationEnum.END,
                        END_READING_REPORT_SPEC + url + STATUS + responseCode);

            if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_NOT_MODIFIED) {
                return response;
            }

        } catch (Exception e) {
            // Any exception from building or sending the request, or from reading the reply, ends
            // here as a connection failure tagged with the id.
            if (loggingEnabled())
                log(LogLevel.INFO, OperationEnum.END, FAILED_READING_REPORT_SPEC + url);
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, id);
        } finally {
            httpGet.releaseConnection();
        }

        // Reached only for statuses other than 200 and 304; the connection is already released,
        // and only the status line is used from here on.
        if (loggingEnabled())
            log(LogLevel.INFO, OperationEnum.END, FAILED_READING_REPORT_SPEC + url);

        if (responseCode == HttpStatus.SC_FORBIDDEN) {
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataPermissionDenied, id + 12 + httpGet.getStatusLine().toString());
        }

        throw new XQERuntimeException(
                XQEMessageKeys.MD_MetadataConnectionFailed, id + 12 + httpGet.getStatusLine().toString());
    }

    private ReportServiceResponse buildReportServiceResponse(int responseCode, String id, GetMethod httpGet){
        ReportServiceResponse response = new ReportServiceResponse();
        response.setResponseCode(responseCode);
        response.setStoreId(id);

        if (responseCode == HttpStatus.SC_OK){
            HTTPClientResponse resp = new HTTPClientResponse(responseCode, httpGet);

            String respEtag = resp.getResponseHeader("ETag");
            if(respEtag != null) {
                response.setEtag(respEtag);
            }

            String lastModified = resp.getResponseHeader("Last-Modified");
            if(lastModified != null) {
                response.setLastModified(lastModified);
            }

            // Decoded as UTF-8 whatever charset the server names.
            String specification = new String(resp.getRawResponse(), StandardCharsets.UTF_8);

            if (loggingEnabled()) {
                log(LogLevel.INFO, specification);
            }

            response.setSpecification(specification);
        }
        return response;
    }

    /**
     * Static, so these hide the BaseHTTPClient methods of the same signature for calls in this
     * class; each logs only when logging is enabled.
     */
    protected static void log(LogLevel aLogLevel, String text) {
        if (BaseHTTPClient.loggingEnabled()) {
            BaseHTTPClient.log(aLogLevel, text);
        }
    }

    protected static void log(LogLevel aLogLevel, OperationEnum anOp, String text) {
        if (BaseHTTPClient.loggingEnabled()) {
            BaseHTTPClient.log(aLogLevel, anOp, text);
        }
    }
}
