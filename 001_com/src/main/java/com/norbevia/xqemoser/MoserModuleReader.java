package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

/**
 * Fetches module definitions and module info over HTTP from a base path taken from
 * MetadataService. read goes through getResourceAsJSONObject to a RESTClient, while
 * getModificationTime uses the inherited client with a GetMethod. Both methods first store the
 * passport and cookies in inherited fields, so a shared instance carries the last caller's
 * credentials into the next request.
 */
public class MoserModuleReader extends BaseHTTPClient implements IMoserModuleReader
{
	private static final String STR_SPACES = "   ";
	private static final String STR_STATUS = " status=";
	private static final String STR_UTF8 = "UTF8";
	private static final String XQEMOSER_WHOLE = "xqemoser=whole";
	private static final String XQEMOSER_TRUE = "xqemoser=true";
	private static final String SOAP_ACTION = "SOAPAction";
	
	/**
	 * Base Moser path used to access Moser REST services
	 */
	private String moserBasePath;

	/**
	 * Constructor.
	 */
	public MoserModuleReader()
	{
		super(null, null);
		// The base path is read once, at construction; path segments and query strings are
		// concatenated straight onto it with no separator added.
		moserBasePath = MetadataService.getInstance().getMoserBasePath();
	}

	/**
	 * Retrieve the Moser module as a JSON object
	 */
	@Override
	public JSONObject read(String modulePath, String camPassport, Map<String, String> cookiesToMoser, String queryParam, String cacheKey, HttpServletRequest r)
	{
		// Kept in inherited fields so that getUsingRESTClient can hand them to
		// setCookiesClientConfig.
		this.camPassport = camPassport;
		this.cookies = cookiesToMoser;
		boolean getAllModules = MetadataService.getInstance().getMoserAllModules();
		String urlStr;
		String whichModules=queryParam;
		// An explicit queryParam wins; otherwise the MetadataService flag picks the filter, e.g.
		// flag false gives "xqemoser=true" and flag true gives "xqemoser=whole".
		if (whichModules==null) {
			// if no query parameter is specified, get only the xqemoser modules
			if (!getAllModules)
				whichModules = XQEMOSER_TRUE;
			// Otherwise get all modules
			else
				whichModules = XQEMOSER_WHOLE;
		}
		// A search path travels encoded as a query parameter; any other path is encoded and
		// appended as a segment, e.g. "m1" with no queryParam and the flag false becomes base +
		// "m1?xqemoser=true".
		if (isSearchPath(modulePath))
		{
			urlStr = this.moserBasePath + "searchPath?searchPath=" + encodeURIComponent(modulePath) + "&" + whichModules;
		}
		else
		{
			urlStr = this.moserBasePath + encodeURIComponent(modulePath) + "?" + whichModules;
		}
		int responseCode;
		try
		{
			// The status arrives as a string in the JSON; a missing one makes parseInt throw,
			// which the catch below reports as a connection failure.
			JSONObject response = getResourceAsJSONObject(urlStr, cacheKey, r);
			String responseCodeStr = (String) response.get("responseStatus");
			responseCode = Integer.parseInt(responseCodeStr);
			// A 304 is returned as well, but it carries only responseStatus, because moduleDef and
			// the cache fields are filled only on 200.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				return response;
			}
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, modulePath);
		}
		
		// Reached only for statuses other than 200 and 304; 403 gets the permission message and
		// every other status the connection failure.
		if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
		{
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataPermissionDenied, modulePath + 12 + responseCode);
		}
		else
		{
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, modulePath + 12 + responseCode);
		}
	}
	
	/**
	 * Protected seam between read and the transport: read only sees the JSON it returns, so an
	 * override can change how modules are fetched.
	 */
	protected JSONObject getResourceAsJSONObject(String urlStr, String cacheKey, HttpServletRequest r) throws UnsupportedEncodingException, IOException {
		return getUsingRESTClient(cacheKey, urlStr, r);
	}

	private JSONObject getUsingRESTClient(String cacheKey, String urlStr, HttpServletRequest r)
			throws UnsupportedEncodingException, IOException {
		if (loggingEnabled())
			log(LogLevel.INFO, OperationEnum.START, "start reading module "+urlStr);
		JSONObject response = new JSONObject();
		// try-with-resources closes the client before the JSON is returned, which is why the body
		// is copied fully into a string inside the block.
		try  (RESTClient client = this.getClient(r))
		{	
			// Passport and cookies are applied explicitly when the request carries SOAPAction or
			// when there is no request; a request without SOAPAction relies only on what
			// getClient(r) built from it.
			if (r!=null){
				String soapAction = r.getHeader(SOAP_ACTION);
				if (soapAction!=null){
					setCookiesClientConfig(client, camPassport, cookies);
					client.setRequestHeader(SOAP_ACTION, null);
				}
			}
			if (r==null) {
				setCookiesClientConfig(client, camPassport, cookies);
			}
			// The cacheKey goes out as If-None-Match so the server can answer 304 for an unchanged
			// module.
			client.setRequestHeader("If-None-Match", cacheKey);
			client.setRequestHeader("Accept", "application/json");
			client.makeTrusted("XQE");
			int responseCode = client.getResource(urlStr);
			response.put("responseStatus", Integer.toString(responseCode));
			// ETag and Last-Modified are copied only on 200 and only when the server sent them.
			if (HttpURLConnection.HTTP_OK==responseCode){
				String etag = client.getResponseHeader("ETag");
				if (etag != null)
				{
					response.put("cacheKey", etag);
				}
				String lastModified = client.getResponseHeader("Last-Modified");
				if (lastModified != null)
				{
					response.put("lastModified", lastModified);
				}
				// The whole body is buffered and decoded as UTF8 before being stored under
				// moduleDef.
				String strResp = new String(IOUtils.toByteArray(client.getResponseStream()),STR_UTF8);
				if (loggingEnabled())
					log(LogLevel.INFO,strResp);
				response.put("moduleDef", strResp);
				if (loggingEnabled())
					log(LogLevel.INFO, OperationEnum.END, "end reading module "+urlStr+STR_STATUS+responseCode);
			}
		}
		// return, we closed the rest client
		return response;
	}
	
	/**
	 * With a request, the factory builds the client from it; without one, a config named "XQE" is
	 * used.
	 */
	private RESTClient getClient(HttpServletRequest r)
	{
		if (r != null)
		{
			return RESTClientFactory.getInstance().getClient(r);
		}
		else
		{
			return RESTClientFactory.getInstance().getClient(new RESTClientConfig("XQE"));
		}
	}

	/**
	 * Tells whether the path is a search path or not. If the path is not a search path, we have
	 * to encode it before submitting to Moser, otherwise it is not encoded.
	 * 
	 * @param modulePath
	 *            The Module path
	 * @return True if the path is a search path, false otherwise.
	 */
	protected static boolean isSearchPath(String modulePath)
	{
		// A plain prefix check; a null modulePath throws NullPointerException here, before any
		// request is made.
		return modulePath.startsWith("CAMID") || modulePath.startsWith("/content");
	}

	/**
	 * Get the modification time of a module
	 */
	@Override
	public String getModificationTime(String modulePath, String camPassport, Map<String, String> cookiesToMoser)
	{
		this.camPassport = camPassport;
		this.cookies = cookiesToMoser;
		GetMethod httpMethod = null;
		try
		{
			String urlStr;
			if (isSearchPath(modulePath))
			{
				// Only the lastModified and xqemoser attributes are requested from the info
				// endpoint.
				urlStr = this.moserBasePath + "searchPath/info?searchPath="
						+ encodeURIComponent(modulePath) + "&attributes=lastModified&attributes=xqemoser";
			}
			else
			{
				urlStr = this.moserBasePath + encodeURIComponent(modulePath);
				urlStr += "/info?attributes=lastModified&attributes=xqemoser";
			}
			if (loggingEnabled())
				log(LogLevel.INFO,OperationEnum.START, "start modification time "+urlStr);
			httpMethod = new GetMethod();
			httpMethod.setPath(urlStr);
			httpMethod.setRequestHeader("Accept", "application/json");
			// Accept-Encoding depends on the inherited useHttpCompression setting.
			setAcceptEncoding(httpMethod,useHttpCompression);
			setCookies(httpMethod, camPassport, cookiesToMoser);
			int responseCode = client.executeMethod(httpMethod);
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				HTTPClientResponse httpClientRes = new HTTPClientResponse(responseCode, httpMethod);
				if (loggingEnabled())
					log(LogLevel.INFO,OperationEnum.END, "end modification time "+urlStr+ STR_STATUS+responseCode);
				JSONObject jObj = httpClientRes.getJSONObjectResponse();
				// The keys are scanned for lastModified: a String value is returned as is, any
				// other value through toString, and a null value stops the scan so the method
				// falls through to the error.
				if (!jObj.isEmpty())
				{
					Iterator keys = jObj.keySet().iterator();
					while (keys.hasNext())
					{
						Object key = keys.next();
						String strKey = (String) key;
						Object value = jObj.get(key);
						if ("lastModified".equals(strKey))
						{
							if (value != null)
							{
								if (value instanceof String)
								{
									return (String) value;
								}
								return value.toString();
							}
							break;
						}
					}		
				}
			}			
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, modulePath);
		} finally {
	        // Runs after the return inside the loop as well, so the connection is released on
	        // every exit.
	        if (httpMethod != null) {
			        httpMethod.releaseConnection();
	        }
		}
		
		// Reached when the status is not 200 or no usable lastModified was found.
		throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, modulePath + "   " + httpMethod.getStatusLine().toString());
	}

	/**
	 * Sends messages to BaseHTTPClient when its logging is on, otherwise to MoserModuleManager.
	 */
	protected static void log(LogLevel aLogLevel, String text) {
		if (BaseHTTPClient.loggingEnabled())
			BaseHTTPClient.log(aLogLevel, text);
		else
			MoserModuleManager.log(aLogLevel, text);			
	}

	// log with operation
	protected static void log(LogLevel aLogLevel, OperationEnum anOp, String text) {
		if (BaseHTTPClient.loggingEnabled())
			BaseHTTPClient.log(aLogLevel, anOp, text);
		else {
			MoserModuleManager.log(aLogLevel, anOp, text);			
		}
	}

	/**
	 * True when either logger is on, so the guarded messages above are built only when one of them
	 * will record them.
	 */
	protected static boolean loggingEnabled(){
		return (BaseHTTPClient.loggingEnabled() || MoserModuleManager.loggingEnabled());
	}

	/**
	 * A fixed answer: this reader reports that it handles whole modules.
	 */
	@Override
	public boolean isXQEMoserWhole() {
		return true;
	}

	/**
	 * Always returns null without making a request.
	 */
	@Override
	public JSONObject getDataSourceConnectionInfo(String assetId, Map<String, String> cookiesToMoser,
			HttpServletRequest r) {
		return null;
	}

	/**
	 * Always returns null without making a request.
	 */
	@Override
	public String getCSVToParquet(String moduleName, String module, Map<String, String> cookiesToMoser,
			HttpServletRequest r) {
		return null;
	}

	/**
	 * A fixed true, matching read, which accepts 304 as a valid answer to If-None-Match.
	 */
	@Override
	public boolean is304Capable() {
		return true;
	}	
}
