/*
 * Turns the cell data of an SAP result into a stream of ICell objects, one per row of the cell
 * data table, in row order. The first call to nextImpl also groups the property table into one map
 * per cell ordinal, and each non-empty cell gets its map, its unit, scale, precision and currency
 * properties, and a typed value. The value comes from convertValue, which picks the value class
 * from the row's type code and registers an SBWODPFormatInfo with the FormatService so the value
 * carries a format id. Rows whose status marks them empty come back as null cells. releaseImpl
 * frees the SAP data once and drops the references to it.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.ProviderCellIteratorBase;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiConstants;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.apache.commons.collections.map.LRUMap;

/**
 * A cell iterator represents a collection of cell values in a result set.
 * 
 */
public class SBWODPCellIterator extends ProviderCellIteratorBase {

    /**
     * Volatile so a release on one thread is seen by a later release attempt on another.
     */
    private volatile boolean isReleased = false; 

    /**
     * Holds two tables: index 0 is the cell data and index 1 the cell properties.
     */
    private SBWODPSAPData cellData;
    private boolean hasNext = false;

    /**
     * Number of rows in the cell data table, read once in the constructor; it bounds iteration.
     */
    private int axisSize = 0;
    
    /**
     * Cell ordinal to property map, built on the first nextImpl call; stays null when the property
     * table has no rows.
     */
    private HashMap<Integer, Map<String, Object>> properties=null;

    private SBWODPResultSet sapResultSet;

    /**
     * Identifier used only in trace and error messages and returned by getID.
     */
    private final int id;
    
    /**
     * The maximum size of the string pool
     */
    private static final int STRING_POOL_SIZE = 100;

    /**
     * String pool that will prevent unnecessary object creation
     */
    private LRUMap stringPool = new LRUMap(STRING_POOL_SIZE);
    
    /**
     * Pool the string 
     * @param string the string to attempt to pool
     * @return the pooled string if the string is in the pool 
     * otherwise pool this string and return it
     */
    @SuppressWarnings("unchecked")
    private String poolString(final String string) {
        // Property names and values repeat across many cells, so equal strings share one instance;
        // the LRU map keeps at most 100 of them and evicts the least recently used.
        String pooledString = (String)this.stringPool.get(string);
        if (pooledString != null) {
            return pooledString;
        }
        stringPool.put(string, string);
        return string;
    }
    
    /**
     * Written by each convertValue call before use, so its value never carries over between cells.
     */
    private int sapFormatType=JBapiConstants.ValueFormatTypes.UNKNOWN;
    
