/*
 * Axis request handler run on outgoing web-service calls. It starts a connection timer through
 * ZipiFactory. When that timer is active and its ZIPI ID should be logged, it adds the ID, source
 * URI, source service and a newly incremented step to the message context's HTTP request headers.
 * ZipiAxisResponseHandler later stops the same timer.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.Hashtable;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.transport.http.HTTPConstants;

public class ZipiAxisRequestHandler extends BasicHandler {

    private static final long serialVersionUID = 1L;

    public void invoke(MessageContext mc) throws AxisFault {
        ZipiTimer currentTimer = ZipiFactory.startConnectionTimer();
        if (currentTimer.isActive()) {
            updateZipi(mc, currentTimer);
        }
    }

    private void updateZipi(MessageContext mc, ZipiTimer currentTimer) {
        Hashtable<String, String> requestHeaders = getRequestHeaders(mc);
        addZipiToRequestHeaders(currentTimer, requestHeaders);
        updateMessageContext(mc, requestHeaders);
    }

    private Hashtable<String, String> getRequestHeaders(MessageContext mc) {
        // The header table may be absent from the context, so an empty one is created. Because of
        // that, updateMessageContext must store the table back, or a newly created table would be
        // lost.
        Hashtable<String, String> requestHeaders = (Hashtable<String, String>) mc.getProperty(HTTPConstants.REQUEST_HEADERS);
        return requestHeaders!=null ? requestHeaders : new Hashtable<String, String>();
    }

    private void addZipiToRequestHeaders(ZipiTimer currentTimer, Hashtable<String, String> headers) {
        if (currentTimer.getZipiID().shouldLog()) {
            addHeader(headers, "zipi.id", currentTimer.getZipiID().toString());
            addHeader(headers, "zipi.src", ZipiStorage.getSrcURI());
            addHeader(headers, "zipi.src_svc", ZipiStorage.getCurrentService());
            // Each outgoing call advances the step before it is sent, so consecutive calls carry
            // increasing step values.
            addHeader(headers, "zipi.step", currentTimer.incrementAndGetCurrentStep());
        }
    }

    /**
     * Hashtable rejects null values with a NullPointerException, so headers whose value is null
     * are skipped instead of being put.
     */
    private void addHeader(Hashtable<String, String> headers, String name, String value) {
        if (value!=null) {
            headers.put(name, value);
        }
    }

    private void updateMessageContext(MessageContext mc, Hashtable<String, String> requestHeaders) {
        mc.setProperty(HTTPConstants.REQUEST_HEADERS, requestHeaders);
    }
}
