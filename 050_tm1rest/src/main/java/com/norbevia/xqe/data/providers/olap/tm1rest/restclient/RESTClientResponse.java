/*
 * Wraps an Apache HttpClient response. The constructor records the status code and headers, then
 * reads the body at once as JSON or plain text, chosen by Content-Type. Body reads go through
 * getResponseStream, which unzips gzip content and substitutes a JSON error body for status 204.
 * Parsed JSON is tagged through RESTStateEnum with a state and the status code. The static
 * validate methods read those tags and any "error" member to throw or log. Methods that read the
 * underlying response must run before close, which releases and drops it.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.BIJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTStateEnum;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.util.EntityUtils;

/**
 * RESTClientResponse allows getting the server response in a few formats.
 */
public class RESTClientResponse implements Closeable
{
	private static final String FAILED_TO_GET_THE_RESOURCE_FROM_THE_SERVER = "Failed to get the resource [%s] from the [%s]";
	private static final String STATUS_AND_SERVER_ERROR = "Status: [%s]. Server error: [%s]";
	private static final String HTTP_STATUS_AND_SERVER_ERROR = "%s\nHttpStatus: [%d]. Server error: [%s]";
	private static final String SET_COOKIE = "Set-Cookie";

	/**
	 * Builds the JSON objects for parsed bodies, including the empty objects used for failures.
	 */
	private final IJsonFactory mIJsonFactory = BIJsonFactory.getInstance();

	private long mStatusCode;
	private HttpResponse response;
	/**
	 * The constructor keys this map by header names as sent, with a later duplicate name
	 * overwriting an earlier one. setHeaders and setResponseHeader store lower-cased keys instead,
	 * and getResponseHeader looks up the exact string it is given.
	 */
	private Map<String, String> responseHeaders = new HashMap<String, String>();
	/**
	 * Only the constructor fills these two caches. getJSONResponse and getStringResponse return a
	 * fresh result without storing it.
	 */
	private IJsonObject responseAsJsonObject = null;
	private String responseAsString = null;

	/**
	 * Shared empty result, returned once the response has been released.
	 */
	private static final Header[] NO_HEADERS = new Header[0];

	public RESTClientResponse(HttpResponse httpResponse)
	{
		response = httpResponse;

		mStatusCode = response.getStatusLine().getStatusCode();

		Header[] headers = response.getAllHeaders();
		for (Header header : headers)
		{
			responseHeaders.put(header.getName(), header.getValue());
		}

		String contentType = responseHeaders.get("Content-Type");
		String contentLength = responseHeaders.get("Content-Length");

		// The body is parsed only when Content-Type is present and Content-Length is either absent
		// or positive. An absent length, as with chunked bodies, still triggers parsing. A
		// Content-Length of "0" skips it.
		if (contentType != null && (null == contentLength || Long.parseLong(contentLength) > 0))
		{
			// A prefix match lets values with parameters through. For example, "application/json;
			// charset=utf-8" is parsed as JSON.
			if (contentType.startsWith("application/json"))
			{
				// The cache is still null at this point, so this call reads and parses the entity
				// stream.
				responseAsJsonObject = getJSONResponse();
			}
			else if (contentType.startsWith("text/plain"))
			{
				responseAsString = getStringResponse();
			}
		}
	}

	public long getStatusCode()
	{
		return mStatusCode;
	}

	/**
	 * Returns the cached object if there is one. Otherwise it parses the body stream and marks the
	 * result COMPLETED. It returns an empty object marked FAILED when parsing yields null or
	 * reading fails. The stream is always closed.
	 */
	public IJsonObject getJSONResponse()
	{
		if (responseAsJsonObject != null)
		{
			return responseAsJsonObject;
		}

		IJsonObject jsonResponse = null;
		InputStream responseStream = null;
		try
		{

			responseStream = getResponseStream();

			jsonResponse = mIJsonFactory.createObject(responseStream);

			if (null == jsonResponse)
			{
				jsonResponse = mIJsonFactory.createObject();
				RESTStateEnum.setState(RESTStateEnum.FAILED, jsonResponse);
			}
			else
			{
				RESTStateEnum.setState(RESTStateEnum.COMPLETED, jsonResponse);
			}
		}
		catch (IOException e)
		{
			jsonResponse = mIJsonFactory.createObject();
			RESTStateEnum.setState(RESTStateEnum.FAILED, jsonResponse);
		}
		finally
		{
			if (responseStream != null)
			{
				try
				{
					responseStream.close();
					responseStream = null;
				}
				catch (IOException e)
				{
				}
			}
		}

		// Every result, including a failure, carries the status code, which the validate methods
		// read and print.
		RESTStateEnum.setStatusCode(getStatusCode(), jsonResponse);
		return jsonResponse;

	}

