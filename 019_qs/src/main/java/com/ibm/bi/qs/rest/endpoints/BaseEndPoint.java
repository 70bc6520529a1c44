/*
 * Serves as the shared base for REST endpoints that build JAX-RS responses and look up dataset
 * metadata. Shared services are pulled lazily from servlet context attributes through the
 * inherited httpServletRequest, and package-private setters can supply them instead. Dataset
 * metadata comes from a provider chosen by the constructor's ProviderType and is fed connection,
 * subset-ID and version values parsed from the request spec. Every response method times the
 * build, records success or failure counters in MetricsManager, and closes the builder when it is
 * Closeable.
 */
package com.ibm.bi.qs.rest.endpoints;

import com.norbevia.xqe.exception.XQEExceptionUtils;
import com.norbevia.xqe.metrics.MetricsManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.predict.generated.ExploreSpec;
import com.ibm.bi.qs.model.api.data.predict.generated.KeyDriverSpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.api.data.stats.generated.StatsSpec;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.rest.response.RequestType;
import com.ibm.bi.qs.rest.response.ServiceResponseBuilderFactory;
import com.ibm.bi.qs.rest.service.MetadataProviderFactory;
import com.ibm.bi.qs.rest.service.MetadataProviderFactory.ProviderType;
import com.ibm.bi.qs.service.DataSetMetadataProvider;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.slf4j.Logger;

/**
 * Subclasses fix the ProviderType at construction. The cached collaborators below belong to one
 * endpoint instance, so they are resolved at most once per instance once found.
 */
public abstract class BaseEndPoint extends BIResource {

    /**
     * When set through the setter this mapper wins; otherwise getPlainObjectMapper reads the
     * servlet context each call without storing the result.
     */
    private ObjectMapper plainObjectMapper;

    /**
     * Filled on first use from the "serviceResponseBuilderFactory" context attribute unless the
     * setter has already supplied it.
     */
    private ServiceResponseBuilderFactory responseBuilderFactory;

    private ModelFactory modelFactory;

    /**
     * Built on first use for providerType and the request current at that moment, then reused by
     * this instance.
     */
    private DataSetMetadataProvider datasetMetadataProvider;

    /**
     * Chooses the metadata provider implementation; fixed for the life of the instance.
     */
    private final ProviderType providerType;

    /**
     * Cached only once a real request was available; see getServletRequestContext.
     */
    private ServletRequestContext servletRequestContext = null;


    public BaseEndPoint(ProviderType providerType)
    {
        this.providerType = providerType;
    }

    /**
     * A missing attribute leaves the field null, so the lookup is retried on the next call rather
     * than cached as absent.
     */
    private synchronized ServiceResponseBuilderFactory getResponseBuilderFactory() {
        if (responseBuilderFactory == null) {
            responseBuilderFactory = (ServiceResponseBuilderFactory) httpServletRequest
                .getServletContext().getAttribute("serviceResponseBuilderFactory");
        }
        return responseBuilderFactory;
    }

    /**
     * A non-null value set here makes the lazy context lookup skip, which lets the factory be
     * supplied without a servlet context.
     */
    void setResponseBuilderFactory(ServiceResponseBuilderFactory responseBuilderFactory) {
        this.responseBuilderFactory = responseBuilderFactory;
    }

    void setPlainObjectMapper(ObjectMapper objectMapper)
    {
        this.plainObjectMapper = objectMapper;
    }

    /**
     * Unlike the other getters this one does not cache the context value; each call without an
     * injected mapper repeats the attribute lookup.
     */
    protected ObjectMapper getPlainObjectMapper()
    {
        if ( null != plainObjectMapper )
        {
            return plainObjectMapper;
        }
        else
        {
            return (ObjectMapper) httpServletRequest.getServletContext().getAttribute("objectMapper");
        }
    }

    /**
     * Same lazy pattern as the response builder factory, keyed by the "modelFactory" attribute.
     */
    protected synchronized ModelFactory getModelFactory() {
        if (modelFactory == null) {
            modelFactory = (ModelFactory) httpServletRequest.getServletContext().getAttribute(
                "modelFactory");
        }
        return modelFactory;
    }