    /**
     * Constructor
     */
    SBWODPCellIterator(SBWODPResultSet resultSet, XDataContext xDataContext, SBWODPSAPData data, Integer theNodeId, int iterID) {

        super(resultSet, xDataContext,theNodeId);
        this.id = iterID;
        this.sapResultSet = resultSet;
        this.cellData = data;
        // The row count is read before hasNext is set; an empty table leaves hasNext false, so
        // nextImpl returns null without touching the tables.
        this.axisSize = getAxisSize();
        if (SBWODPLog.isOn("DataQuery", LogLevel.INFO)) {
            SBWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
                    getCellDataTable().traceToString(SBWODPConfig.instance().getMaxTableDumpRows()));
        }
        if(axisSize > 0) {
            this.hasNext = true;
        }
        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
            SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                    "Constructing CellIterator.");
        }
    }
    
    /**
     * Delegates to the result set, which may throw to stop a long property scan.
     */
    private void checkForCancel() throws OperationCanceledException {
        this.sapResultSet.checkForCancel();
    }

    /**
     * Expects the property table ordered so all rows for one cell are adjacent; column 1 holds the
     * ordinal, column 0 the property name and column 2 its value.
     */
    @SuppressWarnings("unchecked")
    private HashMap<Integer, Map<String, Object>> getProperties() {
        
        HashMap<Integer, Map<String, Object>> cellProperties = null;

        JBapiTable propTable = getPropertyTable();
        try {
            if (SBWODPLog.isOn("DataQuery", LogLevel.INFO)) {
                SBWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
                                propTable.traceToString(SBWODPConfig.instance().getMaxTableDumpRows()));
            }
            int rowCount = propTable.getNumRows();
            if (rowCount > 0) {
                cellProperties = new HashMap<Integer, Map<String, Object>>(rowCount);
                int i = 0;
                propTable.setRow(i);
                while (i < rowCount) {
                    // get the cell Ordinal of the current row
                    final int cellOrdinal = propTable.getAsInt(1);
                    
                    // Collect all consecutive rows of the same cell into one compact map
                    Map<String, Object> map = new Flat3Map();
                    int curOrdinal = cellOrdinal;
                    // Reads rows until the ordinal changes or the table ends; for ordinals 4,4,7
                    // the first map gets two entries and the second one, and i already points at
                    // the first row of the next group when the loop exits.
                    while (true) {
                        // Checked per row so cancelling interrupts even one very large group.
                        checkForCancel();
                        map.put(poolString(propTable.getString(0, false)), poolString(propTable.getString(2, true)));
                        i++;
                        if(i >= rowCount) {
                            break;
                        }
                        propTable.setRow(i);
                        curOrdinal = propTable.getAsInt(1);
                        if(curOrdinal != cellOrdinal){
                            break;
                        }
                    }
                    // If the same ordinal appears again in a later, non-adjacent group, this put
                    // replaces the earlier map.
                    cellProperties.put(XQEIntegerPool.getInteger(cellOrdinal), map);
                }
            }
            return cellProperties;
        } catch (JBapiException e) {
            throw new SBWODPException(SBWODPMessageKeys.ERR_GET_CELL_PROPS, e);
        }
    }

    public boolean hasNext() {
        return this.hasNext;
    }


    /**
     * Advances one row from the inherited currentOrdinal; a null return means either an empty cell
     * or that hasNext was already false.
     */
    public ICell nextImpl() throws SBWODPException {

        final String EMPTY_CELL = "E";
        final String EMPTY_CELL2 = "N";
    
        SBWODPCell cell = null;
        String valueStatus;
        try {
            if (this.hasNext) {
                // Built lazily so an iterator that is never read never scans the property table.
                if(properties==null) {
                    properties = getProperties();
                }
                IValue value = null;
                JBapiTable table = getCellDataTable();

                int nextOrdinal = (int)(currentOrdinal + 1);
                table.setRow(nextOrdinal);
                
                // Column 9 holds the value status; "E" and "N" are both treated as empty and
                // produce a null cell, yet the ordinal still advances.
                valueStatus = table.getString(9,false);
                if (valueStatus.equals(EMPTY_CELL) || valueStatus.equals(EMPTY_CELL2))
                    cell = null;
                else {
                    cell = new SBWODPCell();
                    cell.setCellProperty("CELL_STATUS", valueStatus);
        
                    cell.setOrdinal(nextOrdinal);
                    
                    String type = table.getString(3,false);
                    
                    String currency = table.getString(4,false);
            
                    String  cellUnit = table.getString(5,false);
                    
                    String tempScale = table.getString(7,false);
                    int scale = 0;
                    
                    // An empty or null scale string means scale 0; a non-numeric string makes
                    // parseInt throw NumberFormatException.
                    if(null != tempScale && !tempScale.equals(""))
                        scale = Integer.parseInt(tempScale);
                    
                    // The property map is attached before convertValue, which reads the cell's
                    // format string.
                    setProperties(cell);
                    value = convertValue(cell, table, type, currency, cellUnit,scale);

                    // These properties are set for every non-empty cell, including cells whose
                    // value ends up null.
                    cell.setCellProperty("UNIT", cellUnit);
                    cell.setCellProperty("NUM_SCALE", XQEIntegerPool.getInteger(scale));
                    cell.setCellProperty("NUM_PREC", table.getString(8,false));
                    cell.setCellProperty("CURRENCY", currency);

                    // Only non-null values get the value, the formatted text from column 2, and
                    // NUM_SCALE replaced by the raw scale string instead of the pooled integer.
                    if (!value.isNull()) {
                        cell.setValue(value);

                        String s = table.getString(2);
                        cell.setFormattedValue(s);
                        
                        cell.setCellProperty("NUM_SCALE", tempScale);
                        
                    }
                }
                currentOrdinal = nextOrdinal;
                // After reading row 1 of a 3-row table, 2 < 3 keeps hasNext true; after row 2 it
                // becomes false.
                hasNext = (nextOrdinal + 1) < this.axisSize;
            }
            return cell;
        } catch (JBapiException e) {
            throw new SBWODPException(SBWODPMessageKeys.ERR_NEXT_CELL_ERROR, e);
        }
    }

    /**
     * A cell whose ordinal had no property rows gets whatever the map returns for a missing key.
     */
    private void setProperties(SBWODPCell cell) {
        if(properties!=null) {
            Map<String,Object> map = properties.get(XQEIntegerPool.getInteger((int)cell.getOrdinal()));
            cell.setProperties(map);
        }
        
    }

    /**
     * Picks the value class from the type code, reads the value from column 1, then registers a
     * format built from the chosen format type, the adjusted scale and the cell's format string.
     */
    private IValue convertValue(SBWODPCell cell, JBapiTable table, String type, String currency, String cellUnit,int scale) {
        String currencyCode=null;
        String unitOfMeasure=null;
        IValue value;
        try {
            if (type.equals("F")) {
                sapFormatType=JBapiConstants.ValueFormatTypes.NUMERIC;
                value = DataValueFactory.createDoubleValue();
                ((DoubleValue) value).set(table.getAsDouble(1));
                // The SAP scale is negated and a percent unit lowers it by another 2; a scale of 3
                // with unit "%" becomes -5.
                scale=scale*(-1);
                if(cellUnit.equals("%"))
                	scale=scale-2;
                // Currency code and unit are passed on only for numeric types; date and string
                // values register them as null.
                currencyCode = currency;
                unitOfMeasure = cellUnit;
            } else if (type.equals("I")
                    || type.equals("b")
                    || type.equals("s")) {
                sapFormatType=JBapiConstants.ValueFormatTypes.NUMERIC;
                value = DataValueFactory.createIntegerValue();
                ((IntegerValue) value).set(table.getAsInt(1));
                scale=scale*(-1);
                if(cellUnit.equals("%"))
                	scale=scale-2;
                currencyCode = currency;
                unitOfMeasure = cellUnit;

            } else if (type.equals("T")) {
                sapFormatType=JBapiConstants.ValueFormatTypes.DATE;
                value = DataValueFactory.createTimeValue();
                ((TimeValue) value).set(SBWODPUtility.DateUtils.convertSAPTSToTimestampValue(table.getString(1,false)));
            } else if (type.equals("D")) {
                try {
                    sapFormatType=JBapiConstants.ValueFormatTypes.DATE;
                    value = DataValueFactory.createDateValue();
                    ((DateValue) value).set(SBWODPUtility.DateUtils.convertSAPDateToDateValue(table.getString(1,false)));
                } catch(IllegalArgumentException ex) {
                    // A date in an unsupported range for a date returned, so return a cell error
                    // instead of a corrupt date
                    sapFormatType=JBapiConstants.ValueFormatTypes.NUMERIC; 
                    value = DataValueFactory.createDoubleValue();
                    ((DoubleValue) value).setState(ValueState.ERROR);
                    SBWODPLog.getLogger("Exception").log(LogLevel.WARN, "Invalid date encountered returning error cell instead " + table.getString(1,false) + " Exception: " + ex);
                }
            } else if(type.equals("g")
                    || type.equals("C")
                    || type.equals("N")) {
                sapFormatType=JBapiConstants.ValueFormatTypes.STRING;
                value = DataValueFactory.createStringValue();
                ((StringValue)value).set(table.getString(1));
            } else {
                if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
                    SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                            "CellIterator.convertValue - default (Double) type.");
                }
                sapFormatType=JBapiConstants.ValueFormatTypes.NUMERIC;
                value = DataValueFactory.createDoubleValue();
                value.setNull();
            }
        } catch (JBapiException e) {
            throw new SBWODPException(SBWODPMessageKeys.ERR_CONVERT_CELL_VAL, e);
        }
        
        // A non-empty currency switches the format type to CURRENCY for every type, date and
        // string included.
        if (currency != null){
            if(!currency.equals(""))
                    sapFormatType=JBapiConstants.ValueFormatTypes.CURRENCY;
        }
        
        String sapFormatString = cell.getFormatString();
        
        // Single quotes are assumed as escapes, so double quotes are
        // transformed to single quotes; the "*" format string is left
        // untouched so it is not escaped.
        
        if (sapFormatString != null && !sapFormatString.isEmpty() && !sapFormatString.equals("\"*\"")){
           sapFormatString = sapFormatString.replace("\"", "'");
        }
        FormatService service = FormatService.getInstance();
        //Format Service may be unavailable; no format is registered then
        if(null != service) {
            final SBWODPFormatInfo   sapFormatInfo = new SBWODPFormatInfo(currencyCode, unitOfMeasure, scale, sapFormatType, sapFormatString);
            ((Value)value).setFormatId(service.registerSBWODPCellFormat(sapFormatInfo, getFormatLocale()));
        }
        return value;
    }
    
    private int getAxisSize() {
        // The cell count is the row count of the cell data table, one row per cell.
        JBapiTable table = getCellDataTable();
        int ret = 0;
        try {
            ret = table.getNumRows();
            return ret;
        } catch (JBapiException e) {
            throw new SBWODPException(SBWODPMessageKeys.ERR_GET_AXIS_SIZE, e);
        }
    }

    public int getID() {
        return this.id;
    }
    
    private JBapiTable getPropertyTable() {
        return this.cellData.getData(1);
    }
    
    private JBapiTable getCellDataTable() {
        return this.cellData.getData(0);
    }

	/**
	 * Synchronized with the isReleased flag so the SAP data is released once; a second call only
	 * logs an error and returns.
	 */
	public synchronized void releaseImpl() { 

        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
            SBWODPLog.getLogger("DataQuery").log(
                    LogLevel.TRACE,
                    "Releasing SBWODPCellIterator with ID: "
                    + this.id);
        }

        if(this.isReleased) {
            SBWODPLog.getLogger("DataQuery").log(LogLevel.ERROR, "Attempt to Release previously released SBWODPCellIterator with ID: " + this.id);
            return;
        }

        this.isReleased = true;

        // The data is released before the references are cleared, so it is freed while this
        // iterator still points to it.
        this.cellData.release();

        this.cellData = null;

        this.sapResultSet = null;

    }

}
