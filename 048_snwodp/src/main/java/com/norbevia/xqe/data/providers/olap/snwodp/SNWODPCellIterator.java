package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.data.providers.ProviderCellIteratorBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.apache.commons.collections.map.LRUMap;

/** Cell iterator for SAP.

 */
public class SNWODPCellIterator
    extends ProviderCellIteratorBase
{
    /**  Variable for release */
    private volatile boolean isReleased = false;

    /**  Cell data for the axis. */
    private SNWODPSAPData cellData;

    /**
     * This is true only while the ordinal after currentOrdinal is still a row of the cell table.
     * It is set in the constructor and then in nextImpl.
     */
    private boolean hasNext = false;

    /**  cubeDimension size. */
    private int axisSize = 0;

    /**  Holds the properties for each cell. */
    private HashMap<Integer, Map<String, Object>> properties = null;

    /**  Parent resultSet. */
    private SNWODPResultSet sapResultSet;

    private final int id;
    private static final int STRING_POOL_SIZE = 100;
    /**
     * Keeps only the 100 most recently used strings. Equal property names and values share one
     * instance, which cuts the memory used by the per-cell maps.
     */
    private LRUMap stringPool = new LRUMap(STRING_POOL_SIZE);
	private String poolString(String string) {
		final String pooledString = (String) stringPool.get(string);
		
		if (pooledString != null) {
			return pooledString;
		} else {
			stringPool.put(string, string);
			return string;
		}
	}
    /* SAP format type.
     * formatTypeCurrency = (3)
     * formatTypeDate = (2)
     * formatTypeNumeric = (0)
     * formatTypeString = (1)
     * */
    private int sapFormatType = SNWODPConstants.ValueFormatTypes.UNKNOWN;
    
    /** Constructor for SNWODPCellIterator
     * @param resultSet
     * @param xDataContext
     * @param data
     * @param theNodeId
     * @param iterID
     */
    SNWODPCellIterator(final SNWODPResultSet resultSet, final XDataContext xDataContext,
                          final SNWODPSAPData data, final Integer theNodeId, final int iterID)
    {
        super(resultSet, xDataContext, theNodeId);

        id = iterID;
        sapResultSet = resultSet;

        cellData = data;

        // This reads the cell table through cellData, so cellData must be assigned before this
        // line.
        axisSize = getAxisSize();

        if (SNWODPLog.isOn("DataQuery", LogLevel.INFO)) {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO, getCellDataTable().traceToString(
                SNWODPConfig.instance().getMaxTableDumpRows()));
        }

        if (axisSize > 0) {
            hasNext = true;
        }
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Constructing CellIterator.");
        }

    }

    private void checkForCancel()
    throws OperationCanceledException{
        sapResultSet.checkForCancel();
    }

    /**  Get all cell properties for this axis.
     *
     * @return HashMap
     */
    private HashMap<Integer, Map<String, Object>> getProperties()
    {
        HashMap<Integer, Map<String, Object>> cellProperties = null;
        // Column 0 holds the property name, column 1 the cell ordinal and column 2 the value. Rows
        // for one ordinal must be next to each other, or a later run replaces the earlier map.
        final JBapiTable propTable = getPropertyTable();

        try {
            int rowCount;

            if (SNWODPLog.isOn("DataQuery", LogLevel.INFO)) {
                SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO, propTable.traceToString(
                    SNWODPConfig.instance().getMaxTableDumpRows()));
            }

            rowCount = propTable.getNumRows();
            // An empty table returns null rather than an empty map. setProperties handles a null
            // map.
            if (rowCount > 0) {
                // The cell ordinal is in column 1 of the property table.
                // There can be multiple rows with the same ordinal, add map of values based on ordinal
                cellProperties = new HashMap<Integer, Map<String, Object>>(rowCount);

                // need to loop and get all the properties
                int i = 0;

                propTable.moveTo(i);

                // The outer loop starts a map at each new ordinal. For example, ordinals 0,0,1
                // give two maps, with two entries and one entry.
                while (i < rowCount) {

                    int cellOrdinal = propTable.getFieldIntByIndex(1);
                    final Map<String, Object> map = new Flat3Map();

                    while (true)
                    {

                    	// This runs once per row, so a large property table can be cancelled
                    	// partway through.
                    	checkForCancel();

                        // add the property name and value to the map
                    	map.put(poolString(propTable.getFieldByIndex(0)), poolString(propTable.getFieldByIndex(2)));

                        // increment to next row and check if needed
                        ++i;
                        if (i >= rowCount) {
                            break;
                        }
                        propTable.moveTo(i);
                        // The row cursor stays on this next row, so the outer loop reads its
                        // ordinal without calling moveTo again.
                        int nextCellOrdinal = propTable.getFieldIntByIndex(1);
                        if (nextCellOrdinal != cellOrdinal) {
                            break;
                        }

                    }

                    cellProperties.put(XQEIntegerPool.getInteger(cellOrdinal), map);
                }

            }

            return cellProperties;
        } catch (final JBapiException e) {
            throw new SNWODPException (SNWODPMessageKeys.ERR_GET_CELL_PROPS, e);
        }
    }

    /**
     * Checks to see if there are any more cells.
     */
    public boolean hasNext()
    {
        return hasNext;
    }

    /** Returns the next ICell
    */
    public ICell nextImpl()
    throws SNWODPException
    {

        com.norbevia.xqe.data.providers.olap.snwodp.SNWODPCell cell = null;
        try {
            if (hasNext) {
                int nextOrdinal;

                // set up the properties for the iterator
                if (properties == null) {
                    // Properties are loaded on the first nextImpl call and reused for all later
                    // cells.
                    properties = getProperties();
                }

                // create the next cell
                final JBapiTable table = getCellDataTable();

                // The cell ordinal is used as the row index, so row n of the cell table holds
                // ordinal n.
                nextOrdinal = (int) (currentOrdinal+1);
                table.moveTo(nextOrdinal);

                String type;
                String currency;
                int scale;
                String unitOfMeasure;
                final String valueStatus;

	            valueStatus = table.getFieldByIndex(9);
                // Rows with status E or N return a null cell. currentOrdinal still moves forward,
                // so that ordinal is skipped.
                if (! (valueStatus.equals("E") || valueStatus.equals("N"))) {
                    cell = new com.norbevia.xqe.data.providers.olap.snwodp.SNWODPCell();
                    cell.setCellProperty("CELL_STATUS", valueStatus);

                    cell.setOrdinal(nextOrdinal);

                    // The data value type
	                type = table.getFieldByIndex(3);

                    // The currency code
	                currency = table.getFieldByIndex(4);

                    // The unit of measure
                    unitOfMeasure = table.getFieldByIndex(5);

                    // the scaling factor (power of ten) that should be used to format numeric
                    // measures
                    final String tempScale = table.getFieldByIndex(7);

                    // An empty or null scale field means a scale of 0. A non-numeric value throws
                    // NumberFormatException.
                    if (null != tempScale  && !"".equals(tempScale) ){
                    	scale = Integer.parseInt(tempScale);
                    } else {
                    	scale = 0;
                    }

                    // This must run before convertValue, which reads the format string from the
                    // cell.
                    setProperties(cell);
                    final IValue value = convertValue(cell, table, type, currency, unitOfMeasure, scale);

                    cell.setCellProperty("UNIT", unitOfMeasure);

                    //The scale factor for the display of fixed point values that should be used to format numerical values
                    cell.setCellProperty("NUM_SCALE", XQEIntegerPool.getInteger(scale));

                    //the number of decimal points for the numerical cell data
                    cell.setCellProperty("NUM_PREC", table.getFieldByIndex(8));

                    cell.setCellProperty("CURRENCY", currency);

                    if (!value.isNull()) {
                        cell.setValue(value);
                        final String formattedValue = table.getFieldByIndex(2);
                        cell.setFormattedValue(formattedValue);
                        // This replaces the pooled integer NUM_SCALE set earlier with the raw
                        // string. It happens only for non-null values.
                        cell.setCellProperty("NUM_SCALE", tempScale);
                    }
                }

                currentOrdinal = nextOrdinal;

                // Example: with 3 rows, after ordinal 2 is returned, 3 < 3 is false, so iteration
                // stops.
                hasNext = nextOrdinal+1 < axisSize;
            }

            return cell;
        } catch (final JBapiException e) {
            throw new SNWODPException (SNWODPMessageKeys.ERR_NEXT_CELL_ERROR, e);
        }
    }

    /** get the properties from array and set in the cell
     * @param cell
     */
    private void setProperties(com.norbevia.xqe.data.providers.olap.snwodp.SNWODPCell cell)
    {
        if (properties != null) {
            cell.setProperties(properties.get(XQEIntegerPool.getInteger((int)cell.getOrdinal())));
        }
    }

    /** Convert the value from sap to a XQE value
     * @param cell
     * @param table
     * @param type
     * @param currency
     * @param measureUnit
     * @param scale
     */
    private IValue convertValue(com.norbevia.xqe.data.providers.olap.snwodp.SNWODPCell cell, JBapiTable table, String type, String currency,
                                String measureUnit, int scale)
    {
        // These stay null for date, time and string types, so their format info has no currency or
        // unit.
        String currencyCode = null;
		String unitOfMeasure = null;
        
        IValue valueObj;

        try {
		
			// F is read as a double. I, b and s are read as integers. T is time, D is date, and g,
			// C and N are strings. Any other type gives a null double.
			if (type.equals("F"))
			{
							
				this.sapFormatType = SNWODPConstants.ValueFormatTypes.NUMERIC; // numeric
				valueObj = DataValueFactory.createDoubleValue();
				((DoubleValue) valueObj).set(table.getFieldFloatByIndexX(1));
				// the format uses the negated scale
				scale = scale * -1;

				// measureUnit must not be null here, or this throws NullPointerException. The same
				// applies to the integer branch.
				if(measureUnit.equals("%"))
				{
					// percent values are scaled by a further two powers of ten
					scale = scale - 2;
				}

				currencyCode = currency;

				unitOfMeasure = measureUnit;

			}
			else if (type.equals("I") || type.equals("b") || type.equals("s"))
			{

				this.sapFormatType = SNWODPConstants.ValueFormatTypes.NUMERIC; // numeric
				valueObj = DataValueFactory.createIntegerValue();
				((IntegerValue) valueObj).set(table.getFieldIntByIndex(1));
				// the format uses the negated scale
				scale = scale * -1;

				// For example, a stored scale of 3 with unit "%" becomes -3 - 2 = -5.
				if(measureUnit.equals("%"))
				{
					// percent values are scaled by a further two powers of ten
					scale = scale - 2;
				}

				currencyCode = currency;

				unitOfMeasure = measureUnit;

			}
			else if (type.equals("T"))
			{

				this.sapFormatType = SNWODPConstants.ValueFormatTypes.DATE; // date/time
				valueObj = DataValueFactory.createTimeValue();
				((TimeValue) valueObj).set(
					SNWODPUtility.DateUtils.convertSAPTSToTimestampValue(table.getFieldByIndex(1)));
			}
			else if (type.equals("D"))
			{

				try
				{
					this.sapFormatType = SNWODPConstants.ValueFormatTypes.DATE; // date/time
					valueObj = DataValueFactory.createDateValue();
					((DateValue) valueObj).set(SNWODPUtility.DateUtils
						.convertSAPDateToDateValue(table.getFieldByIndex(1)));
	
				}
				catch (final IllegalArgumentException e)
				{
					// an invalid date gives an error cell
                                        this.sapFormatType = SNWODPConstants.ValueFormatTypes.NUMERIC; // numeric
					// An unparseable date gives a double cell in the ERROR state instead of
					// failing the iteration.
					valueObj = DataValueFactory.createDoubleValue();
					((DoubleValue) valueObj).setState(ValueState.ERROR);
					SNWODPLog.getLogger("Exception").log(LogLevel.WARN,
						"Invalid date encountered returning error cell instead " + table.getFieldByIndex(1)
						+ " Exception: " + e);
				}
			}
			else if (type.equals("g") || type.equals("C") || type.equals("N") )
			{
				// strings
				this.sapFormatType = SNWODPConstants.ValueFormatTypes.STRING; // string
				valueObj = DataValueFactory.createStringValue();
				((StringValue) valueObj).set(table.getFieldByIndex(1));
			}
			else
			{
				if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
					SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
						"CellIterator.convertValue - default (Double) type.");
				}
				this.sapFormatType = SNWODPConstants.ValueFormatTypes.NUMERIC; // numeric
				valueObj = DataValueFactory.createDoubleValue();
				valueObj.setNull();
	
			}

        } catch (final JBapiException e) {
            throw new SNWODPException (SNWODPMessageKeys.ERR_CONVERT_CELL_VAL, e);
        }
        
		// Any non-empty currency makes the format currency, even for date and string values. This
		// overrides the type chosen above.
		if (currency != null && !"".equals(currency))
			this.sapFormatType = SNWODPConstants.ValueFormatTypes.CURRENCY; // currency

        // Replace double quotes with single quotes, except for the "*" format string
		String sapFormatString = cell.getFormatString();
		// The quoted "*" string is left unchanged because the format parser compares against that
		// exact form.
		if(sapFormatString != null && !sapFormatString.isEmpty() && !"\"*\"".equals(sapFormatString))
		{
			sapFormatString = sapFormatString.replace("\"", "'");
		}

        final FormatService service = FormatService.getInstance();
        if (null != service)
        {
           // Register the format info object with the FormatService.
           SNWODPFormatInfo info = new SNWODPFormatInfo(
              currencyCode, unitOfMeasure, scale, sapFormatType, sapFormatString);
           // The id that is returned links the value to the parsed format. When there is no
           // FormatService, the value has no format id.
           FormatId formatId = service.registerSNWODPCellFormat(info, getFormatLocale());
           ((Value) valueObj).setFormatId(formatId);
        }
        
        return valueObj;

    }

    /**  Get the size of the axis
    *
    **/
    private int getAxisSize()
    {
        final JBapiTable table = getCellDataTable();

        try {
            return table.getNumRows();
        } catch (final JBapiException e) {
            throw new SNWODPException (SNWODPMessageKeys.ERR_GET_AXIS_SIZE, e);
        }
    }

    public int getID()
    {
        return id;
    }

    /**  Gets the JBapiTable of properties for this axis.
     *
     * @return JBapiTable
     */
    private JBapiTable getPropertyTable()
    {
        return cellData.getData(1);
    }

    /**  Gets the JBapiTable data for this axis.
     *
     * @return JBapiTable
     */
    private JBapiTable getCellDataTable()
    {
        return cellData.getData(0);
    }

    /**
     * Synchronized so that two concurrent calls cannot both release cellData.
     */
    @Override
    public synchronized void releaseImpl()
    {
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                "Releasing SNWODPCellIterator with ID: " + id);
        }

        // ensure only release once
        if (isReleased) {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.ERROR,
                "Attempt to Release previously released SNWODPCellIterator with ID: " + id);
            return;
        }

        isReleased = true;

        // Fields are cleared after release, so nextImpl after release fails with
        // NullPointerException.
        cellData.release();
        cellData = null;
        sapResultSet = null;
    }

}
