/*
 * Handles a getPartialDataset request. It takes the request element out of the envelope and first
 * releases any partial datasets listed under releaseDataset. If a masterDataset element is
 * present, it builds a new partial dataset, either from a detail query or by running the request
 * document, and stores it; otherwise it looks up an existing one by id and may release it when
 * close is "true". Chunk bounds for each edge and for the cells go into a map that the serializers
 * use. Unless the client is RSVP4J or the dataset was closed, the result is written as binary,
 * plain XML or gzipped XML, as chosen by settings that init reads, and sent back as one attachment
 * that starts with MIME-style headers.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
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
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.io.ByteBufferOutputStream;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqebifw.bibushandler.binaryprotocol.VarLenByteBufferOutputStream;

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
import com.norbevia.xqe.bibushandler.XQENodeSerializer;

/**
 * Implementation of {@link RequestAdapter} for the getPartialDataset request.
 * It builds or looks up a partial dataset and returns it as an XML, gzipped
 * XML or binary attachment.
 */
public class GetPartialDatasetRequestAdapter extends RequestAdapter
{
  private static final String GET_PARTIAL_DATASET_ELEMENT_NAME = "getPartialDataset";

  private static final String MASTER_DATASET_ID = "masterDatasetId";

  /**
   * Goes in front of gzipped XML bytes; the empty line (CRLF CRLF) ends the headers, so the data
   * follows at once.
   */
  private static final byte[] COMPRESSED_HEADER = 
    ("Content-Type: text/xml; charset=utf-8\r\nContent-Encoding: gzip\r\n\r\n"
      ).getBytes();

  /**
   * Goes in front of plain XML or binary bytes; it has no Content-Encoding line because that data
   * is not compressed.
   */
  private static final byte[] UNCOMPRESSED_HEADER = 
    ("Content-Type: text/xml; charset=utf-8\r\n\r\n").getBytes();

  /**
   * Also serves as the map key for the cells chunk info, so an edge named "cells" is replaced by
   * the cells element's entry.
   */
  static final String CELLS = "cells";

  /**
   * Set by init and reported by hasCompressedAttachment; when true, the XML output is piped
   * through a GZIP stream.
   */
  private boolean m_compressAttachment = false;

  /**
   * {@inheritDoc}
   */
  public void init()
  {
    XQEConfiguration config =
      XQEConfigurationManager.getInstance().getConfiguration(
          ServiceEnumeration.XQE);
    m_compressAttachment =
      config.getBooleanProperty("general.compressPartialDataset", false);
    // Compression takes priority: when it is on, binary output is forced off, so the binary
    // protocol is used only when compression is off and binaryPartialDataset is on (it defaults to
    // true).
    if (m_compressAttachment)
    {
      binaryAttachment = false;
    }
    else
    {
      binaryAttachment =
        config.getBooleanProperty("general.binaryPartialDataset", true);
    }
  }

  public static final String VALUE = "value";

