/*
 * Exposes a JSON command endpoint under /mosercommand that takes a function spec either as the
 * functionSpec query parameter of GET /get or as the raw JSON body of POST /post. Both methods log
 * the spec and pass it unchanged to the inherited getResponseNoMetadataWithSpec with request type
 * MOSER_COMMAND, so no dataset metadata is loaded at any point. Any Throwable, Errors included, is
 * wrapped by QueryServiceException and turned into an error response built from the servlet
 * request context.
 */
package com.ibm.bi.qs.rest.endpoints;

import com.ibm.ba.gemini.commons.trace.Trace;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.data.queryspec.generated.FunctionSpec;
import com.ibm.bi.qs.rest.response.RequestType;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.HttpURLConnection;

import javax.ws.rs.Consumes;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EndPoint for Querying Moser Command.
 *
 */
@Api(value = "mosercommand", description = "Send a moser-command to QueryService")
@Path("/mosercommand")
public class MoserCommandEndPoint extends BaseEndPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoserCommandEndPoint.class);

    public MoserCommandEndPoint() {
        // No metadata provider type is given because both commands run through the no-metadata
        // response path.
        super(null);
    }

    @Trace(metricName = "Run a moser function and returns response using GET", dispatcher = true)
    @GET
    @Path("/get")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Run a moser command using GET", response = FunctionSpec.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Success"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_MODIFIED, message = "Data not modified"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Data not found"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal error") })

    public Response moserCommandGet(
            @Context Request request,
            @ApiParam(value = "Function String", required = true) @DefaultValue("{}") @QueryParam("functionSpec") String functionSpec) {

        try {
            // A request without the functionSpec parameter is logged and executed with the "{}"
            // default.
            LOGGER.debug("mosercommand: functionSpec=\"{}\"", functionSpec);

            // The spec string is forwarded as received; parsing and execution happen in the base
            // class.
            return getResponseNoMetadataWithSpec(RequestType.MOSER_COMMAND, request, functionSpec);
        } catch (Throwable e) {
            QueryServiceException dssError = QueryServiceException.wrap(e);
            return dssError.buildResponse(getServletRequestContext());
        }
    }

    @Trace(metricName = "Run a moser function and returns response using POST", dispatcher = true)
    @POST
    @Path("/post")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Run a moser command using POST", response = FunctionSpec.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Success"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_MODIFIED, message = "Data not modified"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Data not found"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal error") })

    public Response moserCommand(
            @Context Request request,
            @ApiParam(value = "Function String", required = false) @DefaultValue("{}") String functionSpec) {

        try {
            // The whole JSON request body arrives here as one string, so the base class does all
            // parsing.
            LOGGER.debug("mosercommand: functionSpec=\"{}\"", functionSpec);

            return getResponseNoMetadataWithSpec(RequestType.MOSER_COMMAND, request, functionSpec);
        } catch (Throwable e) {
            QueryServiceException dssError = QueryServiceException.wrap(e);
            return dssError.buildResponse(getServletRequestContext());
        }
    }

}