    void setModelFactory(ModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    /**
     * Not cached: the "queryService" attribute is read on every call.
     */
    protected synchronized QueryService getDatasetService() {
        return (QueryService) httpServletRequest.getServletContext().getAttribute("queryService");
    }

    /**
     * Later calls reuse the provider even if they come from a different request than the one it
     * was created with.
     */
    private DataSetMetadataProvider getDataSetMetadataProvider()
    {
        if ( datasetMetadataProvider == null )
        {
            datasetMetadataProvider = MetadataProviderFactory.get().create( providerType, httpServletRequest );
        }
        return datasetMetadataProvider;
    }

    void setDataSetMetadataProvider(DataSetMetadataProvider datasetMetadataProvider) {
        this.datasetMetadataProvider = datasetMetadataProvider;
    }

    /**
     * Only a context built from a real request is cached. With no request, a fresh empty context
     * is returned each time, so a later call that has a request can still build and cache the real
     * one.
     */
    protected ServletRequestContext getServletRequestContext() {
        if (servletRequestContext != null) {
            return servletRequestContext;
        }
        UserPreferences up = null;
        if (httpServletRequest != null) {
            up = getUserPreferences();
            servletRequestContext = new ServletRequestContext(httpServletRequest, up);
            return servletRequestContext;
        }
        return new ServletRequestContext(null, null);
    }


    /**
     * Catching Throwable only to record it lets updateMetrics count the call as failed. Java's
     * precise rethrow lets throw t compile under the throws Exception clause, because t is never
     * reassigned.
     */
    protected Response getResponseNoMetadata(RequestType requestType) throws Exception
    {
        // Wall-clock milliseconds; a clock step backwards gives a negative duration, which
        // updateMetrics clamps to zero.
        long beginTime = System.currentTimeMillis();
        ResponseBuilder responseBuilder = null;
        Throwable error = null;
        try {
            responseBuilder = getResponseBuilderFactory().createSimpleResponseBuilder(requestType);
            Response response = responseBuilder.build();
            return response;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            long endTime = System.currentTimeMillis();
            // Metrics are recorded before close. If close throws IOException, that exception
            // leaves the finally block and replaces any exception already in flight.
            updateMetrics(requestType, (endTime - beginTime), error);
            // instanceof is false for null, so nothing is closed when creating the builder itself
            // failed.
            if (responseBuilder instanceof Closeable) {
                ((Closeable) responseBuilder).close();
            }
        }
    }

    /**
     * Same timing and metrics pattern, but the builder is scoped to a resource id and filter ids
     * and receives the per-request servlet context.
     */
    protected Response getResponseNoMetadata(RequestType requestType, Request request,
        String resourceId, List<String> filterIds) throws Exception {
        long beginTime = System.currentTimeMillis();
        ResponseBuilder responseBuilder = null;
        Throwable error = null;
        try {
            responseBuilder = getResponseBuilderFactory().createResponseBuilder(requestType,
                request, resourceId, filterIds, getServletRequestContext());
            Response response = responseBuilder.build();
            return response;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            long endTime = System.currentTimeMillis();
            updateMetrics(requestType, (endTime - beginTime), error);
            if (responseBuilder instanceof Closeable) {
                ((Closeable) responseBuilder).close();
            }
        }
    }

    /* builds the response from the spec alone, without dataset metadata */
    protected Response getResponseNoMetadataWithSpec(RequestType requestType,
        Request request, String specString) throws Exception {
        // Null is passed in place of dataset metadata, so the builder works from specString alone.
        long beginTime = System.currentTimeMillis();
        ResponseBuilder responseBuilder = null;
        Throwable error = null;
        try {
            responseBuilder = getResponseBuilderFactory().createResponseBuilder(requestType,
                request, null, specString, getServletRequestContext());
            Response response = responseBuilder.build();
            return response;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            long endTime = System.currentTimeMillis();
            updateMetrics(requestType, (endTime - beginTime), error);
            if (responseBuilder instanceof Closeable) {
                ((Closeable) responseBuilder).close();
            }
        }
    }

    /* responds with the dataset metadata itself */
    protected Response getResponse(RequestType requestType, Request request,
        DataSet dsMeta) throws Exception {
        long beginTime = System.currentTimeMillis();
        ResponseBuilder responseBuilder = null;
        Throwable error = null;
        try {
            // createDatasetMeta does not receive requestType; here it only decides which metrics
            // are updated.
            responseBuilder = getResponseBuilderFactory().createDatasetMeta(request,
                dsMeta, getServletRequestContext());
            Response response = responseBuilder.build();
            return response;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            long endTime = System.currentTimeMillis();
            updateMetrics(requestType, (endTime - beginTime), error);
            if (responseBuilder instanceof Closeable) {
                ((Closeable) responseBuilder).close();
            }
        }
    }

    /* builds the response from the dataset metadata and the spec */
    protected Response getResponse(RequestType requestType, Request request,
            DataSet dsMeta, String specString) throws Exception {
        long beginTime = System.currentTimeMillis();
        ResponseBuilder responseBuilder = null;
        Throwable error = null;
        try {
            // Delegates to the private helper, which attaches the servlet request context.
            responseBuilder = createResponseBuilder(requestType, request, dsMeta, specString);
            Response response = responseBuilder.build();
            return response;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            long endTime = System.currentTimeMillis();
            updateMetrics(requestType, (endTime - beginTime), error);
            if (responseBuilder instanceof Closeable) {
                ((Closeable) responseBuilder).close();
            }
        }
    }

    /**
     * Wraps the factory call that pairs dataset metadata with the spec and the servlet request
     * context for this request.
     */
    private ResponseBuilder createResponseBuilder(RequestType requestType,
        Request request, DataSet dsMeta, String specString) throws Exception{

        ServletRequestContext servletRequestCtx = getServletRequestContext();
        ResponseBuilder responseBuilder = getResponseBuilderFactory()
            .createResponseBuilder(requestType, request, dsMeta, specString, servletRequestCtx);
        return responseBuilder;
    }

    /**
     * The providerType argument only steers spec parsing in the three static helpers; the provider
     * itself is created from the field set in the constructor. Throws a 404 QueryServiceException
     * when no metadata is found, and records retrieval time in the servlet context on success.
     */
    protected DataSet getDatasetMetadata(ProviderType providerType, RequestType requestType, String datasetId, boolean refreshmd, String specString, Logger logger) {
        // nanoTime is used because only the elapsed difference matters for the retrieval time.
        long begin = System.nanoTime();

        // Stays null when there is no request or no user preferences, and is passed to the
        // provider as is.
        String contentLocale = null;
        if (httpServletRequest != null) {
            UserPreferences up = getUserPreferences();
            if (up != null)
            {
                contentLocale = up.getContentLocale();
            }
        }

        ModelFactory theModelFactory = getModelFactory();

        // Each helper parses specString separately. Any helper that cannot parse it returns null,
        // so the provider still gets a call with those arguments empty.
        DataSet dsMeta = getDataSetMetadataProvider().get( datasetId
                                                         , contentLocale
                                                         , refreshmd
                                                         , extractConnectionSpec( providerType
                                                                                , requestType
                                                                                , specString
                                                                                , theModelFactory
                                                         )
                                                         , getMetadataSubsetIDs( providerType
                                                                               , requestType
                                                                               , specString
                                                                               , theModelFactory
                                                         )
                                                         , extractVersion( providerType
                                                                     , requestType
                                                                     , specString
                                                                     , theModelFactory
                                                        )
        );
        // A null result from the provider is turned into a 404 naming the dataset id.
        if (dsMeta == null) {
            throw new QueryServiceException(404, QueryServiceMessageKeys.REST_RESOURCE_NOT_FOUND, "data set", datasetId);            
        }

        if (logger.isDebugEnabled()) {
            try {
                // Refreshing the field here is harmless because getModelFactory already caches
                // into the same field.
                modelFactory = getModelFactory();
                // Serializes the whole metadata to JSON only when debug logging is on. A
                // serialization IOException is logged and does not fail the request.
                logger.debug("refreshmd: {}, dataset metadata: {}", refreshmd, modelFactory.toJSON(dsMeta));
            } catch (IOException e) {
                logger.error("unexpected error converting dataset metadata to JSON", e);
            }
        }
        // Retrieval time is recorded only when the metadata carries no sign-on error message, so
        // failed sign-ons do not feed the timing.
        if( dsMeta.getSignonErrorMessage() == null )
        {
            long end = System.nanoTime();
            ServletRequestContext servletRequestCtx = getServletRequestContext();
            if (servletRequestCtx != null) {
                servletRequestCtx.setMetadataRetrievalTime(end - begin);
            }
        }

        return dsMeta;
    }

    /**
     * Returns null when specString or modelFactory is null or the provider is DAAS. Only QUERY and
     * V5_QUERYSET specs are parsed. For example, a STATS or DAAS_QUERY request yields null without
     * parsing, while a QUERY spec yields its QuerySpec version.
     */
    public static String extractVersion( ProviderType providerType
            , RequestType requestType
            , String specString
            , ModelFactory modelFactory ) {
        String result = null;
        if ( null != specString && null != modelFactory && !ProviderType.DAAS.equals( providerType ) )
        {
            // The spec is encoded as UTF-8 so the model factory reads the same characters the
            // caller sent. Try-with-resources closes the stream on every path.
            try ( ByteArrayInputStream is = new ByteArrayInputStream( specString.getBytes( StandardCharsets.UTF_8 ) ) )
            {
                switch (requestType)
                {
                    case QUERY:
                    case V5_QUERYSET:
                        final QuerySpec querySpec = modelFactory.create( is, QuerySpec.class );
                        result = querySpec.getVersion();
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                /* a spec that cannot be read yields no version */
            }
        }
        return result;
    }


    /**
     * Unlike extractVersion, this also reads the DAAS_QUERY and DAAS_V5_QUERYSET request types,
     * though a DAAS provider type still returns null before any parsing.
     */
    public static java.util.List<String> getMetadataSubsetIDs( ProviderType providerType
                                                             , RequestType requestType
                                                             , String specString
                                                             , ModelFactory modelFactory ) {
        java.util.List<String> result = null;
        if ( null != specString && null != modelFactory && !ProviderType.DAAS.equals( providerType ) )
        {
            try ( ByteArrayInputStream is = new ByteArrayInputStream( specString.getBytes( StandardCharsets.UTF_8 ) ) )
            {
                switch (requestType)
                {
                    case QUERY:
                    case V5_QUERYSET:
                    case DAAS_QUERY:
                    case DAAS_V5_QUERYSET:
                        final QuerySpec querySpec = modelFactory.create( is, QuerySpec.class );
                        if (null != querySpec.getQueryHints() && null != querySpec.getQueryHints().getAdditionalProperties())
                        {
                            // Reads the "metadataSubsetIDs" entry from the query hints' extra
                            // properties. A non-List value fails the cast and is caught, giving
                            // null. Because generics are erased, a List of non-strings passes the
                            // cast unchecked.
                            result = (java.util.List<String>) querySpec.getQueryHints().getAdditionalProperties().get("metadataSubsetIDs");
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                /* a spec that cannot be read yields no subset IDs */
            }
        }
        return result;
}
    
    /**
     * Rebuilds a small JSON document holding only the spec's connections. For example, connections
     * serializing to [{"id":"c1"}] produce {"connections":[{"id":"c1"}]}. Returns null for a DAAS
     * provider, a null spec or factory, a request type with no case here, absent or empty
     * connections, or any parse or serialization failure.
     */
    public static String extractConnectionSpec( ProviderType providerType
                                              , RequestType requestType
                                              , String specString
                                              , ModelFactory modelFactory ) {
        String result = null;
        if ( null != specString && null != modelFactory && !ProviderType.DAAS.equals( providerType ) )
        {
            // The prefix is prepared before parsing. Each case appends to it at most once, so a
            // single builder per call is enough.
            StringBuilder sb = new StringBuilder( "{\"connections\":" );
            try ( ByteArrayInputStream is = new ByteArrayInputStream( specString.getBytes( StandardCharsets.UTF_8 ) ) )
            {
                switch ( requestType )
                {
                    case QUERY:
                    case V5_QUERYSET:
                    case DAAS_QUERY:
                    case DAAS_V5_QUERYSET:
                        {
                            final QuerySpec querySpec = modelFactory.create( is, QuerySpec.class );
                            if ( null != querySpec.getConnections() && ! querySpec.getConnections().isEmpty() )
                            {
                                result = sb.append( modelFactory.toJSON( querySpec.getConnections() ) ).append( "}" ).toString();;
                            }
                            break;
                        }
                    // KEYDRIVER, PREDICT_EXPLORE and STATS specs are parsed only here; the version
                    // and subset-ID helpers return null for them.
                    case KEYDRIVER:
                        {
                            final KeyDriverSpec keyDriverSpec = modelFactory.create( is, KeyDriverSpec.class );
                            if ( null != keyDriverSpec.getConnections() && ! keyDriverSpec.getConnections().isEmpty() )
                            {
                                result = sb.append( modelFactory.toJSON( keyDriverSpec.getConnections() ) ).append( "}" ).toString();;
                            }
                            break;
                        }
                    case PREDICT_EXPLORE:
                        {
                            final ExploreSpec exploreSpec = modelFactory.create( is, ExploreSpec.class );
                            if ( null != exploreSpec.getConnections() && ! exploreSpec.getConnections().isEmpty() )
                            {
                                result = sb.append( modelFactory.toJSON( exploreSpec.getConnections() ) ).append( "}" ).toString();;
                            }
                            break;
                        }
                    case STATS:
                        {
                            final StatsSpec statsSpec = modelFactory.create( is, StatsSpec.class );
                            if ( null != statsSpec.getConnections() && ! statsSpec.getConnections().isEmpty() )
                            {
                                result = sb.append( modelFactory.toJSON( statsSpec.getConnections() ) ).append( "}" ).toString();;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
            catch ( Exception ex )
            {
            }      
        }
        return result;
    }

    /*
     * Updates the REST request counters together with the XQE query counters,
     * separating successful, failed and critically failed requests.
     */
    private void updateMetrics(RequestType requestType, long elapsedTime, Throwable error) {
        // A negative duration, for example -5 ms after a clock adjustment, is counted as 0 so time
        // counters never decrease.
        long correctedElapsedTime = elapsedTime;
        if (elapsedTime < 0) {
            correctedElapsedTime = 0;
        }
        // Only these seven request types touch any counter; every other request type leaves the
        // metrics unchanged.
        switch (requestType) {
        case QUERY:
        case V5_QUERYSET:
        case DAAS_QUERY:
        case DAAS_V5_QUERYSET:
        case KEYDRIVER:
        case PREDICT_EXPLORE:
        case STATS:
            // Every counted request adds to both the request count and the total service time,
            // whatever the outcome.
            MetricsManager.incrementCounter("NumberOfReceivedRequests");
            MetricsManager.incrementCounter("ServiceTimeAllRequests", correctedElapsedTime);
            if (null != error) {
                // A failure is counted twice: in the REST request counters and in the Xqe query
                // counters, each with its own count and time.
                MetricsManager.incrementCounter("NumberOfFailedRequests");
                MetricsManager.incrementCounter("ServiceTimeFailedRequests", correctedElapsedTime);
                MetricsManager.incrementCounter("XqeFailedQueriesExecuted");
                MetricsManager.incrementCounter("XqeFailedQueriesExecutedTime", correctedElapsedTime);
                // Only the thrown object and its direct cause are checked for a critical
                // throwable; deeper causes in the chain are not examined.
                if (XQEExceptionUtils.isCriticalThrowable(error) || XQEExceptionUtils.isCriticalThrowable(error.getCause())) {
                    MetricsManager.incrementCounter("NumberOfCriticalFailures");
                }
            } else {
                // Success mirrors the failure branch, updating both the REST and the Xqe counters
                // with the same clamped time.
                MetricsManager.incrementCounter("NumberOfSuccessfulRequests");
                MetricsManager.incrementCounter("ServiceTimeSuccessfulRequests", correctedElapsedTime);
                MetricsManager.incrementCounter("XqeQueriesExecuted");
                MetricsManager.incrementCounter("XqeQueriesExecutedTime", correctedElapsedTime);
            }
            break;

        default:
            break;
        }
    }
}
