/*
 * Serves the JAX-RS resource under /datasets, which covers dataset metadata, data queries, key
 * drivers, predict-explore, statistics, query-context management and a SOAP passthrough. Each REST
 * method hands its work to one of three private process helpers or to processSimpleRequest. These
 * helpers log, load metadata through the base class where needed, return 403 when the metadata
 * carries a sign-on error message, and turn any Throwable into a QueryServiceException response.
 * POST variants first pull the spec text out of a multipart part whose name comes from
 * getSpecName. Both getDatasetData methods also check the query JSON against a schema before
 * running it. The SOAP path runs V5QueryHandler, maps faults to 500 and streams a multipart SOAP
 * body.
 */
package com.ibm.bi.qs.rest.endpoints;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqebifw.bibushandler.SOAPFaultResponseAdapter;
import com.norbevia.xqebifw.cubingservices.V5QueryHandler;
import com.norbevia.xqebifw.cubingservices.messaging.SOAPMultipartHttpResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.ibm.ba.gemini.commons.trace.Trace;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.rest.response.RequestType;
import com.ibm.bi.qs.rest.service.MetadataProviderFactory;
import com.ibm.bi.qs.utils.MultipartUtil;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.HttpServletRequestAdapter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang.StringUtils;
import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource class for the /datasets path; it reads httpServletRequest and getServletRequestContext
 * from BaseEndPoint, so those must be set by the container before any endpoint method runs.
 */
@Api(value = "dataset", description = "Operations to a dataset")
@Path("/datasets")
public class QueryServiceEndPoint extends BaseEndPoint {
	/**
	 * Shared by every helper here, and also handed to the base-class getDatasetMetadata so
	 * metadata loading logs under this class's name.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(QueryServiceEndPoint.class);

	/**
	 * Used twice when V5QueryHandler throws XQERuntimeException: once as the error log text and
	 * once as the SOAP fault string and detail prefix.
	 */
	private static final String DQ_NOT_INITIALIZED = "Dynamic Query layer is not initialized.";

	/**
	 * Prefix for debug lines; with method name "GET:getDatasetMetadata" the log starts
	 * "QueryServiceEndPoint-GET:getDatasetMetadata".
	 */
	private static final String ENDPOINT_NAME = "QueryServiceEndPoint-";

	/**
	 * Fixes the base class to the BI metadata provider; the private getDatasetMetadata below also
	 * passes BI explicitly on each call.
	 */
	public QueryServiceEndPoint() {
		super(MetadataProviderFactory.ProviderType.BI);
	}

