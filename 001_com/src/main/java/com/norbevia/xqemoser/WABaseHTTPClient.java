/*
 * Base for REST clients. Each instance builds its own HttpClient on a multithreaded connection
 * manager and reads from XQE configuration whether gzip should be requested. It also holds a
 * cookie map that subclasses replace and send. Subclasses build commons-httpclient methods, call
 * setAcceptEncoding, and read bodies through getResponseBodyAsStream, which unwraps gzip only when
 * the server says it did. The static logging helpers write to one trace logger shared by every
 * instance. encodeURIComponent builds path segments.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public abstract class WABaseHTTPClient {
	protected static final String GZIP = "gzip";
	protected static final String ACCEPT = "Accept";
	protected static final String ACCEPT_ENCODING = "Accept-Encoding";
	protected static final String CONTENT_ENCODING = "Content-Encoding";
	protected static final String APPLICATION_JSON = "application/json";
	protected static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	protected static final String APPLICATION_PARQUET = "application/vnd.ibm.bi.pq";
	private static final String MOSER_COOKIE = "Cookie";
	private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "HTTPClient", LogLevel.INFO); 
	
	/**
	 * Defaults to true when the configuration property is absent.
	 */
	protected boolean useHttpCompression;	
	protected HttpClient client; 	
	protected Map<String, String> cookies;

	public WABaseHTTPClient(final Map<String, String> cookieMap) {
		// Stored as given and may be null; subclasses overwrite it per call.
		cookies = cookieMap;
	
		MultiThreadedHttpConnectionManager conMgr = new org.apache.commons.httpclient.MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = conMgr.getParams();
		// Both limits are set to Integer.MAX_VALUE, so requests never wait for a free pooled
		// connection.
		params.setDefaultMaxConnectionsPerHost(Integer.MAX_VALUE);
		params.setMaxTotalConnections(Integer.MAX_VALUE);
		conMgr.setParams(params);
		client = new HttpClient(conMgr);
		HostConfiguration hc = new HostConfiguration();  
		client.setHostConfiguration(hc);
		
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);		
		useHttpCompression = configuration.getBooleanProperty("general.useRestHttpCompression[@enabled]", true);
	}


	/**
	 * Asking for gzip is only safe because response bodies are read through
	 * getResponseBodyAsStream, which decompresses them.
	 */
	protected void setAcceptEncoding(HttpMethodBase method) {
		if(useHttpCompression) {
			method.setRequestHeader(ACCEPT_ENCODING, GZIP);
		}
	}

	protected static void log(LogLevel aLogLevel, String text) {
		TRACE_LOGGER.log(aLogLevel, text);
	}
	
	protected static void log(LogLevel aLogLevel, OperationEnum anOp, String text) {
		TRACE_LOGGER.log(aLogLevel, anOp, text);
	}
	
	protected static boolean loggingEnabled() { 
		return TRACE_LOGGER.isOn();
	}

	/**
	 * Example: "a b/(x)!~" first encodes to "a+b%2F%28x%29%21%7E", then becomes "a%20b%2F(x)!~".
	 * The slash stays encoded, so a multi-part path becomes a single segment. UTF-8 is always
	 * available, so the fallback of returning the raw input does not occur in practice.
	 */
	protected static String encodeURIComponent (String s) {
		// URL-encode like JavaScript's encodeURIComponent
		String result;

		try {
			 result = URLEncoder.encode(s, "UTF-8")
			    .replaceAll("\\+", "%20")
			    .replaceAll("\\%21", "!")
			    .replaceAll("\\%27", "'")
			    .replaceAll("\\%28", "(")
			    .replaceAll("\\%29", ")")
			    .replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			result = s;
		}

		return result;
	}
	
	protected static InputStream getResponseBodyAsStream(HttpMethodBase method) throws IOException {
		Header h = method.getResponseHeader(CONTENT_ENCODING);

		// Only an exact "gzip" header value triggers decompression; the caller owns and must close
		// the returned stream.
		if(h != null && GZIP.equals(h.getValue())) {
			InputStream is = new GZIPInputStream(method.getResponseBodyAsStream());
			return is;
		} else {
			return method.getResponseBodyAsStream();
		}

	}	
}
