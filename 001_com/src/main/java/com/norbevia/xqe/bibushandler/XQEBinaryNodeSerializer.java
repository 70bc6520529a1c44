/*
 * Writes one chunk of a partial dataset into a VarLenByteBufferOutputStream as a tagged binary
 * stream and returns the stream's backing byte array. buildPartialDataset first writes a header
 * that announces each requested edge and the cell iterator. It then writes each requested edge
 * through serializeEdge, which reads either forward or from the tail, and writes cells up to the
 * chunk size. Every row passes through buildRow, buildColumn and buildValue in that order. A
 * footer then records, for each written edge index, whether its iterator has run out. One
 * StringDictionary is created per call and shared by all rows, so a repeated format string, model
 * id or string value is sent in full once and afterwards only by its id.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.bibushandler.binaryprotocol.VarLenByteBufferOutputStream;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateValue;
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
import com.norbevia.xqe.rsapi.RSAPICell;
import com.norbevia.xqe.rsapi.RSAPICellIterator;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.rsapi.RSAPIValue;
import com.norbevia.xqe.util.Queue;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class XQEBinaryNodeSerializer
{    
    /**
     * Has an empty body, so calling it does nothing beyond triggering class initialization.
     */
    public static void init()
    {
    }
    
    /**
     * Each of these tags is written as an int ahead of a record or an optional field, so the
     * reader can tell what follows; the values must match the reader's.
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
    
    /**
     * CELLS is the key that selects the cell iterator in edgeChunkInfoMap, and CELLITERATOR is the
     * name written for it in the header.
     */
    private static final String CELLS = "cells";
    private static final String CELLITERATOR = "c_it";


    /**
     * edgeChunkInfoMap is keyed by edge name plus CELLS, and any edge or cell set with no entry is
     * neither announced nor written. Cells use index edges.length, one past the last edge, so
     * their rows can be told apart from edge rows.
     */
    public static byte[] buildPartialDataset(VarLenByteBufferOutputStream out, RSAPIPartialDataset partialDataset, String masterDatasetId, Map<String, GetPartialDatasetRequestAdapter.EdgeChunkInfo> edgeChunkInfoMap) throws IOException
    {
        StringDictionary stringDictionary = new StringDictionary();
        
        // build header
        out.putString(partialDataset.getUniqueID());
        out.putString(masterDatasetId);
        RSAPIDataset masterDataset = partialDataset.getMasterDataset();
        RSAPIEdge[] edges = masterDataset.getEdges();
        for(int i=0; i<edges.length; i++){
            partialDataset.edgeIterator(i);
            String edgeName =  edges[i].getName();
            GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo = edgeChunkInfoMap.get(edgeName);
            if(chunkInfo != null){
                // Header entry: tag, edge index, edge name. Indices keep their gaps; if only edges
                // 0 and 2 are requested, they are announced as 0 and 2.
                out.putInt(EDGE_TAG);
                out.putInt(i);
                out.putString(edgeName);
            }
        }
        
        if(partialDataset.cellIterator() != null){
            GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo = edgeChunkInfoMap.get(CELLS);
            if(chunkInfo != null){
                out.putInt(EDGE_TAG);
                out.putInt(edges.length);
                out.putString(CELLITERATOR);
            }
        }
        // end build header
        
        // build rows
        HashMap<Integer, Boolean> edgeEndingFlags = new HashMap<Integer, Boolean>();
        for(int i=0; i<edges.length; i++){
            RSAPIEdgeIterator edgeIterator = partialDataset.edgeIterator(i);
            String edgeName =  edges[i].getName();
            GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo = edgeChunkInfoMap.get(edgeName);
            if(chunkInfo != null){
                // serializeEdge advances the iterator, so the hasNext check that follows tells
                // whether rows remain for a later chunk.
                serializeEdge(out, i, edgeIterator, chunkInfo, edges[i], stringDictionary);
                if(edgeIterator.hasNext()){
                    edgeEndingFlags.put(i, false);
                }
                else{
                    edgeEndingFlags.put(i, true);
                }
            }
        }
        
        RSAPICellIterator cellIterator = partialDataset.cellIterator();
        if(cellIterator != null){
            GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo = edgeChunkInfoMap.get(CELLS);
            if(chunkInfo != null){
                int rowCount = 0;
                // With a chunk size of 3, at most three cells are written. A size of zero or below
                // never equals rowCount after the increment, so every remaining cell is written.
                while(cellIterator.hasNext()){                
                    RSAPIValue aRow = cellIterator.next();
                    buildRow(out, edges.length, aRow, true, false, stringDictionary);
                    rowCount++;
                    if(rowCount == chunkInfo.getChunkSize()){
                        break;
                    }
                }
                if(cellIterator.hasNext()){
                    edgeEndingFlags.put(edges.length, false);
                }
                else{
                    edgeEndingFlags.put(edges.length, true);
                }
            }
        }
        // end build rows 
        
        // attach footer - edge iterator ending flags
        
        for(int i : edgeEndingFlags.keySet()){
            out.putInt(COLUMN_INFO_TAG);
            out.putInt(i);
            out.putBoolean(edgeEndingFlags.get(i));
        }
        
        // The result is the whole array behind the stream's byte buffer.
        return out.getByteBuffer().array();
    }
    
    private static void serializeEdge(VarLenByteBufferOutputStream out, int edgeId, RSAPIEdgeIterator edgeIterator, GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo, 
                                      RSAPIEdge edge, StringDictionary dictionary) throws IOException
    {                
        // chunkStart -5 sends the tail of the edge, -4 rewinds the iterator and reads from the
        // start, and any other value continues from the iterator's current position.
        if(chunkInfo.chunkStart == -5){
            serializeLastNRows(out, edgeId, edgeIterator, chunkInfo.chunkSize, edge.getNumRowsets(), dictionary);
        }
        else if(chunkInfo.chunkStart == -4){
            edgeIterator.reset();
            serializeNextNRows(out, edgeId, edgeIterator, chunkInfo.chunkSize, dictionary);
        }
        else {
            serializeNextNRows(out, edgeId, edgeIterator, chunkInfo.chunkSize, dictionary);
        }
    }

    private static void serializeNextNRows(VarLenByteBufferOutputStream out, int edgeId, RSAPIEdgeIterator edgeIterator, int nRows, StringDictionary dictionary) throws IOException
    {
        int rowCount = 0;
        // Stops after nRows rows or when the iterator runs out, whichever comes first. An nRows of
        // zero or below writes every remaining row.
        while(edgeIterator.hasNext()){
            RSAPIRow aRow = edgeIterator.next();
            buildRow(out, edgeId, aRow, false, false, dictionary);
            rowCount++;
            if(rowCount == nRows){
                break;
            }
        }
    }

    private static void serializeLastNRows(VarLenByteBufferOutputStream out, int edgeId, RSAPIEdgeIterator edgeIterator, int nRows, int numRowsets, StringDictionary dictionary) throws IOException
    {
        // The queue holds at most nRows rows. lastRowForRowset is indexed by rowset id, so every
        // id must be below the edge's rowset count.
        Queue rows = new Queue();             
        RSAPIRow[] lastRowForRowset = new RSAPIRow[numRowsets];
        fetchLastNRowsAndStore(edgeIterator, nRows, rows, lastRowForRowset);
        serializeRowsFromBuffer(out, edgeId, rows, lastRowForRowset, dictionary);
    }

    private static void serializeRowsFromBuffer(VarLenByteBufferOutputStream out, int edgeId, Queue rows, RSAPIRow[] lastRowForRowset, StringDictionary dictionary) throws IOException
    {
        //Note that the duplicate rows are serialized before serializing the rest
        //so that when the rows are loaded, the dataset behavior would be as expected
        for(RSAPIRow row: lastRowForRowset){
            // Context rows come first. A rowset's last row is written with the context flag set
            // only when the tail window no longer holds it, so no row is sent twice.
            if (row != null && !rows.contains(row)){
                buildRow(out, edgeId, row, false, true, dictionary);
            }
        }
        // The window is then drained in arrival order as ordinary rows.
        while(rows.size() > 0){
            RSAPIRow aRow = (RSAPIRow)rows.take();
            buildRow(out, edgeId, aRow, false, false, dictionary);
        }
    }

    // Fetch last nRows by storing them in memory
    private static void fetchLastNRowsAndStore(RSAPIEdgeIterator edgeIterator, int nRows, Queue rows, RSAPIRow[] lastRowForRowset)
    {
        RSAPIRow rowCopy = null;
        // Walks the whole edge and keeps a sliding window. With nRows 3 and rows r1 to r5, r1 and
        // r2 are dropped and r3, r4 and r5 remain.
        while(edgeIterator.hasNext()){                
            RSAPIRow aRow = edgeIterator.next();
            if(rows.size() == nRows){
                rows.take(); //removes top
            }                
            // The same copy goes into both the window and lastRowForRowset, so the contains check
            // in serializeRowsFromBuffer can match the two.
            rowCopy = (RSAPIRow)aRow.copy();
            rows.put(rowCopy);
            // Later rows overwrite earlier ones, which leaves the final row seen for each rowset
            // id. If r1 alone is in rowset 0, it stays here after leaving the window and is later
            // sent as a context row.
            lastRowForRowset[rowCopy.getRowsetId()] = rowCopy;
        }
    }
 
    /**
     * Row record: ROW_TAG, edge index, five row-position ints, context flag, cell flag, coordinate
     * count and coordinates, one column record per column, then BREAKER_TAG.
     */
    private static void buildRow(VarLenByteBufferOutputStream out, int edgeId, RSAPIValue aRow, boolean cellRow, boolean isContextRow, StringDictionary dictionary) throws IOException
    {
        out.putInt(ROW_TAG);        // row tag
        out.putInt(edgeId); //edge id
        out.putInt(aRow.getRowNumber());        // row num
        out.putInt(aRow.getRowsetId());         // row set id
        out.putInt(aRow.getDetailRowNumber());  // detail row num
        out.putInt(aRow.getAncestorRowNumber());// ancestor row num
        out.putInt(aRow.getAncestorRowsetId());// ancestor rowset id
        out.putBoolean(isContextRow);
        
        out.putBoolean(cellRow);
        // When cellRow is true, aRow must be an RSAPICell or the cast fails. Edge rows instead
        // send a count of 1 and one coordinate, so both kinds of row parse the same way.
        if (cellRow) {
            RSAPICell aCell = (RSAPICell) aRow;
            int[] coordinates = aCell.getEdgeCoordinates();
            out.putInt(coordinates.length);
            for(int i = 0; i < coordinates.length; i++)
            {
                out.putInt(coordinates[i]);
            }
        }
        else 
        {
            // write a single cell coordinate
            out.putInt(1);
            out.putInt(aRow.getCellCoordinate());
        }

        RSAPIColumn[] columnInfo = aRow.getRowset().getColumns();
        // Without column metadata, only the closing BREAKER_TAG follows. Otherwise the loop runs
        // to getNumColumns and uses the same index into columnInfo, so that array must be at least
        // that long.
        if (columnInfo != null){
            for (int i = 0; i < aRow.getNumColumns(); i++)
            {
                buildColumn(out, (Value)aRow.getColumn(i), columnInfo[i], aRow.isListReport(), dictionary);
            }
        }

        // once we are done with all the columns we just push an indicator to indicate the end so
        // we can easily serialize the object into an RSAPIValue object on the other side.
        out.putInt(BREAKER_TAG);
    }

    /**
     * Column record: COLUMN_TAG, state byte, then optional tagged fields, each left out when null,
     * then the value record.
     */
    private static void buildColumn(VarLenByteBufferOutputStream out, Value column, RSAPIColumn columnInfo, boolean isListReport, StringDictionary dictionary) throws IOException
    {
        String currencyCode = null;
        String unitOfMeasure = null;
        String format = null;
        String formatId = null;
        FormatService service = FormatService.getInstance();
        // Without a FormatService instance, no format, format id, currency or unit field is
        // written.
        if(null != service)
        {
            FormatId id = null;
            // List reports prefer the column definition's format id over the value's, and other
            // reports prefer the value's. Either way, the other id is used when the preferred one
            // is null, invalid or empty.
            if(isListReport)
            {   
                id = computeFormatId(columnInfo.getFormatID(), column.getFormatId());
            }
            else
            {
                id = computeFormatId(column.getFormatId(), columnInfo.getFormatID());
            }
            if(id != null)
            {
                currencyCode = service.getCurrencyCode(id);
                unitOfMeasure = service.getUnitOfMeasure(id);
                format = service.retrieveFormatString(id);
                formatId = service.getFormatStringId(id);
            }
        }
        ValueState columnState = column.getState();
        out.putInt(COLUMN_TAG);
        out.putByte((byte)columnState.getCCLDBState()); // column flags

        if(format != null){
            // Format strings and model ids go through the dictionary, so after their first use
            // only the id is sent, paired with an empty string.
            StringDictionary.Entry entry = dictionary.getDictionaryEntry(format);
            out.putInt(FORMAT_TAG); // format tag
            out.putInt(entry.getId());
            out.putString(entry.getValue());
        }
        
        // The format id, currency code and unit are written in full every time, without the
        // dictionary.
        if(formatId != null){
            out.putInt(FORMATID_TAG); // format id tag
            out.putString(formatId);
        }
        
        String moString = columnInfo.getQueryItemModelId();
        if(moString != null){
            StringDictionary.Entry entry = dictionary.getDictionaryEntry(moString);
            out.putInt(MODELID_TAG);
            out.putInt(entry.getId());
            out.putString(entry.getValue());
        }
        
        if(currencyCode != null){
            out.putInt(CURRENCYCODE_TAG); // currency code tag
            out.putString(currencyCode);
        }
        
        if(unitOfMeasure != null){
            out.putInt(UNITOFMEASURE_TAG); // unit of measure tag
            out.putString(unitOfMeasure);
        }
        buildValue(out, column, dictionary);
    }

    /**
     * Value record: VALUE_TAG, type byte, precision or 0, scale or 0, then a payload only for a
     * non-null value in state OK. Null or failed values end after the header; the state byte was
     * already sent in the column record.
     */
    private static void buildValue(VarLenByteBufferOutputStream out, Value column, StringDictionary dictionary) throws IOException
    {
        out.putInt(VALUE_TAG); // value tag

        IDataType columnDataType = column.getDataType();
        
        byte dType = columnDataType.getCCLTypeCode();
        if (dType == 46 || dType == 100)
        {
            // for calculated and unknown types we return the string
            dType = 1;
        }
        
        // The byte sent is the column's own code, not its getOutDataType group. For example, code
        // 25 is sent as 25, but its payload is a dictionary string.
        out.putByte(dType);  

        if (columnDataType.hasPrecision())
        {
            out.putInt(columnDataType.getPrecision());
        }
        else
        {
            out.putInt(0);
        }
        
        if (columnDataType.hasScale())
        {
            out.putInt(columnDataType.getScale());
        }
        else 
        {
            out.putInt(0);
        }

        ValueState columnState = column.getState();
        
        //header done.
        
        if (columnState == ValueState.OK && !column.isNull())
        {
            // getOutDataType folds related codes into one case. A code it leaves alone must match
            // a case here, or the default throws.
            switch(getOutDataType(dType)) 
            {
                case 1: 
                    {
                        // String payload: the dictionary id, plus the full literal on first use or
                        // an empty string on repeats.
                        StringDictionary.Entry entry = dictionary.getDictionaryEntry(column.getXSDLiteral());
                        out.putInt(entry.getId());
                        out.putString(entry.getValue());
                        break;
                    }
                case 6: 
                case 7:
                    {                   
                        // When the type has a scale, getInteger receives the type's precision and
                        // scale; otherwise the plain getter is used. The long case below follows
                        // the same rule.
                        if (columnDataType.hasScale()) 
                        {
                            out.putInt(column.getInteger(columnDataType.getPrecision(), columnDataType.getScale()));
                        } 
                        else 
                        {                         
                            out.putInt(column.getInteger()); 
                        }
                        break;
                    }
                case 10: 
                    out.putFloat(column.getFloat()); 
                    break;
                case 11: 
                    out.putDouble(column.getDouble()); 
                    break;
                case 8:
                case 9:
                    {
                        if (columnDataType.hasScale()) 
                        {
                            out.putLong(column.getLong(columnDataType.getPrecision(), columnDataType.getScale())); 
                        } 
                        else 
                        {
                            out.putLong(column.getLong()); 
                        }
                        break;              
                    }            
                case 51: 
                    out.putBoolean(column.getBoolean());
                    break; 
                case 17: 
                    writeCCLDTYPEYMINTERVAL(out, column); 
                    break;
                case 57:
                    writeCCLDTYPEDATE2(out, column); 
                    break;
                // Codes 13, 14, 15 and 16 reach writers that throw for exactly those codes, so
                // such values are rejected just like unlisted types.
                case 13:
                    writeCCLDTYPEDATE(out, column); 
                    break;
                case 58:
                    writeCCLDTYPETIME2(out, column); 
                    break;
                case 14:
                    writeCCLDTYPETIME(out, column);
                    break;
                case 15:
                    writeCCLDTYPEDATETIME(out, column);
                    break;
                case 52: 
                    writeCCLDTYPETIMETZ(out, column);
                    break;
                case 59:
                    writeCCLDTYPETIMESTAMP2(out, column); 
                    break;
                case 53:
                    writeCCLDTYPETIMESTAMPTZ(out, column);
                    break;
                case 16:
                    writeCCLDTYPEDTINTERVAL(out, column);
                    break;
                case 60:
                    writeCCLDTYPEINTERVAL2(out, column);
                    break;
                case 12:
                    // Exact numerics are sent as their unscaled string; the scale, when the type
                    // has one, is already in the header.
                    out.putString(((ExactNumericValue)column).getUnscaledString());
                    break;
                default:                
                    throw new XQERuntimeException( XQEMessageKeys.GEN_NotYetSupported_INTERNAL, columnDataType.getTypeName());
            }
        }   
    }
    /*
     * 
     *      UNSUPPORTED DATATYPE METHODS
     *      
     */
    
    
    private static void writeCCLDTYPEDATE(VarLenByteBufferOutputStream out, Value column)
    {
        // Each writer returns without writing when the column's own code differs. That code is
        // never remapped on this path, so reaching this method from buildValue always throws.
        if (column.getDataType().getCCLTypeCode()!= 13)
        {
            return;
        }
        throw new XQERuntimeException( XQEMessageKeys.GEN_NotYetSupported_INTERNAL, column.getDataType().getTypeName());
    }
    
    private static void writeCCLDTYPETIME(VarLenByteBufferOutputStream out, Value column)
    {
        if (column.getDataType().getCCLTypeCode()!= 14)
        {
            return;
        }
        throw new XQERuntimeException( XQEMessageKeys.GEN_NotYetSupported_INTERNAL, column.getDataType().getTypeName());
    }
    
    
    private static void writeCCLDTYPEDATETIME(VarLenByteBufferOutputStream out, Value column)
        {
        if (column.getDataType().getCCLTypeCode()!= 15)
           {
            return;
           }
        
        throw new XQERuntimeException( XQEMessageKeys.GEN_NotYetSupported_INTERNAL, column.getDataType().getTypeName());
    }
    
    private static void writeCCLDTYPEDTINTERVAL(VarLenByteBufferOutputStream out, Value column)
    {    
        if (column.getDataType().getCCLTypeCode()!= 16)
        {
            return;
        }
        throw new XQERuntimeException( XQEMessageKeys.GEN_NotYetSupported_INTERNAL, column.getDataType().getTypeName());
    }
    
    
    /*
     * 
     *      SUPPORTED DATATYPE METHODS
     *      
     */
    
    
    private static void writeCCLDTYPEDATE2(VarLenByteBufferOutputStream out, Value column) throws IOException
    {
        // Writes year, month and day as ints. The other date and time writers also append their
        // fields in a fixed order, which the reader must mirror.
        if (column.getDataType().getCCLTypeCode()!= 57)
        {
            return;
        }
        DateValue dateValue = (DateValue) column;
        out.putInt(dateValue.getYear());
        out.putInt(dateValue.getMonth());
        out.putInt(dateValue.getDay());
    }
    
    private static void writeCCLDTYPETIME2(VarLenByteBufferOutputStream out, Value column) throws IOException
    {
        if (column.getDataType().getCCLTypeCode()!= 58)
        {
            return;
        }
        TimeValue timeValue = (TimeValue)column;
        
        out.putInt(timeValue.getHour());
        out.putInt(timeValue.getMinute());
        out.putInt(timeValue.getSecond());
        out.putInt(timeValue.getNanoseconds());
    }
    
    private static void writeCCLDTYPETIMETZ(VarLenByteBufferOutputStream out, Value column) throws IOException
    {
        if (column.getDataType().getCCLTypeCode()!= 52)
        {
            return;
        }
        TimeWithTZValue timeValue = (TimeWithTZValue)column;
        
        out.putInt(timeValue.getHour());
        out.putInt(timeValue.getMinute());
        out.putInt(timeValue.getSecond());
        out.putInt(timeValue.getNanoseconds());
        
        // The time zone offset follows the time fields, hour first and then minute.
        out.putInt(timeValue.getTimeZoneHour());
        out.putInt(timeValue.getTimeZoneMinute());
    }
    
    
    private static void writeCCLDTYPETIMESTAMP2(VarLenByteBufferOutputStream out, Value column) throws IOException
    {
        if (column.getDataType().getCCLTypeCode()!= 59)
        {
            return;
        }
        TimestampValue timeValue = (TimestampValue)column;
        
        out.putInt(timeValue.getYear());
        out.putInt(timeValue.getMonth());
        out.putInt(timeValue.getDay());
        out.putInt(timeValue.getHour());
        out.putInt(timeValue.getMinute());
        out.putInt(timeValue.getSecond());
        out.putInt(timeValue.getNanoseconds());
    }
    
    
    
    private static void writeCCLDTYPETIMESTAMPTZ(VarLenByteBufferOutputStream out, Value column) throws IOException
    {
        if (column.getDataType().getCCLTypeCode()!= 53)
        {
            return;
        }
        TimestampWithTZValue timeValue = (TimestampWithTZValue)column;
        
        out.putInt(timeValue.getYear());
        out.putInt(timeValue.getMonth());
        out.putInt(timeValue.getDay());
        out.putInt(timeValue.getHour());
        out.putInt(timeValue.getMinute());
        out.putInt(timeValue.getSecond());
        out.putInt(timeValue.getNanoseconds());
        out.putInt(timeValue.getTimeZoneHour());
        out.putInt(timeValue.getTimeZoneMinute());
    }
    
    private static void writeCCLDTYPEYMINTERVAL(VarLenByteBufferOutputStream out, Value column) throws IOException
    {
        if (column.getDataType().getCCLTypeCode()!= 17)
        {
            return;
        }
        IntervalYearMonthValue intervalValue = (IntervalYearMonthValue) column;
        // The sign is written as its own int ahead of the magnitude fields, here and in the
        // day-time interval.
        out.putInt(intervalValue.getSign());
        out.putInt(intervalValue.getYear());
        out.putInt(intervalValue.getMonth());
    }
    
    private static void writeCCLDTYPEINTERVAL2(VarLenByteBufferOutputStream out, Value column)
    {
        if (column.getDataType().getCCLTypeCode() != 60)
        {
            return;
        }
        IntervalDayTimeValue intervalValue = (IntervalDayTimeValue) column;
        out.putInt(intervalValue.getSign());
        out.putInt(intervalValue.getDay());
        out.putInt(intervalValue.getHour());
        out.putInt(intervalValue.getMinute());
        out.putInt(intervalValue.getSecond());
        out.putInt(intervalValue.getNanoseconds());
    }

    /**
     * Per-call string table. The first occurrence of a string gets the next id, starting at 1, and
     * is returned with its text; repeats get the same id with an empty string, and the empty
     * string maps to 0. For example, USD, USD and an empty string yield (1, USD), (1, empty) and
     * (0, empty).
     */
    private static final class StringDictionary
    {
        private Map<String, Integer> stringDictionary = new HashMap<String, Integer>();        
        private int stringMapCurrentId = 1;
        
    	public Entry getDictionaryEntry(String value)
    	{            
            if(value.length() == 0)
                return new Entry(0, "");// for 'null-value'
            Integer id = stringDictionary.get(value);
            if (id != null)
            {
                return new Entry(id, ""); // empty string for previously seen string
            }
            // Only new non-empty strings consume an id, so ids rise by one per distinct string in
            // the order first seen.
            id = XQEIntegerPool.getInteger( stringMapCurrentId++ );
            stringDictionary.put(value, id);            

            return new Entry(id, value);
    	}
    	
    	class Entry
    	{
    	    private int id;
    	    private String value;
    	    
    	    public int getId() { return id; }
    	    public String getValue() { return value; }
    	    
    	    Entry(int entryId, String entryValue) 
    	    {
    	        id = entryId;
    	        value = entryValue;
    	    }
    	}
    }
    
    // Maps a CCL type code to the type code whose serialization it shares
    private static byte getOutDataType(byte columnDataType) 
    {
        switch(columnDataType)
        {
            case 1:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 43:
            case 45:
            case 48:
            case 49:
            case 50:
            case 55:
            case 56:
                // All these codes share the dictionary-string payload.
                return 1;
            case 2:
            case 4:
            case 6:
            case 33:
            case 40:
            case 42:
            case 44:
                // These codes share the int payload of case 6.
                return 6;
            case 3:
            case 5:
            case 7:
            case 37:
            case 38:
            case 39:
               // These codes share the int payload of case 7.
               return 7;
            default : 
                // Any other code maps to itself.
                return columnDataType;           
        }        
    }
    
    private static FormatId computeFormatId(FormatId id1, FormatId id2)
    {
        // Falls back to id2 when id1 is null, INVALID_FORMAT_FID or EMPTY_FORMAT_FID; the id2
        // returned may itself be null.
        if(id1 == null || id1 == FormatId.INVALID_FORMAT_FID || id1 == FormatId.EMPTY_FORMAT_FID)
        {
            return id2;
        }
        else
        {
            return id1;
        }
    }
}
