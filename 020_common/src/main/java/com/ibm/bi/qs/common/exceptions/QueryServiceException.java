/*
 * Carries a localized message key and an HTTP status code for query service errors, and turns
 * itself into a JAX-RS response whose body is a JSON object holding an "errors" array.
 * buildResponse first decides from the caller's user capabilities whether stack traces may be
 * sent, then buildResponseInternal renders buildError as the body with the stored status.
 * buildError walks the cause chain and gives each throwable a code, a message split from its
 * localized text and, when allowed, its stack trace. Static helpers convert any throwable into
 * this type, mapping three data source exceptions to dedicated QueryServiceException types.
 */
package com.ibm.bi.qs.common.exceptions;

import com.norbevia.xqe.data.model.AmbiguousConnectionException;
import com.norbevia.xqe.data.model.AmbiguousSignonException;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.LocaleConverter;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.IMessageKey.Param0;
import com.ibm.bi.platform.commons.messages.IMessageKey.Param1;
import com.ibm.bi.platform.commons.messages.IMessageKey.Param2;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.services.UserProfileService;
import com.ibm.bi.qs.common.util.DAASUtils;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

public class QueryServiceException extends CommonsRuntimeException {

	private static final long serialVersionUID = 4273286844411398201L;
	
	protected static final String ERRORS_NAME = "errors";
	protected static final String CODE_NAME = "code";
	protected static final String MESSAGE_NAME = "message";
	private static final String DETAILS_NAME = "details";
	public static final String DATA_SOURCE_NAME = "dataSourceName";
	public static final String DATA_SOURCE_CONNECTION_NAME = "dataSourceConnectionName";
	protected static final String PARAMETERS_NAME = "parameters";
	
	public static final int INTERNAL_SERVER_ERROR = Status.INTERNAL_SERVER_ERROR.getStatusCode();
	public static final int SERVICE_UNAVAILABLE = Status.SERVICE_UNAVAILABLE.getStatusCode();
	public static final int BAD_REQUEST = Status.BAD_REQUEST.getStatusCode();
	public static final int RESOURCE_NOT_FOUND = Status.NOT_FOUND.getStatusCode();
	public static final int FORBIDDEN_REQUEST = Status.FORBIDDEN.getStatusCode();
	public static final int PRECONDITION_FAILED = Status.PRECONDITION_FAILED.getStatusCode();
	
	/**
	 * Matches a whole message of the form code, spaced hyphen, text; for "DSS-ABC123 - Not found"
	 * group 1 is "DSS-ABC123" and group 2 is "Not found".
	 */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("(DSS-\\w+\\d+)\\s+-\\s+(.*)");
	/**
	 * Capability name looked up in the user's capability list to allow stack traces in error
	 * bodies.
	 */
	private static final String CAN_RECEIVE_DETAILED_ERRORS = "canReceiveDetailedErrors";
	
	/**
	 * HTTP status sent by buildResponseInternal; constructors that take no status use 500.
	 */
	private final int statusCode;
	/**
	 * Read by buildError; stays true unless buildResponse has run, which resets it from the user's
	 * capabilities.
	 */
	private boolean mCanReceiveDetailedErrors = true;
	/**
	 * Set by getStackTraceString so getLocalizedMessage, and thus the printed stack trace, uses
	 * the request locale; null keeps the default message.
	 */
	private Locale locale = null;
	
	
	/**
	 * Constructors without a status code delegate with INTERNAL_SERVER_ERROR; those with a cause
	 * keep it, so buildError reports it as a further entry.
	 */
	public QueryServiceException(Param0 messageKey){
		this(INTERNAL_SERVER_ERROR, messageKey);
	}
	
	public QueryServiceException(int statusCode, Param0 messageKey) {
		super(new Message(messageKey));
		
		this.statusCode = statusCode;
	}

	public QueryServiceException(Throwable cause, Param0 messageKey) {
		this(cause, INTERNAL_SERVER_ERROR, messageKey);
	}
	
	public QueryServiceException(Throwable cause, int statusCode, Param0 messageKey) {
		super(cause, new Message(messageKey));
		
		this.statusCode = statusCode;
	}
	
	public QueryServiceException(Param1 messageKey, String param1) {
		this(INTERNAL_SERVER_ERROR ,messageKey, param1);
	}
	
	public QueryServiceException(int statusCode, Param1 messageKey, String param1) {
		super(new Message(messageKey, param1));
		
		this.statusCode = statusCode;
	}
	
	public QueryServiceException(Throwable cause, Param1 messageKey, String param1) {
		this(cause, INTERNAL_SERVER_ERROR, messageKey, param1);
	}
	
