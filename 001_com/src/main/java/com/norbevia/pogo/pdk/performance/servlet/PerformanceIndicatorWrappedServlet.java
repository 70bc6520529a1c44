package com.norbevia.pogo.pdk.performance.servlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;

/**
 * A servlet whose calls the performance listeners time: each call opens their transactions and
 * commits them with the response when it ends. Subclasses serve the request in
 * {@link #serviceImpl(HttpServletRequest, HttpServletResponse)}.
 */
public class PerformanceIndicatorWrappedServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Opened before serving, so the timing covers the whole call.
        List<PerformanceTransaction> transactions = PerformanceIndicator.servletInvoked(request);
        try {
            serviceImpl(request, response);
        } finally {
            // In finally, so the transactions are committed even when serving throws. A commit
            // that throws skips the remaining commits and replaces the serving exception.
            for (PerformanceTransaction t : transactions) {
                t.commit(response);
            }
        }
    }

    protected void serviceImpl(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // By default this keeps HttpServlet's dispatch to doGet, doPost and the like.
        super.service(request, response);
    }
}