	/**
	 * Lines are joined without separators, so a body "a\nb" yields "ab". The reader uses the
	 * platform default charset.
	 */
	public String getStringResponse()
	{
		if (responseAsString != null)
		{
			return responseAsString;
		}

		InputStream responseStream = null;
		InputStreamReader inReader = null;
		StringBuilder sb = new StringBuilder();

		try
		{
			responseStream = getResponseStream();
			inReader = new InputStreamReader(responseStream);

			BufferedReader reader = new BufferedReader(inReader);
			String line;

			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
		}
		catch (IOException e)
		{
			// A read failure yields an empty string, not null, and the finally block still closes
			// the stream.
			return "";
		}
		finally
		{

			if (responseStream != null)
			{
				try
				{
					responseStream.close();
					responseStream = null;
				}
				catch (IOException e)
				{
				}
			}
		}
		return sb.toString();
	}

	public String getResponseHeader(String name)
	{
		return responseHeaders.get(name);
	}

	public void setResponseHeader(String name, String value)
	{
		responseHeaders.put(name.toLowerCase(), value);
	}

	/**
	 * Reads the raw response, so all values of a repeated header come back, unlike the
	 * single-value map. Returns an empty array after close.
	 */
	public Header[] getResponseHeaders(String name)
	{
		if (response != null)
		{
			return response.getHeaders(name);
		}

		return NO_HEADERS;
	}

	/**
	 * Closes this resource, relinquishing any underlying resources. This method
	 * is invoked automatically on objects managed by the
	 * try-with-resources statement.
	 */

	@Override
	public void close()
	{
		if (response != null)
		{
			// Draining the entity releases the connection. Nulling the field makes a second close
			// do nothing.
			EntityUtils.consumeQuietly(response.getEntity());
			response = null;
		}
	}

	/**
	 * Replaces every stored header, with names lower-cased.
	 */
	protected void setHeaders(Header[] headers)
	{
		responseHeaders.clear();
		for (Header header : headers)
		{
			responseHeaders.put(header.getName().toLowerCase(), header.getValue());
		}
	}

	/**
	 * Uses only the caches filled by the constructor. A cached JSON body without an "error" member
	 * gives null, and the string cache is not consulted when a JSON body is cached.
	 */
	public String getErrorMessage()
	{
		if (responseAsJsonObject != null)
		{
			IJsonObject errorObject = responseAsJsonObject.getJsonObject("error");
			if (errorObject != null)
			{
				return errorObject.toString();
			}
		}
		else if (responseAsString != null)
		{
			return responseAsString;
		}
		return null;
	}

	private HttpEntity getEntity()
	{
		Header[] encoding = response.getHeaders("Content-Encoding");
		HttpEntity entity;
		// Only the first Content-Encoding header is checked, and "gzip" is matched
		// case-insensitively.
		if (encoding != null && encoding.length > 0 && "gzip".equalsIgnoreCase(encoding[0].getValue()))
		{
			entity = new GzipDecompressingEntity(response.getEntity());
		}
		else
		{
			entity = response.getEntity();
		}
		return entity;
	}

	public InputStream getResponseStream() throws IOException
	{
		// A 204 response carries no entity. The synthetic body contains an "error" member, so
		// parsing it makes the validate methods treat the response as an error.
		if (getStatusCode() == 204L)
		{
			// No content: return a placeholder JSON body
			return new ByteArrayInputStream("{\"error\":{\"code\":\"204\",\"message\":\"No Content\"}}".getBytes());
		}
		else
		{
			HttpEntity httpEntity = getEntity();
			return httpEntity.getContent();
		}
	}

