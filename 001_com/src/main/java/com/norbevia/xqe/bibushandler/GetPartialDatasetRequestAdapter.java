/*
 * Serves getPartialDataset requests. It detaches the request body and releases any partial
 * datasets named in a nested releaseDataset element. It then either builds a partial dataset from
 * a master dataset (through a detail query or the query engine) and stores it, or fetches a stored
 * one by id. Per-edge chunk windows parsed from the request go with the dataset to an XML or
 * binary serializer. The resulting bytes, placed behind a MIME-style header, become the single
 * attachment of an empty response envelope. The compression and binary flags, read in init, choose
 * the output stream and header, and a profiler is registered for the whole request and
 * unregistered in the outer finally.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.binaryprotocol.VarLenByteBufferOutputStream;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEFault;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.io.ByteBufferOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetPartialDatasetRequestAdapter extends RequestAdapter {
	private static final String GET_PARTIAL_DATASET_ELEMENT_NAME = "getPartialDataset";

	private static final String MASTER_DATASET_ID = "masterDatasetId";

	/**
	 * Goes before a gzip-compressed XML body; the blank line ends the header block, so the body
	 * bytes follow directly.
	 */
	private static final byte[] COMPRESSED_HEADER = "Content-Type: text/xml; charset=utf-8\r\nContent-Encoding: gzip\r\n\r\n"
			.getBytes();

	/**
	 * Used for uncompressed XML and also for the binary format.
	 */
	private static final byte[] UNCOMPRESSED_HEADER = "Content-Type: text/xml; charset=utf-8\r\n\r\n"
			.getBytes();
	
	static final String CELLS = "cells";

	/**
	 * Written as the first body bytes so a reader can tell XML output from binary
	 * (BIN_STREAM_TYPE) output.
	 */
	static final byte[] XML_STREAM_TYPE = "xml".getBytes();

	static final byte[] BIN_STREAM_TYPE = "bin".getBytes();

	/**
	 * Both flags are set in init; when compression is on, executeRequest clears binaryAttachment,
	 * so compression wins over the binary format.
	 */
	private boolean compressAttachment = false;

	private boolean binaryAttachment = false;
	
	public static final String VALUE = "value";
	
	private static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE",
			"RSAPI", LogLevel.INFO);

	/**
	 * Window requested for one edge or for the cells; an attribute missing from the request leaves
	 * its value at 0.
	 */
	public static class EdgeChunkInfo {
		
		public static final int RELATIVE_TO_LAST = -5;
		public static final int FROM_TOP = -4;
		
		String name;

		int chunkStart;

		int chunkSize;

		/**
		 * @return the chunkStart
		 */
		public int getChunkStart() {
			return chunkStart;
		}

		/**
		 * @return the chunkSize
		 */
		public int getChunkSize() {
			return chunkSize;
		}

		public EdgeChunkInfo() {
			chunkStart = 0;
			chunkSize = 0;
		}

		@Override
		public String toString() {
			StringBuilder bldr = new StringBuilder("Edge ");
			bldr.append(this.name);
			bldr.append(": chunk start -> ");
			bldr.append(this.chunkStart);
			bldr.append(", chunk size -> ");
			bldr.append(this.chunkSize);
			return bldr.toString();
		}
	}

	/**
	 * For chunkstart="10" with no chunksize the result is start 10, size 0; a non-numeric value
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private EdgeChunkInfo getChunkInfoFromElement(Element anElement) {
		String sizeStr = anElement.attributeValue("chunksize");
		String startStr = anElement.attributeValue("chunkstart");
		EdgeChunkInfo info = new EdgeChunkInfo();
		info.name = anElement.attributeValue("name");
		if (null != startStr)
			info.chunkStart = Integer.parseInt(startStr);
		if (null != sizeStr)
			info.chunkSize = Integer.parseInt(sizeStr);
		return info;
	}

	/**
	 * Keys each edge by its name attribute and the optional cells element by CELLS; a later
	 * duplicate name replaces the earlier entry, and cells is put last, so it replaces an edge
	 * named "cells".
	 */
	private Map<String, EdgeChunkInfo> getEdgeChunkInfo(
			Element masterDatasetElement) {
		Map<String, EdgeChunkInfo> chunkMap = new HashMap<String, EdgeChunkInfo>();
		List<Element> edgeElements = masterDatasetElement.elements("edge");
		int i = 0;
		for (Iterator<Element> edgeIterator = edgeElements.iterator(); edgeIterator
				.hasNext(); i++) {
			Element edgeElement = edgeIterator.next();
			EdgeChunkInfo chunkInfo = getChunkInfoFromElement(edgeElement);
			chunkMap.put(chunkInfo.name, chunkInfo);
			if (infoLogger.isOn())
				infoLogger.log(chunkInfo.toString());
		}
		Element cellsElement = masterDatasetElement.element(CELLS);
		if (cellsElement != null) {
			EdgeChunkInfo chunkInfo = getChunkInfoFromElement(cellsElement);
			chunkMap.put(CELLS, chunkInfo);
			if (infoLogger.isOn())
				infoLogger.log(chunkInfo.toString());
		}
		return chunkMap;
	}

	@Override
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
			throws XQEException {
		try {
			XQETrace trace = new XQETrace();
			QueryEngine.getInstance().addQueryExecutionTraceLevels(trace,
					reqEnv);
			IteratorProfilingManager.getInstance().registerProfiler(trace);
			RSAPIPartialDataset partialDataset = null;
			InputStream resultStream = null;
			InputStream headerStream = null;

			MetricsService.collectMetricInfo(reqEnv, "requestType",
					"getPartialDataset");
			BIBusEnvelope requestEnvelope = reqEnv
					.getRequestEnvelope();
			// get the raw body v5 XML
			Element v5RootElement = requestEnvelope
					.getBody()
					.element(GetPartialDatasetRequestAdapter.GET_PARTIAL_DATASET_ELEMENT_NAME);
			// Detaching lets the element become the root of the new document below, since dom4j
			// will not add an element that still has a parent.
			v5RootElement.detach();
			Element releaseDatasetElement = v5RootElement
					.element(ReleaseDatasetRequestAdapter.RELEASE_DATASET_ELEMENT_NAME);
			if (releaseDatasetElement != null) {
				// Detached and handled first, so the release request is not part of the document
				// given to the query engine and the named partial datasets are freed before the
				// new one is built.
				releaseDatasetElement.detach();
				List<Element> partialDatasetIDs = releaseDatasetElement
						.elements(ReleaseDatasetRequestAdapter.PARTIAL_DATASET);
				ReleaseDatasetRequestAdapter.releaseDataset(reqEnv,
						Collections.EMPTY_LIST, partialDatasetIDs,
						Collections.EMPTY_LIST);
			}
			Document requestDocument = DocumentHelper
					.createDocument(v5RootElement);
			try {

				Element masterDatasetElement = v5RootElement
						.element("masterDataset");
				QueryEngine.getInstance().setCachedMultiRequestContext(reqEnv);
				
				// a masterDataset element means the partial dataset is built
				// from a master dataset; otherwise a stored partial dataset
				// is looked up by its id
				String datasetId = null;
				Map<String, EdgeChunkInfo> chunkInfoMap = null;
				if (masterDatasetElement != null) {
					datasetId = masterDatasetElement
							.attributeValue(MASTER_DATASET_ID);
					
					Element detailQuery = v5RootElement
							.element("detailQuery");
					if (detailQuery != null){
						// a detail query together with a masterDataset element
						// builds the partial dataset from the detail results
						RSAPIDataset detailDataset = ExecuteDetailQueryRequestAdapter.getDetailDataset(reqEnv,detailQuery,datasetId);
						partialDataset = QueryEngine.getInstance().getPartialDataset(masterDatasetElement, detailDataset, 
																			reqEnv.getExecutionEnvironment(),
																		true);
					} else {
						Element reExecute = v5RootElement
							.element("reExecute");
						// Re-execution is requested only by the exact text "true"; any other
						// value, including "TRUE", means false.
						String reExecuteValue = reExecute.attributeValue(VALUE);
						partialDataset = QueryEngine.getInstance()
							.getPartialDataset(requestDocument,
									reqEnv.getExecutionEnvironment(),
									reExecuteValue.equals("true"));
					}
					// The else branch reads stored partial datasets back by id with
					// getPartialDatasetByID.
					QueryEngine.getInstance().storePartialDataset(
							partialDataset);
					chunkInfoMap = getEdgeChunkInfo(masterDatasetElement);
				} else {
					Element partialDatasetElement = v5RootElement
							.element("partialDataset");
					
					String partialDatasetId = partialDatasetElement.attributeValue("id");
					// A missing id, or an id with no stored dataset, ends the request with an
					// XQEException instead of an empty attachment.
					if (partialDatasetId == null)
						throw new XQEException(XQEMessageKeys.EXE_MissingPartialDatasetId);
					
					partialDataset = QueryEngine.getInstance()
							.getPartialDatasetByID(partialDatasetId);
					if (partialDataset == null)
						throw new XQEException(XQEMessageKeys.EXE_MissingPartialDataset);
				
					// May be null; it is only passed on to the serializer along with the looked-up
					// dataset.
					datasetId = partialDatasetElement.attributeValue(MASTER_DATASET_ID);
							
					chunkInfoMap = getEdgeChunkInfo(partialDatasetElement);

				}
				OutputStream outStream;
				GZIPOutputStream gzipStream = null;
				ByteBufferOutputStream baos = new ByteBufferOutputStream();
				if (compressAttachment) {
					// Clearing the field keeps this path on XML, and it stays cleared for later
					// requests on this instance until init runs again.
					binaryAttachment = false;
					headerStream = new ByteArrayInputStream(COMPRESSED_HEADER);
					gzipStream = new GZIPOutputStream(baos);
					outStream = new BufferedOutputStream(gzipStream);
				} else {
					headerStream = new ByteArrayInputStream(UNCOMPRESSED_HEADER);
					if (binaryAttachment) {
						outStream = new VarLenByteBufferOutputStream();
					} else {
						outStream = new BufferedOutputStream(baos);
					}
				}
				MetricsService.startCollectingMetric(reqEnv, "generateRSAPIXML");
				try {
					// The marker goes first in both branches; on the compressed path the "xml"
					// marker is itself inside the gzip data.
					if (binaryAttachment) {
						outStream.write(BIN_STREAM_TYPE);
						// The serializer fills the given stream and returns the full byte array
						// used as the body, so baos stays unused on this path.
						byte[] resultBytes = XQEBinaryNodeSerializer
								.buildPartialDataset(
										(VarLenByteBufferOutputStream) outStream, 
										partialDataset, datasetId, chunkInfoMap);
						resultStream = new ByteArrayInputStream(resultBytes);
						XQEDebugLog.out.println("PartialDataset was created in binary format.");
					} else {
						outStream.write(XML_STREAM_TYPE);
							XQENodeSerializer serializer = new XQENodeSerializer();
						serializer.generateGetPartialDatasetResponse(
								outStream, partialDataset, datasetId,
								chunkInfoMap);
						// Buffered and gzip bytes (with the gzip trailer) are all written to
						// baos before it is read; closing outStream here would release baos.
						outStream.flush();
						if (gzipStream != null) {
							// Writes the gzip trailer into baos without closing it; skipping this
							// would leave a truncated gzip body.
							gzipStream.finish();
						}
						resultStream = new ByteArrayInputStream(baos.getBuf());
						XQEDebugLog.out.println("PartialDataset was created in XML format.");
					}

				} finally {
					// Make sure the Stream gets closed.
					outStream.close();
				}
				// Only reached on success; the handlers below record "failed" instead of ending
				// the metric.
				MetricsService.endCollectingMetric(reqEnv, "generateRSAPIXML");
			} catch (DataSourceException dse) {
				MetricsService.collectMetricInfo(reqEnv, "generateRSAPIXML",
						"failed");
				// Data source errors propagate to the caller, whereas I/O errors become a SOAP
				// fault response below.
				throw dse;
			} catch (IOException e) {
				MetricsService.collectMetricInfo(reqEnv, "generateRSAPIXML",
						"failed");
				return new SOAPFaultResponseAdapter(new XQEFault(
						new XQERuntimeException(
								XQEMessageKeys.GEN_UnexpectedException, e)),
						false);
			}
			List<SequenceInputStream> attachmentList = null;
			if (resultStream == null) {
				attachmentList = Collections.emptyList();
			} else {
				attachmentList = new ArrayList<SequenceInputStream>(1);
				// Yields the header bytes and then the body as one attachment stream.
				SequenceInputStream sequenceStream = new SequenceInputStream(headerStream,
						resultStream);
				attachmentList.add(sequenceStream);
			}
			BIBusEnvelope response = new BIBusEnvelope();
			// Profiling is logged against the master dataset behind the partial dataset that was
			// served.
			IteratorProfilingManager.getInstance().logProfiling(
					partialDataset.getMasterDataset(),
					reqEnv.getExecutionEnvironment());
			return new SimpleResponseAdapter(response, attachmentList);
		} finally {
			IteratorProfilingManager.getInstance().unregisterProfiler();
		}
	}

	@Override
	public void init() {
		XQEConfiguration config = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);
		// Both default to false, giving uncompressed XML when neither property is set.
		compressAttachment = config.getBooleanProperty(
				"general.compressPartialDataset", false);
		binaryAttachment = config.getBooleanProperty(
				"general.binaryPartialDataset", false);
	}

	@Override
	public String getOperationName() {
		return GET_PARTIAL_DATASET_ELEMENT_NAME;
	}

	@Override
	public boolean hasCompressedAttachment() {
		return compressAttachment;
	}

}
