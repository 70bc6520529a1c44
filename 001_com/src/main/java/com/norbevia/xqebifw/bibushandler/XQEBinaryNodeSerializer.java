/*
 * Serializes query results and their metadata into a binary tagged stream, where an integer tag
 * such as EDGE_TAG, ROW_TAG or COLUMN_TAG announces each element and BREAKER_TAG closes nested
 * blocks. generateBinaryExecuteResponse writes the master dataset descriptions (dataset, edge,
 * rowset and column info plus master-detail links), optional plan IDs and an XML message block.
 * buildPartialDataset writes one chunk of rows for each requested edge and for the cell iterator.
 * Row data flows through buildRow, buildColumn and buildValue, and a StringDictionary sends each
 * repeated string once and afterwards only its id. Decimal precision and scale are squeezed into
 * the RSVP limits held in the constants, and a configuration flag read at class load decides
 * whether null columns in list reports are written.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.ExactNumericValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPICell;
import com.norbevia.xqe.rsapi.RSAPICellIterator;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIValue;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.util.Queue;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqebifw.bibushandler.binaryprotocol.IVarLenByteBufferOutputStream;
import com.norbevia.xqebifw.bibushandler.binaryprotocol.VarLenByteBufferOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import com.norbevia.xqe.bibushandler.XQENodeSerializer;

/**
 * Holds only static methods and constants, so the only shared state is the configuration flag; the
 * StringDictionary is passed down each call chain.
 */
public class XQEBinaryNodeSerializer {

    /**
     * Tag integers written in front of each protocol element so a reader can tell which element
     * follows; changing a value changes the wire format.
     */
    private static final int EDGE_TAG = 1;
    private static final int ROW_TAG = 2;
    private static final int COLUMN_TAG = 3;
    private static final int VALUE_TAG = 4;
    private static final int FORMAT_TAG = 5;
    private static final int FORMATID_TAG = 6;
    private static final int MODELID_TAG = 7;
    private static final int CURRENCYCODE_TAG = 8;
    private static final int UNITOFMEASURE_TAG = 9;
    private static final int COLUMN_INFO_TAG = 10;
    private static final int BREAKER_TAG = 11;
    private static final int MASTERDATASET_TAG = 12;
    private static final int DATASETINFO_TAG = 13;
    private static final int ROWSETINFO_TAG = 14;
    private static final int CHILDROWSET_TAG = 15;
    private static final int PARENTROWSET_TAG = 16;
    private static final int NEXTROWSET_TAG = 17;
    private static final int HEADERROWSET_TAG = 18;
    private static final int FOOTERROWSET_TAG = 19;
    private static final int MEASUREROWSET_TAG = 20;
    private static final int TIMEROWSET_TAG = 21;
    private static final int QUERY_TAG = 22;
    private static final int DETAILQUERY_TAG = 23;
    private static final int LINK_TAG = 24;
    private static final int PARAMETERS_TAG = 25;
    /**
     * Upper bound sent for non-decimal precision; larger column or value precisions are clamped to
     * it.
     */
    private static final int RSVP_MAX_STRING_PRECISION = 32767;
    /**
     * Exact numeric columns wider than RSVP_MAX_DECIMAL_PRECISION are announced with this length
     * and that precision. RSVP_MIN_DECIMAL_SCALE is the lowest scale a decimal value may keep
     * before buildValue raises an overflow error.
     */
    private static final int RSVP_MAX_DECIMAL_LENGTH = 39;
    private static final int RSVP_MAX_DECIMAL_PRECISION = 77;
    private static final int RSVP_MIN_DECIMAL_SCALE = -255;
    /**
     * CELLS is the key in edgeChunkInfoMap that selects the cell iterator chunk, and CELLITERATOR
     * is the name written for that pseudo-edge.
     */
    private static final String CELLS = "cells";
    private static final String CELLITERATOR = "c_it";

    /**
     * Separators used when prefixing unique-name strings with the module alias in buildValue.
     */
    private static final String STR_DOT_OPEN_BRACKET = ".[";
    private static final String STR_DOT = ".";
    
    /**
     * When true, null values in list reports are still written if their format text contains
     * whenMissing; otherwise list reports drop null columns entirely.
     */
    private static boolean formatMissingValuesInListReports = true;
    static {
        // Read once when the class loads; the property defaults to true when it is not configured.
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        formatMissingValuesInListReports = config.getBooleanProperty("queryPlanning.formatMissingValuesInListReports[@enabled]", true);
    }
    