  private final static XQELogger infoLogger =
    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "RSAPI", LogLevel.INFO);

  private final static XQELogger warnLogger =
    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "RSAPI", LogLevel.WARN);

  private static final String PARTIAL_DATASET_WAS_CREATED_IN_XML_FORMAT =
    "PartialDataset was created in "
      + "XML format.";

  public static final String VALUE_TRUE = "true";

  /**
   * Chunk window for one edge or for the cells, parsed from the element's attributes; both fields
   * stay 0 when their attribute is missing.
   */
  public static class EdgeChunkInfo
  {
    String name;

    public int chunkStart = 0;

    public int getChunkStart()
    {
      return chunkStart;
    }

    public static final int FROM_TOP = -4;

    public static final int RELATIVE_TO_LAST = -5;

    public int chunkSize = 0;

    public int getChunkSize()
    {
      return chunkSize;
    }

    @Override
    public String toString()
    {
      StringBuilder bldr = new StringBuilder();
      bldr.append("Edge ");
      bldr.append(name);
      bldr.append(": chunk start -> ");
      bldr.append(chunkStart);
      bldr.append(", chunk size -> ");
      bldr.append(chunkSize);

      return bldr.toString();
    }
  }

  // pull relevant attribute values
  private EdgeChunkInfo getChunkInfoFromElement(Element anElement)
  {
    // For example, chunkstart="10" chunksize="50" gives start 10 and size 50; a value that is not
    // numeric makes Integer.parseInt throw NumberFormatException.
    String sChunkSize = anElement.attributeValue("chunksize");
    String sChunkStart = anElement.attributeValue("chunkstart");

    EdgeChunkInfo info = new EdgeChunkInfo();

    info.name = anElement.attributeValue("name");
    if (sChunkStart != null)
    {
      info.chunkStart = Integer.parseInt(sChunkStart);
    }
    if (sChunkSize != null)
    {
      info.chunkSize = Integer.parseInt(sChunkSize);
    }

    return info;
  }

  /**
   * Builds a map keyed by each edge's name attribute, so a later edge with the same name replaces
   * an earlier one; the cells element, if present, is added last under the key "cells".
   */
  private Map<String, EdgeChunkInfo> getEdgeChunkInfo(
    Element masterDatasetElement)
  {
    Map<String, EdgeChunkInfo> result = new HashMap<String, EdgeChunkInfo>();

    List<Element> edges = masterDatasetElement.elements("edge");

    int count = 0;
    for (Iterator<Element> iter = edges.iterator(); iter.hasNext();)
    {
      Element edgeElem = iter.next();
      EdgeChunkInfo info = getChunkInfoFromElement(edgeElem);

      // put results in map
      result.put(info.name, info);
      if (infoLogger.isOn())
      {
        infoLogger.log(info.toString());
      }

      ++count;
    }
    //Lets add the cells
    Element cellsElem = masterDatasetElement.element(GetPartialDatasetRequestAdapter.CELLS);
    if (cellsElem != null)
    {
      EdgeChunkInfo info = getChunkInfoFromElement(cellsElem);
      // put results in map
      result.put(GetPartialDatasetRequestAdapter.CELLS, info);
      if (infoLogger.isOn())
      {
        infoLogger.log(info.toString());
      }
    }

    return result;
  }

  /**
   * @see RequestAdapter#executeRequest(RequestEnvironment)
   */
  public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
    throws XQEException
  {
    // Declared outside the try so that both branches can set it from a masterDatasetId attribute
    // before it is passed to the serializers.
    String datasetID = null;

    try
    {
      //Catch all the request specific trace information
      XQETrace executionTrace = new XQETrace();
      QueryEngineLoggingUtils.addExecutionTraceLevels(executionTrace, reqEnv);
      // The profiler registered here is unregistered in the outer finally, so every return or
      // exception path removes it.
      IteratorProfilingManager.getInstance().registerProfiler(executionTrace);
      
      RSAPIPartialDataset rsapiDataset = null;
      InputStream dataStream = null;
      InputStream headers = null;

      MetricsService.collectMetricInfo(reqEnv, "requestType",
          "getPartialDataset");

      BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
      Element v5RootElement =
        requestEnvelope.getBody().element(GET_PARTIAL_DATASET_ELEMENT_NAME);
      // Detached so it can become the root of the new request document; dom4j does not let an
      // element that still has a parent be added to another document.
      v5RootElement.detach();

      // Detach "releaseDataset" so it is handled separately and is not part
      // of the request document built below
      Element releaseDatasetElement =
        v5RootElement.element("releaseDataset");

      if (releaseDatasetElement != null)
      {
        releaseDatasetElement.detach();
        List<Element> partialDatasetIDs =
          releaseDatasetElement
            .elements("partialDataset");

        // Only partialDataset ids are released, and this happens before any new dataset is built
        // or looked up; the other two lists are passed empty.
        ReleaseDatasetRequestAdapter.releaseDataset(reqEnv, Collections
            .<Element> emptyList(), partialDatasetIDs, Collections
            .<Element> emptyList());
      }

      Document requestDocument = DocumentHelper.createDocument(v5RootElement);

      try
      {
        Element masterDatasetElement =
            v5RootElement.element("masterDataset");
        // Becomes true only in the lookup branch when close="true"; in that case nothing is
        // serialized and the reply has no attachment.
        boolean bClose = false;
        // Sets the cached multi-request context before any query engine work below.
        QueryEngine.getInstance().setCachedMultiRequestContext(reqEnv);

        // Read from the root element first; in the build branch the masterDataset element is
        // checked as a fallback. The value later decides whether the binary protocol can be used.
        String littleEndian = v5RootElement.attributeValue("littleEndian");
         Map<String, EdgeChunkInfo> chunkInfo = null;
        if (masterDatasetElement != null)
        {
          datasetID = masterDatasetElement.attributeValue(MASTER_DATASET_ID);
          if (littleEndian == null)
          { // try again in the other spot
            littleEndian = masterDatasetElement.attributeValue("littleEndian");
          }
          
          // With a detail query, the partial dataset comes from the existing detail dataset.
          // Otherwise the whole request document is passed, with the reExecute value compared
          // case-sensitively to "true", so "TRUE" counts as false.
          Element detailQuery = v5RootElement.element("detailQuery");
          if (detailQuery != null)
          {
            // Fetch the dataset from the existing detail query
            RSAPIDataset detailDataset =
              ExecuteDetailQueryRequestAdapter.getDetailDataset(reqEnv, detailQuery,
                  datasetID);

            // Create the new partial dataset
            rsapiDataset =
                QueryEngine.getInstance()
                    .getPartialDataset(masterDatasetElement, detailDataset,
                        reqEnv.getExecutionEnvironment(), true);
          }
          else
          {
            Element reExecute = v5RootElement.element("reExecute");
            String val = reExecute.attributeValue(VALUE);
            rsapiDataset =
                QueryEngine.getInstance()
                    .getPartialDataset(requestDocument,
                        reqEnv.getExecutionEnvironment(), val.equals("true"));
          }
          // Stored so that later requests can find it through getPartialDatasetByID.
          QueryEngine.getInstance().storePartialDataset(rsapiDataset);

          chunkInfo = getEdgeChunkInfo(masterDatasetElement);
        }
        else
        {
          // Lookup branch: the id attribute is required, and a missing id or an unknown dataset
          // ends the request with an XQEException.
          Element partialDataset = v5RootElement.element("partialDataset");
          String partialDatasetID = partialDataset.attributeValue("id");
          if (partialDatasetID == null)
          {
            throw new XQEException(
              XQEMessageKeys.EXE_MissingPartialDatasetId);
          }
          rsapiDataset =
            QueryEngine.getInstance().getPartialDatasetByID(
                partialDatasetID);
          if (rsapiDataset == null)
          {
            throw new XQEException(
                XQEMessageKeys.EXE_MissingPartialDataset);
          }
          RSAPIDataset masterDS = rsapiDataset.getMasterDataset();
          if (masterDS != null)
          {
            ZipiBridge.setZipiContextAndObjPath(masterDS.getName());
          }
          String close = partialDataset.attributeValue("close");
          bClose = VALUE_TRUE.equals(close);
          // Because of short-circuit evaluation, pause() is called only when closing, and the
          // dataset is released only when pause() returns true.
          if (bClose && rsapiDataset.pause())
          {
            QueryEngine.getInstance().releasePartialDataset(partialDatasetID);
          }

          // In this branch the id sent back comes from the partialDataset element's own
          // masterDatasetId attribute, not from the stored dataset.
          datasetID =
            partialDataset.attributeValue(MASTER_DATASET_ID);
          chunkInfo = getEdgeChunkInfo(partialDataset);
        }

        // Holds the output for the XML and gzip paths; in the binary path the bytes come from the
        // VarLenByteBufferOutputStream by way of buildPartialDataset, so this buffer stays unused.
        ByteBufferOutputStream mbbos = new ByteBufferOutputStream();
        OutputStream os;
        GZIPOutputStream gzos = null;
        // RSVP4J does not need to encode the results.
        if (!reqEnv.getRSVP4J() && !bClose)
        {
          boolean binOutputStream;
          if (m_compressAttachment)
          {
            binOutputStream = false;
            headers = new ByteArrayInputStream(COMPRESSED_HEADER);
            // The GZIP stream sits under the buffer; it is finished before the buffer is read.
            gzos = new GZIPOutputStream(mbbos);
            // The chain is BufferedOutputStream, then GZIPOutputStream, then mbbos, so the
            // stream-type marker written below is compressed along with the XML.
            os = new BufferedOutputStream(gzos);
          }
          else
          {
            headers = new ByteArrayInputStream(UNCOMPRESSED_HEADER);

            // do not use the binary protocol if reported endiannesses don't
            // match
            boolean endiannessMismatch =
              VarLenByteBufferOutputStream
                .endiannessMismatch(littleEndian);

            if (binaryAttachment && !endiannessMismatch)
            {
              os = new VarLenByteBufferOutputStream();
              binOutputStream = true;
            }
            else
            {
              os = new BufferedOutputStream(mbbos);
              binOutputStream = false;
            }
          }

          try
          {
            MetricsService.startCollectingMetric(reqEnv,
                "generateRSAPIXML");
            if (binOutputStream)
            {
              // The leading stream-type marker tells the reader whether binary or XML data
              // follows.
              os.write(BIN_STREAM_TYPE);
              
              byte[] ba = XQEBinaryNodeSerializer.buildPartialDataset(
                (VarLenByteBufferOutputStream) os, rsapiDataset, datasetID, chunkInfo);
              dataStream = new ByteArrayInputStream(ba);
              XQEDebugLog.out.println("PartialDataset was created in binary format.");
               
             
            }
            else
            {
              os.write(XML_STREAM_TYPE);
              
              XQENodeSerializer serializer = new XQENodeSerializer();
              serializer.generateGetPartialDatasetResponse(os,
                  rsapiDataset, datasetID, chunkInfo);
              // Buffered and gzip bytes (with the gzip trailer) are all written to the buffer
              // before it is read; closing os here would release the buffer.
              os.flush();
              if (gzos != null)
              {
                gzos.finish();
              }
              dataStream = new ByteArrayInputStream(mbbos.getBuf());
              XQEDebugLog.out.println(PARTIAL_DATASET_WAS_CREATED_IN_XML_FORMAT);
              if (warnLogger.isOn())
              {
                warnLogger.log(PARTIAL_DATASET_WAS_CREATED_IN_XML_FORMAT);
              }
            }
            // Reached only on success; failures are recorded as "failed" by the catch blocks.
            MetricsService.endCollectingMetric(reqEnv,
                "generateRSAPIXML");
          }
          finally
          {
            os.close();
            // In the XML paths, closing os also closes mbbos through the stream chain; in the
            // binary path mbbos is not under os, so it is closed on its own.
            if (binOutputStream)
            {
              mbbos.close();
            }
          }
        }
      }
      catch (DataSourceException dse)
      {
        MetricsService.collectMetricInfo(reqEnv, "generateRSAPIXML",
            "failed");

        throw dse;
      }
      catch (IOException e)
      {
        MetricsService.collectMetricInfo(reqEnv, "generateRSAPIXML",
            "failed");

        return new SOAPFaultResponseAdapter(new XQEFault(
            new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e)),
            false);
      }

      List<SequenceInputStream> attachments;
      // With no serialized data the list is empty; otherwise it holds one stream that yields the
      // header bytes followed by the data.
      if (dataStream == null)
      {
        attachments = Collections.emptyList();
      }
      else
      {
        attachments = new ArrayList<SequenceInputStream>(1);
        SequenceInputStream sAttachment =
          new SequenceInputStream(headers, dataStream);
        attachments.add(sAttachment);
      }

      BIBusEnvelope replyEnvelope = new BIBusEnvelope();

      IteratorProfilingManager.getInstance().logProfiling(
          rsapiDataset.getMasterDataset(), reqEnv.getExecutionEnvironment());

      // RSVP4J clients receive the dataset object and the environment directly instead of encoded
      // bytes.
      if (reqEnv.getRSVP4J())
      {
        List<Object> responseList = new ArrayList<Object>();
        responseList.add(rsapiDataset);
        responseList.add(reqEnv);

        return new RSVP4JResponseAdapter(replyEnvelope, responseList);
      }
      else
      {
        return new SimpleResponseAdapter(replyEnvelope, attachments);
      }
    }
    finally
    {
      IteratorProfilingManager.getInstance().unregisterProfiler();
    }
  }

  /**
   * @see RequestAdapter#getOperationName()
   */
  public String getOperationName()
  {
    // The same name is used to find the request element in the envelope body.
    return GET_PARTIAL_DATASET_ELEMENT_NAME;
  }

  /**
   * @see RequestAdapter#hasCompressedAttachment()
   */
  public boolean hasCompressedAttachment()
  {
    // Reflects the value init set, which matches whether the attachment was gzipped.
    return m_compressAttachment;
  }
}
