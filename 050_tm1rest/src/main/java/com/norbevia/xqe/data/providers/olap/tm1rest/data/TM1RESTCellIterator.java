/*
 * Streams the non-empty cells of a TM1 REST cell set in chunks of 65536 and turns each JSON cell
 * into a ProviderCellBase. Each cell carries a typed value, a registered format id, and the CALC
 * state when it is rule derived. The constructor loads chunk 0 and prefetches the first cell, so
 * hasNext is known before the first nextImpl. Each nextImpl returns the prefetched cell and
 * prefetches the following one. fetchNext skips cells with Null status, Error cells without a
 * value and Data cells holding empty strings. getCellChunk also sets mCellNumber, the count of
 * source ordinals to scan.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.providers.ProviderCellIteratorBase;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;

public class TM1RESTCellIterator extends ProviderCellIteratorBase
{
    /**
     * strToCellStatus matches the exact strings and returns null for any other input, including
     * null.
     */
    public enum CellStatus
    {
        Data,
        Error, 
        Null;
        public static CellStatus strToCellStatus(String name)
        {
            if (DATA.equals(name))
            {
                return Data;
            } else if (ERROR.equals(name))
            {
                return Error;
            } else if (NULL.equals(name))
            {
                return Null;
            }
            return null;
        }
    }
    
    private static final String DATA = "Data";
    private static final String ERROR = "Error";
    private static final String NULL = "Null";
    
    private IJsonArray mJsonCellChunk;
    private long mCellNumber;
    private final String mCellSetId;
    private long mChunkOrdinal = 0;
    // cells are fetched in chunks; the ordinal is split into chunk number and index within the chunk
    private static int chunkSize = 65536;
    /**
     * As on the axis side, source ordinal 70000 maps to chunk 1, index 4464.
     */
    private static int chunkIndexMask = chunkSize - 1;
    private static int chunkOrdinalShift = 16; 
    private final RESTClient mRestClient;
    private final ExecutionEnvironment mExecutionEnvironment;
    /**
     * Last source position examined. Starting at -1 means the first increment examines position 0.
     */
    private long sourceOrdinal = -1;
    /**
     * hasNext and nextCell hold the prefetched cell that nextImpl returns.
     */
    private boolean hasNext = false;
    private ProviderCellBase nextCell = null;
    /**
     * When the cube allows null suppression, getCellChunk never reads the cardinality and never
     * uses the filtered chunk URI.
     */
    private boolean nullSuppressionAllowed = false;
    
    public TM1RESTCellIterator(TM1RESTCubeResultSet rs, String cellSetId, XDataContext xDataContext, 
            Integer nodeId, RESTClient restClient)
    {
        super(rs, xDataContext, nodeId);
        mCellSetId = cellSetId;
        mRestClient = restClient;
        if (rs.getCube() instanceof LOLAPTM1Cube)
        {
            nullSuppressionAllowed = ((LOLAPTM1Cube)rs.getCube()).isNullSuppressionAllowed();
        }
        if (xDataContext.getEnvironment() instanceof ExecutionEnvironment)
        {
            mExecutionEnvironment = (ExecutionEnvironment) xDataContext.getEnvironment();
        } else
        {
            mExecutionEnvironment = null;
        }
        // Chunk 0 must be loaded before fetchNext, because loading it sets mCellNumber.
        mJsonCellChunk = getCellChunk(0);
        fetchNext();
        super.release();
    }

    private boolean fetchNext()
    {
        // The prefetched cell is cleared first, so every false return leaves no stale cell behind.
        hasNext = false;
        nextCell = null;
        while (!hasNext)
        {
            sourceOrdinal++;
            if (sourceOrdinal >= mCellNumber)
            {
                return false;
            }
            long chunkOrdinal = sourceOrdinal >> chunkOrdinalShift;
            if (chunkOrdinal != mChunkOrdinal)
            {
                mJsonCellChunk = getCellChunk(chunkOrdinal);
            }
            long index = (sourceOrdinal & chunkIndexMask);
            // A chunk holding fewer entries than the index ends the iteration, even when
            // sourceOrdinal is still below mCellNumber.
            if (index >= mJsonCellChunk.size())
            {
                return false;
            }
            IJsonObject jsonCell = (IJsonObject) mJsonCellChunk.get((int) index);
            CellStatus status = CellStatus.strToCellStatus(jsonCell.getStringValue("Status"));
            // Repeats the same bounds and chunk steps as the outer loop for each skipped cell.
            while (CellStatus.Null == status || (CellStatus.Error == status && null == jsonCell.getObject("Value"))) //skipping nulls and empty errors
            {
                sourceOrdinal++;
                if (sourceOrdinal >= mCellNumber)
                {
                    return false;
                }
                chunkOrdinal = sourceOrdinal >> chunkOrdinalShift;
                if (chunkOrdinal != mChunkOrdinal)
                {
                    mJsonCellChunk = getCellChunk(chunkOrdinal);
                }
                index = (sourceOrdinal & chunkIndexMask);
                if (index >= mJsonCellChunk.size())
                {
                    return false;
                }
                jsonCell = (IJsonObject) mJsonCellChunk.get((int) index);
                status = CellStatus.strToCellStatus(jsonCell.getStringValue("Status"));
            }
            Boolean ruleDerived = jsonCell.getBooleanValue("RuleDerived");
            
            FormatService service = FormatService.getInstance();
            FormatId formatId = FormatId.INVALID_FORMAT_FID;
            
            String formatString = jsonCell.getStringValue("FormatString");
            // Without a FormatService, formatId stays INVALID_FORMAT_FID and no date or time
            // handling applies.
            if (null != service)
            {
                TMRFormatInfo info = new TMRFormatInfo(formatString);
                formatId = service.registerTMRCellFormat(info, getFormatLocale());
            }
            Object tm1Value = jsonCell.getObject("Value");
            Value value;
            if (status == CellStatus.Data)
            {
                if (tm1Value instanceof Boolean)
                {
                    value = DataValueFactory.createBooleanValue();
                    value.set(tm1Value);
                } else if (tm1Value instanceof Double)
                {
                	//handle date value format
                	String formatTypeName = null;
                	if (null != service)
                	    formatTypeName = service.getFormatTypeName(formatId);
                	// A double whose format type is dateFormat or timeFormat becomes an integer
                	// date or time through TMRCellFormatParser. Any other double stays a double.
                	if ((formatId != null) && (formatTypeName != null) && (formatTypeName.compareTo("dateFormat") == 0))
                	{
                		int date = TMRCellFormatParser.convertTM1DateTimeToNumericDate(getFormatLocale(), (Double)tm1Value);
                		value = DataValueFactory.createIntegerValue(date);
                	}
                	//handle time value format
                	else
                	if ((formatId != null) && (formatTypeName != null) && (formatTypeName.compareTo("timeFormat") == 0))
                	{
                		int time = TMRCellFormatParser.convertTM1DateTimeToNumericTime((Double)tm1Value);
                		value = DataValueFactory.createIntegerValue(time);
                	}
                	//general  handle
                	else
                	{	
                		value = DataValueFactory.createDoubleValue();
                		value.set(tm1Value);
                	}
                } else if (tm1Value instanceof Long ||
                        tm1Value instanceof Integer)
                {
                    value = DataValueFactory.createLongValue();                
                    value.set(tm1Value);
                } else if (tm1Value instanceof String)
                {
                    if (((String)tm1Value).isEmpty())
                    {
                        // continue re-enters the outer loop with hasNext still false, so an empty
                        // string cell is skipped like a null one.
                        continue;
                    }
                    value = DataValueFactory.createStringValue();
                    value.set(tm1Value);
                } else
                {
                    // A Data cell of an unsupported type becomes an error value. Error cells that
                    // do carry a value become error values in the else branch below.
                    value = DataValueFactory.createStringValue();
                    value.setState(ValueState.ERROR);
                }
            } else
            {
                value = DataValueFactory.createStringValue();
                value.setState(ValueState.ERROR);
            }
            value.setFormatId(formatId);
            // The cell's ordinal comes from the JSON "Ordinal" field, not from sourceOrdinal.
            nextCell = new ProviderCellBase(jsonCell.getLongValue("Ordinal"), value);
            // The value object is shared with the cell, so changing its state after the cell is
            // created still applies. Error values keep the ERROR state.
            if (ruleDerived && value.isOK()) 
            {
                value.setState(ValueState.CALC); //don't spoil the error value state
            }
            hasNext = true;
        }
        return hasNext;
    }
    
    @Override
    public ICell nextImpl()
    {
        if (hasNext)
        {
            ICell result = nextCell;
            // currentOrdinal is updated before the prefetch, and runtime failures during the
            // prefetch are wrapped.
            currentOrdinal = result.getOrdinal();
            try
            {
                fetchNext();
            } catch (RuntimeException e)
            {
                throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, e.getLocalizedMessage());
            }
            return result;
        }
        return null;
    }

    @Override
    public boolean hasNext()
    {
        return hasNext;
    }
    
    @Override
    public void releaseImpl()
    {
    }

    private IJsonArray getCellChunk(long chunkOrdinal)
    {
        mChunkOrdinal = chunkOrdinal;
        ODataUriBuilder uriBuilder = mRestClient.getUriBuilder();
        boolean employNullsFiltering = false;
        long cardinality = -1;
        if (0 == chunkOrdinal && !nullSuppressionAllowed)
        {
            String cellsetCardinalityUri = RESTUriBuilder.getCellsetCardinalityUri(mCellSetId, uriBuilder);
            uriBuilder.reset();
            String textcardinality = mRestClient.getTextResource(cellsetCardinalityUri);
            cardinality = Long.parseLong(textcardinality);
            if (cardinality < chunkSize)
            {
                mCellNumber = cardinality;
                employNullsFiltering = true;
            }
        }
        String cellSetChunkUri;
        if (employNullsFiltering)
        {
            cellSetChunkUri = RESTUriBuilder.getCellSetFilteredChunkUri(mCellSetId, 
                    chunkOrdinal * chunkSize, 
                    chunkSize, uriBuilder);
        } else
        {
            cellSetChunkUri = RESTUriBuilder.getCellSetChunkUri(mCellSetId, 
                chunkOrdinal * chunkSize, 
                chunkSize, uriBuilder);
        }
        IJsonObject jsonCellSetChunk = mRestClient.getJsonResource(cellSetChunkUri, mExecutionEnvironment);
        if (!employNullsFiltering)
        {
            mCellNumber = jsonCellSetChunk.getLongValue("@odata.count");
        }
        return jsonCellSetChunk.getArray("value");
    }
}
