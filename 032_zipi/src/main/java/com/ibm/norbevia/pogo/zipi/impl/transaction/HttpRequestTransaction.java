/*
 * Times an outgoing HTTP call. The constructor has ZipiUtils add headers to the HttpMethod and
 * keeps the timer it returns. Commit passes the same HttpMethod to that timer's handleResponse, so
 * headers only reach the server if the transaction is built before the request is sent.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.ZipiUtils;

import org.apache.commons.httpclient.HttpMethod;

public class HttpRequestTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();
    private static final ZipiUtils staticZipiUtils = new ZipiUtils();

    private final HttpMethod httpMethod; 
    private final ZipiTimer zipiTimer;

    public HttpRequestTransaction(HttpMethod httpMethod) {
        this(staticZipiUtils, httpMethod);
    }
    
    /**
     * Lets a caller supply its own ZipiUtils; the one-argument constructor uses the shared static
     * instance.
     */
    public HttpRequestTransaction(ZipiUtils zipiUtils, HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
        zipiTimer = zipiUtils.addHeaders(httpMethod);        
    }
    
    public void commit(Object additionalData) {
        log.debug("commit");
        zipiTimer.handleResponse(httpMethod);
    }

}
