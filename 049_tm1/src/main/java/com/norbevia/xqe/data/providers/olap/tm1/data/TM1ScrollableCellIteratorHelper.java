package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1ExceptionConverter;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1RowsetAccessor;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.ibm.norbevia.tm1.CellStatus;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Locale;

/**
 * 
 * An Iterator over a TM1 Cellset which provides cell access methods.
 **/
public class TM1ScrollableCellIteratorHelper {

    /**
     * mCellsetOrdinal is where the cellset pointer really is (the next non-empty cell found);
     * mLogicalOrdinal is the position reported to callers. They differ only after hasNext scanned
     * ahead.
     */
    private final Cellset mCellset;
    private final Locale mLocale;
    private final ITM1RowsetView<TM1CellsetFields> mAccessor;

    private long mCellsetOrdinal = -1;
    private long mLogicalOrdinal = -1;

    private ICell mCurrentCell = null;

    // The number of rows in the cellset (physical data cells, which may contain
    // null or empty strings)
    private final long mCellsetRowCount;

    /**
     * 
     * Constructor.
     * 
     * @param cellset
     *            cellset result
     * @param locale
     *            indicates formatting locale to be used when formatting the
     *            values
     * @throws TM1Exception
     *             TM1 exception
     */
    public TM1ScrollableCellIteratorHelper(Cellset cellset, Locale locale)
            throws TM1Exception {
        mCellset = cellset;
        // Row count is read once; it marks the end position for both ordinals.
        mCellsetRowCount = mCellset.getCount();
        mLocale = locale;
        // Reset before the accessor is created so reads start before the first cell.
        mCellset.reset();
        mAccessor = TM1RowsetAccessor.create(mCellset, TM1CellsetFields.class);
    }

