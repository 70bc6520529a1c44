/*
 * Runs one OData HTTP GET for a query and exposes the JSON response as a forward-only tabular
 * result set of rows or vectorized batches. The constructor builds the URL and issues the request.
 * It then copies the body into a RAM buffer or a temporary file, or keeps the live stream,
 * depending on the connection's available response limit and on what the memory manager grants. It
 * ends by placing a Jackson parser on the first element of the response's array. The inner
 * iterator reads one JSON object per row from that shared parser and maps its fields onto the
 * column types. Memory reserved from the data context and bytes charged against the
 * connection-wide limit are tracked in fields, and releaseImpl must give both back.
 */
package com.norbevia.xqerdp.odata;

import com.norbevia.xqe.authentication.AuthenticationHelper;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.MultisetValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.StructValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;

public class ODataTabularResult extends ProviderResultSetBase implements ITabularResultSet {
	private static final String UTF_8 = "UTF-8";
	public static final int ONE_KB = 0x400;
	/**
	 * 1024 * 1024 = 1 048 576 bytes; sizes are divided by this (integer division) when reported in
	 * MB, so 12.9 MB prints as 12.
	 */
	public static final int ONE_MB = 0x400 * 0x400;
	/**
	 * 64 * 1024 = 65 536 bytes, used as the read chunk size and reserved from the memory manager
	 * on top of the response itself while the body is copied.
	 */
	private static final int BUFFER_SIZE = 64 * ONE_KB;

	private static final String REQUEST_FORMAT = "ODATA URI: %s - ";
	private static final String REMAINING_MEM_FORMAT = "Remaining Available Memory: %d bytes.";
	private static final String OUT_OF_MEM_FORMAT = "NOT ENOUGH MEMORY TO SUSTAIN THE %dKB BUFFER";
	private static final String TRY_TO_SHRINK = "TRYING TO SHRINK THE RESPONSE BUFFER";
	private static final String SHRINK_SUCCESS = "SHRINKING RESPONSE BUFFER SUCCEED";
	private static final String MEM_ALLOCATED_FORMAT = "Memory allocated so far: %d bytes.";
	private static final String RELEASING_MEM = "Releasing memory.";
	private static final String RESPONSE_TOO_BIG = "HTTP Response is bigger than the Response Limit Size [%dMB].";
	private static final char NEWLINE = '\n';

	private IPooledConnection pooledConnection;
	protected ODataConnection connection;
	protected String request;

	private ExecutionEnvironment execEnv = null;
	private ODataCancelHandler cancelHandler = null;
	private boolean bCanceled = false;
	private InputStream iStream;
	private JsonParser parser;
	private boolean noData = false;
	/**
	 * Bytes this response may occupy; 0 means no limit and the HTTP stream is parsed directly, and
	 * a positive Content-Length narrows it to that length.
	 */
	private int responseLimit = -1;
	private byte[] responseBuffer = null;
	private File responseFileBuffer = null;
	/**
	 * Bytes read from the HTTP body; the same amount is subtracted from the connection's available
	 * limit and added back in releaseImpl, so it must stay 0 whenever nothing was charged.
	 */
	private int actualResponseLength = 0;
	/**
	 * Running total of memory-manager reservations held by this object; releaseImpl requires it to
	 * be back at 0 once the buffers are released.
	 */
	private int totalMemoryAllocated = 0;
	private XVectorContext vContext;