	public QueryServiceException(Throwable cause, int statusCode, Param1 messageKey, String param1) {
		super(cause, new Message(messageKey, param1));
		
		this.statusCode = statusCode;
	}
	
	public QueryServiceException(Param2 messageKey, String param1, String param2) {
		this(INTERNAL_SERVER_ERROR, messageKey, param1, param2);
	}
	
	public QueryServiceException(int statusCode, Param2 messageKey, String param1, String param2) {
		super(new Message(messageKey, param1, param2));
		
		this.statusCode = statusCode;
	}
	
	public QueryServiceException(Throwable cause, Param2 messageKey, String param1, String param2) {
		this(cause, INTERNAL_SERVER_ERROR, messageKey, param1, param2);
	}
	
	public QueryServiceException(Throwable cause, int statusCode, Param2 error, String param1, String param2) {
		super(cause, new Message(error, param1, param2));
		
		this.statusCode = statusCode;
	}
	
	public Response buildResponse(ServletRequestContext servletRequestContext)
	{
		// Detailed errors stay off unless a non-DAAS request's capabilities include
		// canReceiveDetailedErrors; a failed capability lookup is logged and leaves them off.
		mCanReceiveDetailedErrors = false;
        HttpServletRequest request = servletRequestContext.getHttpServletRequest();
        
		if (request != null && !DAASUtils.isDAAS()) 
		{
        	UserProfileService userProfileService = new UserProfileService(request);
        	try {
        		JsonArray _jUserCapabilities = userProfileService.getUserCapabilities();
				mCanReceiveDetailedErrors =  _jUserCapabilities.contains(CAN_RECEIVE_DETAILED_ERRORS);
			} catch (QueryServiceException ex) {
				QueryServiceLogger.error(ex, "Error getting user capabilities in the data set service.");
			}
        }
        
		return buildResponseInternal(servletRequestContext);
	}
	
	public Response buildResponseInternal(ServletRequestContext servletRequestContext){
		// serverError starts at 500, but status then replaces it with the stored code; the entity
		// is the serialized buildError JSON.
		return Response.serverError().entity(buildError(servletRequestContext).toString()).status(statusCode).build();
	}
	
	/**
	 * This overload includes stack-trace details under the same capability check as the other overload.
	 */
	public Response buildResponse(ServletRequestContext servletRequestContext, Map<String, String> headers) {
		// Rebuilds the capability-checked response and adds each entry; JAX-RS header adds a value
		// rather than replacing one, and headers must not be null.
		ResponseBuilder responseBuilder = Response.fromResponse(buildResponse(servletRequestContext));
		
		for(Map.Entry<String, String> header : headers.entrySet()) {
			responseBuilder = responseBuilder.header(header.getKey(), header.getValue());
		}
		
		return responseBuilder.build();
	}


	public JSONObject buildError(ServletRequestContext servletRequestContext){
		Locale locale;
		// A missing or unparsable product locale falls back to English in strToLocale.
		String languageTag =servletRequestContext.getProductLocale();
		locale = strToLocale(languageTag);
		return buildError(locale);
	}
	
	public JSONObject buildError(Locale locale){
		JSONObject errors = new OrderedJSONObject();
		JSONArray errorsArray = new JSONArray();
		Throwable exception = this;
		
		// A plain INTERNAL_ERROR is wrapped, so the first entry carries the REST_INTERNAL_ERROR
		// message and this exception follows as its cause.
		if (getMessageKey() == QueryServiceMessageKeys.INTERNAL_ERROR){
			exception = new QueryServiceException(this, QueryServiceMessageKeys.REST_INTERNAL_ERROR);
		}
		
		Throwable cause = exception.getCause();
		// When this exception uses REST_INTERNAL_ERROR and the cause is an XQE exception, the
		// generic outer entry is skipped and reporting starts at the cause.
		if (cause instanceof XQERuntimeException && getMessageKey() == QueryServiceMessageKeys.REST_INTERNAL_ERROR){
				exception = cause;
		}
		
		// One error object per throwable in the cause chain, outermost first.
		while (exception != null){
			JSONObject error = new OrderedJSONObject();
			String message = null;
			
			if (exception instanceof QueryServiceException) {
				message = ((QueryServiceException)exception).getLocalizedMessage(locale);
			} else if (exception instanceof XQERuntimeException) {
				message = ((XQERuntimeException) exception).getLocalizedMessage(locale);
			} else {
				message = exception.getLocalizedMessage();
			}
			// Falls back to toString, which gives at least the class name, when no message text
			// exists.
			if (message == null || message.length() == 0){
				message = exception.toString();
			}
			
			// Other throwables get an empty code and the full text; for QueryServiceException and
			// XQE messages the library split is tried first, and the DSS pattern only when it
			// finds no code.
			String[] splitErrorMessage = {"", message};
			if (exception instanceof QueryServiceException || exception instanceof XQERuntimeException) {
				splitErrorMessage = MessageUtil.splitErrorCodeAndMessage(message);
				//It means, we ve got non pretty message without code
				if ("".equals(splitErrorMessage[0])){
					splitErrorMessage = splitErrorCodeAndMessage(message);
				}
			}
			
			ExceptionUtils.putJSONObjectProperty(error, CODE_NAME, splitErrorMessage[0]);
			ExceptionUtils.putJSONObjectProperty(error, MESSAGE_NAME, splitErrorMessage[1]);

			// printStackTrace also prints every nested cause, so later entries repeat part of the
			// earlier details.
			if (mCanReceiveDetailedErrors) {
				ExceptionUtils.putJSONObjectProperty(error, DETAILS_NAME , getStackTraceString(locale, exception));
			}
			
			exception = exception.getCause();
			errorsArray.add(error);
			

		}
			
		ExceptionUtils.putJSONObjectProperty(errors, ERRORS_NAME, errorsArray);
		return errors;
	}
	
