/*
 * Serves the DaaS query endpoints: running a query at /data and returning the generated query set
 * at /data/debug, each reachable by GET with query parameters or by POST with multipart form data.
 * Every public method only gathers the query spec and module URL, then hands them to one of two
 * private helpers. Each helper loads dataset metadata for that URL through the DAAS metadata
 * provider, answers 403 when the metadata carries a sign-on error, and otherwise delegates to the
 * inherited getResponse with a request type that selects running the query or building the query
 * set. Failures are wrapped in QueryServiceException and turned into an error response built from
 * the servlet request context.
 */
package com.ibm.bi.qs.rest.endpoints;

import com.ibm.ba.gemini.commons.trace.Trace;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.rest.response.RequestType;
import com.ibm.bi.qs.rest.service.MetadataProviderFactory;
import com.ibm.bi.qs.utils.MultipartUtil;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EndPoint for DaaS services for Query
 *
 */

@Api(value = "daasdataset", description = "Operations to a dataset for DAAS")
@Path("")
public class DAASEndPoint extends BaseEndPoint {
    /**
     * Also handed to the inherited metadata lookup in getDatasetMetadata, so metadata loading for
     * these endpoints logs under this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DAASEndPoint.class);

    /**
     * No args constructor
     */
    public DAASEndPoint() {
        // Fixes the base class to the DAAS metadata provider; getDatasetMetadata below passes the
        // same provider type again explicitly.
        super(MetadataProviderFactory.ProviderType.DAAS);
    }