	/**
	 * Runs a raw SOAP XML request through V5QueryHandler and returns the SOAP envelope plus any
	 * attachments as a multipart body, with status 500 when the envelope carries a fault string
	 * and 200 otherwise.
	 */
	@Path("soap")
	@POST
	@Consumes({ MediaType.TEXT_XML })
	@Produces({ MediaType.TEXT_XML })
	@ApiOperation(value = "Execute SOAP requests from legacy components.", response = DataSet.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response executeSOAPRequest(InputStream requestBody) {

		// Clears any current Zipi context before this request starts, so the timer below begins
		// from an empty context.
		ZipiBridge.clearCurrentContext();
		ZipiTimer zipiTimer = null;
		HttpServletRequestAdapter zipiRequestAdaptor = new HttpServletRequestAdapter(
				httpServletRequest);
		// A timer is started only when the request adapter yields an id; with no id, zipiTimer
		// stays null and the stop step further down is skipped.
		if (zipiRequestAdaptor.getId() != null) {
			zipiTimer = ZipiBridge.startTimer(zipiRequestAdaptor);
		}
		ResponseAdapter response = executeSOAPCommand(requestBody);
		Response.Status status;
		// A faulted response still returns its envelope as the body; only the HTTP status changes
		// to 500.
		if (isFaulted(response)) {
			status = Response.Status.INTERNAL_SERVER_ERROR;

		} else {
			status = Response.Status.OK;
		}

		SOAPEnvelope envelope = response.getSOAPResponse();
		// Unchecked cast: the adapter's attachment iterator is assumed to yield InputStreams,
		// which SOAPMultipartHttpResponse then writes as parts.
		final Iterator<InputStream> attachments = (Iterator<InputStream>) response
				.getAttachmentIterator();
		final SOAPMultipartHttpResponse mpr = new SOAPMultipartHttpResponse(
				envelope, attachments);
		// The timer stops before the entity is built, so the measured time covers query execution
		// but not the writing of the body.
		if (zipiTimer != null) {
			zipiTimer.stopAndClear();
		}
		// The content type comes from the multipart response, and writeResponseBody runs only when
		// the container later streams the entity, after this method has returned.
		return Response.status(status).type(mpr.getContentType())
				.entity(new StreamingOutput() {
					@Override
					public void write(OutputStream os) throws IOException,
							WebApplicationException {
						mpr.writeResponseBody(os);
					}
				}).build();

	}

	/**
	 * POST form of the data query: reads the querySpec part from the multipart body, checks it
	 * against the JSON schema, and returns 400 with the first schema error before any dataset work
	 * is done.
	 */
	@Trace(metricName = "Run a query and get data from a given URL", dispatcher = true)
	@POST
	@Path("{dataset_id}/data")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Run a query and get data using POST", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getDatasetData(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "Query String") @DefaultValue("{}") BufferedInMultiPart inMP,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd,
			@QueryParam("qfb") @DefaultValue("none") String qfb,
			@QueryParam("qfbLevel") String qfbLevel,
			@QueryParam("qfbMode") @DefaultValue("execute") String qfbMode) {
		String queryString;

		// Validate querySpec
		StringBuilder msg = new StringBuilder();
		try {
			// multiPartToString returns null when no part is named querySpec; that null then goes
			// on to validation.
			queryString = multiPartToString(inMP,
					getSpecName(RequestType.QUERY));
			// On failure, validateQuerySpec has already written a "Problem with ..." text into
			// msg, which becomes the 400 body.
			boolean validated = validateQuerySpec(queryString, msg);

			if (!validated) {
				return Response.status(400).entity(msg)
						.build();
			}
		} catch (Throwable e) {
			// Catching Throwable means malformed JSON from readTree, I/O errors reading the part
			// and Errors all become a QueryServiceException-built response, not an unhandled
			// failure.
			QueryServiceException dssError = QueryServiceException.wrap(e);
			return dssError.buildResponse(getServletRequestContext());
		}

		// Only datasetId, the spec text and refreshmd are forwarded; the metadata and response
		// building happen in the String overload of processDataRequest.
		return processDataRequest("POST:getDatasetData", RequestType.QUERY,
				request, datasetId, queryString, refreshmd);
	}

	/**
	 * Reports service status without loading any dataset metadata, through processSimpleRequest.
	 */
	@Trace(metricName = "Dataset-Service Status", dispatcher = true)
	@GET
	@Path("service-status")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieve dataset-service status.")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })
	public Response handleServiceStatusRequest() {
		return processSimpleRequest("GET:handleServiceStatusRequest",
				RequestType.SERVICE_STATUS);
	}

	/**
	 * Returns a dataset's metadata; as the responses list shows, the outcome can be 304, 404 or
	 * 500 depending on what the base-class response building decides.
	 */
	@Trace(metricName = "Get Dataset Metadata", dispatcher = true)
	@GET
	@Path("{dataset_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Retrieve dataset's metadata", response = DataSet.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 304, message = "Dataset not modified"),
			@ApiResponse(code = 404, message = "Dataset not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response getDatasetMetadata(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@QueryParam("type") String typeForSwagger,
			@QueryParam("module") String moduleForSwagger,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		// Of the query parameters, only refreshmd is forwarded with the dataset id; type and
		// module are not passed on.
		return processMetadataRequest("GET:getDatasetMetadata",
				RequestType.DATASET_METADATA, request, datasetId, refreshmd);
	}

