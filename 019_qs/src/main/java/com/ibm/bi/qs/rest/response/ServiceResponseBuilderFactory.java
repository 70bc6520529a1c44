package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.rs.ResponseBuilderFactory;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response.ResponseBuilder;

/**
 * Creates response builders for processing the REST requests used by the Query
 * Service.
 */
public class ServiceResponseBuilderFactory {
    private static final String X_MODEL_LAST_MODIFIED = "x-model-last-modified";
    private static final String X_QUERYUSERID = "x-queryuserid";
    private static final String VARY_VALUE1 = X_QUERYUSERID + ", " + X_MODEL_LAST_MODIFIED;
    
    private ModelFactory modelFactory;
    private QueryService datasetService;
    private CacheControl cc;
    
    public ServiceResponseBuilderFactory(ModelFactory modelFactory, QueryService datasetService) {
        this.modelFactory = modelFactory;
        this.datasetService = datasetService;
        // Shared cache control instance; setCacheControlAndVary rewrites its fields per request,
        // so its state always reflects the most recent call.
        cc = new CacheControl();
        cc.setMustRevalidate(true);
    }

    /**
     * createSimpleResponseBuilder should be used for requests not assocated with datasets
     * or Query Contexts resources (currently only SERVICE_STATUS)
     *
     * @param builderType defines the type of builder (see RequestType for valid types)
     * @return instance of a ResponseBuilder
     */
    public ResponseBuilder createSimpleResponseBuilder(
            RequestType builderType) throws Exception {
        
        ResponseBuilder rb;
        switch (builderType) {
            case SERVICE_STATUS:
                // Status responses carry no resource, etag or last-modified date, only the
                // must-revalidate cache control.
                rb = ResponseBuilderFactory.createGET(null, null, null, cc, new StatusEntityBuilder());
                break;
            default:
                throw new QueryServiceException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        QueryServiceMessageKeys.INTERNAL_ERROR, "Unsupported RequestType: " + builderType.name());
        }
        return rb;
    }

    /**
     * createResponseBuilder should be used for all requests that do NOT contain
     * both a dataset and a corresponding query (only valid Query Context requests)
     *
     * @param builderType defines the type of builder (see RequestType for valid types)
     * @param request the Request
     * @param resourceId the resourceId
     * @param servletRequestContext contains context from the servlet request
     *
     * @return instance of a ResponseBuilder
     */
    public ResponseBuilder createResponseBuilder(RequestType builderType,
            Request request, String resourceId, 
            ServletRequestContext servletRequestContext) throws Exception {
        // Delegates with no filter ids; only the admin and cancel builders read them.
        List<String> filterIds = null;
        return createResponseBuilder(builderType, request, resourceId, filterIds, servletRequestContext);
    }
    
    /**
     * createResponseBuilder should be used for all requests that involve a query context resource,
     * and that also happen to take a list of filterIds (currently only CANCEL_REQUEST
     * and ADMIN requests)
     *
     * @param builderType defines the type of builder (see RequestType for valid types)
     * @param request the Request
     * @param resourceId the resourceId
     * @param filterIds the list of filterIds
     * @param servletRequestContext contains context from the servlet request 
     *
     * @return instance of a ResponseBuilder
     */
    public ResponseBuilder createResponseBuilder(
            RequestType builderType, Request request, String resourceId, List<String> filterIds,
            ServletRequestContext servletRequestContext) throws Exception {
        
        ResponseBuilder rb;
        switch (builderType) {
            case CANCEL_REQUEST:
                // Cancel responses are built with no cache control, unlike query context request
                // listings.
                rb = ResponseBuilderFactory.createGET(null, null, null, null, 
                                new CancelRequestEntityBuilder(resourceId, filterIds, datasetService, servletRequestContext));
                break;
            case CREATE_QUERYCONTEXT:
                rb = ResponseBuilderFactory.createPOST(null, null, 
                                new CreateQueryContextEntityBuilder(datasetService, servletRequestContext));
                break;
            case DELETE_QUERYCONTEXT:
                rb = new DeleteQueryContextResponseBuilder(resourceId, datasetService, servletRequestContext); 
                break;
            case DUMP_CACHE:
            case DUMP_DMR_CACHE:
            case FLUSH_CACHE:
            case FLUSH_DMR_CACHE:
                rb = new AdminResponseBuilder(builderType, filterIds);
                break;
            case GET_QUERYCONTEXTREQUESTS:
                rb = ResponseBuilderFactory.createGET(null, null, null, cc,
                        new QueryContextRequestsEntityBuilder(resourceId, datasetService, servletRequestContext ));
                break;
            default:
                throw new QueryServiceException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        QueryServiceMessageKeys.INTERNAL_ERROR, "Unsupported RequestType: " + builderType.name());
        }
        return rb;
    }      

    /**
     * createResponseBuilder should be used for all requests that operate on a dataset ResourceId
     * (DATASET_METADATA, KEYDRIVER, MOSER_COMMAND, PREDICT_EXPLORE, QUERY, DAAS_QUERY, STATS,
     * V5_QUERYSET, DAAS_V5_QUERYSET)
     *
     * @param builderType defines the type of builder (see RequestType for valid types)
     * @param request the Request
     * @param dsMeta the DataSet associated with this request
     * @param specString the spec JSON string (unused for DATASET_METADATA)
     * @param servletRequestContext contains context from the servlet request
     *
     * @return instance of a ResponseBuilder
     */
    public ResponseBuilder createResponseBuilder(
            RequestType builderType, Request request, DataSet dsMeta, String specString, 
            ServletRequestContext servletRequestContext) throws Exception {

        // Dataset metadata needs no spec or executor, so it is handled before any result builder
        // is created.
        if ( builderType == RequestType.DATASET_METADATA ) {
            return createDatasetMeta( request, dsMeta, servletRequestContext ); 
        }
 
        AbstractResultBuilder resultBuilder = createResultBuilder(builderType, dsMeta, specString,
                servletRequestContext);
        
        ResponseBuilder rb = null;
        // The result builder owns an executor that must be released; if building the response
        // fails, the finally block closes it.
        try {
            rb = ResponseBuilderFactory.createGET(request, null, null, cc, resultBuilder);
            
        if (RequestType.V5_QUERYSET == builderType || RequestType.DAAS_V5_QUERYSET == builderType ) {
            // The content type depends on whether the executor converts its XML execution plan to
            // JSON.
            if (resultBuilder.getExecutor().convertsXMLToJSON()) {
                rb = rb.header("Content-Type", "application/json");
            } else {
                rb = rb.header("Content-Type", "application/xml");
            }
        }

        rb = setCacheControlAndVary(servletRequestContext, resultBuilder, rb);
        
        return rb;
        }
        finally {
            // rb stays null only if an exception was thrown before assignment; once set, closing
            // is left to the response builder.
            if (rb == null) {
                // No response builder was created, so the result builder has to be closed here.
                resultBuilder.close();
            }
        }
    }

    /**
     * Enables private caching for the data cache expiry when the request carries both a query user id
     * and a model last modified header; otherwise the cache control is reset to must-revalidate.
     * 
     * @param servletRequestContext An object containing the request headers.
     * @param resultBuilder The result builder providing the data cache expiry.
     * @param rb The response builder instance under configuration.
     * @return The configured response builder instance.
     */
    private ResponseBuilder setCacheControlAndVary(ServletRequestContext servletRequestContext, AbstractResultBuilder resultBuilder, ResponseBuilder rb) {
        // Private caching is enabled only when both headers are non-empty and the data cache
        // expiry is positive; every other case falls back to must-revalidate.
        boolean applies = false;
        
        String xQueryUserId = servletRequestContext.getHttpServletRequest().getHeader(X_QUERYUSERID);
        if (null != xQueryUserId && !xQueryUserId.isEmpty()) {
            String xModelLastModified = servletRequestContext.getHttpServletRequest().getHeader(X_MODEL_LAST_MODIFIED);
            if (null != xModelLastModified && !xModelLastModified.isEmpty()) {
                long dataCacheExpiry = resultBuilder.getExecutor().getDataCacheExpiry();
                if (dataCacheExpiry > 0) {
                    applies = true;
                    // The expiry is narrowed to int for max-age; values above Integer.MAX_VALUE
                    // would wrap.
                    cc.setMaxAge((int) dataCacheExpiry);
                    cc.setMustRevalidate(false);
                    cc.setNoTransform(false);
                    cc.setPrivate(true);
                    // Vary lists both headers so caches key entries per query user and per model
                    // version.
                    rb = rb.header("Vary", VARY_VALUE1);
                }
            }
        }
        
        if (!applies) {
            // Resets any max-age or private setting left on the shared instance by an earlier
            // cacheable response; -1 means no max-age directive.
            cc.setMaxAge(-1);
            cc.setMustRevalidate(true);
            cc.setNoTransform(true);
        }
            
        return rb;
    }

    private AbstractResultBuilder createResultBuilder(RequestType builderType, DataSet dsMeta, String specString, 
            ServletRequestContext servletRequestContext) {
        AbstractResultBuilder resultBuilder = null;
        
        switch (builderType) {
            case KEYDRIVER:
                resultBuilder = new KeyDriverResultBuilder(modelFactory, dsMeta, specString, datasetService, 
                        servletRequestContext);
                break;
            case MOSER_COMMAND: 
                resultBuilder = new MoserCommandResultBuilder(modelFactory, specString, datasetService, servletRequestContext);
                break;
            case PREDICT_EXPLORE:
                resultBuilder = new PredictExploreResultBuilder(modelFactory, dsMeta, specString, datasetService, 
                        servletRequestContext);
                break;
            // QUERY and DAAS_QUERY share one builder; the same holds for both V5 queryset types
            // below.
            case QUERY:
                // fall-through
            case DAAS_QUERY:
                resultBuilder = new QueryResultBuilder(modelFactory, dsMeta, specString, datasetService, 
                        servletRequestContext);
                break;
            case STATS: 
                resultBuilder = new StatsResultBuilder(modelFactory, dsMeta, specString, datasetService, 
                    servletRequestContext);
                break;
            case V5_QUERYSET:
                // fall-through
            case DAAS_V5_QUERYSET:
                resultBuilder = new V5QuerySetBuilder(modelFactory, dsMeta, specString, datasetService, 
                        servletRequestContext);
                break;
            default:
                throw new QueryServiceException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        QueryServiceMessageKeys.INTERNAL_ERROR, "Unsupported RequestType: " + builderType.name());
        }
        return resultBuilder;
    }
    

    /**
     * createDatasetMeta should be used for creating a response builder for the DATASET_METADATA RequestType
     *
     * @param request the Request
     * @param dsMeta associated meta data
     * @param servletRequestContext contains context from the servlet request
     *
     * @return instance of a ResponseBuilder
     */
    public ResponseBuilder createDatasetMeta(Request request, DataSet dsMeta, 
        ServletRequestContext servletRequestContext) throws Exception {
		Boolean returnModule = Boolean.FALSE;
		// Without a servlet request the module parameter cannot be read, so full filtered metadata
		// is returned.
		if(servletRequestContext.getHttpServletRequest() != null) {
			String module = servletRequestContext.getHttpServletRequest().getParameter("module");
			// Only the exact lowercase string "true" enables module output; a missing parameter
			// gives false.
			returnModule = Boolean.TRUE.toString().equals(module);
		}
        ResponseBuilder rb = ResponseBuilderFactory.createGET(request, null, null, cc, new QueryServiceEntityBuilder(modelFactory, dsMeta, returnModule));

        String routingKeyword = dsMeta.getRoutingKeyword();
        // The routing header is added only for a non-empty keyword.
        if ((routingKeyword != null) && (routingKeyword.length() > 0)) {
            rb.header("X-CA-Routing", routingKeyword);
        }
        
        return rb;
    }
}