    /**
     * API to run a query against a Module metadata returned from a URL
     *
     * @param request
     * @param queryString
     * @param moduleURL
     * @return
     */
    @Trace(metricName = "Run a query and get metadata from a giving URL", dispatcher = true)
    @GET
    @Path("/data")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Run a query and get metadata from a giving URL", response = QuerySpec.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Success"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_MODIFIED, message = "Data not modified"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Data not found"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal error") })
    public Response getDatasetData(
            @Context Request request,
            @ApiParam(value = "Query String") @DefaultValue("{}") @QueryParam("querySpec") String queryString,
            @ApiParam(value = "module URL") @DefaultValue("") @QueryParam("moduleUrl") String moduleURL) {

        LOGGER.debug("getDatasetData: queryString=\"{}\" metadata URL=\"{}\"", queryString, moduleURL);

        try {
            // A missing querySpec arrives as "{}" and a missing moduleUrl as the empty string,
            // thanks to the @DefaultValue annotations, before reaching the shared helper.
            return getDatasetDataInternal(request, moduleURL, queryString);

        } catch (Throwable e) {
            // Catching Throwable means even Errors raised while loading metadata or running the
            // query become an error response instead of leaving the method.
            QueryServiceException dssError = QueryServiceException.wrap(e);
            return dssError.buildResponse(getServletRequestContext());
        }
    }

    /**
     * API to run a query against a Module metadata returned from a URL (POST version)
     *
     * @param request
     * @param inMP
     * @return
     */
    @Trace(metricName = "Run a query and get metadata from a giving URL", dispatcher = true)
    @POST
    @Path("/data")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Run a query and get metadata from a giving URL using POST", response = QuerySpec.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Success"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_MODIFIED, message = "Data not modified"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Data not found"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal error") })
    public Response getDatasetData(
            @Context Request request,
            @ApiParam(value = "Query String") @DefaultValue("{}") BufferedInMultiPart inMP) {

        try {
            // Both stay null when the form has no matching part; the "{}" and "" defaults the GET
            // variant gets are not applied here.
            String moduleURL = null;
            String queryString = null;
            List<InPart> parts = inMP.getParts();
            for (InPart part : parts) {
                // Parts without a name and parts with other names are skipped; if a name appears
                // twice, the later part's body wins because the variable is simply overwritten.
                String name = MultipartUtil.getPartName(part);
                if (name != null) {
                    switch (name) {
                        case "querySpec":
                            queryString = part.getBody(String.class, null);
                            break;
                        case "moduleUrl":
                            moduleURL = part.getBody(String.class, null);
                            break;
                    }
                }
            }

            LOGGER.debug("getDatasetData: queryString=\"{}\" metadata URL=\"{}\"", queryString, moduleURL);

            // From here on the POST request follows exactly the same path as the GET request.
            return getDatasetDataInternal(request, moduleURL, queryString);

        } catch (Throwable e) {
            QueryServiceException dssError = QueryServiceException.wrap(e);
            return dssError.buildResponse(getServletRequestContext());
        }
    }
    /**
     * Note the argument order (moduleURL before queryString), which is the reverse of
     * debugDatasetDataInternal. Metadata is always fetched with refresh set to true before the
     * query is handed to the base class.
     */
    private Response getDatasetDataInternal(Request request, String moduleURL, String queryString) throws Exception {
        DataSet dsMeta = getDatasetMetadata(moduleURL, true);
        if (dsMeta.getSignonErrorMessage() != null) {
            // A sign-on failure stops the request before any query runs; the error message itself
            // becomes the 403 body.
            return Response.status(HttpURLConnection.HTTP_FORBIDDEN).entity(dsMeta.getSignonErrorMessage()).build();
        }
        // DAAS_QUERY makes the base class execute the query against the loaded metadata.
        return super.getResponse(RequestType.DAAS_QUERY, request, dsMeta, queryString);
    }

    /**
     * API to get the QuerySet Json of a giving dataset. It is meant for debugging
     *
     * @param request
     * @param queryString
     * @param moduleURL
     * @return
     */
    @Trace(metricName = "Debug the given dataset", dispatcher = true)
    @GET
    @Path("/data/debug")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Debug the given dataset", response = QuerySpec.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Success"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_MODIFIED, message = "Data not modified"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Data not found"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal error") })
    public Response debugDatasetData(
            @Context Request request,
            @ApiParam(value = "Query String") @DefaultValue("{}") @QueryParam("querySpec") String queryString,
            @ApiParam(value = "module URL") @DefaultValue("") @QueryParam("moduleUrl") String moduleURL) {

        // Only the query spec is logged here, unlike getDatasetData, which also logs the module
        // URL.
        LOGGER.debug("debugDatasetData: queryString=\"{}\"", queryString);

        try {
            // Arguments go in queryString, moduleURL order to match debugDatasetDataInternal.
            return debugDatasetDataInternal(request, queryString, moduleURL);

        } catch (Exception e) {
            // Only Exception is caught here, so Errors propagate to the container, unlike the
            // /data endpoints that catch Throwable.
            QueryServiceException dssError = QueryServiceException.wrap(e);
            Map<String, String> headers = new HashMap<>();
            // The endpoint may produce XML or JSON, so the error response is pinned to JSON
            // explicitly.
            headers.put("Content-Type", MediaType.APPLICATION_JSON);
            return dssError.buildResponse(getServletRequestContext(), headers);
        }
    }

    /**
     * API to get the QuerySet Json of a giving dataset using POST method. It is meant for debugging.
     * The module URL will be passed as part of form data together with the query string
     *
     * @param request
     * @param inMP
     * @return
     */
    @Trace(metricName = "Debug the given dataset using post", dispatcher = true)
    @POST
    @Path("/data/debug")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Debug the given dataset using post", response = QuerySpec.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Success"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_MODIFIED, message = "Data not modified"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Data not found"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal error") })
    public Response debugDatasetData(
            @Context Request request,
            @ApiParam(value = "Query String") @DefaultValue("{}") BufferedInMultiPart inMP) {

        try {
            String moduleURL = null;
            String queryString = null;
            List<InPart> parts = inMP.getParts();
            for (InPart part : parts) {
                // Same part extraction as the POST /data method: unnamed or unknown parts are
                // ignored and missing ones leave null.
                String name = MultipartUtil.getPartName(part);
                if (name != null) {
                    switch (name) {
                        case "querySpec":
                            queryString = part.getBody(String.class, null);
                            break;
                        case "moduleUrl":
                            moduleURL = part.getBody(String.class, null);
                            break;
                    }
                }
            }
            LOGGER.debug("debugDatasetData: queryString=\"{}\"", queryString);

            return debugDatasetDataInternal(request, queryString, moduleURL);

        } catch (Exception e) {
            QueryServiceException dssError = QueryServiceException.wrap(e);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", MediaType.APPLICATION_JSON);
            return dssError.buildResponse(getServletRequestContext(), headers);
        }
    }

    /**
     * Mirrors getDatasetDataInternal, except for the request type and the reversed argument order.
     */
    private Response debugDatasetDataInternal(Request request, String queryString, String moduleURL) throws Exception {
        DataSet dsMeta = getDatasetMetadata(moduleURL, true);
        if (dsMeta.getSignonErrorMessage() != null) {
            return Response.status(HttpURLConnection.HTTP_FORBIDDEN).entity(dsMeta.getSignonErrorMessage()).build();
        }

        // DAAS_V5_QUERYSET makes the base class return the generated query set for inspection
        // instead of running it.
        return super.getResponse(RequestType.DAAS_V5_QUERYSET, request, dsMeta, queryString);
    }

    /**
     * The module URL serves as the dataset identifier; the other lookup arguments are passed as
     * null, and every caller in this class asks for a refresh.
     */
    private DataSet getDatasetMetadata(String datasetId, boolean refreshmd) {
        return super.getDatasetMetadata(MetadataProviderFactory.ProviderType.DAAS, null, datasetId, refreshmd, null, LOGGER);
    }
}
