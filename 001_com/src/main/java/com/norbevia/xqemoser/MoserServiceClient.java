/*
 * Asks the service under the configured base-modules path to create a base module for one dataset
 * version, by sending an HTTP POST to the base path plus datasets/versions/ plus the encoded id.
 * It uses the client, passport, cookies and compression setting inherited from BaseHTTPClient. It
 * hands back the status and response without judging the status code.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;

import java.util.Map;

import org.apache.commons.httpclient.methods.PostMethod;

public class MoserServiceClient extends BaseHTTPClient {

    private static final String  DATASETS_VERSIONS = "datasets/versions/";
    private static final String STATUS = " status: ";
    /**
     * Read once from MetadataService at construction; the suffix is appended directly, so this
     * path must end with '/' for the URL to split correctly.
     */
    private final String moserBaseModulesPath;
    public MoserServiceClient(String passp, Map<String, String> c){
        super(passp, c);
        MetadataService ms = MetadataService.getInstance();
        moserBaseModulesPath = ms.getMoserBaseModulesPath();
    }

    public HTTPClientResponse postBaseModule(String reportVersionStoreId) {

        StringBuilder url = new StringBuilder(moserBaseModulesPath);
        url.append(DATASETS_VERSIONS);
        url.append(encodeURIComponent(reportVersionStoreId));
        PostMethod httpPost = null;

        try {
            if(loggingEnabled())
                log(LogLevel.INFO, OperationEnum.START,
                        "start dataset's base_module creation: " + url);
            httpPost = new PostMethod();
            httpPost.setPath(url.toString());
            httpPost.setRequestHeader("Accept", "application/json");
            setAcceptEncoding(httpPost, useHttpCompression);
            setCookies(httpPost, camPassport, cookies);
            makeTrusted(httpPost);

            // Any status, including errors, is returned to the caller; only exceptions are turned
            // into XQERuntimeException below.
            int code = client.executeMethod(httpPost);
            HTTPClientResponse resp = new HTTPClientResponse(code, httpPost);

            if(loggingEnabled())
                log(LogLevel.INFO, OperationEnum.END,
                        "end dataset's base_module creation: " + url
                                + STATUS + code);
            return resp;
        } catch (Exception e) {
            throw new XQERuntimeException(XQEMessageKeys.CM_FailContentService,
                    e, url);
        } finally {

            // Runs on success and on failure; the null check covers an exception thrown before the
            // PostMethod exists.
            if (httpPost != null)
                httpPost.releaseConnection();

        }

    }
}
