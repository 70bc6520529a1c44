/*
 * Reads module definitions and data source connection info over REST, and asks a module's info
 * endpoint for its last modification time. read and getDataSourceConnectionInfo each get a
 * RESTClient from the factory for the servlet request and close it in finally. getModificationTime
 * uses the inherited commons HttpClient instead. Those three calls first replace the inherited
 * cookies field with the caller's map, so that field holds whatever the latest call passed.
 * Logging goes to BaseHTTPClient's trace when it is on, otherwise to MoserModuleManager's.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

public class WAMoserModuleReader extends WABaseHTTPClient implements IMoserModuleReader {

	private static final String STR_SPACES = "   ";
	protected static final String STR_STATUS = " status=";
	protected static final String STR_UTF8 = "UTF8";
	private static final String XQEMOSER_WHOLE = "xqemoser=whole";
	private static final String XQEMOSER_TRUE = "xqemoser=true";
	protected static final String QUESTIONMARK_STR = "?";

	/**
	 * Both base paths are read once, when the instance is created, after the superclass
	 * constructor has run.
	 */
	protected String moserBasePath = MetadataService.getInstance().getMoserBasePath();
	private String neoDsDriverBasePath = MetadataService.getInstance().getDsDriverBasePath();

	public WAMoserModuleReader () {
		super(null);
	}

	/**
	 * The module path is encoded as one component. For path "a b/c" and "xqemoser=true" this gives
	 * base + "a%20b%2Fc?xqemoser=true".
	 */
	public String getURL(String modulePath, String xqeMoser) {
		return moserBasePath + encodeURIComponent(modulePath) + QUESTIONMARK_STR + xqeMoser;
	}
	
	/**
	 * Same URL with the path left raw; used only in error messages.
	 */
	public String getDecodedURL(String modulePath, String xqeMoser) {
		return moserBasePath + modulePath + QUESTIONMARK_STR + xqeMoser;
	}
	
	/**
	 * Empty hook that read calls after getting the client and before the request, so an override
	 * can add headers to every read.
	 */
	public void setRequestHeader(RESTClient client) {
	}
	
	/**
	 * The result always has responseStatus as a string. A 200 also adds moduleDef decoded as
	 * UTF-8, cacheKey from ETag and the raw Last-Modified header, each only when present. A 304
	 * returns just the status; any other status, or an IOException, becomes
	 * MD_MetadataConnectionFailed with the decoded URL.
	 */
	@Override
	public JSONObject read(final String modulePath, final String camPassport, Map<String, String> cookiesToMoser, String queryParam, String cacheKey, HttpServletRequest httpServletRequest) {
		this.cookies = cookiesToMoser;

		JSONObject response = new JSONObject();

		// The configuration picks the query flag: "xqemoser=whole" when all modules are wanted,
		// otherwise "xqemoser=true".
		boolean bGetAllModules = MetadataService.getInstance().getMoserAllModules();
		String xqeMoser = XQEMOSER_WHOLE;
		if (!bGetAllModules) {
			xqeMoser = XQEMOSER_TRUE;
		}

		// Declared outside the try so the catch can report it; it is still null if getting the
		// client fails.
		String decodedUrl = null;
		
		RESTClient client = null;
		try { 	
			client = RESTClientFactory.getInstance().getClient(httpServletRequest);
			setRequestHeader(client);
			decodedUrl = getDecodedURL(modulePath, xqeMoser);
			String urlStr = getURL(modulePath, xqeMoser);

			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.START,  "start reading module " + urlStr);
			} 
			
			int statusCode = client.getResource(urlStr);
			response.put("responseStatus", Integer.toString(statusCode));
			if (statusCode == HttpURLConnection.HTTP_OK) {
				response.put("moduleDef",new String(IOUtils.toByteArray(client.getResponseStream()), STR_UTF8));
				String etag=client.getResponseHeader("ETag");
				if (etag!=null) {
					response.put("cacheKey", etag);
				}
				String lastModified = client.getResponseHeader("Last-Modified");
				if (lastModified!=null) {
					response.put("lastModified",lastModified);
				}
			}
			if (loggingEnabled()) { 
				log(LogLevel.INFO, OperationEnum.END, "end reading module " + urlStr +  STR_STATUS + statusCode );
			}
				

			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return response;
			} else {
				throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, decodedUrl);
			}			
		} catch (IOException e) {
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, decodedUrl);
		} finally {
			if (client != null) {
                // A failure to close is swallowed so it cannot replace the returned response or
                // the exception already in flight.
                try {
                    client.close();
                } catch (IOException e) {
                } finally {
                    client = null;
                }
            }
  		}

	}

	/**
	 * Sends GET to base + encoded path + "/info?attributes=lastModified&attributes=xqemoser" and
	 * returns the lastModified attribute as text; a number such as 123 becomes "123". A non-200
	 * status, an empty object, or a missing or null attribute falls through to the exception after
	 * the finally block. Exceptions inside the try are wrapped with the module path.
	 */
	@Override
	public String getModificationTime(final String modulePath, String pass, Map<String, String> cookiesToMoser) {
		this.cookies = cookiesToMoser;
		GetMethod httpGet = null;
		try {

			String urlStr = moserBasePath + encodeURIComponent(modulePath);
			urlStr += "/info?attributes=lastModified&attributes=xqemoser";
			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.START, "start modification time " + urlStr);
			}


			httpGet = new GetMethod();
			httpGet.setPath(urlStr);
			httpGet.setRequestHeader(ACCEPT, APPLICATION_JSON);
			setAcceptEncoding(httpGet);
			int code = client.executeMethod(httpGet);
			if (code == HttpURLConnection.HTTP_OK) {
				HTTPClientResponse response = new HTTPClientResponse(code, httpGet);

				if (loggingEnabled()) {
					log(LogLevel.INFO, OperationEnum.END, "end modification time " +  urlStr +  STR_STATUS + code );
				}


				JSONObject jObj = response.getJSONObjectResponse();
				if (!jObj.isEmpty()) {
					// Scanning every key is equivalent to a direct lookup of "lastModified".
					for (Object k : jObj.keySet()) {
						String kName = (String) k;
						Object v = jObj.get(k);
						if ("lastModified".equals(kName)) {
							if (v != null) {
								if (v instanceof String)
									return (String) v;
								else
									return v.toString();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, modulePath);
		} finally {
			if (httpGet != null) {
				httpGet.releaseConnection(); //make sure connection is dropped
			}
		}

		// Runs after the connection was released and includes the status line kept on the method
		// object.
		throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, modulePath + STR_SPACES + httpGet.getStatusLine().toString());
	}
	
	/**
	 * These static methods hide the base versions, so every log call in this class prefers
	 * BaseHTTPClient's trace and falls back to MoserModuleManager's.
	 */
	protected static void log(LogLevel aLogLevel, String text) {
		if (BaseHTTPClient.loggingEnabled()) { 
			BaseHTTPClient.log(aLogLevel, text);
		} else {
			MoserModuleManager.log(aLogLevel, text);
		}
	}
	
	protected static void log(LogLevel aLogLevel, OperationEnum anOp, String text) {
		if (BaseHTTPClient.loggingEnabled()) { 
			BaseHTTPClient.log(aLogLevel, anOp, text);
		} else {
			MoserModuleManager.log(aLogLevel, anOp, text);
		}		
	}	
	
	/**
	 * True when either trace is on, so START/END messages are built if either will record them.
	 */
	protected static boolean loggingEnabled() {  
		return BaseHTTPClient.loggingEnabled() || MoserModuleManager.loggingEnabled();
	}


	@Override
	public boolean is304Capable() {
		return false;
	}

	@Override
	public boolean isXQEMoserWhole() {
		return true;
	}

	@Override
	public JSONObject getDataSourceConnectionInfo(String assetId,
			                           Map<String, String> cookiesToMoser,
			                           HttpServletRequest httpServletRequest) {

		// Stays null unless the request returns 200 and the connection info is processed.
		JSONObject rtDBConn = null;
		this.cookies = cookiesToMoser;	

		RESTClient client = null;
		try {
			client = RESTClientFactory.getInstance().getClient(httpServletRequest);
			String urlStr = neoDsDriverBasePath + encodeURIComponent(assetId);
			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.START,  "start reading DB connection " + urlStr);
			} 
			
			// The asset id is encoded as one path segment under the driver base path.
			int statusCode = client.getResource(urlStr);
			
			if (statusCode == HttpURLConnection.HTTP_OK) { 				
				
				String rt = new String(IOUtils.toByteArray(client.getResponseStream()), STR_UTF8);
				JSONObject jObj = OrderedJSONObject.parse(rt);
				// The "connectionInfo" array is passed on as is for MoserModuleUtil to turn into
				// the returned object.
				JSONArray conn = (JSONArray) jObj.get("connectionInfo"); 
				if (loggingEnabled()) { 
					log(LogLevel.INFO, OperationEnum.END,  "OK. end reading DB connection " + urlStr +  STR_STATUS + statusCode );
				}
				rtDBConn = MoserModuleUtil.processConnectionInfo(conn);				
			} else {
				if (loggingEnabled()) { 
					log(LogLevel.INFO, OperationEnum.END, "failed. end reading module " + urlStr +  STR_STATUS + statusCode );
				}
			}			

		} catch (Exception e) {			
			// Any exception, whether I/O, parsing or an unexpected JSON type, gives null, the same
			// as a non-200 status.
			return null;
		} finally {
			if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                } finally {
                    client = null;
                }
            }
  		}
		
		return rtDBConn;
	}

	@Override
	public String getCSVToParquet(String moduleName, String module,
			Map<String, String> cookiesToMoser,
			HttpServletRequest httpServletRequest) {
		// Returns null for every input.
		return null;
	}


}
