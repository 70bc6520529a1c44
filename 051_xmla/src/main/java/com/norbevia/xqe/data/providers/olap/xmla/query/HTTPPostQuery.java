/*
 * Runs one HTTP POST for a query through a caller-supplied HttpClient. executeImpl lets the
 * subclass configure the PostMethod, sets the path and compression header, builds the request body
 * and executes the call. It then hands the status line and a decoded response stream back to the
 * subclass. The single PostMethod is shared with cancelImpl, so a cancel from another thread
 * aborts the call in flight. Failures become XMLAException unless a cancel was requested, and the
 * connection is released on every exit path.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

public abstract class HTTPPostQuery extends QueryBase {

	private HttpClient httpClient = null;
	private String contextPath = null;
	
	private boolean useCompression = false;

	private final PostMethod httpMethod = new PostMethod(); 
	/**
	 * This is taken from httpMethod at construction, so settings made through it apply directly to
	 * the shared PostMethod.
	 */
	private final HttpMethodParams httpMethodParams = httpMethod.getParams();
	
	/**
	 * This is null before the first successful execute and after any run whose attempts all
	 * failed.
	 */
	private StatusLine lastHttpStatus = null;
	
	// ***********************
	// Public Property Methods
	// ***********************
	
	public final HttpClient getHttpClient() {
		return httpClient;
	}
	
	public final HttpMethodParams getHttpMethodParams() {
		return httpMethodParams;
	}
	
	public final PostMethod getHttpMethod() {
		return httpMethod;
	}
	
	public final String getContextPath() {
		return contextPath;
	}
	
	public final boolean canUseCompression() {
		return useCompression;
	}
	
	public final StatusLine getLastHttpStatus() {
		return lastHttpStatus;
	}

	public final void setHttpClient(HttpClient theHttpClient) {
		this.httpClient = theHttpClient;
	}
	
	public final void setContextPath(String theContextPath) {
		this.contextPath = theContextPath;
	}

	public final void setUseCompression(boolean canUseCompression) {
		this.useCompression = canUseCompression;
	}
	
	// **********************
	// Cancel Helper Methods
	// **********************
	
	@Override
	protected void cancelImpl() throws Throwable {
		try {
			// abort can interrupt executeImpl on another thread, and the connection is released
			// even if abort throws.
			httpMethod.abort();
		} finally {
			this.httpMethod.releaseConnection();
		}
	}
	
	// ***************************
	// Query Execution Helper Methods 
	// ***************************

	@Override
	protected final void executeImpl() throws OperationCanceledException {
		if (null == httpClient) {
			throw new IllegalStateException("HttpClient was null.");
		}
		
		// The status is cleared so that a status from an earlier run is never handed to this run's
		// subclass callbacks.
		lastHttpStatus = null;
		
		try {
			setupPostMethod(httpMethod);
			
			// When contextPath is null, the path set by setupPostMethod, or the one left on the
			// reused method, stays in effect.
			if (null != contextPath) {
				this.httpMethod.setPath(contextPath);
			}
			
			if (canUseCompression()) {
				this.httpMethod.setRequestHeader(new Header("Accept-Encoding", "gzip, deflate"));
			}
			
            XMLALog.logHttpState(httpClient.getState());
            XMLALog.logBeforeHttpPost(httpMethod, httpClient.getHostConfiguration());
            
            checkCancelRequested();
            
            httpMethod.setRequestEntity(createRequestEntity());

			// Together with the decrement in the catch, this allows at most two attempts.
			// retryCount 2 fails and becomes 1, and the loop retries at 0. That failure makes it
			// -1 and rethrows.
			for (int retryCount = 2; retryCount >= 0; retryCount--) {
				try {
					long startTime = System.currentTimeMillis();
					// Execute the HTTP POST
					httpClient.executeMethod(this.httpMethod);
					lastHttpStatus = httpMethod.getStatusLine();
					// Only the successful attempt is timed, so an earlier failed attempt is not
					// included.
					XMLALogContext.get().setFirstResponseTime(System.currentTimeMillis() - startTime);
					break;
				} catch (IOException ex) {
					getListeners().onError(this, ex);
					retryCount--;
					if (retryCount <= 0) {
						throw ex;
					}
					XMLALog.getLogger().log(LogLevel.WARN, "Retrying query ...");
				}
			}

			XMLALog.logAfterHttpPost(httpMethod);
            XMLALog.logHttpState(httpClient.getState());

            checkCancelRequested();
            
            // This runs after the cancel check, so an aborted call is not reported as a bad
            // status.
            handleHttpStatusLine(lastHttpStatus);
	
			// The stream is closed in the finally below, which also lets a ByteCountingInputStream
			// record the response size.
			InputStream responseStream = prepareResponseStream(this.httpMethod.getResponseBodyAsStream());
			try {
				handleHttpResponseBody(responseStream);
			} finally {
				try {
					responseStream.close();
				} catch (IOException ex) {
					if (XMLALog.isOn(LogLevel.ERROR)) {
						XMLALog.getLogger().log(LogLevel.ERROR, "Error closing response stream: ", ex);
					}
				}
			}
		} catch (XQERuntimeException ex) {
			// Each branch below except the IllegalStateException one checks for a cancel before
			// rethrowing, so once cancel is requested the caller sees OperationCanceledException
			// instead of the wrapped error.
			checkCancelRequested();
			throw ex;
		} catch (XMLStreamException ex) {
			checkCancelRequested();
			throw new XMLAException(XMLAMessageKeys.CON_IO_ERROR, ex);
		}catch (IOException ex) {
			checkCancelRequested();
			throw new XMLAException(XMLAMessageKeys.CON_IO_ERROR, ex);
		} catch (IllegalStateException ex) {
			// TODO: don't use the string "Method has been aborted" for detection
			if (ex.getMessage().contains("Method has been aborted")) {
				checkCancelRequested();
			}
			throw new XMLAException(XMLAMessageKeys.CON_IO_ERROR, ex);
		} catch (Throwable ex) {
			checkCancelRequested();
			throw new XMLAException(XMLAMessageKeys.CON_IO_ERROR, ex);
		} finally {
			try {
				// This runs after the response stream is closed and returns the connection whether
				// the call succeeded, failed or was aborted.
				this.httpMethod.releaseConnection();
			} catch (Exception ex) {
				if (XMLALog.isOn(LogLevel.ERROR)) {
					XMLALog.getLogger().log(LogLevel.ERROR, ex);
				}
			}
		}
	}

	@Override
	protected void releaseImpl() throws Throwable {
	}

	protected abstract void setupPostMethod(PostMethod theHttpMethod);
	
	protected abstract RequestEntity createRequestEntity() throws Throwable;
	
	protected abstract void handleHttpStatusLine(StatusLine theStatusLine) throws Throwable;
	
	protected abstract void handleHttpResponseBody(InputStream theResponseStream) throws Throwable;
	
	protected InputStream prepareResponseStream(InputStream theResponseStream) throws IOException {
		InputStream result = theResponseStream;
		Header contentEncoding = httpMethod.getResponseHeader("Content-Encoding"); 
		if (null != contentEncoding) {
			// gzip is tested first, so a value naming both codecs gets a GZIPInputStream; other
			// encodings pass the stream through unchanged.
			if (contentEncoding.getValue().contains("gzip")) {
				result = new GZIPInputStream(result);
			} else if (contentEncoding.getValue().contains("deflate")) {
				result = new InflaterInputStream(result);
			}
		}
		// The counter wraps the decoder, so it counts decoded bytes, not bytes on the wire.
		if (XMLALog.isOn("Metrics", LogLevel.TRACE)) {
			result = new ByteCountingInputStream(result);
		}
		return result;
	}
	
}