	// Loggers
	private XQELogger xqeMemoryTraceLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory",
			LogLevel.TRACE);
	private XQELogger odataInfoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ODATA", LogLevel.INFO);

	public ODataTabularResult(XDataContext context, IPooledConnection thePooledConnection, SQLQueryArguments queryArgs,
			Integer nodeId, ODataDataProvider dataProvider) {
		super(dataProvider, context, queryArgs.getRunLocale(), nodeId);
		execEnv = (ExecutionEnvironment) context.getEnvironment();
		try {
			pooledConnection = thePooledConnection;
			// The connection carries per-result response-limit bookkeeping, so it is flagged not
			// to be handed to another request.
			pooledConnection.setNotReusable();
			connection = (ODataConnection) pooledConnection.getConnection();
			responseLimit = connection.getAvailableResponseLimit();
			String query = queryArgs.getSQLQuery();
			String host = connection.getURI();

			StringBuilder url = new StringBuilder();
			// A relative query such as "/Products?$top=10" is prefixed with the connection URI,
			// while a query that already starts with "http" is used as is.
			if (!query.startsWith("http")) {
				url.append(host);
			}
			url.append(query);
			request = URIUtil.encodeQuery(url.toString(), UTF_8);
			rowsetInfo = queryArgs.getCalculatedRowsetInfo();
			// The cancel handler is registered before the request is sent, so a cancellation
			// during the transfer sets the flag checked below.
			cancelHandler = new ODataCancelHandler(this);
			execEnv.getCancelManager().addCancelHandler(cancelHandler);
			odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + "BEGIN HTTP RESPONSE CONSUMPTION");
			odataInfoLogger.log(String.format(REQUEST_FORMAT, request)
					+ String.format("HTTP Response Limit: %d bytes.", responseLimit));
			xqeMemoryTraceLogger.log(String.format(REQUEST_FORMAT, request)
					+ String.format(REMAINING_MEM_FORMAT, responseLimit));
			iStream = issueHTTPRequest();
			try {
				// In the RAM case this returns null and the parser later reads responseBuffer. In
				// the disk case it returns a stream over the temp file, and in the unlimited or
				// 404 case it returns the argument unchanged.
				iStream = consumeHTTPResponse(iStream, responseLimit);
			} catch (Exception e) {
				// Nothing was reserved against the connection-wide limit, so releaseImpl must give
				// nothing back.
				actualResponseLength = 0;
				throw e;
			}
			// Charged only after a successful read, which pairs with the increase in releaseImpl.
			connection.decreaseAvailableResponseLimit(actualResponseLength);
			odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + "HTTP RESPONSE CONSUMED SUCCESSFULLY");
			xqeMemoryTraceLogger.log(String.format(REQUEST_FORMAT, request)
					+ String.format(REMAINING_MEM_FORMAT, connection.getAvailableResponseLimit()));
			xqeMemoryTraceLogger.log(String.format(REQUEST_FORMAT, request)
					+ String.format("HTTP Response length: %d bytes.", actualResponseLength));
			// Initialize the parser unless the response was an HTTP 404
			if (!noData) {
				odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + "INITIALIZING JSON PARSER.");
				initializeJSONParser(iStream);
				odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + "JSON PARSER INITIALIZED.");
			}
			// If the flag was set during the transfer, everything is freed at once; release ends
			// in releaseImpl, which throws OperationCanceledException, and the catch below then
			// drops that exception.
			if (bCanceled) {
				release();
			}

			this.vContext = queryArgs.getVectorizationContext();
		} catch (Exception e) {
			// Any failure, including HTTP errors and limit violations, frees what was gathered so
			// far. The exception is rethrown wrapped unless the result was canceled, in which case
			// the object is left in its released state.
			release();
			// If exception is thrown by user cancellation just ignore it
			if (!bCanceled) {
				throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e, e.toString());
			}
		}
	}

	private InputStream issueHTTPRequest() throws HttpException, IOException {
		InputStream inputStream = null;
		// Issue HTTP request
		HttpClient client = new HttpClient();
		GetMethod httpGet;
		try {
			httpGet = AuthenticationHelper.createGetMethod(connection.getDataSource(), this.request);
		} catch (URIException e) {
			throw new XQERuntimeException(e);
		}
		// Blocks until the status line is received; the body is read later from the method's
		// stream.
		int response = client.executeMethod(httpGet);

		// Validate HTTP response code

		// 404 -- mark that there is no data
		if (response == HttpStatus.SC_NOT_FOUND) {
			// No stream is returned; the constructor skips parser setup and the iterator yields no
			// rows.
			noData = true;
		}
		// 200 -- retrieve the response stream
		else if (response == HttpStatus.SC_OK) {
			// Retrieve HTTP Response Content Length
			long contentLength = httpGet.getResponseContentLength();
			
			// If Response Limit is not set consume the stream directly
			//
			// Otherwise process the HttpResponse according the response
			// length
			if (responseLimit == 0) {
				// An unlimited response is handed on as the live HTTP stream, with no local copy
				// and no memory reservation.
				inputStream = httpGet.getResponseBodyAsStream();
			} else if (contentLength > responseLimit) {
				// Example: a 10 MB limit and a Content-Length of 12 MB fail here before any body
				// bytes are read.
				throw new XQERuntimeException(XQEMessageKeys.EXE_HTTPResponseBiggerThanLimit,
						contentLength / ODataTabularResult.ONE_MB, responseLimit / ODataTabularResult.ONE_MB);
			} else {
				// Update XQE Response Limit
				if (contentLength > 0) {
					// Example: a Content-Length of 3 MB under a 10 MB limit sets responseLimit to
					// 3 MB, so exactly 3 MB plus the read buffer is reserved for the RAM copy. An
					// unknown length (negative) keeps the connection's limit.
					responseLimit = (int) contentLength;
				}
				inputStream = httpGet.getResponseBodyAsStream();
			}
		}
		// Otherwise throw an exception with the response body
		else {
			// Any status other than 200 or 404 fails with the server's body text, which the
			// constructor wraps into an XQERuntimeException.
			throw new RuntimeException(httpGet.getResponseBodyAsString());
		}

		return inputStream;
	}

	private InputStream consumeHTTPResponse(InputStream httpResponseStream, int httpResponseLimit) throws IOException {
		// Passes the stream through when there is none (404) or when the limit is 0.
		if (null != httpResponseStream && 0 != httpResponseLimit) {
			odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + "CHECKING IF HTTP RESPONSE CAN BE CONSUMED LOCALLY.");
			xqeMemoryTraceLogger
					.log(String.format("ODATATabularResult == BUFFER_SIZE is set to %d KB", BUFFER_SIZE / 1024));
			// Check if the response can be stored in RAM
			if (getDataContext().getMemoryManager().allocateMemory(httpResponseLimit + BUFFER_SIZE, false)) {
				totalMemoryAllocated += (httpResponseLimit + BUFFER_SIZE);
				odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + "HTTP RESPONSE WILL BE STORED IN RAM.");
				xqeMemoryTraceLogger.log(
						String.format(REQUEST_FORMAT, request) + String.format(MEM_ALLOCATED_FORMAT, totalMemoryAllocated));
				// Store Response in memory; the parser reads the buffer
				// directly
				consumeHTTPResponseToRAM(httpResponseStream, httpResponseLimit);
				return null;
			} // Otherwise store Response to disk
			else if (getDataContext().getMemoryManager().allocateMemory(BUFFER_SIZE, false)) {
				totalMemoryAllocated += BUFFER_SIZE;
				xqeMemoryTraceLogger.log(String.format(REQUEST_FORMAT, request) + "HTTP RESPONSE WILL BE STORED TO DISK");
				xqeMemoryTraceLogger.log(
						String.format(REQUEST_FORMAT, request) + String.format(MEM_ALLOCATED_FORMAT, totalMemoryAllocated));
				// Try to store Response to disk and return a
				// FileInputStream
				return consumeHTTPResponseToDISK(httpResponseStream, httpResponseLimit);
			} else {
				// Not even the read buffer can be allocated
				odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + "HTTP RESPONSE CANNOT BE CONSUMED LOCALLY.");
				odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + String.format(OUT_OF_MEM_FORMAT, BUFFER_SIZE));
				Error e = new OutOfMemoryError(String.format(OUT_OF_MEM_FORMAT, BUFFER_SIZE));
				// Neither reservation was granted, so the body cannot be read at all.
				throw new XQERuntimeException(e);
			}
		}
		return httpResponseStream;
	}

	private InputStream consumeHTTPResponseToDISK(InputStream httpResponseStream, int httpResponseLimit)
			throws IOException {
		responseFileBuffer = TempFileUtil.createTempFile(this.getClass().getSimpleName());
		responseFileBuffer.setWritable(true);
		FileOutputStream outStream = new FileOutputStream(responseFileBuffer);
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead = 0;
		try {
			while ((bytesRead = httpResponseStream.read(buffer)) >= 0) {
				// The count is updated before the check, so the chunk that crosses the limit is
				// detected and never written.
				actualResponseLength += bytesRead;
				// Verify if we have not exceeded the available memory
				if (actualResponseLength <= httpResponseLimit) {
					outStream.write(buffer, 0, bytesRead);
					// Example: with a limit of 100 000 bytes, two 65 536-byte reads total 131 072,
					// so the second chunk triggers the error and the partial file is deleted.
					outStream.flush();
				} // Otherwise throw an Exception
				else {
					odataInfoLogger.log(String.format(REQUEST_FORMAT, request)
							+ String.format(RESPONSE_TOO_BIG, httpResponseLimit / ODataTabularResult.ONE_MB));
					outStream.close();
					outStream = null;
					releaseResponseFileBuffer();
					throw new XQERuntimeException(XQEMessageKeys.EXE_HTTPResponseBig,
							httpResponseLimit / ODataTabularResult.ONE_MB);
				}
			}
		} finally {
			// Runs on success and on failure, so the 64 KB chunk reservation made by
			// consumeHTTPResponse is always returned here and the tracked total drops back to its
			// earlier value.
			getDataContext().getMemoryManager().releaseMemory(BUFFER_SIZE);
			totalMemoryAllocated -= BUFFER_SIZE;
			xqeMemoryTraceLogger.log(new StringBuilder().append(String.format(REQUEST_FORMAT, request))
					.append(RELEASING_MEM).append(NEWLINE).append(String.format(REQUEST_FORMAT, request))
					.append(String.format(MEM_ALLOCATED_FORMAT, totalMemoryAllocated)).toString());
			httpResponseStream.close();
			httpResponseStream = null;
		}
		outStream.close();
		outStream = null;
		responseFileBuffer.setWritable(false);
		// The finished file is made read-only and reopened for reading; it is deleted by
		// releaseResponseFileBuffer during release.
		responseFileBuffer.setReadOnly();
		return new FileInputStream(responseFileBuffer);
	}

	private void consumeHTTPResponseToRAM(InputStream httpResponseStream, int httpResponseLimit) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int offset = 0;
		int bytesRead = 0;
		try {
			// Sized to the limit, which is the narrowed Content-Length when the server sent one;
			// its length is what releaseResponseBuffer later gives back.
			responseBuffer = new byte[httpResponseLimit];
			while ((bytesRead = httpResponseStream.read(buffer)) >= 0) {
				actualResponseLength += bytesRead;
				// Verify if we have not exceeded the available memory
				if (actualResponseLength <= httpResponseLimit) {
					System.arraycopy(buffer, 0, responseBuffer, offset, bytesRead);
					offset += bytesRead;
				}
				else {
					odataInfoLogger.log(String.format(REQUEST_FORMAT, request)
							+ String.format(RESPONSE_TOO_BIG, httpResponseLimit / ODataTabularResult.ONE_MB));
					// Returns the full-buffer reservation here; the finally block returns the
					// chunk, which leaves the tracked total at 0 when the exception propagates.
					releaseResponseBuffer();
					throw new XQERuntimeException(XQEMessageKeys.EXE_HTTPResponseBig,
							httpResponseLimit / ODataTabularResult.ONE_MB);
				}
			}
		} finally {
			// Gives back the BUFFER_SIZE part of the reservation made by consumeHTTPResponse; the
			// response part stays reserved for responseBuffer.
			getDataContext().getMemoryManager().releaseMemory(BUFFER_SIZE);
			totalMemoryAllocated -= BUFFER_SIZE;
			xqeMemoryTraceLogger.log(new StringBuilder().append(String.format(REQUEST_FORMAT, request))
					.append(RELEASING_MEM).append(NEWLINE).append(String.format(REQUEST_FORMAT, request))
					.append(String.format(MEM_ALLOCATED_FORMAT, totalMemoryAllocated)).toString());
			httpResponseStream.close();
			httpResponseStream = null;
		}
		// Called only after a successful read, because the failure path has already released
		// responseBuffer.
		tryToShrinkResponseBuffer();
	}

	private void tryToShrinkResponseBuffer() {
		// Shrinks only when the body was shorter than the buffer and a new reservation of the
		// smaller size is granted; otherwise the full buffer and its reservation stay as they are.
		if (actualResponseLength < responseLimit && getDataContext().getMemoryManager().allocateMemory(actualResponseLength, false)) {
			totalMemoryAllocated += actualResponseLength;
			odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + TRY_TO_SHRINK);
			xqeMemoryTraceLogger.log(new StringBuilder().append(String.format(REQUEST_FORMAT, request))
					.append(TRY_TO_SHRINK).append(NEWLINE).append(String.format(REQUEST_FORMAT, request))
					.append(String.format(MEM_ALLOCATED_FORMAT, totalMemoryAllocated)).toString());
			byte[] bufferToBeReleased = responseBuffer;
			responseBuffer = new byte[actualResponseLength];
			System.arraycopy(bufferToBeReleased, 0, responseBuffer, 0, actualResponseLength);
			bufferToBeReleased = null;
			// Example: a 3 MB reservation with a 1 MB body reserves 1 MB, copies it, then returns
			// the 3 MB, so the tracked total ends at 1 MB, which equals responseBuffer.length.
			getDataContext().getMemoryManager().releaseMemory(responseLimit);
			totalMemoryAllocated -= responseLimit;
			odataInfoLogger.log(String.format(REQUEST_FORMAT, request) + SHRINK_SUCCESS);
			xqeMemoryTraceLogger.log(new StringBuilder().append(String.format(REQUEST_FORMAT, request))
					.append(SHRINK_SUCCESS).append(NEWLINE).append(String.format(REQUEST_FORMAT, request))
					.append(String.format(MEM_ALLOCATED_FORMAT, totalMemoryAllocated)).toString());
		}
	}

	private void initializeJSONParser(InputStream httpResponseStream) throws JsonParseException, IOException {
		if (responseBuffer != null) {
			// A non-null buffer means the RAM path was taken, and the stream argument is then
			// null.
			parser = new JsonFactory().createParser(responseBuffer);
		} else {
			parser = new JsonFactory().createParser(httpResponseStream);
		}
		// The first two tokens are the outer object start and its first field name; the third is
		// that field's value.
		parser.nextToken();
		parser.nextToken();
		// When the value is an array, the parser moves onto its first element, where getNextObject
		// expects to start; an empty array leaves it on END_ARRAY.
		if (parser.nextToken() == JsonToken.START_ARRAY) {
			parser.nextToken();
		}
	}

	@Override
	public long getRowCount() {
		// The count is unknown because rows are parsed lazily from the stream.
		return -1;
	}

	@Override
	public ITabularIterator getTabularIterator() {
		// Each iterator reads from the single shared parser, so rows from several iterators would
		// interleave rather than each starting from the first row.
		return new ODataTabularResultIterator(getDataContext(), nodeId);
	}

	@Override
	public IScrollableIterator getScrollableTabularIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void releaseImpl() {

		try {
			// always increase the available response limit
			if (connection != null) {
				// Runs before releaseResponseBuffer, which zeroes actualResponseLength; reversing
				// the order would return nothing to the connection.
				connection.increaseAvailableResponseLimit(actualResponseLength);
			}
			if (iStream != null) {
				iStream.close();
			}
			if (parser != null) {
				parser.close();
			}
			releaseResponseBuffer();
			releaseResponseFileBuffer();
			if (totalMemoryAllocated != 0) {
				xqeMemoryTraceLogger.log(String.format(REQUEST_FORMAT, request) + "MEMORY NOT RELEASED PROPERLY!");
				// Reached when some reservation was not matched by a release; it is thrown before
				// the connection is returned, though the finally block still runs.
				throw new AssertionError("Memory was not released properly!");
			}
			//Return connection and remove cancel handler
			returnConnection();
			if (cancelHandler != null) {
				execEnv.getCancelManager().removeCancelHandler(cancelHandler);
				// After cleanup, a canceled result reports the cancellation to the caller of
				// release.
				if (this.isCanceled()) {
					throw new OperationCanceledException();
				}
			}
		} catch (IOException e) {
		} finally {
			// Runs on every path, including the AssertionError and OperationCanceledException
			// above.
			super.releaseImpl();
		}
	}

	private void releaseResponseBuffer() {
		if (responseBuffer != null) {
			// Releases the buffer's actual length, which matches what was reserved for it whether
			// or not it was shrunk.
			totalMemoryAllocated -= responseBuffer.length;
			getDataContext().getMemoryManager().releaseMemory(responseBuffer.length);
			responseBuffer = null;
			actualResponseLength = 0;
			// Both counters are zeroed so that a later release or limit adjustment sees no
			// outstanding response.
			responseLimit = 0;
			xqeMemoryTraceLogger
					.log(String.format(REQUEST_FORMAT, request) + String.format(REMAINING_MEM_FORMAT, totalMemoryAllocated));
		}
	}

	private void releaseResponseFileBuffer() {
		if (responseFileBuffer != null) {
			TempFileUtil.deleteTempFile(responseFileBuffer);
			responseFileBuffer = null;
		}
	}

	public IDataSourceCapabilities getCapabilities() {
		return connection.getCapabilities();
	}

	protected class ODataTabularResultIterator extends XTabularIterator {
		private static final String URI = "uri";

		private static final String DEFERRED = "__deferred";

		private static final String RESULTS = "results";
		
		private static final String QUERY_EXECUTION_O_DATA_LAZY_LOADING_VALUE = "queryExecution.OData.lazyLoading[@value]";
		private static final boolean DEFAULT_LAZY_LOADING = false;
		
		private RowValue row;
		private XVectorRowBatch batch;
		private boolean eod;
		private final AtomicBoolean mReleased = new AtomicBoolean(false);
		private JSONObject jObject;
		/**
		 * Overwritten in the constructor by the configuration value, whose default is false.
		 */
		private boolean lazyLoading = true;

		protected ODataTabularResultIterator(XDataContext context, Integer id) {
			super(context, id);
			final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
					ServiceEnumeration.XQE);
			// With lazy loading on, multiset columns keep only their deferred URI instead of being
			// materialized from inline JSON.
			lazyLoading = configuration.getBooleanProperty(QUERY_EXECUTION_O_DATA_LAZY_LOADING_VALUE, DEFAULT_LAZY_LOADING);
			// One RowValue is reused for every row, so the object returned by nextImpl is
			// overwritten by the next call.
			row = DataValueFactory.createRowValue(context.getLocalCollator(), ODataTabularResult.this.rowsetInfo);
			// Create vector row if necessary
			if (ODataTabularResult.this.vContext != null) {
				// The batch exists only when the query has a vectorization context; nextBatch
				// relies on it.
				batch = XVectorRowBatchUtil.createRowBatch(ODataTabularResult.this.vContext,
						ODataTabularResult.this.rowsetInfo, context.getLocalCollator());
			}
			//should be the last line
			ReleasableResourceTracker parentTracker = ODataTabularResult.this.getResourceTracker();
			// Registration comes last so that a failure earlier in the constructor leaves no
			// tracked iterator behind.
			parentTracker.addInstance(this, Thread.currentThread().getStackTrace());
		}

		@Override
		public Object nextImpl() {
			try {
				// throw when operation was canceled
				if (ODataTabularResult.this.isCanceled()) {
					throw new OperationCanceledException();
				}
				// does not fetch if there is no data in HTTP connection (HTTP
				// 404)
				if (ODataTabularResult.this.noData) {
					return null;
				}
				nRows++;
				jObject = getNextObject();
				// A null object means the parser reached the end of the array, which signals end
				// of data to the caller.
				if (jObject == null) {
					return null;
				}
				int i = 0;
			    for (IColumnInfo columnInfo : ODataTabularResult.this.rowsetInfo.getColumnInfos()) {
			    	Value value = (Value) row.getColumn(i++);
			    	Object jValue = jObject.get(columnInfo.getName());
					// Every column is reset to null first, so a field missing from the object
					// yields null instead of the previous row's value.
					value.setState(ValueState.NULL);
					if (null != jValue) {
						getValue(jValue, columnInfo.getDataType(), value);				
					}		    		
			    }
				// Steps past the object just parsed, so the next call starts on the following
				// element or on END_ARRAY.
				ODataTabularResult.this.parser.nextToken();
			} catch (Exception e) {
				throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e, e.toString());
			}
			
			nRows++;
			jObject = null;
			return row;
		}
		
		@Override
		public Object nextBatch() {
			// Throw an OperationCanceledException if the operation was canceled
			if (this.context.isCanceled()) {
				throw new OperationCanceledException(this.context.getCancelSource());
			}

			// Once the end of data has been reached, keep returning the batch
			// with its end of data flag set.
			if (eod) {
				// The end-of-data state is kept, so later calls return the same batch flagged as
				// finished without touching the parser.
				batch.eod = true;
				return batch;
			}

			// reset the rows in batch before filling it again
			batch.reset();

			// cache a reference to ColumnVector[]
			ColumnVector[] columns = batch.columns;

			// populate the rows up to maxBatchSize
			int size = 0;
			for (int i = 0; i < batch.maxBatchSize; i++) {
				// Each row is read through nextImpl and copied column by column into the vectors
				// at index i.
				IRow nextRow = (IRow) nextImpl();

				if (nextRow == null) {
					// we are done with rows so far, stop reading
					eod = true;
					break;
				}

				for (int j = 0; j < ODataTabularResult.this.rowsetInfo.getNumColumns(); j++) {
					Value value = (Value) nextRow.getColumn(j);
					ColumnVector vector = columns[j];

					// Only mark null values, assign the others.
					if (value.isNull()) {
						// A null only sets its flag and clears noNulls; the vector slot keeps
						// whatever it held.
						vector.isNull[i] = true;
						vector.noNulls = false;
					}
					else {
						vector.assign(i, value);
					}
				}

				size++;
			}
			batch.size = size;

			// A batch is marked eod only when it is empty; a partly filled batch is completed, and
			// the next call returns the eod batch.
			if (batch.size == 0) {
				// if there were no rows at all, set end of data to true
				batch.eod = true;
			}
			else {
				batch.complete(size);
			}

			//returns a vectorized row
			return batch;
		}

		private JSONObject getNextObject() throws IOException {
			// Returns null at END_ARRAY without consuming the token, so repeated calls keep
			// returning null.
			if (ODataTabularResult.this.parser.getCurrentToken() == JsonToken.END_ARRAY) {
				return null;
			}
			JSONObject jsonObject = JSONUtil.parseObject(ODataTabularResult.this.parser);
			return jsonObject;
		}

		@SuppressWarnings("unchecked")
		private void getValue(Object jObj, IDataType dType, Value value) {
			if (jObj == null) {
				value.setNull();
				return;
			}

			// The conversion is chosen by the column's CCL type code; scalar types that are not
			// listed take the JSON value directly.
			switch (dType.getCCLTypeCode()) {
			// Date values come as a string holding the milliseconds in
			// parentheses.
			case DataTypeCode.CCLDTYPETIMESTAMP2:
				// Example: a value of "/Date(1500)/" sets the value to 1500 milliseconds.
				value.set(getMilliseconds(jObj));
				break;
			case DataTypeCode.CCLDTYPEARRAY:
				JSONArray jArray = (JSONArray) jObj;
				value.set(jArray.toArray());
				break;
			case DataTypeCode.CCLDTYPEMULTISET:
				if (this.lazyLoading) {
					// For lazy loading only the deferred URI of the multiset is stored.
					@SuppressWarnings("rawtypes")
					Map<String, Object> jMap = (Map<String, Object>) jObj;
					// Expects the field to be an object holding "__deferred", which in turn holds
					// "uri"; only that URI string is stored.
					jMap = (Map<String, Object>) jMap.get(DEFERRED);
					((MultisetValue) value).setDeferredURI((String) jMap.get(URI));
				} else {
					getMultisetValue(jObj, (MultisetType) value.getDataType(), (MultisetValue) value);
				}
				break;
			case DataTypeCode.CCLDTYPESTRUCT:
				getStructValue((JSONObject) jObj, (StructType) value.getDataType(), (StructValue) value);
				break;
			default:
				value.set(jObj);
				break;
			}
		}

		@SuppressWarnings("unchecked")
		private void getStructValue(@SuppressWarnings("rawtypes") Map<String, Object> jMap, StructType dType, StructValue sValue) {
			Object jObj;
			// The struct is marked non-null even when none of its fields are present; missing
			// fields become null through getValue.
			sValue.setNotNull();
			for (int j = 0; j < dType.getNumberColumns(); j++) {
				Value value = (Value) sValue.getColumn(j);
				jObj = jMap.get(dType.getFieldName(j));
				getValue(jObj, dType.getFieldDataType(j), value);
			}
		}

		private void getMultisetValue(Object jObj, MultisetType dType, MultisetValue multisetValue) {
			// Cleared first because the MultisetValue belongs to the reused row and would
			// otherwise collect rows from earlier records.
			multisetValue.clear();
			RowType elementType = (RowType) dType.getElementType();
			if (jObj instanceof JSONObject) {
				// An object that wraps its rows under "results" is unwrapped first. An array then
				// gives one row per element, and any other object gives a single row.
				Object results = ((JSONObject) jObj).get(RESULTS);
				if (results != null) {
					jObj = results;
				}
			}
			if (jObj instanceof JSONArray) {
				JSONArray jArray = (JSONArray) jObj;
				for (int i = 0; i < jArray.size(); i++) {
					getMultisetObject((JSONObject) jArray.get(i),elementType, multisetValue);
				}
			} else {
				getMultisetObject((JSONObject) jObj, elementType, multisetValue);
			}
		}

		@SuppressWarnings("unchecked")
		private void getMultisetObject(@SuppressWarnings("rawtypes") JSONObject jMap, RowType elementType, MultisetValue multisetValue) {
			Object jObj;
			// A fresh RowValue is created for each element, since the multiset keeps a reference
			// to every row it receives.
			RowValue rowValue = (RowValue) elementType.createValue();
			for (int j = 0; j < elementType.getNumberColumns(); j++) {
				Value value = (Value) rowValue.getColumn(j);
				jObj = jMap.get(elementType.getFieldName(j));
				getValue(jObj, elementType.getFieldDataType(j), value);
			}
			multisetValue.add(rowValue);
		}

		private long getMilliseconds(Object jValue) {
			String str = jValue.toString();
			// Takes the text between the first "(" and the first ")" and parses it as a long; a
			// string without parentheses throws, and nextImpl wraps that exception.
			String arg = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
			return Long.valueOf(arg);
		}

		@Override
		public long getIndex() {
			return -1;
		}

		public IDataType getDataType() {
			return ODataTabularResult.this.rowsetInfo.getDataType();
		}

		@Override
		public void release() {
			try {
				// compareAndSet makes the tracker removal happen only once, however many times
				// release is called.
				if (mReleased.compareAndSet(false, true)) {
					ReleasableResourceTracker parentTracker = ODataTabularResult.this.getResourceTracker();
					parentTracker.removeInstance(this);
				}
			} catch (Throwable e) {

				// Exceptions thrown while detaching from the parent tracker should not bubble up
			}
		}

	}

	public boolean isCanceled() {
		return bCanceled;
	}

	public void setCanceled(boolean cancelled) {
		this.bCanceled = cancelled;
	}

	public boolean cancelImpl() {
		// Always reports success; the canceled state itself is kept in bCanceled through
		// setCanceled.
		boolean canceled = true;
		return canceled;
	}

	public void returnConnection() {
		if (pooledConnection != null) {
			pooledConnection.returnConnection();
			// Cleared after returning, so a second call does not return the connection to the pool
			// twice.
			pooledConnection = null;
		}
	}
	
	public ODataConnection getConnection() {
		return this.connection;
	}
	
	public IPooledConnection getPooledConnection() {
		return pooledConnection;
	}
	
	public void setPooledConnection(IPooledConnection aConnection) {
		this.pooledConnection = aConnection;
	}

}