    /**
     * 
     * @inheritDoc
     */
    public ICell nextImpl() {
        mCurrentCell = null;
        // Already past the last cell; both ordinals are pinned to the row count so later calls
        // keep returning null.
        if (mCellsetOrdinal == mCellsetRowCount) {
            updateOrdinals(mCellsetRowCount);
            return null;
        }
        // Ordinals equal means hasNext has not already advanced the cellset, so step forward here;
        // otherwise the cell found by hasNext is read without moving.
        if (mCellsetOrdinal == mLogicalOrdinal) {
            if (!moveToNext()) {
                // No exception expected
                updateOrdinals(mCellsetRowCount);
                return null;
            }
        }
        try {
            mCurrentCell = readCell();
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex);
        }
        // Both ordinals take the ordinal of the cell just read, putting them back in step.
        updateOrdinals(mCurrentCell.getOrdinal());
        return mCurrentCell;
    }

    /**
     * 
     * @inheritDoc
     */
    public boolean absolute(long index) {
        if (mCellset.isForwardOnly()) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                    "com.norbevia.xqe.data.providers.olap.tm1.data.TM1ScrollableCellIterator.absolute(long)"); //$NON-NLS-1$
        }
        // Index -1 means the position before the first cell, which is what reset gives.
        if (index == -1) {
            return reset();
        }
        try {
            if (mCellset.seek(index)) {
                // Seeking lands on the exact ordinal, so both ordinals can be set without skipping
                // anything.
                updateOrdinals(index);
                mCurrentCell = null;
                return true;
            }
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex);
        }
        return false;
    }

    /**
     * 
     * @inheritDoc
     */
    public ICell current() {
        if (mCurrentCell != null) {
            return mCurrentCell;
        }
        // Lazily reads the cell at the logical position when nothing is cached, for example after
        // absolute().
        if ((mLogicalOrdinal != -1) && (mLogicalOrdinal < mCellsetRowCount)) {
            // The cellset already moved past the logical position, so the cell there was skipped
            // as empty.
            if (mCellsetOrdinal > mLogicalOrdinal) {
                return null;
            }
            // ok, we now that logical ordinal (which pointing to instant before
            // executing next() or absolute()) is "physical" (it is not missing
            // and has a value), so the cell with this ordinal must really be in
            // cellset
            try {
                mCurrentCell = readCell();
            } catch (TM1Exception ex) {
                throw TM1ExceptionConverter.convert(ex);
            }
            return mCurrentCell;
        }
        return null;
    }

    /**
     * 
     * @inheritDoc
     */
    public boolean reset() {
        if (mCellset.isForwardOnly()) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                    "com.norbevia.xqe.data.providers.olap.tm1.data.TM1ScrollableCellIterator.reset()"); //$NON-NLS-1$
        }
        try {
            mCellset.reset();
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex);
        }
        updateOrdinals(-1);
        mCurrentCell = null;
        return true;
    }

    /**
     * 
     * @inheritDoc
     */
    public boolean hasNext() {
        if (mLogicalOrdinal == -1 && mCellsetOrdinal == -1) {
            // we are at start of cellset
            return moveToNext();
        }
        // we need to determine physical (hold real value) logical
        // ordinal without changing state (position) of underlying cellset
        // we know is that pointer of cellset is located at instant before
        // physical cell with ordinal == mCellsetOrdinal and after last
        // physical cell with ordinal < mCellsetOrdinal
        if (mCellsetOrdinal == mCellsetRowCount) {
            // cellset has left last physical cell
            return false;
        }
        // A scan ahead already found a later non-empty cell and has not been consumed yet.
        if ((mCellsetOrdinal > mLogicalOrdinal)) {
            // cellset pointing to physical cell with ordinal > mLogicalOrdinal,
            // looks like some physical cells is skipped
            return true;
        }
        // we know that mCellsetOrdinal place before physical cell and all this
        // cell after and before mCellsetOrdinal are empty/null.. we need to
        // scan
        // forward to find if there is another physical cell
        return moveToNext();
    }

    /**
     * 
     * @inheritDoc
     */
    public void releaseImpl() {

    }

    /**
     * @return logical ordinal before physical ordinal.
     */
    long getIndex() {
        return mLogicalOrdinal;
    }

    /*
     * Read current TM1 cellset cell and convert it to Value. Returns null for
     * null cells and for string cells with a null or empty string.
     */
    private ICell readCell() throws TM1Exception {
        CellStatus status = mCellset.getCellStatus();
        Value value = null;
        // These skip rules must match moveToNext, or positions and returned cells would disagree.
        if (CellStatus.Null == status) {
            // Cellset moves over empty CellStatus, no exception expected
            return null;
        }
        FormatId formatId = FormatId.INVALID_FORMAT_FID;
        String formatString = mAccessor
                .getStringField(TM1CellsetFields.FORMAT_STRING);
        FieldType fieldType = mAccessor.getFieldType(TM1CellsetFields.VALUE);
        long cellOrdinal = mAccessor
                .getIntegerField(TM1CellsetFields.CELL_ORDINAL);
        // formatString is registered as the format of the cell value
        FormatService service = FormatService.getInstance();
        if (null != service) {
            TM1FormatInfo info = new TM1FormatInfo(formatString);
            // The format is registered for every non-null cell, including error cells, so the
            // value carries a format id.
            formatId = service.registerTM1CellFormat(info, mLocale);
        }
        if (CellStatus.Data == status) {
            // Cellset has reached cell with value, determine what is the type
            // of value
            IDataType dataType;
            switch (fieldType) {
            case Boolean:
                dataType = DataTypeFactory.getBooleanType();
                value = (Value) dataType.createValue();
                value.set(mAccessor.getBooleanField(TM1CellsetFields.VALUE));
                break;
            case Double:
                double tempValue = mAccessor
                        .getDoubleField(TM1CellsetFields.VALUE);
                // The type name is looked up only when a service and a format id are available.
                String formatTypeName = (service != null && formatId != null)
                        ? service.getFormatTypeName(formatId) : null;
                if (formatId != null
                        && "dateFormat".equals(formatTypeName)) { //$NON-NLS-1$
                    // convert the TM1 date-time value to a numeric date
                    int date = TM1CellFormatParser
                            .convertTM1DateTimeToNumericDate(mLocale, tempValue);
                    dataType = DataTypeFactory.getIntegerType();
                    value = (Value) dataType.createValue();
                    value.set(date);
                } else if (formatId != null
                        && "timeFormat".equals(formatTypeName)) { //$NON-NLS-1$
                    // convert the TM1 date-time value to a numeric time
                    int time = TM1CellFormatParser
                            .convertTM1DateTimeToNumericTime(tempValue);
                    dataType = DataTypeFactory.getIntegerType();
                    value = (Value) dataType.createValue();
                    value.set(time);
                } else {
                    dataType = DataTypeFactory.getDoubleType();
                    value = (Value) dataType.createValue();
                    value.set(tempValue);
                }
                break;
            case Integer:
                dataType = DataTypeFactory.getLongType();
                value = (Value) dataType.createValue();
                value.set(mAccessor.getIntegerField(TM1CellsetFields.VALUE));
                break;
            case String:
                String strValue = mAccessor
                        .getStringField(TM1CellsetFields.VALUE);

                // Null or empty strings count as empty cells, matching what moveToNext skips.
                if (TM1Utils.isNullString(strValue)
                        || TM1Utils.isEmptyString(strValue)) {
                    // A cell whose string type, with a null or empty string in
                    // value is also considered as empty cell. Cellset moves over
                    // empty cells, no exception expected Return null.
                    return null;
                } else if (TM1Utils.isErrorString(strValue)) {
                    dataType = DataTypeFactory.getStringType();
                    value = (Value) dataType.createValue();
                    value.setState(ValueState.ERROR);
                } else if (TM1Utils.isDivZeroString(strValue)) {
                    dataType = DataTypeFactory.getDoubleType();
                    value = (Value) dataType.createValue();
                    value.setState(ValueState.DIV_BY_ZERO);
                } else if (TM1Utils.isZeroNumberString(strValue)) {
                    // TM1 value contains zero number.
                    dataType = DataTypeFactory.getDoubleType();
                    value = (Value) dataType.createValue();
                    value.set(0.0);
                    value.setState(ValueState.OK);
                } else {
                    dataType = DataTypeFactory.getStringType();
                    value = (Value) dataType.createValue();
                    value.set(strValue);
                }
                break;
            default:
                dataType = DataTypeFactory.getStringType();
                value = (Value) dataType.createValue();
                value.setState(ValueState.ERROR);
                break;
            }
        } else // CellStatus is not CellStatus.Data, the cell is an error
        {
            IDataType dataType = DataTypeFactory.getStringType();
            value = (Value) dataType.createValue();
            value.setState(ValueState.ERROR);
        }
        value.setFormatId(formatId);
        ICell cell = new ProviderCellBase(cellOrdinal, value);

        if (mAccessor.containsField(TM1CellsetFields.TM1RULEDERIVED)) {
            long rule = mAccessor
                    .getIntegerField(TM1CellsetFields.TM1RULEDERIVED);

            // A non-zero flag marks a rule-derived cell; only OK values become CALC, so error and
            // division-by-zero states stay as they are.
            if (rule != 0) {
                cell.setCellProperty(
                        TM1CellsetFields.TM1RULEDERIVED.getFieldName(), rule);

                if (value.isOK()) {
                    value.setState(ValueState.CALC);
                }
            }
        }

        return cell;
    }

    /**
     * 
     * Moves cellset forward to next physical data cell skipping null and empty
     * cells.
     * 
     * @return true if new physical data found
     */
    private boolean moveToNext() {
        try {
            // Cells that are Null, or String cells holding a null or empty string, are skipped;
            // every other cell, error cells included, stops the scan.
            while (mCellset.getNext()) {
                CellStatus status = mCellset.getCellStatus();
                if (status == CellStatus.Null) {
                    continue;
                }
                if (status == CellStatus.Data
                        && mAccessor.getFieldType(TM1CellsetFields.VALUE) == FieldType.String) {

                    String strValue = mAccessor
                            .getStringField(TM1CellsetFields.VALUE);

                    if (TM1Utils.isNullString(strValue)
                            || TM1Utils.isEmptyString(strValue)) {
                        // empty string data cell should also be skipped.
                        continue;
                    }
                }
                mCellsetOrdinal = mAccessor
                        .getIntegerField(TM1CellsetFields.CELL_ORDINAL);
                return true;
            }
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex);
        }
        // At the end the cellset ordinal is set to the row count, which nextImpl and hasNext treat
        // as exhausted.
        mCellsetOrdinal = mCellsetRowCount;
        return false;
    }

    /*
     * We are updating mCellsetOrdinal and mLogicalOrdinal together in
     * situations where cellset seeks to position and is guaranteed not to skip
     * any cells. So we keep logical ordinal to be in sync with cellset ordinal
     */
    private void updateOrdinals(long ordinal) {
        mCellsetOrdinal = ordinal;
        mLogicalOrdinal = ordinal;
    }

}
