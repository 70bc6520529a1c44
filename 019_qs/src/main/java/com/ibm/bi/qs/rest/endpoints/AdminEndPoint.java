/*
 * Exposes four GET operations under /datasets/admin, guarded by the canUseQueryServiceTool
 * capability, that dump or flush either the dataset metadata cache or the DMR metadata cache. Each
 * operation picks its path by its query parameters. With none present, it sends a plain request.
 * Otherwise it validates them into a filter-id list (data source, catalog, cube for OLAP; data
 * source, package for DMR) and sends that. Every path ends in the inherited getResponseNoMetadata
 * with the operation's request type, and any throwable is wrapped into a QueryServiceException
 * whose built response is returned instead.
 */
package com.ibm.bi.qs.rest.endpoints;

import com.ibm.ba.gemini.commons.trace.Trace;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.rest.response.RequestType;
import com.ibm.bi.qs.rest.service.MetadataProviderFactory;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EndPoint for admin tasks such as dumping the cache, etc
 */
@Api(value = "queryservice admin", description = "Administrative operations for queryservice")
@Path("/datasets/admin")
@ICapabilitiesFilter(capabilities = "canUseQueryServiceTool")
public class AdminEndPoint extends BaseEndPoint
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminEndPoint.class);
    /**
     * Prefix for debug messages; joined with a method name it gives, e.g.,
     * "AdminEndPoint-GET:dumpCache".
     */
    private static final String ENDPOINT_NAME = "AdminEndPoint-";
    /**
     * Method names used only to label debug log messages, one per operation.
     */
    private static final String DUMP_CACHE_NAME = "GET:dumpCache";
    private static final String DUMP_DMR_CACHE_NAME = "GET:dumpDMRCache";
    private static final String FLUSH_CACHE_NAME = "GET:flushCache";
    private static final String FLUSH_DMR_CACHE_NAME = "GET:flushDMRCache";

    public AdminEndPoint()
    {
        // Binds the inherited endpoint to the BI metadata provider type.
        super(MetadataProviderFactory.ProviderType.BI);
    }

    /**
     * Dumps the dataset metadata cache
     *
     * @return formatted response
     */
    @Trace(metricName = "Dump queryservice cache", dispatcher = true)
    @GET
    @Path("dumpCache")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Dump queryservice cache")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 204, message = "Success"),
        @ApiResponse(code = 500, message = "Internal error") })
    public Response dumpCache(
        @QueryParam("dataSourceName")
        String dataSourceName,
        @QueryParam("catalogName")
        String catalogName,
        @QueryParam("cubeName")
        String cubeName)
    {
        // Only when all three parameters are absent is this the plain dump. Supplying any one,
        // even as an empty string such as "?dataSourceName=", takes the OLAP path, where all three
        // must be non-empty. For example, "?dataSourceName=ds" alone returns a 400 response.
        if (dataSourceName == null && catalogName == null && cubeName == null)
        {
            return processSimpleAdminRequest(DUMP_CACHE_NAME, RequestType.DUMP_CACHE);
        }
        return processOLAPAdminRequest(DUMP_CACHE_NAME, RequestType.DUMP_CACHE, dataSourceName, catalogName, cubeName);
    }

    /**
     * Dumps the DMR metadata cache for the specified data source or package
     *
     * @return formatted response
     */
    @Trace(metricName = "Dump DMR queryservice cache", dispatcher = true)
    @GET
    @Path("dumpDMRCache")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Dump DMR queryservice cache")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 204, message = "Success"),
        @ApiResponse(code = 500, message = "Internal error") })
    public Response dumpDMRCache(
        @QueryParam("dataSourceName")
        String dataSourceName,
        @QueryParam("packageName")
        String packageName)
    {
        // If either parameter is present, the request takes the DMR path, which accepts at most
        // one non-empty value. For example, "?packageName=p" gives the filter ids [null, p].
        if (dataSourceName == null && packageName == null)
        {
            return processSimpleAdminRequest(DUMP_DMR_CACHE_NAME, RequestType.DUMP_DMR_CACHE);
        }
        return processDMRAdminRequest(DUMP_DMR_CACHE_NAME, RequestType.DUMP_DMR_CACHE, dataSourceName, packageName);
    }

    /**
     * Flushes the dataset metadata cache
     *
     * @return formatted response
     */
    @Trace(metricName = "Flush queryservice cache", dispatcher = true)
    @GET
    @Path("flushCache")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Flush queryservice cache")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 204, message = "Success"),
        @ApiResponse(code = 500, message = "Internal error") })
    public Response flushCache(
        @QueryParam("dataSourceName")
        String dataSourceName,
        @QueryParam("catalogName")
        String catalogName,
        @QueryParam("cubeName")
        String cubeName)
    {

        // Same split as dumpCache: only when all three are absent is this a plain flush; any one
        // present requires all three.
        if (dataSourceName == null && catalogName == null && cubeName == null)
        {
            return processSimpleAdminRequest(FLUSH_CACHE_NAME, RequestType.FLUSH_CACHE);
        }
        return processOLAPAdminRequest(FLUSH_CACHE_NAME, RequestType.FLUSH_CACHE, dataSourceName, catalogName, cubeName);
    }

    /**
     * Flushes the DMR metadata cache
     *
     * @return formatted response
     */
    @Trace(metricName = "Flush DMR queryservice cache", dispatcher = true)
    @GET
    @Path("flushDMRCache")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Flush DMR queryservice cache")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 204, message = "Success"),
        @ApiResponse(code = 500, message = "Internal error") })
    public Response flushDMRCache(
        @QueryParam("dataSourceName")
        String dataSourceName,
        @QueryParam("packageName")
        String packageName)
    {
        // Same split as dumpDMRCache: any parameter present takes the DMR path, which allows at
        // most one non-empty value.
        if (dataSourceName == null && packageName == null)
        {
            return processSimpleAdminRequest(FLUSH_DMR_CACHE_NAME, RequestType.FLUSH_DMR_CACHE);
        }
        return processDMRAdminRequest(FLUSH_DMR_CACHE_NAME, RequestType.FLUSH_DMR_CACHE, dataSourceName, packageName);
    }

    /**
     * Processes simple admin request (dump cache, flush cache)
     * @param methodName name of the requested method
     * @param requestType request type for this method
     * @return formatted response
     */
    private Response processSimpleAdminRequest(String methodName, RequestType requestType)
    {
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("{}{}", ENDPOINT_NAME, methodName);
            }

            // Passes null for the two middle arguments and for the filter list; the OLAP and DMR
            // paths differ only in passing a filter list.
            return getResponseNoMetadata(requestType, null, null, null);
        }
        catch (final Throwable e)
        {
            // Catching Throwable turns every failure, including errors, into a response built for
            // the current servlet request instead of letting it reach the container.
            QueryServiceException dssError = QueryServiceException.wrap(e);
            return dssError.buildResponse(this.getServletRequestContext());
        }
    }

    /**
     * Process admin request with optional OLAP params
     *
     * @param methodName    name of the requested method
     * @param requestType   request type for this method
     * @param dataSourceName    data source name
     * @param catalogName   catalog name
     * @param cubeName      cube name
     * @return  formatted response
     */
    private Response processOLAPAdminRequest(String methodName,
        RequestType requestType,
        String dataSourceName,
        String catalogName,
        String cubeName)
    {
        try
        {
            // The guard skips building the message when debug is off.
            if (LOGGER.isDebugEnabled())
            {
                StringBuilder message = new StringBuilder();
                message.append(ENDPOINT_NAME).append(methodName);
                // Only non-null parameters are appended, e.g. "AdminEndPoint-GET:flushCache,
                // dataSourceName=ds".
                if (dataSourceName != null)
                {
                    message.append(", dataSourceName=").append(dataSourceName);
                }
                if (catalogName != null)
                {
                    message.append(", catalogName=").append(catalogName);
                }
                if (cubeName != null)
                {
                    message.append(", cubeName=").append(cubeName);
                }
                LOGGER.debug(message.toString());
            }

            // Throws a 400 QueryServiceException for incomplete parameters; the catch below turns
            // it into the response.
            List<String> filterIds = processOLAPParams(dataSourceName, catalogName, cubeName);

            return getResponseNoMetadata(requestType, null, null, filterIds);
        }
        catch (final Throwable e)
        {
            QueryServiceException dssError = QueryServiceException.wrap(e);
            return dssError.buildResponse(this.getServletRequestContext());
        }
    }

    /**
     * Validates params and creates list of them
     * @param dataSourceName  data source name
     * @param catalogName catalog name
     * @param cubeName cube name
     * @return  list of params
     */
    private List<String> processOLAPParams(String dataSourceName, String catalogName, String cubeName)
    {
        // All three are required together, and null and empty both count as missing. For example,
        // dataSourceName=ds, catalogName="" and cubeName=c is rejected.
        if (dataSourceName == null || dataSourceName.isEmpty() ||
            catalogName == null || catalogName.isEmpty() ||
            cubeName == null || cubeName.isEmpty())
        {
            // The status is 400 while the message key is INTERNAL_ERROR; the text explains the
            // rule to the caller.
            throw new QueryServiceException(400, QueryServiceMessageKeys.INTERNAL_ERROR,
                "If parameters passed, they must include non-blank values for dataSourceName, catalogName and cubeName");
        }
        // The list order is always data source, catalog, cube.
        List<String> params = new ArrayList<String>();
        params.add(dataSourceName);
        params.add(catalogName);
        params.add(cubeName);
        return params;
    }

    /**
     * Process admin request with optional DMR params
     *
     * @param methodName    name of the requested method
     * @param requestType   request type for this method
     * @param dataSourceName    data source name
     * @param packageName   package name
     * @return  formatted response
     */
    private Response processDMRAdminRequest(String methodName,
        RequestType requestType,
        String dataSourceName,
        String packageName)
    {
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                StringBuilder message = new StringBuilder();
                message.append(ENDPOINT_NAME).append(methodName);
                if (dataSourceName != null)
                {
                    message.append(", dataSourceName=").append(dataSourceName);
                }
                if (packageName != null)
                {
                    message.append(", packageName=").append(packageName);
                }
                LOGGER.debug(message.toString());
            }

            // Throws a 400 QueryServiceException when both values are given; the catch below turns
            // it into the response.
            List<String> filterIds = processDMRParams(dataSourceName, packageName);

            return getResponseNoMetadata(requestType, null, null, filterIds);
        }
        catch (final Throwable e)
        {
            QueryServiceException dssError = QueryServiceException.wrap(e);
            return dssError.buildResponse(this.getServletRequestContext());
        }
    }

    /**
     * Validates params and creates list of them
     * @param dataSourceName  data source name or null
     * @param packageName   package name or null
     * @return  list of params
     */
    private List<String> processDMRParams(String dataSourceName, String packageName)
    {
        // Null and the empty string are treated alike as absent.
        boolean dataSourceEmpty = (dataSourceName == null || dataSourceName.isEmpty());
        boolean packageNameEmpty = (packageName == null || packageName.isEmpty());
        // Rejects only the case where both are non-empty, while both blank still passes. For
        // example, dataSourceName="" with no packageName reaches this check and yields ["", null].
        if (!dataSourceEmpty && !packageNameEmpty)
        {
            throw new QueryServiceException(400, QueryServiceMessageKeys.INTERNAL_ERROR,
                "If parameters passed, must only provide non-blank value for dataSourceName or packageName");
        }
        // Both slots are always filled, data source first and package second. Each keeps its
        // original value, null or empty included, so the position shows which one was given.
        List<String> params = new ArrayList<String>();
        params.add(dataSourceName);
        params.add(packageName);
        return params;
    }
}
