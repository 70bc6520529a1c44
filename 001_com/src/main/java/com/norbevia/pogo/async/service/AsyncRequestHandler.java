package com.norbevia.pogo.async.service;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.IConnectionFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

/**
 * A handler that passes each request to a connection of its connection factory. A request that
 * {@link #getAsyncRequest(MessageContext)} turns into an asynchronous service is carried out by
 * that service; any other is carried out here, synchronously. A request still going on past its
 * primary wait threshold is answered "working" by its XML helper (the context's "xmlhelper"); the
 * caller then waits on the request's conversation for its outcome.
 */
public abstract class AsyncRequestHandler extends BasicHandler implements AsyncService {

    /** The context property holding the request's XML helper. */
    public static final String XML_HELPER_PROPERTY = "xmlhelper";

    protected IConnectionFactory connectionFactory;

    protected AsyncRequestHandler() {
        super();
    }

    public IConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(IConnectionFactory factory) {
        connectionFactory = factory;
    }

    /** The asynchronous form of the request, or null when it is carried out synchronously. */
    public AsyncService getAsyncRequest(MessageContext messageContext) {
        return null;
    }

    /** Sends the request through a connection of the factory and leaves its reply in the context. */
    public void asyncInvoke(AsyncContext context) {
        // Released in finally, so a failing request still gives the connection back.
        IConnection connection = connectionFactory.getConnection();
        try {
            connection.invokeRequest(context.getMessageContext());
        } finally {
            connection.release();
        }
    }

    @Override
    protected void invokeImpl(final MessageContext mc) throws PogoException {
        AsyncContext context = new AsyncContext() {
            public MessageContext getMessageContext() {
                return mc;
            }
        };
        AsyncService service = getAsyncRequest(mc);
        (service != null ? service : this).asyncInvoke(context);
        // Only an explicit FALSE means unfinished; with no property set, as on the synchronous
        // path, the reply stands.
        if (Boolean.FALSE.equals(mc.getProperty(AsyncRequestHandlerHelper.COMPLETED_PROPERTY))) {
            prepareWorkingResponse(mc);
        }
    }

    /** The "working" reply, under the request's own bus header (its conversation). */
    protected void prepareWorkingResponse(MessageContext mc) {
        BIBusEnvelope request = (BIBusEnvelope) mc.getProperty(AsyncBIBusXMLHelper.MESSAGE_CONTEXT_PROPERTY_REQUEST_ENVELOPE);
        AsyncBIBusXMLHelper xmlHelper;
        // A helper in the context keeps the primary request name it cached; otherwise one is built
        // from the request envelope.
        if (mc.getProperty(XML_HELPER_PROPERTY) instanceof AsyncBIBusXMLHelper) {
            xmlHelper = (AsyncBIBusXMLHelper) mc.getProperty(XML_HELPER_PROPERTY);
        } else {
            xmlHelper = new AsyncBIBusXMLHelper();
            // Needs the request envelope in the context, with a non-empty body.
            xmlHelper.cachePrimaryRequestInfo(request, false);
        }
        // Must come first: the helper appends to the envelope stored in the context.
        AsyncServiceBase.prepareSkeletalResponse(request, mc, null);
        xmlHelper.prepareWorkingResponse(mc);
    }

    /**
     * Carries a request out on a thread of its own and waits for it at most the primary wait
     * threshold (seconds). The context's "async.completed" property tells whether it finished in
     * time; when it did not, the request goes on and a later wait request collects its outcome.
     */
    public static class AsyncRequestHandlerHelper implements AsyncService {

        public static final String COMPLETED_PROPERTY = "async.completed";

        private final AsyncRequestHandler mHandler;
        private final AsyncService mService;
        private final int mPrimaryWaitThreshold;

        public AsyncRequestHandlerHelper(AsyncRequestHandler handler, AsyncService service, int primaryWaitThreshold) {
            mHandler = handler;
            mService = service;
            mPrimaryWaitThreshold = primaryWaitThreshold;
        }

        public AsyncRequestHandler getHandler() {
            return mHandler;
        }

        public int getPrimaryWaitThreshold() {
            return mPrimaryWaitThreshold;
        }

        public void asyncInvoke(final AsyncContext context) {
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    mService.asyncInvoke(context);
                }
            }, mHandler.getName() + ".async");
            // Daemon, so a request still working does not keep the JVM running.
            worker.setDaemon(true);
            worker.start();
            try {
                // Seconds to milliseconds, e.g. 30 gives 30000; 0 or less makes join(0), which
                // waits until the worker ends.
                worker.join(Math.max(0, mPrimaryWaitThreshold) * 1000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored; the outcome is then judged by whether the worker
                // is still alive.
                Thread.currentThread().interrupt();
            }
            // False means the worker goes on and a later wait request collects its outcome.
            context.getMessageContext().setProperty(COMPLETED_PROPERTY, Boolean.valueOf(!worker.isAlive()));
        }
    }
}
