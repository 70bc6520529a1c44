/*
 * Reads ZIPI request values from HTTP headers, falling back to other request parts. The action
 * comes from the SOAPAction header or the query string. The source and service come from
 * "zipi.src" and "zipi.src_svc" or from the URI and path info. getZipiID joins the "zipi.id"
 * header with an on-demand flag that depends on IPA being enabled.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.BaseRequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestAdapter extends BaseRequestAdapter {
    private static final PogoLogger log = PogoLogger.getLogger();

    private HttpServletRequest request;

    public HttpServletRequestAdapter(HttpServletRequest servletRequest) {
        this.request = servletRequest;
    }

    @Override
    public String getStep() {
        return request.getHeader( "zipi.step" );
    }

    @Override
    public String getSoapAction() {
        String action = request.getHeader( "SOAPAction" );
        // An empty header counts as missing. With query "a=1" the result is
        // "executeSOAPCommand:a=1", and with no query it is "executeSOAPCommand".
        if ((action == null) || action.isEmpty()) {
            action = request.getQueryString();
            if ((action != null) && (!action.isEmpty())) {
                action = "executeSOAPCommand:" + action;
            } else {
                action = "executeSOAPCommand";
            }
        }
        return action;
    }

    @Override
    public String getSource() {
        String source = request.getHeader( "zipi.src" );
        if ((source == null) || source.isEmpty()) {
            source = request.getRequestURI();
            if ((source == null) || source.isEmpty()) {
                // Used only when both the header and the request URI are null or empty.
                source = "IPAUknownSource";
            }
        }
        return source;
    }

    @Override
    public String getSourceService() {
        String sourceService = request.getHeader( "zipi.src_svc" );
        if ((sourceService == null) || sourceService.isEmpty()) {
            sourceService = request.getPathInfo();
            if ((sourceService == null) || sourceService.isEmpty()) {
                sourceService = "IPAUnknownSourceService";
            }
        }
        return sourceService;
    }

    @Override
    public String getId() {
        // Null when the header is absent.
        return request.getHeader( "zipi.id" );
    }

    @Override
    public ZipiID getZipiID() {
        // The ID may be built with a null value when "zipi.id" is missing.
        return new ZipiMBeanID( getId(), isOnDemandRequested(request) );
    }

    private boolean isOnDemandRequested(HttpServletRequest request) {
        // With IPA disabled, on-demand is never requested, whatever the request contains.
        if (!ZipiFactory.getConfig().isIPAEnabled()) {
            return false;
        }
        try {
            // Either the query contains "p_ShowPerformanceTags" or an "x-ca-ipa" header is
            // present; the header's value, even empty, does not matter.
            if (((request.getQueryString() != null) &&
                 (request.getQueryString().contains("p_ShowPerformanceTags"))) ||
                   (request.getHeader("x-ca-ipa") != null) 
               ) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception is logged and treated as not requested.
            log.error( e.getLocalizedMessage() );
            return false;
        }
    }
}