	/**
	 * Returns {code, text}; if message is null or does not match MESSAGE_PATTERN, code is empty
	 * and text is the message unchanged.
	 */
	public static String[] splitErrorCodeAndMessage(String message) {
		String[] splitMessage = new String[2];
		splitMessage[0] = "";
		splitMessage[1] = message;

		if (message != null) {
			Matcher matcher = MESSAGE_PATTERN.matcher(message);
			if (matcher.matches()) {
				splitMessage[0] = matcher.group(1);
				splitMessage[1] = matcher.group(2);
			}
		}
		return splitMessage;
	}

	public static String getStackTraceString(Locale locale, Throwable throwable)
	{
		String stackTrace;
		
		// Setting the locale first makes the printed header line, built from getLocalizedMessage,
		// use the requested language for this type; a null throwable yields an empty string.
		if (null != throwable){
			if (throwable instanceof QueryServiceException) {
				((QueryServiceException) throwable).setLocale(locale);
			} else if (throwable instanceof XQERuntimeException) {
				((XQERuntimeException) throwable).setLocale(locale);
			}
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			throwable.printStackTrace( printWriter );
			stackTrace = stringWriter.toString();
			printWriter.close();
			try {
				stringWriter.close();
			} catch (IOException ex) {
				QueryServiceLogger.error(ex, "IO error getting stack trace in the data set service.");
			}
		}else{
			stackTrace ="";
		}
		
		return stackTrace;
	}
	
	/**
	 * Returns an existing QueryServiceException unchanged so its status and key survive; the three
	 * sign-on and connection failures get dedicated types, and anything else becomes a 500
	 * REST_INTERNAL_ERROR wrapping e.
	 */
	public static QueryServiceException wrap(Throwable e){
		if (e instanceof QueryServiceException){
			return (QueryServiceException) e;
		}
		
		if (e instanceof AmbiguousConnectionException){
			return new AmbiguousConnectionExceptionQS((AmbiguousConnectionException) e);
		}
		
		if (e instanceof AmbiguousSignonException){
			return new AmbiguousSignonExceptionQS((AmbiguousSignonException) e);
		}
		
		if (e instanceof LogonFailureException){
			return new LogonFailureExceptionQS((LogonFailureException) e);
		}
		
		
		return new QueryServiceException(e, QueryServiceMessageKeys.REST_INTERNAL_ERROR); 
	}
	
	/**
	 * Unlike wrap, returns null for any XQE exception that is not one of the three data source
	 * failures, so callers must check the result.
	 */
	public static QueryServiceException getDataSourceException(XQERuntimeException ex) {
	
		if (ex instanceof AmbiguousConnectionException) {
			return new AmbiguousConnectionExceptionQS((AmbiguousConnectionException) ex);

		} else if (ex instanceof AmbiguousSignonException) {
			return new AmbiguousSignonExceptionQS((AmbiguousSignonException) ex);

		} else if (ex instanceof LogonFailureException) {
			return new LogonFailureExceptionQS((LogonFailureException) ex);
		}

		return null;
	}
	
	public final int getStatusCode() {
		return statusCode;
	}
	
	private Locale strToLocale(String localeStr){
		Locale locale = LocaleConverter.strToLocale(localeStr);
		if (locale == null){
			locale = Locale.ENGLISH;
		}
		
		return locale;
	}

	/**
	 * With no locale set by getStackTraceString, the parent's default localization is used.
	 */
	@Override
	public String getLocalizedMessage() {
		if (locale == null) {
			return super.getLocalizedMessage();
		}
		
		return super.getLocalizedMessage(locale);
	}
	 
	private void setLocale(Locale locale){
		this.locale = locale;
	}
}