	/**
	 * Writes one chunk of a partial dataset into out and returns the array backing out's buffer.
	 * Layout: partial dataset id, master dataset id, an EDGE_TAG header for every edge named in
	 * edgeChunkInfoMap (plus one for the cell iterator under CELLS), then the rows of each such
	 * edge, then a COLUMN_INFO_TAG, edge index and end flag per chunked edge. Edges absent from
	 * the map produce no bytes.
	 */
	public static byte[] buildPartialDataset(VarLenByteBufferOutputStream out,
			RSAPIPartialDataset partialDataset, String masterDatasetId, Map<String, GetPartialDatasetRequestAdapter.EdgeChunkInfo> edgeChunkInfoMap)
			throws IOException {
		// Enters the ROLAP query context for the current execution environment; the finally block
		// exits it even if serialization throws, keeping the enter and exit calls paired.
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment());
		// Starts false so that, if an exception occurs before setCurrentCubeName runs, the finally
		// block passes false and removes nothing.
		boolean needToRemoveCubeName = false;
		try {
			// Store frequently used string values
			XQEBinaryNodeSerializer.StringDictionary stringDictionary = new XQEBinaryNodeSerializer.StringDictionary();
			out.putString(partialDataset.getUniqueID());
			out.putString(masterDatasetId);

			RSAPIDataset masterDataset = partialDataset.getMasterDataset();
			RSAPIEdge edges[] = masterDataset.getEdges();
			String edgeName = null;
			GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo = null;

			// Remembers whether this call set the cube name, so that only then does the finally
			// block remove it.
			needToRemoveCubeName = ROLAPContext.setCurrentCubeName(masterDataset.getPlanningEnvironment());
			
			// Header pass: the index and name of each chunked edge are written before any row so
			// the reader learns up front which edges this chunk carries.
			for (int i = 0; i < edges.length; i++) {
				partialDataset.edgeIterator(i);
				edgeName = edges[i].getName();
				chunkInfo = edgeChunkInfoMap.get(edgeName);
				if (chunkInfo != null) {
					out.putInt(EDGE_TAG);
					out.putInt(i);
					out.putString(edgeName);
				}
			}

			// we process the cellIterator as if it were another edge. 
			if (partialDataset.cellIterator() != null) {
				// The cell iterator is indexed as edges.length, one past the last real edge, and
				// the same index is used for its rows and its end flag below.
				chunkInfo = edgeChunkInfoMap.get(CELLS);
				if (chunkInfo != null) {
					out.putInt(EDGE_TAG);
					out.putInt(edges.length);     // cell iterator edge is always last
					out.putString(CELLITERATOR);
				}
			}

			// serialize the rows in each edge.
			int numRows = 0;
			RSAPIValue aRow = null;
			RSAPIEdgeIterator edgeIterator = null;
			RSAPICellIterator cellIterator = null;
			// Maps an edge index to true when its iterator has no rows left after this chunk; only
			// chunked edges get an entry, so only they get a trailing end flag.
			HashMap<Integer, Boolean> edgeEndingFlags = new HashMap<Integer, Boolean>();

			for (int i = 0; i < edges.length; i++) {
				edgeIterator = partialDataset.edgeIterator(i);
				edgeName = edges[i].getName();
				chunkInfo = edgeChunkInfoMap.get(edgeName);
				if (chunkInfo != null) {
					// serializeEdge leaves the iterator positioned after the rows it wrote, so the
					// hasNext test right after it tells whether this chunk reached the end of the
					// edge.
					serializeEdge(out, i, edgeIterator, chunkInfo, edges[i], stringDictionary);
					if (edgeIterator.hasNext()) {
						edgeEndingFlags.put(i, false);
					} else {				
						edgeEndingFlags.put(i, true);
					}
				}
			}

			cellIterator = partialDataset.cellIterator();
			if (cellIterator != null) {
				chunkInfo = edgeChunkInfoMap.get(CELLS);
				if (chunkInfo != null) {
					// Writes cells as rows of the pseudo-edge and stops after chunkSize cells. A
					// chunk size of 0 or less never equals the counter, which is at least 1 when
					// compared, so all remaining cells are written.
					while (cellIterator.hasNext()) {
						aRow = cellIterator.next();
						buildRow(out, edges.length, aRow, true, false, stringDictionary); // cell iterator edge is always last
						numRows++;
						if (numRows == chunkInfo.getChunkSize()) break;
					}
					if (cellIterator.hasNext()) {
						edgeEndingFlags.put(edges.length, false); // cell iterator edge is always last
					} else {
						edgeEndingFlags.put(edges.length, true);  // cell iterator edge is always last
					}
				}
			}

			// One end-of-data record per chunked edge; the order follows the HashMap's key
			// iteration, and the edge index written with each flag identifies which edge it
			// belongs to.
			for (int i : edgeEndingFlags.keySet()) {
				out.putInt(COLUMN_INFO_TAG);
				out.putInt(i);
				out.putBoolean(edgeEndingFlags.get(i));
			}
		} finally {
			// Teardown runs in reverse order of setup: the cube name is removed before the query
			// context is left.
			ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
			ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());   
		}

		// The result comes from out's own buffer, so the caller-supplied stream determines what
		// the array holds besides this chunk.
		return out.getByteBuffer().array();
	}
	
    /**
     * Writes one MASTERDATASET_TAG block per dataset: unique id, name, optimize-for-all-rows flag,
     * the dataset info block, then its master-detail section; a final BREAKER_TAG ends the list.
     * Each element must be an RSAPIDataset whose parent is a PlannedV5QuerySet, since both casts
     * are unchecked.
     */
    private static void serializeMasterDatasets(IVarLenByteBufferOutputStream outStream,IXQEQueryNode[] datasets) throws IOException {
        RSAPIDataset dataset = null;

        for (int i = 0; i < datasets.length; i++){
            dataset = (RSAPIDataset) datasets[i];
            outStream.putInt(MASTERDATASET_TAG);
            outStream.putString(dataset.getUniqueID());
            outStream.putString( dataset.getName() );
            if (dataset.getOptimizeForAllRows()) {
                outStream.putBoolean(true);
            }
            else {
                outStream.putBoolean(false);
            }
            serializeDataSetInfo(outStream, dataset);
			PlannedV5QuerySet querySet = (PlannedV5QuerySet) dataset.getParent();
			MasterDetailProvider mdProvider;
			mdProvider = querySet.getMasterDetailProvider();
			List<MasterDetailLink> mdLinks;
			mdLinks = mdProvider.getMasterDetailLinks(dataset.getName());
			// The master-detail section starts with a count: serializeDetailQueries writes the
			// number of detail queries first and a BREAKER_TAG follows its entries, while a
			// dataset without links writes just 0 in that count position.
			if (!mdLinks.isEmpty())
			{
				serializeDetailQueries(outStream, querySet, mdLinks);
				outStream.putInt(BREAKER_TAG);
			}
			else
			{
				outStream.putInt(0);	
			}
        }
        // Closes the list of master datasets; a reader stops at this tag instead of at another
        // MASTERDATASET_TAG.
        outStream.putInt(BREAKER_TAG);
    }
    
    /**
     * Groups the links by detail query and, for each group, writes DETAILQUERY_TAG, the detail
     * dataset's unique id, the first link's three attributes, one LINK_TAG record per link, and a
     * PARAMETERS_TAG carrying an XML parameters element built from the same links. The count
     * written first is the size of the grouping map.
     */
    public static void serializeDetailQueries(IVarLenByteBufferOutputStream outStream,PlannedV5QuerySet querySet, List<MasterDetailLink> mdLinks) throws IOException{
    	
    	// detail query names are keys and MasterDetailLinks are values
		Map<String, List<MasterDetailLink>> detailQRDsMDLMap = GetDetailQueriesRequestAdapter.arrangeMDLinksByDetailQueries(mdLinks);
    	// mdlinks outgoing
		outStream.putInt(detailQRDsMDLMap.size());
		// Request parameters may be null; then every link gets a newly created parameter below.
		Parameters parameters = querySet.getRequestParameters();
		for(Map.Entry<String, List<MasterDetailLink>> entry:detailQRDsMDLMap.entrySet())	{
			List<MasterDetailLink> links  = entry.getValue();
			if (links.size() == 0)
				continue;
			outStream.putInt(DETAILQUERY_TAG);
			//get the string rep of the detail query name
			String datasetName = entry.getKey();
			// Resolves the detail query name to its dataset in this query set; its unique id is
			// written and its ref query name scopes the parameter lookup.
			RSAPIDataset detailRSAPIDataset = GetDetailQueriesRequestAdapter.findDatasetByName(querySet, datasetName);
			//write the xqeid of the detail dataset
			outStream.putString(detailRSAPIDataset.getUniqueID());
			
			//only the attributes of the first link are written
			addMDLinkAttributes(outStream,links.get(0));

			Element parametersElem = Parameters.createParametersElement();

			for(MasterDetailLink mdLink:links){
				outStream.putInt(LINK_TAG);
				//Writes the uniqueId for the join
				String linkName = mdLink.getName();
				outStream.putString(linkName);
				
				// Parameter links use their parameter name and other links use the link name, so
				// for a non-parameter link the link name is written twice. The trimmed name is
				// both written and used for lookup.
				String parameterName = mdLink.getParameterName();
				if (!mdLink.isParameterLink()) parameterName = mdLink.getName();
				parameterName = parameterName.trim();
				//writes the detail query item unique reference - parameter name for this link
				outStream.putString(parameterName);
				//writes the master reference - parameter value
				String refDataItem = mdLink.getMasterRefDataItem();

				// The master-side reference combines the master QRD name and the referenced data
				// item through UniqueNameGenerator, and the parameter element below is created
				// with this same name.
				String refParameterName = UniqueNameGenerator.createUniqueName(mdLink.getMasterQrdName(), refDataItem);
				outStream.putString(refParameterName);

				Parameter parameter = null;
				String queryName = detailRSAPIDataset.getRefQueryName();
				// Lookup first qualifies the name with the detail dataset's ref query name, then
				// falls back to the unqualified name.
				if (parameters != null)
					parameter = parameters.getParameter(parameterName, queryName);

				// Since we didn't find a parameter, look for the parameter reference with no qualifying name.
				if (parameter == null && parameters != null) {
					parameter = parameters.getParameter(parameterName);
				}

				// 	Create a parameter if necessary.
				if (parameter == null || !parameter.isMasterDetailLinkParameter()) {
				    parameter = new Parameter(parameterName, queryName);
				    parameter.setMasterDetailLinkParameter(true);
				}

				// Each link contributes one parameter item that points at the master reference
				// name.
				Element paramItem = parameter.createParameterElement(refParameterName);
				parametersElem.add(paramItem);
			}
			
			// updates the <parameters> element count attribute appropriately.
			Parameters.setParametersArraySize(parametersElem,links.size());
			
			// write the parameters element as an XML string
			StringWriter stringWriter = new StringWriter();
			// dom4j's Element.write renders the element as XML text into the writer, and that text
			// is sent as a single string after PARAMETERS_TAG.
			parametersElem.write(stringWriter);
			outStream.putInt(PARAMETERS_TAG);
			outStream.putString(stringWriter.toString());		
		}	
    }
    
    /**
     * Writes exactly three strings: detail query name, original detail query name (an empty string
     * when absent, so the reader always gets three fields) and detail QRD name.
     */
    private static void addMDLinkAttributes(IVarLenByteBufferOutputStream outStream,MasterDetailLink mdLink){
    	outStream.putString(mdLink.getDetailQueryName());
    	if(mdLink.getDetailQueryNameOrig() != null){
    		outStream.putString(mdLink.getDetailQueryNameOrig());
    	}else{
    		outStream.putString("");
    	}
    	outStream.putString(mdLink.getDetailQrdName());
    }

    /**
     * Writes DATASETINFO_TAG, edge count, id, name and reference query name, then one EDGE_TAG
     * block per edge, an optional cell rowset block and a closing BREAKER_TAG. Whether a cell
     * rowset follows shows in the next tag: ROWSETINFO_TAG when present, BREAKER_TAG otherwise.
     */
    private static void serializeDataSetInfo( IVarLenByteBufferOutputStream outStream, RSAPIDataset rsapiDataSet ) throws IOException {
        outStream.putInt(DATASETINFO_TAG);
        RSAPIEdge[] edges = rsapiDataSet.getEdges();
        int numEdges = edges.length;
        outStream.putInt( numEdges );
        outStream.putString( rsapiDataSet.getUniqueID() );
        outStream.putString( rsapiDataSet.getName() );
        // Prefers the original reference query name and falls back to the current one only when
        // the original is null.
        String originalRefQueryName = rsapiDataSet.getOriginalRefQueryName();
        if (originalRefQueryName != null) {
            outStream.putString( originalRefQueryName );
        } else {
            outStream.putString( rsapiDataSet.getRefQueryName() );
        }
        for(int i=0; i<numEdges; i++) {
            serializeEdgeInfo(outStream, edges[i]);
        }

        RSAPIRowset cellRowSet = rsapiDataSet.getCellRowset();
        if( cellRowSet != null) {
            serializeCellRowsetInfo(outStream, cellRowSet);
        }
        outStream.putInt(BREAKER_TAG);
    }

    /**
     * Writes EDGE_TAG, coordinate count, rowset count and edge name, then a ROWSETINFO_TAG block
     * per rowset and BREAKER_TAG. The loop runs getNumRowsets times over the getRowsets array, so
     * that array must hold at least that many entries.
     */
    private static void serializeEdgeInfo(IVarLenByteBufferOutputStream outStream, RSAPIEdge anEdge) throws IOException {
        int numCoordinates = anEdge.getNumCoordinates(true);
        int numRowSets = anEdge.getNumRowsets();
        RSAPIEdgeRowset[] rowSets = anEdge.getRowsets();

        outStream.putInt(EDGE_TAG);
        outStream.putInt( numCoordinates );
        outStream.putInt( numRowSets );
        outStream.putString( anEdge.getName() );
        for(int i =0; i<numRowSets; i++) {
            serializeEdgeRowSetInfo(outStream, rowSets[i]);
        }
        outStream.putInt(BREAKER_TAG);
    }

    /**
     * Writes the rowset name, column count, row count and rowset id, then optional relation
     * records, each a tag followed by the related rowset's id, in the fixed order child, parent,
     * next sibling, header, footer. An absent relation writes nothing, so a reader recognises each
     * record by its tag.
     */
    private static void serializeEdgeRowSetInfo(IVarLenByteBufferOutputStream outStream, RSAPIEdgeRowset aRowSet) throws IOException {
        outStream.putInt(ROWSETINFO_TAG);
        outStream.putString( aRowSet.getName() );
        outStream.putInt( aRowSet.getNumColumns());
        outStream.putInt( aRowSet.getNumRows());
        outStream.putInt( aRowSet.getRowsetId());
        RSAPIEdgeRowset relativeRowset = aRowSet.getNestedRowset();
        if( relativeRowset != null) {
            outStream.putInt(CHILDROWSET_TAG);
            outStream.putInt(relativeRowset.getRowsetId());
        }
        relativeRowset = aRowSet.getParentRowset();
        if( relativeRowset != null) {
            outStream.putInt(PARENTROWSET_TAG);
            outStream.putInt(relativeRowset.getRowsetId());
        }

        relativeRowset = aRowSet.getSiblingRowset();
        if( relativeRowset != null) {
            outStream.putInt(NEXTROWSET_TAG);
            outStream.putInt(relativeRowset.getRowsetId());
        }

        relativeRowset = aRowSet.getHeaderRowset();
        if( relativeRowset != null) {
            outStream.putInt(HEADERROWSET_TAG);
            outStream.putInt(relativeRowset.getRowsetId());
        }

        relativeRowset = aRowSet.getFooterRowset();
        if( relativeRowset != null) {
            outStream.putInt(FOOTERROWSET_TAG);
            outStream.putInt(relativeRowset.getRowsetId());
        }

        // The measure and time markers exclude each other here: a rowset that reports both writes
        // only MEASUREROWSET_TAG.
        if( aRowSet.isMeasureRowset() ) {
            outStream.putInt(MEASUREROWSET_TAG);
        } else if( aRowSet.isTimeRowset()) {
            outStream.putInt(TIMEROWSET_TAG);
        }

        // A null column array writes no COLUMN_INFO_TAG records, leaving just the closing
        // BREAKER_TAG.
        RSAPIColumn[] columns = aRowSet.getColumns();
        if( columns != null) {
            for(int i = 0; i < columns.length; i++) {
                serializeColumnInfo( outStream, columns[i]);
            }
        }
        outStream.putInt(BREAKER_TAG);
    }

    /**
     * Writes COLUMN_INFO_TAG, CCL type code, name, nulls-allowed flag, length, precision and
     * scale, then usage, label, currency code, format, format id string and the canonical-property
     * flag. A column without a data type raises an XQERuntimeException after only the tag has been
     * written.
     */
    private static void serializeColumnInfo( IVarLenByteBufferOutputStream outStream, RSAPIColumn column) throws IOException {
        outStream.putInt(COLUMN_INFO_TAG);
        IDataType dataType = column.getDatatype();
        if (null == dataType) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "serializeColumnInfo requires dataType");
        }
        byte dType = dataType.getCCLTypeCode();
        outStream.putInt( dType );
        outStream.putString( column.getName() );
        outStream.putBoolean( column.getNullsOK() );
        // Exact numeric columns wider than RSVP_MAX_DECIMAL_PRECISION are announced with the fixed
        // RSVP length and precision and a reduced scale: the scale is multiplied by 77/precision
        // and kept at least 15, and scales of 15 or less pass unchanged. Example: precision 100
        // and scale 30 give 23.1, truncated to 23; precision 200 and scale 20 give 7.7, raised to
        // 15. buildValue applies the same rule, so column info and values agree.
        if( dataType.isExactNumeric() && column.getPrecision() > RSVP_MAX_DECIMAL_PRECISION) {
            // Adjust decimal column values to fit in the RSVP protocol
            int precision = column.getPrecision();
            int scale = column.getScale();
            if( scale > 15 ) {
                scale = (int) (scale * ((double)RSVP_MAX_DECIMAL_PRECISION / (double)precision));
                if( scale < 15 ) {
                    scale = 15;
                }
            }
            outStream.putInt( RSVP_MAX_DECIMAL_LENGTH );
            outStream.putInt( RSVP_MAX_DECIMAL_PRECISION );
            outStream.putInt( scale );
        } else {
            // No decimal adjustment necessary.
            outStream.putInt( column.getLength() );
            // The CCL default max precision for strings is 32767
            outStream.putInt( Math.min( column.getPrecision(), RSVP_MAX_STRING_PRECISION ) );
            outStream.putInt( column.getScale() );
        }
        outStream.putString( column.getUsage().toString() );
        outStream.putString( column.getLabel() );
        outStream.putString( column.getCurrencyCode() );
        outStream.putString( column.getFormat() );
        outStream.putString( column.getFormatIDString() );
        outStream.putBoolean( column.getIsCanonicalProperty());

    }

    /**
     * Writes the cell rowset with the same leading fields as an edge rowset but with no relation
     * records and no time marker; only the measure marker is optional.
     */
    private static void serializeCellRowsetInfo(IVarLenByteBufferOutputStream outStream, RSAPIRowset aRowSet) throws IOException {
        outStream.putInt(ROWSETINFO_TAG);
        outStream.putString(aRowSet.getName());
        outStream.putInt(aRowSet.getNumColumns());
        outStream.putInt(aRowSet.getNumRows());
        outStream.putInt(aRowSet.getRowsetId());

        if (aRowSet.isMeasureRowset())
        {
            outStream.putInt(MEASUREROWSET_TAG);
        }
            
        RSAPIColumn[] columns = aRowSet.getColumns();
       	for(int i = 0; i < columns.length; i++){
       		serializeColumnInfo( outStream, columns[i]);
       	}
       	outStream.putInt(BREAKER_TAG);
    }

    /**
     * Builds a full execute response in outStream: master dataset blocks, then plan IDs only when
     * appendPlanIDs is APPEND, then the response messages as UTF-8 XML, and returns the array
     * backing the stream's buffer. Subquery and nag messages are added to the environment before
     * generateMessageResponse runs, so they appear in that XML.
     */
    public static byte[] generateBinaryExecuteResponse(
    		VarLenByteBufferOutputStream outStream, 
			IXQEQueryNode[] datasets,
			RequestEnvironment environment, XQENodeSerializer.AppendPlanIDs appendPlanIDs,
			Element queryFeedback) throws IOException {
		// queryFeedback is not used in the binary case.
		serializeMasterDatasets(outStream, datasets);
		
		
		if (XQENodeSerializer.AppendPlanIDs.APPEND == appendPlanIDs) {
			appendPlanIDs(datasets, outStream);
		}
		
    	// add any messages to the environment output
    	XQENodeSerializer.addSubqueryAndNagMessagesToResponseFolder(environment, datasets);
    	// Generate messages returned from XQE
    	generateMessageResponse(outStream, environment);
    	
    	return outStream.getByteBuffer().array();
	}
    
    /**
     * Writes a QUERY_TAG record for each master dataset among all children of the first dataset's
     * parent, not just the datasets passed in, each followed by DETAILQUERY_TAG records for its
     * detail siblings, and ends with BREAKER_TAG. An empty datasets array yields only the
     * BREAKER_TAG.
     */
    private static void appendPlanIDs(IXQEQueryNode[] datasets, IVarLenByteBufferOutputStream outStream) throws IOException
    {
    	// All the datasets have the same parent.
    	IXQEQueryNode planTree;
    	if (datasets.length == 0) {
    		planTree = null;
    	} else {
    		planTree = datasets[0].getParent();
    	}
    	
		// Casting null succeeds, so this cast before the null check does not fail for an empty
		// array; a non-null parent must be a PlannedV5QuerySet.
		PlannedV5QuerySet querySet = (PlannedV5QuerySet) planTree;
		
    	int numDatasets;
    	MasterDetailProvider masterDetailProvider;
    	if (null == planTree) {
    		numDatasets = 0;
    		masterDetailProvider = null;
    	} else {
    		numDatasets = planTree.getNumberChildren();
    		masterDetailProvider = querySet.getMasterDetailProvider();
    	}
    	
    	// Records have no per-query terminator; the next QUERY_TAG or the closing BREAKER_TAG
    	// marks where one master's detail list ends.
    	for(int i = 0; i < numDatasets; i++)
    	{
    		RSAPIDataset dataset = (RSAPIDataset) planTree.getChild(i);

    		// Only master queries are written, each followed by its sibling detail queries
    		boolean isDetail = masterDetailProvider.isDetailRSAPIDataset(dataset);
    		if (!isDetail)
    		{
    			outStream.putInt(QUERY_TAG);
    			outStream.putString(dataset.getUniqueID());
    			writeDetailProviderQuery(masterDetailProvider, dataset, outStream);
    		}
    	}
    	outStream.putInt(BREAKER_TAG);
    }
    
    /**
     * Encodes the response message folder as XML through an OutputStreamWriter over outStream, so
     * the text lands after the binary sections in the same buffer, without line feeds and in the
     * environment's product locale.
     */
    private static void generateMessageResponse(VarLenByteBufferOutputStream outStream, RequestEnvironment environment) throws IOException {
        XMLWriter xmlWriter = new XMLWriter();
        Writer aWriter = new OutputStreamWriter(outStream, "UTF-8");
        xmlWriter.addStream(aWriter);
        xmlWriter.setSkipLineFeed(true);
        environment.getResponseMessageFolder().toXMLString(environment, xmlWriter, environment.getProductLocale());
        // OutputStreamWriter buffers encoded characters, so the flush pushes them into outStream
        // before the caller reads its buffer; the writer is not closed, since closing it would
        // also close outStream.
        aWriter.flush();
    }

    /**
     * Writes DETAILQUERY_TAG and the unique id for each dataset the provider returns as a sibling
     * of the master, in the collection's iteration order; an empty collection writes nothing.
     */
    private static void writeDetailProviderQuery( MasterDetailProvider masterDetailProvider, RSAPIDataset masterRSAPIDataset, IVarLenByteBufferOutputStream outStream ) throws IOException {

        Collection<RSAPIDataset> detailDatasets = masterDetailProvider.getRSAPIDatasetSiblings(masterRSAPIDataset);
        for( Iterator<RSAPIDataset> iterator = detailDatasets.iterator(); iterator.hasNext(); ) {
            RSAPIDataset detailDataSet = iterator.next();
            outStream.putInt(DETAILQUERY_TAG);
            outStream.putString(detailDataSet.getUniqueID());
        }
    }

    /**
     * Picks the paging mode from chunkInfo.chunkStart: -5 writes the tail of the edge, -4 restarts
     * the iterator before writing chunkSize rows, and any other value continues from the
     * iterator's current position without a reset, so repeated calls page forward.
     */
    private static void serializeEdge(IVarLenByteBufferOutputStream out, int edgeId, RSAPIEdgeIterator edgeIterator, GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo, RSAPIEdge edge, StringDictionary dictionary) throws IOException {
        if (chunkInfo.chunkStart == -5) {
            // last chunk
            serializeLastNRows(out, edgeId, edgeIterator, chunkInfo.chunkSize, edge.getNumRowsets(), dictionary);
        } else if (chunkInfo.chunkStart == -4) {
            // first chunk
            edgeIterator.reset();
            serializeNextNRows(out, edgeId, edgeIterator, chunkInfo.chunkSize, dictionary);
        } else {
            serializeNextNRows(out, edgeId, edgeIterator, chunkInfo.chunkSize, dictionary);
        }
    }

    /**
     * Writes up to nRows rows from the iterator's current position and stops with the iterator
     * just after the last row written. An nRows of 0 or less never equals the counter, which is at
     * least 1 at the check, so every remaining row is written.
     */
    private static void serializeNextNRows(IVarLenByteBufferOutputStream out, int edgeId, RSAPIEdgeIterator edgeIterator, int nRows, StringDictionary dictionary) throws IOException {
        int numRows = 0;
        RSAPIRow aRow = null;
        while (edgeIterator.hasNext()) {
            aRow = edgeIterator.next();
            buildRow(out, edgeId, aRow, false, false, dictionary);
            numRows++;
            if (numRows == nRows) break;
        }
    }

    /**
     * Writes the tail of an edge: the last nRows rows plus, for each rowset, its last row when
     * that row is not in the chunk, marked as a context row. lastRowForRowset is indexed by rowset
     * id, so every id must be below numRowsets.
     */
    private static void serializeLastNRows(IVarLenByteBufferOutputStream out, int edgeId, RSAPIEdgeIterator edgeIterator, int nRows, int numRowsets, StringDictionary dictionary) throws IOException {
        Queue rows = new Queue();
        RSAPIRow[] lastRowForRowset = new RSAPIRow[numRowsets];

        fetchLastNRowsAndStore(edgeIterator, nRows, rows, lastRowForRowset);

        if (rows.isEmpty()) {
            // no rows were stored; reset the edgeIterator, serialize forward with the next-rows algorithm
            //  and then fetch the last chunk again.
            edgeIterator.reset();
            serializeNextNRows(out, edgeId, edgeIterator, nRows, dictionary);
            // fetchLastNRowsAndStore resets the iterator again, so the forward pass only adds its
            // rows to the output and the tail is collected from the start once more.
            fetchLastNRowsAndStore(edgeIterator, nRows, rows, lastRowForRowset);
        }

        serializeRowsFromBuffer(out, edgeId, rows, lastRowForRowset, dictionary);
    }

    /**
     * Writes context rows first, in rowset id order, then the buffered chunk in arrival order. A
     * rowset's last row is sent as context only when it is not already in the chunk, so no row
     * goes out twice. Example: chunk r4, r5 from rowset 1, and r2 the last row of rowset 0: r2 is
     * written as context, r5 is skipped there, then r4 and r5 follow.
     */
    private static void serializeRowsFromBuffer(IVarLenByteBufferOutputStream out, int edgeId, Queue rows, RSAPIRow[] lastRowForRowset, StringDictionary dictionary) throws IOException {
        for (RSAPIRow row : lastRowForRowset) {
            if (row == null || rows.containsObject(row)) continue; // only context rows that are not already in the chunk.
            buildRow(out, edgeId, row, false, true, dictionary);
        }

        RSAPIRow aRow = null;
        // Drains the queue, leaving it empty after the call.
        while (rows.size() > 0) {
            aRow = (RSAPIRow) rows.take();
            buildRow(out, edgeId, aRow, false, false, dictionary);
        }
    }

    /**
     * Resets the iterator, positions it with positionOnRow(nRows, false), then scans to the end,
     * queueing row copies and recording the last copy per rowset id. When positionOnRow returns a
     * positive value every remaining row is kept; otherwise the queue is a sliding window of the
     * last nRows rows. Example: nRows 3 with r1 to r5 remaining: r4 evicts r1, r5 evicts r2,
     * leaving r3, r4, r5.
     */
    private static void fetchLastNRowsAndStore(RSAPIEdgeIterator edgeIterator, int nRows, Queue rows, RSAPIRow[] lastRowForRowset) {
        edgeIterator.reset();
        boolean storeAll = edgeIterator.positionOnRow(nRows, false) > 0;

        // Without an execution environment there is no cancel manager and the scan cannot be
        // cancelled; with one, every row checks for cancellation and throws
        // OperationCanceledException once it is requested.
        CancelManager cancelManager = null;
        IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        if (execEnv != null) {
            cancelManager = execEnv.getCancelManager(); 
        }


        RSAPIRow rowCopy = null;
        while (edgeIterator.hasNext()) {
            if (cancelManager != null && cancelManager.isRequestCancelled()) {
                throw new OperationCanceledException();
            }
            RSAPIRow aRow = edgeIterator.next();

            if( !storeAll && rows.size() == nRows ) {
                rows.take(); // throw away first row.
            }
            // The copy is what gets queued and recorded, so the queue and lastRowForRowset hold
            // the same objects and serializeRowsFromBuffer can match them with containsObject.
            rowCopy = (RSAPIRow) aRow.copy();
            rows.put(rowCopy);
            // Records every row seen, including rows later evicted from the window, which is how a
            // rowset's last row before the chunk can still be sent as context.
            lastRowForRowset[rowCopy.getRowsetId()] = rowCopy;
        }
    }

    /**
     * Writes a row header (tag, edge index, row number, rowset id, detail row number, ancestor row
     * number, ancestor rowset id, context and cell flags), its coordinates, each column and a
     * BREAKER_TAG. Coordinates always start with a count: a cell writes all its edge coordinates,
     * an edge row writes a count of 1 and its single cell coordinate.
     */
    private static void buildRow(IVarLenByteBufferOutputStream out, int edgeId, RSAPIValue aRow, boolean cellRow, boolean isContextRow, StringDictionary dictionary) throws IOException {
        out.putInt(ROW_TAG);
        out.putInt( edgeId );
        out.putInt( aRow.getRowNumber());
        out.putInt( aRow.getRowsetId());
        out.putInt( aRow.getDetailRowNumber());
        out.putInt( aRow.getAncestorRowNumber());
        out.putInt( aRow.getAncestorRowsetId());
        out.putBoolean( isContextRow );
        out.putBoolean( cellRow );
        if( cellRow ) {
            // Only cell rows are cast to RSAPICell, so cellRow must be true only for values from
            // the cell iterator.
            RSAPICell aCell = (RSAPICell)aRow;
            int[] coordinates = aCell.getEdgeCoordinates();
            out.putInt(coordinates.length);
            for (int i=0; i<coordinates.length; i++)
                out.putInt(coordinates[i]);
        } else {
            out.putInt(1);
            out.putInt(aRow.getCellCoordinate());
        }

        // Columns are paired by index with the rowset's column info, so that array must be at
        // least getNumColumns long, and every column value must be a Value; a null column info
        // array writes no columns.
        RSAPIColumn[] columnInfo = aRow.getRowset().getColumns();

        if( columnInfo != null) {
            for(int i = 0; i < aRow.getNumColumns(); i++) {
                buildColumn( out, (Value)aRow.getColumn(i), columnInfo[i], aRow.isListReport(), dictionary, i );
            }
        }
        out.putInt(BREAKER_TAG);
    }

    /**
     * Resolves the format id, then writes a COLUMN_TAG record holding the state byte, column
     * index, optional format, format id, model id, currency, unit of measure and the value from
     * buildValue. The column index is written explicitly, so columns dropped for null list-report
     * values leave gaps that the indexes reveal.
     */
    private static void buildColumn( IVarLenByteBufferOutputStream out, Value column, RSAPIColumn columnInfo, boolean isListReport, StringDictionary dictionary, int columnIdx ) throws IOException {
        String currencyCode = null;
        String unitOfMeasure = null;
        String format = null;
        String formatId = null;

        FormatService service = FormatService.getInstance();
        // If we have a formatId through the SFI API and if it is not FormatId.INVALID_FORMAT_FID or
        // FormatId.EMPTY_FORMAT_FID then use it.
        if (null != service) {
            FormatId id = null;
            // List reports prefer the column definition's format id over the value's own and other
            // reports prefer the value's; computeFormatId falls back to the second when the first
            // is null, invalid or empty.
            if (isListReport) {
                id = computeFormatId(columnInfo.getFormatID(), column.getFormatId());
            } else {
                id = computeFormatId(column.getFormatId(), columnInfo.getFormatID());
            }

            // With no usable id all four format fields stay null; the currency code may still come
            // from the column info further down.
            if (id != null) {
                currencyCode = service.getCurrencyCode(id);
                unitOfMeasure = service.getUnitOfMeasure(id);
                format = service.retrieveFormatString(id);
                formatId = service.getFormatStringId(id);
            }
        }

        ValueState columnState = column.getState();
        // NULL columns are not serialized in list reports
        if(columnState == ValueState.NULL){
            // unless the format contains whenMissing attribute
			boolean formatContainsWhenMissingProperty = format != null && format.contains("whenMissing");
            // Null values outside list reports are always written. In list reports they are
            // written only when the configuration flag is on and the resolved format text contains
            // whenMissing; otherwise the column produces no bytes. This branch writes only the
            // format, with no format id, model id, currency or unit, and passes no model id to
            // buildValue.
            if (!isListReport || (formatMissingValuesInListReports && formatContainsWhenMissingProperty) )
            {
				out.putInt(COLUMN_TAG);
				out.putByte((byte)columnState.getCCLDBState());
				out.putInt(columnIdx);
			
				// Add format string
				if (format != null && format.length() > 0) {
				    StringDictionary.Entry entry = dictionary.getDictionaryEntry(format);  
				    out.putInt(FORMAT_TAG);
				    out.putInt(entry.getId());
				    out.putString(entry.getValue());
				}
				buildValue(out, column, dictionary, null);	
            }
        }
        else {
            out.putInt(COLUMN_TAG);
            out.putByte((byte)columnState.getCCLDBState());
            out.putInt(columnIdx);

            // Add format string
            if (format != null && format.length() > 0) {
                // Format and model id strings go through the dictionary, so a repeated format is
                // sent as its id followed by an empty string.
                StringDictionary.Entry entry = dictionary.getDictionaryEntry(format);
                out.putInt(FORMAT_TAG);
                out.putInt(entry.getId());
                out.putString(entry.getValue());
            }

            // Both an empty string and "0" count as no format id, and then no FORMATID_TAG is
            // written.
            if ((formatId != null && !"".equals(formatId)) && !"0".equals(formatId)) {
                out.putInt(FORMATID_TAG);  
                out.putString(formatId);
            }

            // Show the model id for all datasets.
            String moString = columnInfo.getQueryItemModelId();
            if (null != moString) {
                StringDictionary.Entry entry = dictionary.getDictionaryEntry(moString);
                out.putInt(MODELID_TAG);
                out.putInt(entry.getId());
                out.putString(entry.getValue());
            }
            // The format service's currency takes precedence; the column definition's is used only
            // when the service gave none or was unavailable.
            if (currencyCode == null) {
                currencyCode = columnInfo.getCurrencyCode();
            }
            if(currencyCode != null && currencyCode.length() > 0){
                out.putInt(CURRENCYCODE_TAG);
                out.putString(currencyCode);
            }
            if(unitOfMeasure != null && unitOfMeasure.length() > 0){
                out.putInt(UNITOFMEASURE_TAG);
                out.putString(unitOfMeasure);
            }
            buildValue(out, column, dictionary, moString);
        }

    }

    /**
     * Writes VALUE_TAG, a type byte, precision and scale, then the value itself only when it is OK
     * and not null, so a null or non-OK value ends after the scale. The value encoding is chosen
     * by getOutDataType applied to the possibly remapped type code.
     */
    public static void buildValue(IVarLenByteBufferOutputStream out, Value column, StringDictionary dictionary, String modelQItemId) throws IOException {
        out.putInt(VALUE_TAG);
        IDataType columnDataType = column.getDataType();
        byte dType = columnDataType.getCCLTypeCode();
        // These type codes (and period types) are serialized as strings (type code 1).
        if(dType == DataTypeCode.CCLDTYPETEXTBLOB || 
        		dType == DataTypeCode.CCLDTYPEXML || 
        		dType == DataTypeCode.CCLDTYPEJSON ||
        		dType == DataTypeCode.CCLDTYPEARRAY ||
        		dType == DataTypeCode.CCLDTYPESTRUCT ||
        		dType == DataTypeCode.CCLDTYPEBOOLEAN ||
        		DataTypeCode.isPeriodType(dType)) {
            dType = 1;
        }
       
        // These type codes are announced as strings but keep their own code for the value switch below.
        if (dType != DataTypeCode.CCLDTYPEBLOB &&
                dType != DataTypeCode.CCLDTYPEBINARY &&
                dType != DataTypeCode.CCLDTYPEVARBINARY ) {
        	// For blob and binary types the wire byte is 1 while dType keeps the original code, so
        	// the switch below still reaches their blank-string case.
        	out.putByte(dType);
        } else {
        	out.putByte((byte) 1);
        }

        // Precision is 0 when the type has none. Exact numerics use the value's own precision for
        // non-null, non-NA floating-point decimals and are capped at RSVP_MAX_DECIMAL_PRECISION;
        // other types are capped at RSVP_MAX_STRING_PRECISION.
        if (columnDataType.hasPrecision()) {
            int precision = columnDataType.getPrecision();
            // Adjust the precision for the RSVP protocol if necessary.
            // Note that the underlying value may still have a larger precision.
            // Only decimal values can be trimmed, since for other data types, the non-specified digits are presumed to be nulls.
            if (columnDataType.isExactNumeric()) {
            	// Avoid a DecimalValue cast for non-floating-point decimal values
           		if (columnDataType.isFloatingPointDecimal() && !column.isNull() && !column.isNA()) {
            		precision = ((DecimalValue)column).getPrecision();
            	}
                if (precision > RSVP_MAX_DECIMAL_PRECISION) {
                    precision = RSVP_MAX_DECIMAL_PRECISION;
                }
            } else {
                precision = Math.min(RSVP_MAX_STRING_PRECISION, precision);
            }
            out.putInt(precision);
        } else {
            out.putInt(0);
        }
        int scaleTrim = 0;
        // Scale is sent when the type declares one or when a non-null, non-NA floating-point
        // decimal has a nonzero scale of its own; otherwise 0 is written.
        if (columnDataType.hasScale() || (columnDataType.isFloatingPointDecimal() && !column.isNull() && !column.isNA() && ((DecimalValue)column).getScale()!= 0)) {
            int scale = columnDataType.getScale();
            // Adjust the scale for the RSVP protocol if necessary.
            // Note that this may need to trim the underlying value.
            if (columnDataType.isExactNumeric()) {
                int precision = 0;
                // Avoid a DecimalValue cast for non-floating-point decimal values
                if (columnDataType.isFloatingPointDecimal()) {
                	precision = ((DecimalValue)column).getPrecision();
                	scale = ((DecimalValue)column).getScale();
                } else {
                	precision = columnDataType.getPrecision();
                }
                // Over-wide decimals get the same scale reduction as serializeColumnInfo, and
                // scaleTrim records how many fractional digits the value must lose. Example:
                // precision 100 and scale 30 give a sent scale of 23 and scaleTrim 7; a scale of
                // 15 or less leaves scaleTrim at 0.
                if (precision > RSVP_MAX_DECIMAL_PRECISION) {
                    scaleTrim = scale;
                    // Maintain the minimum scale to distinguish a decimal value from an integer value.
                    if( scale > 15 ) {
                        scale = (int) (scale * ((double)RSVP_MAX_DECIMAL_PRECISION / (double)precision));
                        if( scale < 15 ) {
                            scale = 15;
                        }
                    }
                    scaleTrim = scaleTrim - scale;
                }
            }
            out.putInt(scale);
        } else {
            out.putInt(0);
        }

        if (column.isOK() && !column.isNull()) {
            // getOutDataType folds many related codes into a few cases; the type byte already
            // written is not changed by that mapping.
            switch( getOutDataType(dType)) {
                case DataTypeCode.CCLDTYPESTRING:
                    {
                        String tValue = column.getXSDLiteral();

                        // The literal goes through the dictionary, so a repeated string sends only
                        // its id and an empty value, and the alias prefix below is applied only on
                        // the occurrence that carries the text.
                        StringDictionary.Entry entry = dictionary.getDictionaryEntry(tValue);
                        out.putInt(entry.getId());
                        String entryValue = entry.getValue();
                        if (modelQItemId != null && entryValue != null && !entryValue.isEmpty()
                                && needAliasPrefix(columnDataType.getTypeName())) {
                            // substringBetween with an empty opening string returns the text
                            // before the first ".[" or null when there is none. Example: model id
                            // M.[Sales].[Qty] and value [Sales].[Region] give alias M and first
                            // part [Sales], which differ, so M.[Sales].[Region] is sent; a value
                            // already starting with M is left alone.
                            String firstPart = StringUtils.substringBetween(entryValue, "",
                                    STR_DOT_OPEN_BRACKET);
                            String moduleAlias = StringUtils.substringBetween(modelQItemId, "",
                                    STR_DOT_OPEN_BRACKET);

                            if (moduleAlias != null && !moduleAlias.equals(firstPart)) {
                                entryValue = moduleAlias + STR_DOT + entryValue;
                            }
                        }
                        out.putString(entryValue);
                        break;
                    }
                case DataTypeCode.CCLDTYPEINT32:
                case DataTypeCode.CCLDTYPEUINT32:
                    {
                        // Scaled integer types read the value through getInteger with the declared
                        // precision and scale; unscaled ones read it directly.
                        if(columnDataType.hasScale()){
                            out.putInt(column.getInteger(columnDataType.getPrecision(), columnDataType.getScale()));
                        }
                        else{
                        	out.putInt(column.getInteger());
                        }
                        break;
                    }

                case DataTypeCode.CCLDTYPEINT64:
                case DataTypeCode.CCLDTYPEUINT64:
                    {
                        // Same choice as the 32-bit case, but the value is read and written as a
                        // long.
                        if(columnDataType.hasScale()){
                            out.putLong(column.getLong(columnDataType.getPrecision(), columnDataType.getScale()));
                        }
                        else{
                            out.putLong(column.getLong());
                        }
                        break;
                    }
                case DataTypeCode.CCLDTYPEFLOAT:
                    {
                        out.putFloat( column.getFloat());
                        break;
                    }
                case DataTypeCode.CCLDTYPEDOUBLE:
                    {
                        out.putDouble( column.getDouble());
                        break;
                    }
                case DataTypeCode.CCLDTYPEDECIMAL:
                    {
                        // Works on the unscaled digit string. When scaleTrim is positive and
                        // smaller than the string length, that many trailing digits are dropped
                        // and the scale lowered to match, for example 30 down to 23 for a
                        // scaleTrim of 7. A string still longer than RSVP_MAX_DECIMAL_PRECISION
                        // digits, or a scale below RSVP_MIN_DECIMAL_SCALE, raises a decimal
                        // overflow error.
                        String value = ((ExactNumericValue)column).getUnscaledString();
                        int adjustedScale = columnDataType.getScale();
                        // Avoid a DecimalValue cast for non-floating-point decimal values
                        if (columnDataType.isFloatingPointDecimal()) {
                        	// The underlying column may have a larger scale than that specified
                        	adjustedScale = ((DecimalValue)column).getScale();
                        }
                        if( scaleTrim > 0 && scaleTrim < value.length() ) {
                            value = value.substring(0, value.length() - scaleTrim);
                            adjustedScale -= scaleTrim;
                        }
                        if( value.length() > RSVP_MAX_DECIMAL_PRECISION || adjustedScale < RSVP_MIN_DECIMAL_SCALE ) {
                            // The error message shows the value with a decimal point inserted
                            // adjustedScale digits from the right, for example after digit 70 of
                            // an 80-digit string with scale 10, and reports either the minimum
                            // scale or the actual scale as the limit.
                            final int length = value.length();
                            final int integerPart = length - adjustedScale;
                            value = value.substring(0, integerPart) + "." + value.substring(integerPart, length);
                            if( adjustedScale < RSVP_MIN_DECIMAL_SCALE ) {
                                throw new XQERuntimeException(XQEMessageKeys.DAT_DecimalOverflowError,
                                                             value, Integer.toString(RSVP_MAX_DECIMAL_PRECISION), Integer.toString(RSVP_MIN_DECIMAL_SCALE));
                            } else {
                                throw new XQERuntimeException(XQEMessageKeys.DAT_DecimalOverflowError,
                                                             value, Integer.toString(RSVP_MAX_DECIMAL_PRECISION), Integer.toString(adjustedScale));
                            }
                        }
                        out.putString(value);
                        break;
                    }
                case DataTypeCode.CCLDTYPEBOOLEAN:
                    {
                        out.putBoolean(column.getBoolean());
                        break;
                    }
                case DataTypeCode.CCLDTYPEDATE:
                    {
                        writeCCLDTYPEDATE(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPEDATETIME:
                    {
                        writeCCLDTYPEDATETIME(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPETIME:
                    {
                        writeCCLDTYPETIME(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPEDTINTERVAL:
                    {
                        writeCCLDTYPEDTINTERVAL(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPEYMINTERVAL:
                    {
                        writeCCLDTYPEYMINTERVAL(out, column);
                        break;
                    }
                // The following types are serialized as a blank string.
                case DataTypeCode.CCLDTYPEBLOB:
                case DataTypeCode.CCLDTYPEBINARY:
                case DataTypeCode.CCLDTYPEVARBINARY:
                    {
                        // Types 18, 23 and 24 always carry a single space through the dictionary
                        // instead of their real content.
                        StringDictionary.Entry temp = dictionary.getDictionaryEntry(" ");
                        out.putInt(temp.getId());
                        out.putString(temp.getValue());
                        break;
                    }

                case DataTypeCode.CCLDTYPEINTERVAL2:
                    {
                        writeCCLDTYPEINTERVAL2(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPETIMESTAMP2:
                    {
                        writeCCLDTYPETIMESTAMP2(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPETIME2:
                    {
                        writeCCLDTYPETIME2(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPEDATE2:
                    {
                        writeCCLDTYPEDATE2(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPETIMETZ:
                    {
                        writeCCLDTYPETIMETZ(out, column);
                        break;
                    }
                case DataTypeCode.CCLDTYPETIMESTAMPTZ:
                    {
                        writeCCLDTYPETIMESTAMPTZ(out, column);
                        break;
                    }
                default:
                    {
                        // Any code that, after getOutDataType mapping, has no case here fails,
                        // reporting the type name and the model query item id.
                        throw new XQERuntimeException(XQEMessageKeys.GEN_UnsupportedColumnDataType, columnDataType.getTypeName(), modelQItemId);
                    }
            }
        }
    }

	/**
	 * True only for the five unique-name type names whose string values may get the module alias
	 * prefix in buildValue; matching is exact and case-sensitive.
	 */
	private static boolean needAliasPrefix(String typeName) {
        return "memberUniqueName".equals(typeName) || "dimensionUniqueName".equals(typeName)
                || "hierarchyUniqueName".equals(typeName) || "levelUniqueName".equals(typeName)
                || "parentUniqueName".equals(typeName);
    }

    /**
     * Throws a not-yet-supported XQERuntimeException when the value's own type code is
     * CCLDTYPEDATE and writes nothing for any other code, so no value bytes follow the header
     * either way.
     */
    private static void writeCCLDTYPEDATE( IVarLenByteBufferOutputStream out, Value column) {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPEDATE ) {
            return;
        }
        throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,column.getDataType().getTypeName());
    }

    /**
     * Same pattern as writeCCLDTYPEDATE: throws for a CCLDTYPETIME value and writes nothing
     * otherwise.
     */
    private static void writeCCLDTYPETIME( IVarLenByteBufferOutputStream out, Value column) {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPETIME ) {
            return;
        }
        throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,column.getDataType().getTypeName());
    }

    /**
     * Same pattern: throws for a CCLDTYPEDATETIME value and writes nothing otherwise.
     */
    private static void writeCCLDTYPEDATETIME( IVarLenByteBufferOutputStream out, Value column) {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPEDATETIME ) {
            return;
        }
        throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,column.getDataType().getTypeName());
    }

    /**
     * Same pattern: throws for a CCLDTYPEDTINTERVAL value and writes nothing otherwise.
     */
    private static void writeCCLDTYPEDTINTERVAL( IVarLenByteBufferOutputStream out, Value column) {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPEDTINTERVAL ) {
            return;
        }
        throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,column.getDataType().getTypeName());
    }

    /**
     * Writes year, month and day as three ints, only when the value's own type code is
     * CCLDTYPEDATE2; any other code writes nothing. The guard re-reads the value's code rather
     * than relying on the switch's mapped code.
     */
    private static void writeCCLDTYPEDATE2( IVarLenByteBufferOutputStream out, Value column) throws IOException {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPEDATE2 ) {
            return;
        }
        DateValue dateValue = (DateValue) column;
        out.putInt( dateValue.getYear());
        out.putInt( dateValue.getMonth());
        out.putInt( dateValue.getDay());
    }

    /**
     * Writes hour, minute, second and nanoseconds as four ints for a CCLDTYPETIME2 value, nothing
     * otherwise.
     */
    private static void writeCCLDTYPETIME2( IVarLenByteBufferOutputStream out, Value column) throws IOException {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPETIME2 ) {
            return;
        }
        TimeValue timeValue = (TimeValue) column;
        out.putInt( timeValue.getHour());
        out.putInt( timeValue.getMinute());
        out.putInt( timeValue.getSecond());
        out.putInt( timeValue.getNanoseconds());
    }

    /**
     * Writes six ints for a CCLDTYPETIMETZ value: hour, minute, second, nanoseconds, then the time
     * zone hour and minute.
     */
    private static void writeCCLDTYPETIMETZ( IVarLenByteBufferOutputStream out, Value column) throws IOException {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPETIMETZ ) {
            return;
        }
        TimeWithTZValue timeValue = (TimeWithTZValue) column;
        out.putInt( timeValue.getHour());
        out.putInt( timeValue.getMinute());
        out.putInt( timeValue.getSecond());
        out.putInt( timeValue.getNanoseconds());
        out.putInt( timeValue.getTimeZoneHour());
        out.putInt( timeValue.getTimeZoneMinute());
    }

    /**
     * Writes seven ints for a CCLDTYPETIMESTAMP2 value: year, month, day, hour, minute, second and
     * nanoseconds.
     */
    private static void writeCCLDTYPETIMESTAMP2( IVarLenByteBufferOutputStream out, Value column) throws IOException {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPETIMESTAMP2 ) {
            return;
        }
        TimestampValue timeValue = (TimestampValue) column;
        out.putInt( timeValue.getYear());
        out.putInt( timeValue.getMonth());
        out.putInt( timeValue.getDay());
        out.putInt( timeValue.getHour());
        out.putInt( timeValue.getMinute());
        out.putInt( timeValue.getSecond());
        out.putInt( timeValue.getNanoseconds());
    }

    /**
     * Writes nine ints for a CCLDTYPETIMESTAMPTZ value: the seven timestamp fields followed by the
     * time zone hour and minute.
     */
    private static void writeCCLDTYPETIMESTAMPTZ( IVarLenByteBufferOutputStream out, Value column) throws IOException {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPETIMESTAMPTZ ) {
            return;
        }
        TimestampWithTZValue timeValue = (TimestampWithTZValue) column;
        out.putInt( timeValue.getYear());
        out.putInt( timeValue.getMonth());
        out.putInt( timeValue.getDay());
        out.putInt( timeValue.getHour());
        out.putInt( timeValue.getMinute());
        out.putInt( timeValue.getSecond());
        out.putInt( timeValue.getNanoseconds());
        out.putInt( timeValue.getTimeZoneHour());
        out.putInt( timeValue.getTimeZoneMinute());
    }

    /**
     * Writes sign, years and months as three ints for a CCLDTYPEYMINTERVAL value, nothing
     * otherwise.
     */
    private static void writeCCLDTYPEYMINTERVAL( IVarLenByteBufferOutputStream out, Value column) throws IOException {
        int dType = column.getDataType().getCCLTypeCode();
        if( dType != DataTypeCode.CCLDTYPEYMINTERVAL ) {
            return;
        }
        IntervalYearMonthValue intervalValue = (IntervalYearMonthValue) column;
        out.putInt( intervalValue.getSign());
        out.putInt( intervalValue.getYear());
        out.putInt( intervalValue.getMonth());
    }

    /**
     * Writes six ints for a CCLDTYPEINTERVAL2 value: sign, days, hours, minutes, seconds and
     * nanoseconds.
     */
    private static void writeCCLDTYPEINTERVAL2( IVarLenByteBufferOutputStream out, Value column) {
        if (column.getDataType().getCCLTypeCode() != DataTypeCode.CCLDTYPEINTERVAL2) {
            return;
        }
        IntervalDayTimeValue intervalValue = (IntervalDayTimeValue) column;
        out.putInt( intervalValue.getSign());
        out.putInt( intervalValue.getDay());
        out.putInt( intervalValue.getHour());
        out.putInt( intervalValue.getMinute());
        out.putInt( intervalValue.getSecond());
        out.putInt( intervalValue.getNanoseconds());
    }

    /**
     * Gives each distinct non-empty string an increasing id starting at 1 and hands back the text
     * only the first time; later lookups return the id with an empty value, so the reader must
     * keep the id-to-text pairs it has already received. The empty string always maps to id 0 and
     * is never stored. Example: A gives (1, A), B gives (2, B), A again gives (1, empty).
     */
    public static final class StringDictionary {
        /**
         * Result of one lookup: the id always, the text only when the string is new.
         */
        public class Entry {
            private int id;
            private String value;
            public int getId() {
                return id;
            }
            public String getValue() {
                return value;
            }
            Entry(int id, String value) {
                this.id = id;
                this.value = value;
            }
        }

        private Map<String, Integer> stringDictionary;         // a map of strings to unique integers
        private int stringMapCurrentId;                                         // the next dictionaryid to be assigned.

        public StringDictionary() {
            stringDictionary = new HashMap<>();
            stringMapCurrentId = 1;  // 0 is reserved for empty string
        }
        /**
         * A null value throws NullPointerException at the length check, so callers must pass
         * non-null strings. The counter is never reset, so ids stay unique for the dictionary's
         * lifetime.
         */
        public StringDictionary.Entry getDictionaryEntry( String value ) {
            if ( value.length() == 0) {
                return new StringDictionary.Entry(0, "");
            }
            Integer id = stringDictionary.get(value);

            if (id != null) {
                return new StringDictionary.Entry(id, "");
            } else {
                // Boxes the id through XQEIntegerPool and post-increments the counter, so the next
                // new string receives the following id.
                id = XQEIntegerPool.getInteger(stringMapCurrentId++);
                stringDictionary.put(value, id);
                return new StringDictionary.Entry(id, value);
            }
        }
    }


    /**
     * Folds related CCL type codes into the code that the value switch in buildValue dispatches
     * on: one group of codes becomes 1, a second group 6 and a third group 7, and every other code
     * passes through unchanged.
     */
    private static byte getOutDataType(byte dType) {
        switch( dType ) {
            case DataTypeCode.CCLDTYPESTRING:
            case DataTypeCode.CCLDTYPEMEMBERUNIQUENAME:
            case DataTypeCode.CCLDTYPEMEMBERCAPTION:
            case DataTypeCode.CCLDTYPEDIMENSIONUNIQUENAME:
            case DataTypeCode.CCLDTYPEPARENTUNIQUENAME:
            case DataTypeCode.CCLDTYPEDESCRIPTION:
            case DataTypeCode.CCLDTYPEHIERARCHYUNIQUENAME:
            case DataTypeCode.CCLDTYPEPARENTLEVEL:
            case DataTypeCode.CCLDTYPELEVELUNIQUENAME:
            case DataTypeCode.CCLDTYPELEVELLABEL:
            case DataTypeCode.CCLDTYPEFORMATTEDVALUE:
            case DataTypeCode.CCLDTYPEFONT:
            case DataTypeCode.CCLDTYPEMEMBERTYPE:
            case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
            case DataTypeCode.CCLDTYPEURL:
            case DataTypeCode.CCLDTYPECURRENCY:
            case DataTypeCode.CCLDTYPEMEASUREITEM:
            case DataTypeCode.CCLDTYPENCHAR:
            case DataTypeCode.CCLDTYPENVARCHAR:
                return 1;
            case DataTypeCode.CCLDTYPEINT8:
            case DataTypeCode.CCLDTYPEINT16:
            case DataTypeCode.CCLDTYPEINT32:
            case DataTypeCode.CCLDTYPELEVELNUMBER:
            case DataTypeCode.CCLDTYPEORDINAL:
            case DataTypeCode.CCLDTYPENUMBEROFPARENTS:
            case DataTypeCode.CCLDTYPEHASCHILDREN:
                return 6;
            case DataTypeCode.CCLDTYPEUINT8:
            case DataTypeCode.CCLDTYPEUINT16:
            case DataTypeCode.CCLDTYPEUINT32:
            case DataTypeCode.CCLDTYPEFORECOLOR:
            case DataTypeCode.CCLDTYPEBACKCOLOR:
            case DataTypeCode.CCLDTYPEFONTFLAGS:
                return 7;

            default:
                return dType;
        }
    }
    
    /**
     * Returns id1 unless it is null or the very INVALID_FORMAT_FID or EMPTY_FORMAT_FID object, in
     * which case id2 is returned without checks, so the result can still be null or one of those
     * markers. The comparison is by reference, not equals.
     */
    private static FormatId computeFormatId(FormatId id1, FormatId id2) {
        FormatId result = null;
        
        if (id1 == null || id1 == FormatId.INVALID_FORMAT_FID || id1 == FormatId.EMPTY_FORMAT_FID) {
            result = id2;
        } else {
            result = id1;
        }
        
        return result; 
    }

}