	/**
	 * Returns true when validation is off or passes. Validation runs when no XQE configuration
	 * exists, or when the queryPlanning.jsonQueryValidation enabled property is true. The schema
	 * is loaded from the classpath resource on each call. Throws when the text is not valid JSON,
	 * which callers turn into an error response.
	 */
	public boolean validateQuerySpec(String queryString, StringBuilder res) throws Exception {

		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration( ServiceEnumeration.XQE );

		// The property default is false, so a configuration that exists but lacks the property
		// skips validation and the method returns true; only a missing configuration makes
		// validation the default.
		if ( configuration == null
				|| configuration.getBooleanProperty("queryPlanning.jsonQueryValidation.[@enabled]", false ) ) {
			ObjectMapper mapper = getPlainObjectMapper();
			JsonSchemaFactory factory = JsonSchemaFactory.byDefault();
			JsonSchema querySpecSchema = factory
					.getJsonSchema("resource:/schema/queryspec/querySpec.json");
			// Parse errors from readTree escape as exceptions, not as a false result, so callers
			// return a wrapped error and not a 400.
			JsonNode query = mapper.readTree(queryString);
			ProcessingReport report = querySpecSchema.validate(query);
			Iterator<ProcessingMessage> itr = report.iterator();
			while (itr.hasNext()) {
				ProcessingMessage message = itr.next();
				// Only messages whose log level prints as "error" stop validation; warning or info
				// messages are passed over, and the loop goes on.
				if ("error".equals(message.getLogLevel().toString())) {
					// The pointer is a JsonNode printed with toString, so a text pointer keeps its
					// JSON quotes, as in Problem with "/properties/x": followed by the message.
					// Only the first error is reported.
					res.append("Problem with "
							+ message.asJson().get("schema").get("pointer")
									.toString() + ": " + message.getMessage());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * GET form of the data query: the spec comes from the querySpec query parameter, "{}" when
	 * absent, and is validated exactly as in the POST form.
	 */
	@Trace(metricName = "Query the given dataset", dispatcher = true)
	@GET
	@Path("{dataset_id}/data")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Query the given dataset", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 304, message = "Data not modified"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response getDatasetData(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "Query String") @DefaultValue("{}") @QueryParam("querySpec") String queryString,
			@QueryParam("type") String typeForSwagger,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd,
			@QueryParam("qfb") @DefaultValue("none") String qfb,
			@QueryParam("qfbLevel") String qfbLevel,
			@QueryParam("qfbMode") @DefaultValue("execute") String qfbMode) {
		// Validate querySpec
		StringBuilder msg = new StringBuilder();
		try {
			// With the default "{}", validation runs on an empty object, so whether an omitted
			// querySpec gets a 400 depends on the schema.
			boolean validated = validateQuerySpec(queryString, msg);

			if (!validated) {
				return Response.status(400).entity(msg)
						.build();
			}
		} catch (Throwable e) {
			QueryServiceException dssError = QueryServiceException.wrap(e);
			return dssError.buildResponse(getServletRequestContext());
		}
		return processDataRequest("GET:getDatasetData", RequestType.QUERY,
				request, datasetId, queryString, refreshmd);
	}

	/**
	 * Debug form of a data query using the V5_QUERYSET request type; unlike getDatasetData it
	 * skips schema validation and sends the querySpec text straight to processDataRequest.
	 */
	@Trace(metricName = "Debug the given dataset", dispatcher = true)
	@GET
	@Path("{dataset_id}/debug")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Debug the given dataset", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 304, message = "Data not modified"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response debugDatasetData(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "Query String") @DefaultValue("{}") @QueryParam("querySpec") String queryString,
			@QueryParam("type") String typeForSwagger,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		return processDataRequest("GET:debugDatasetData",
				RequestType.V5_QUERYSET, request, datasetId, queryString,
				refreshmd);
	}

	/**
	 * GET key driver request; the keyDriverSpec query parameter, "{}" by default, is passed
	 * unchecked to processDataRequest with type KEYDRIVER.
	 */
	@Trace(metricName = "Execute a key driver request and get key drivers for a given target and inputs", dispatcher = true)
	@GET
	@Path("{dataset_id}/fastpatternkeydrivers")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Execute a key driver request and get key drivers for a given target and inputs using GET", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 304, message = "Data not modified"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response getDatasetKeyDrivers(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "KeyDriver String", required = true) @DefaultValue("{}") @QueryParam("keyDriverSpec") String keyDriverString,
			@QueryParam("type") String typeForSwagger,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		return processDataRequest("GET:getDatasetKeyDrivers",
				RequestType.KEYDRIVER, request, datasetId, keyDriverString,
				refreshmd);
	}

	/**
	 * POST key driver request; the multipart overload of processDataRequest extracts the part
	 * named keyDriverSpec before processing.
	 */
	@Trace(metricName = "Execute a key driver request and get key drivers for a given target and inputs", dispatcher = true)
	@POST
	@Path("{dataset_id}/fastpatternkeydrivers")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Execute a key driver request and get key drivers for a given target and inputs using POST", response = QuerySpec.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getDatasetKeyDrivers(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "KeyDriver String") @DefaultValue("{}") BufferedInMultiPart inMP,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		return processDataRequest("POST:getDatasetKeyDrivers",
				RequestType.KEYDRIVER, request, datasetId, inMP, refreshmd);
	}

	/**
	 * GET predict-explore request; the exploreSpec query parameter is forwarded with type
	 * PREDICT_EXPLORE.
	 */
	@Trace(metricName = "Execute a predict explore request and get results for a given target and inputs", dispatcher = true)
	@GET
	@Path("{dataset_id}/predictexplore")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Execute a predict explore request and get results for a given target and inputs using GET", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 304, message = "Data not modified"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response getDatasetPredictExplore(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "Explore String", required = true) @DefaultValue("{}") @QueryParam("exploreSpec") String exploreString,
			@QueryParam("type") String typeForSwagger,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		return processDataRequest("GET:getDatasetPredictExplore",
				RequestType.PREDICT_EXPLORE, request, datasetId,
				exploreString, refreshmd);
	}

	/**
	 * POST predict-explore request; the spec is read from the multipart part named exploreSpec.
	 */
	@Trace(metricName = "Execute a predict explore request and get results for a given target and inputs", dispatcher = true)
	@POST
	@Path("{dataset_id}/predictexplore")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Execute a predict explore request and get results for a given target and inputs using POST", response = QuerySpec.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getDatasetPredictExplore(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "Explore String") @DefaultValue("{}") BufferedInMultiPart inMP,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		return processDataRequest("POST:getDatasetPredictExplore",
				RequestType.PREDICT_EXPLORE, request, datasetId, inMP,
				refreshmd);
	}

	/**
	 * GET statistics request; the statsSpec query parameter is forwarded with type STATS.
	 */
	@Trace(metricName = "Execute a statistics request", dispatcher = true)
	@GET
	@Path("{dataset_id}/stats")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Execute a statistics request using GET", response = OrderedJSONObject.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response getDatasetStats(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "Stats String", required = true) @DefaultValue("{}") @QueryParam("statsSpec") String statsString,
			@QueryParam("type") String typeForSwagger,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		return processDataRequest("GET:getDatasetStats", RequestType.STATS,
				request, datasetId, statsString, refreshmd);
	}

	/**
	 * POST statistics request; the spec is read from the multipart part named statsSpec.
	 */
	@Trace(metricName = "Execute a statistics request", dispatcher = true)
	@POST
	@Path("{dataset_id}/stats")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Execute a statistics request using POST", response = OrderedJSONObject.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "Data not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getDatasetStats(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "Dataset Id", required = true) @PathParam("dataset_id") String datasetId,
			@ApiParam(value = "Stats String") @DefaultValue("{}") BufferedInMultiPart inMP,
			@QueryParam("refreshmd") @DefaultValue("false") boolean refreshmd) {
		return processDataRequest("POST:getDatasetStats", RequestType.STATS,
				request, datasetId, inMP, refreshmd);
	}

	/**
	 * Creates a query context; both the id and request-id list are null, so the debug log uses its
	 * two-argument form.
	 */
	@Trace(metricName = "Create a querycontext", dispatcher = true)
	@POST
	@Path("querycontext")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Create a querycontext", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 201, message = "Created"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response createQueryContext(
			@Context javax.ws.rs.core.Request request) {
		return processQueryContextRequest("createQueryContext",
				RequestType.CREATE_QUERYCONTEXT, request, null, null);
	}

	/**
	 * Lists the requests in one query context, identified by the path id, with no request-id list.
	 */
	@Trace(metricName = "Get the querycontext requests", dispatcher = true)
	@GET
	@Path("querycontext/{querycontext_id}/requests")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Get the querycontext requests", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "QueryContext not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response getQueryContextRequests(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "QueryContext Id", required = true) @PathParam("querycontext_id") String queryContextId) {
		return processQueryContextRequest("getQueryContextRequests",
				RequestType.GET_QUERYCONTEXTREQUESTS, request, queryContextId,
				null);
	}

	/**
	 * Deletes the query context named by the path id.
	 */
	@Trace(metricName = "Delete a querycontext", dispatcher = true)
	@DELETE
	@Path("querycontext/{querycontext_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Delete the given querycontext", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 204, message = "Success"),
			@ApiResponse(code = 404, message = "Querycontext not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response deleteQueryContext(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "QueryContext Id", required = true) @PathParam("querycontext_id") String queryContextId) {
		return processQueryContextRequest("deleteQueryContext",
				RequestType.DELETE_QUERYCONTEXT, request, queryContextId, null);
	}

	/**
	 * Cancels the requests whose ids appear as repeated requestIds query parameters inside the
	 * given query context.
	 */
	@Trace(metricName = "Cancel one or more requests", dispatcher = true)
	@DELETE
	@Path("querycontext/{querycontext_id}/requests")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Cancel one or more requests", response = QuerySpec.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Success"),
			@ApiResponse(code = 404, message = "QueryContext not found"),
			@ApiResponse(code = 500, message = "Internal error") })
	public Response cancelRequests(
			@Context javax.ws.rs.core.Request request,
			@ApiParam(value = "QueryContext Id", required = true) @PathParam("querycontext_id") String queryContextId,
			@ApiParam(value = "Request Ids", required = true, allowMultiple = true) @QueryParam("requestIds") List<String> requestIds) {
		return processQueryContextRequest("cancelRequests",
				RequestType.CANCEL_REQUEST, request, queryContextId, requestIds);
	}

	/**
	 * Only XQERuntimeException is turned into a SOAP fault; any other exception from getInstance
	 * or execute propagates to executeSOAPRequest, which does not catch it.
	 */
	private ResponseAdapter executeSOAPCommand(InputStream requestBody) {
		ResponseAdapter response = null;

		try {
			V5QueryHandler v5QueryHandler = V5QueryHandler.getInstance();

			response = v5QueryHandler.execute(requestBody, httpServletRequest);
		} catch (XQERuntimeException e) {
			LOGGER.error(DQ_NOT_INITIALIZED);
			response = createSoapFault(DQ_NOT_INITIALIZED, e);
		}
		return response;
	}

	/**
	 * Builds a fault whose detail is the fault string, a CRLF, then the throwable's toString, so
	 * the exception class and message reach the SOAP client.
	 */
	private ResponseAdapter createSoapFault(String faultString, Throwable t) {
		Fault fault = new Fault(faultString);
		fault.setDetailMessasge(faultString + "\r\n" + t.toString());
		return new SOAPFaultResponseAdapter(fault, false);
	}

	/**
	 * True only when the envelope exists and its fault string is non-empty; a null envelope or an
	 * empty fault string counts as success and yields status 200.
	 */
	private boolean isFaulted(ResponseAdapter response) {
		boolean isFaulted = false;
		SOAPEnvelope se = response.getSOAPResponse();

		if (se != null) {

			String faultString = se.getFaultString();
			if (StringUtils.isNotEmpty(faultString)) {

				LOGGER.debug("Error: {} - {}", se.getFaultCode(), faultString);
				isFaulted = true;
			}
		}
		return isFaulted;
	}

	/**
	 * Protected so other code can reuse it; logs the method name and builds a response that needs
	 * no dataset metadata, wrapping any Throwable as an error response.
	 */
	protected Response processSimpleRequest(String methodName,
			RequestType requestType) {
		try {
			LOGGER.debug(ENDPOINT_NAME + methodName);
			return getResponseNoMetadata(requestType);
		} catch (Throwable e) {
			QueryServiceException dssError = QueryServiceException.wrap(e);
			return dssError.buildResponse(getServletRequestContext());
		}
	}

	/**
	 * Loads metadata with no spec text, then builds the response from it.
	 */
	private Response processMetadataRequest(String methodName,
			RequestType requestType, Request request, String datasetId,
			boolean refreshmd) {
		try {
			LOGGER.debug(ENDPOINT_NAME + methodName + ": datasetId=\""
					+ datasetId + "\"");
			DataSet dsMeta = getDatasetMetadata(requestType, datasetId,
					refreshmd, null);
			// A sign-on error message on the metadata short-circuits to 403 with that message as
			// the body, before getResponse is reached.
			if (dsMeta.getSignonErrorMessage() != null) {
				return Response
						.status(403)
						.entity(dsMeta.getSignonErrorMessage()).build();
			}
			return getResponse(requestType, request, dsMeta);
		} catch (Throwable e) {
			QueryServiceException dssError = QueryServiceException.wrap(e);
			return dssError.buildResponse(getServletRequestContext());
		}
	}

	/**
	 * Multipart entry point for POST data requests: extracts the spec part named for the request
	 * type, then defers to the String overload.
	 */
	private Response processDataRequest(String methodName,
			RequestType requestType, Request request, String datasetId,
			BufferedInMultiPart inMP, boolean refreshmd) {
		String specString;
		try {
			// getSpecName throws for request types without a spec name, and that error is caught
			// here too; a missing part gives null spec text, not an error.
			specString = multiPartToString(inMP, getSpecName(requestType));
		} catch (Throwable e) {
			QueryServiceException dssError = QueryServiceException.wrap(e);
			return dssError.buildResponse(getServletRequestContext());
		}
		return processDataRequest(methodName, requestType, request, datasetId,
				specString, refreshmd);
	}

	/**
	 * Shared path for all data requests: logs the spec and dataset id, loads metadata with the
	 * spec text, checks sign-on, then builds the response from metadata and spec.
	 */
	private Response processDataRequest(String methodName,
			RequestType requestType, Request request, String datasetId,
			String specString, boolean refreshmd) {
		try {
			// getSpecName sits inside the try, so an unsupported request type becomes a wrapped
			// error response and not an escaped exception.
			LOGGER.debug(ENDPOINT_NAME + methodName + ": "
					+ getSpecName(requestType) + "=\"" + specString + "\""
					+ "datasetId=\"" + datasetId + "\"");
			DataSet dsMeta = getDatasetMetadata(requestType, datasetId,
					refreshmd, specString);
			// Same 403 sign-on check as processMetadataRequest, done before any response building.
			if (dsMeta.getSignonErrorMessage() != null) {
				return Response
						.status(403)
						.entity(dsMeta.getSignonErrorMessage()).build();
			}
			return getResponse(requestType, request, dsMeta, specString);
		} catch (Throwable e) {
			QueryServiceException dssError = QueryServiceException.wrap(e);
			return dssError.buildResponse(getServletRequestContext());
		}
	}

	/**
	 * Handles query-context operations that need no dataset metadata; it only picks a debug log
	 * form and then builds the response from the context id and request ids.
	 */
	private Response processQueryContextRequest(String methodName,
			RequestType requestType, Request request, String queryContextId,
			List<String> requestIds) {
		try {
			if (LOGGER.isDebugEnabled()) {
				// Starts at two for the endpoint prefix and method name and adds one for each
				// non-null argument; cancelRequests with an id and a list reaches 4. A non-null
				// list with a null id gives 3, which logs the id only.
				int numberOfArgs = 2;
				if (queryContextId != null) {
					numberOfArgs++;
				}
				if (requestIds != null) {
					numberOfArgs++;
				}

				switch (numberOfArgs) {
				case 2:
					LOGGER.debug("{}{}", ENDPOINT_NAME, methodName);
					break;
				case 3:
					LOGGER.debug("{}{}: queryContextId={}", ENDPOINT_NAME,
							methodName, queryContextId);
					break;
				case 4:
					LOGGER.debug("{}{}: queryContextId={}, requestIds={}",
							ENDPOINT_NAME, methodName, queryContextId,
							requestIds);
					break;
				}
			}

			return getResponseNoMetadata(requestType, request, queryContextId,
					requestIds);
		} catch (Throwable e) {
			QueryServiceException dssError = QueryServiceException.wrap(e);
			return dssError.buildResponse(getServletRequestContext());
		}
	}

	/**
	 * Maps a request type to the name of its spec parameter or multipart part: QUERY and
	 * V5_QUERYSET share querySpec, while KEYDRIVER, PREDICT_EXPLORE and STATS each get their own
	 * name.
	 */
	private String getSpecName(RequestType requestType) {
		String specString;
		switch (requestType) {
		case KEYDRIVER:
			specString = "keyDriverSpec";
			break;

		case PREDICT_EXPLORE:
			specString = "exploreSpec";
			break;

		case QUERY:
		case V5_QUERYSET:
			specString = "querySpec";
			break;

		case STATS:
			specString = "statsSpec";
			break;
		// Any other type, such as the query-context or status types, raises an INTERNAL_ERROR
		// QueryServiceException naming the type.
		default:
			throw new QueryServiceException(
					QueryServiceMessageKeys.INTERNAL_ERROR,
					"Unsupported request type: " + requestType.name());
		}
		return specString;
	}

	/**
	 * Scans the parts in order and returns the body of the first whose name matches exactly, so a
	 * repeated part name uses the first one; parts without a name are skipped, and null is
	 * returned when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	private String multiPartToString(BufferedInMultiPart inMP, String partName)
			throws IOException {
		List<InPart> parts = inMP.getParts();
		for (InPart part : parts) {
			String name = MultipartUtil.getPartName(part);
			if (name != null && name.equals(partName)) {
				return part.getBody(String.class, null);
			}
		}
		return null;
	}

	/**
	 * Binds the base-class metadata lookup to the BI provider and this class's logger; specString
	 * is null for plain metadata requests.
	 */
	private DataSet getDatasetMetadata(RequestType requestType,
			String datasetId, boolean refreshmd, String specString) {
		return getDatasetMetadata(MetadataProviderFactory.ProviderType.BI, requestType, datasetId,
				refreshmd, specString, LOGGER);
	}
}