	/**
	 * Parse Set-Cookie header
	 */
	public List<HttpCookie> getSetCookies()
	{
		// Each Set-Cookie value is split on ";". The first segment that HttpCookie.parse accepts
		// is kept, then the loop moves to the next header, so there is at most one cookie per
		// header. For example, "SID=abc; Path=/" yields cookie SID=abc without the Path attribute.
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();

		for (Header header : response.getHeaders(SET_COOKIE))
		{
			if (header != null && header.getValue() != null && !header.getValue().isEmpty())
			{
				String[] cookieStrings = header.getValue().split(";");
				for (String cookieString : cookieStrings)
				{
					try
					{
						List<HttpCookie> onecookie = HttpCookie.parse(cookieString);
						HttpCookie cookie = onecookie.get(0);
						cookies.add(cookie);
						break;
					}
					catch (IllegalArgumentException ex)
					{
						// next one
					}
				}
			}
		}

		return cookies;

	}

	public StatusLine getStatusLine()
	{
		return response.getStatusLine();
	}

	/**
	 * Throws when the state is FAILED or an "error" member exists, using that member or else
	 * errorMsg as the detail. Also throws on UNKNOWN. Any other state returns normally. The status
	 * code tag must be present, which getJSONResponse guarantees.
	 */
	public static void validateAndThrow(IJsonObject jsonResponse, String errorMsg, IMessageKey.Param2 msgKey)
	{
		RESTStateEnum state = RESTStateEnum.getState(jsonResponse);
		Long statusCode = RESTStateEnum.getStatusCode(jsonResponse);

		Object errorObject = jsonResponse.get("error");

		// Server Error
		if (RESTStateEnum.FAILED == state || null != errorObject)
		{
			if (null == errorObject)
			{
				errorObject = errorMsg;
			}

			throw new TM1RESTODPException(msgKey, statusCode.toString(), errorObject.toString());
		}
		// Unknown Error
		else if (RESTStateEnum.UNKNOWN == state)
		{
			throw new TM1RESTODPException(msgKey, statusCode.toString(), errorMsg);
		}
	}

	/**
	 * Stricter than validateAndThrow: it returns true only for a COMPLETED state with no "error"
	 * member. Any other case is logged to the metadata-loader log and gives false, and the server
	 * error is logged too when present.
	 */
	public static boolean validateAndLog(IJsonObject jsonResponse, String uri, String serverName)
	{
		RESTStateEnum state = RESTStateEnum.getState(jsonResponse);
		Long statusCode = RESTStateEnum.getStatusCode(jsonResponse);

		IJsonObject errorObject = jsonResponse.getJsonObject("error");

		// Server Error
		if (RESTStateEnum.FAILED == state || null != errorObject)
		{
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					FAILED_TO_GET_THE_RESOURCE_FROM_THE_SERVER, uri, serverName);
			if (null != errorObject)
			{
				TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR, STATUS_AND_SERVER_ERROR,
						statusCode.toString(), errorObject.toString());
			}
			return false;
		}
		// Unknown Error
		else if (RESTStateEnum.COMPLETED != state)
		{
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					FAILED_TO_GET_THE_RESOURCE_FROM_THE_SERVER, uri, serverName);
			return false;
		}
		return true;
	}

	/**
	 * Logs to the given logger and returns false when there is an "error" member or the state is
	 * not COMPLETED. For a server error, the caller's message is formatted first and embedded with
	 * the HTTP status and the error text. Otherwise the raw format and params are passed on.
	 */
	public static boolean validateAndLog(IJsonObject jsonResponse, XQELogger logger, String messageFormat,
			Object... params)
	{
		IJsonObject jsonError = jsonResponse;
		if (jsonResponse != null)
		{
			jsonError = jsonResponse.getJsonObject("error");
		}

		if (jsonError != null) // Server Error
		{
			String errorMsg = String.format(messageFormat, params);
			TM1RESTLog.TM1RESTLogWrapper.log(logger, LogLevel.ERROR, HTTP_STATUS_AND_SERVER_ERROR, errorMsg,
					RESTStateEnum.getStatusCode(jsonResponse), jsonError.toString());
			return false;
		}
		else if (RESTStateEnum.COMPLETED != RESTStateEnum.getState(jsonResponse)) // unknown
																					// error
		{
			TM1RESTLog.TM1RESTLogWrapper.log(logger, LogLevel.ERROR, messageFormat, params);
			return false;
		}
		return true;
	}
}
