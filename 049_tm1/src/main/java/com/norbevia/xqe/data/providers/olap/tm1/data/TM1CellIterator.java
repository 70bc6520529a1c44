/*
 * Walks a TM1 cellset forward and turns each non-empty cell into a ProviderCellBase that carries a
 * typed Value, a registered format id and, where set, a rule-derived property. The constructor
 * resets the cellset and prefetches the first qualifying cell. nextImpl returns the prefetched
 * cell and at once prefetches the next, so hasNext only reports whether a prefetched cell is
 * waiting. fetchNext is the only code that advances the cellset; it skips cells with Null status
 * and String cells whose text is null or empty.
 */
package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.providers.ProviderCellIteratorBase;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1ExceptionConverter;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1RowsetAccessor;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.norbevia.tm1.CellStatus;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.TM1Exception;

/**
 * XCellIterator implementation for TM1. It reads the cell data through
 * the TM1 Cellset, skipping empty cells.
 */

public class TM1CellIterator extends ProviderCellIteratorBase {
    private final Cellset mCellset;
    private final ITM1RowsetView<TM1CellsetFields> mAccessor;
    /**
     * True only while mNextCell holds a prefetched cell that nextImpl has not yet returned.
     */
    private boolean mHasNext;
    private ProviderCellBase mNextCell;

    public TM1CellIterator(TM1CubeResultSet rs, Cellset cellset, XDataContext xDataContext, Integer nodeId) throws TM1Exception {
        super(rs, xDataContext, nodeId);
        mHasNext = false;
        mNextCell = null;
        try {
            mCellset = cellset;
            // Reset before the accessor is built so iteration starts at the first cell, wherever
            // an earlier reader of this shared cellset left it.
            mCellset.reset();
            mAccessor = TM1RowsetAccessor.create(mCellset, TM1CellsetFields.class);
            fetchNext();
        } catch (TM1Exception ex) {
            // The caller never receives a half-built iterator to release, so the base part is
            // released here before the exception is rethrown.
            super.release();
            throw ex;
        } catch (RuntimeException ex) {
            super.release();
            throw ex;
        }
    }

    /**
     * Advances until a cell yields a value and leaves mHasNext and mNextCell describing it; at the
     * end of the cellset it returns false with both cleared.
     */
    private boolean fetchNext() throws TM1Exception {
        // Cleared first so that reaching the end, or an exception part-way through, leaves no
        // stale cell to be returned again.
        mHasNext = false;
        mNextCell = null;
        while (mCellset.getNext()) {
            CellStatus status = mCellset.getCellStatus();
            if (CellStatus.Null == status) {
                //Empty cell. Ignore
            } else {
                Value value = null;
                FormatId formatId = FormatId.INVALID_FORMAT_FID;
                String tempSting  = null;
                // TM1FORMAT_STRING is preferred; any exception reading it, or an empty result,
                // falls back to FORMAT_STRING.
                try {
                    tempSting = mAccessor.getStringField(TM1CellsetFields.TM1FORMAT_STRING);
                } catch ( Exception ignore ) {
                    tempSting = null;
                }
                if ( (null == tempSting ) || tempSting.isEmpty() ) {
                    tempSting = mAccessor.getStringField(TM1CellsetFields.FORMAT_STRING);
                }
                /* Format string of the cell. */
                String formatString = tempSting;
                FieldType fieldType = mAccessor.getFieldType(TM1CellsetFields.VALUE);
                long cellOrdinal = mAccessor.getIntegerField( TM1CellsetFields.CELL_ORDINAL );
                FormatService service = FormatService.getInstance();
                // A format is registered for every non-null cell, error cells included;
                // TM1FormatInfo compares by string, so equal format strings give equal keys.
                TM1FormatInfo info = new TM1FormatInfo(formatString);
                formatId = service.registerTM1CellFormat(info, getFormatLocale());
                if (CellStatus.Data == status)
                {
                    switch (fieldType) {
                        case Double: {
                            double tempValue = mAccessor.getDoubleField( TM1CellsetFields.VALUE );
                            String formatTypeName = service.getFormatTypeName( formatId );
                            // A Double cell whose registered format type is dateFormat or
                            // timeFormat is stored as an integer converted by TM1CellFormatParser;
                            // any other Double is stored as a double.
                            if (( formatId != null ) &&
                                ( "dateFormat".equals( formatTypeName ) ))
                            {
                                int date = TM1CellFormatParser.convertTM1DateTimeToNumericDate( getFormatLocale(), tempValue );
                                IDataType dataType = DataTypeFactory.getIntegerType();
                                value = (Value)dataType.createValue();
                                value.set( date );
                            }
                            else if (( formatId != null ) &&
                                ( "timeFormat".equals( formatTypeName ) ))
                            {
                                int time = TM1CellFormatParser.convertTM1DateTimeToNumericTime( tempValue );
                                IDataType dataType = DataTypeFactory.getIntegerType();
                                value = (Value)dataType.createValue();
                                value.set( time );
                            }
                            else
                            {
                                IDataType dataType = DataTypeFactory.getDoubleType();
                                value = (Value)dataType.createValue();
                                value.set( tempValue );
                            }
                            break;
                        }
                        // Integer fields are widened to the long data type.
                        case Integer: {
                            IDataType dataType = DataTypeFactory.getLongType();
                            value = (Value) dataType.createValue();
                            value.set( mAccessor.getIntegerField( TM1CellsetFields.VALUE ));
                            break;
                        }
                        case Boolean: {
                            IDataType dataType = DataTypeFactory.getBooleanType();
                            value = (Value)dataType.createValue();
                            value.set( mAccessor.getBooleanField( TM1CellsetFields.VALUE ));
                            break;
                        }
                        case String: {
                            String strValue = mAccessor.getStringField( TM1CellsetFields.VALUE );
                            if (TM1Utils.isNullString( strValue ) || TM1Utils.isEmptyString( strValue ))
                            {
                                // Inside the switch, continue resumes the while loop, so null or
                                // empty strings are dropped exactly like Null-status cells and no
                                // cell is created for them.
                                continue;
                            }
                            // Marker strings become states, not text: an error marker gives a
                            // string ERROR value, a division-by-zero marker a double DIV_BY_ZERO
                            // value, a zero-number marker a double 0.0 in state OK; any other
                            // string is kept as its text.
                            if (TM1Utils.isErrorString( strValue ))
                            {
                                IDataType dataType = DataTypeFactory.getStringType();
                                value = (Value)dataType.createValue();
                                value.setState( ValueState.ERROR );

                            }
                            else if (TM1Utils.isDivZeroString( strValue ))
                            {
                                IDataType dataType = DataTypeFactory.getDoubleType();
                                value = (Value)dataType.createValue();
                                value.setState( ValueState.DIV_BY_ZERO );

                            }
                            else if ( TM1Utils.isZeroNumberString( strValue ))
                            {
                                IDataType dataType = DataTypeFactory.getDoubleType();
                                value = (Value)dataType.createValue();
                                value.set( 0.0 );
                                value.setState( ValueState.OK );

                            }
                            else
                            {
                                IDataType dataType = DataTypeFactory.getStringType();
                                value = (Value)dataType.createValue();
                                value.set( strValue );

                            }
                            break;
                        }
                        // Field types the switch does not handle become a string value in ERROR
                        // state.
                        default: {
                            IDataType dataType = DataTypeFactory.getStringType();
                            value = (Value)dataType.createValue();
                            value.setState( ValueState.ERROR );
                            break;
                        }
                    }
                }
                else
                {
                    // Any status other than Null and Data yields a string value in ERROR state.
                    IDataType dataType = DataTypeFactory.getStringType();
                    value = (Value)dataType.createValue();
                    value.setState( ValueState.ERROR );

                }
                // Every value reaching this point carries the format id, error values included.
                value.setFormatId( formatId );
    
                /* Initially the cell is created with the plain value state. */
                mNextCell = new ProviderCellBase(cellOrdinal, value);
                /* In case of rule derived, this property is set*/
                if (mAccessor.containsField(TM1CellsetFields.TM1RULEDERIVED )) {
                    // A non-zero rule flag is stored on the cell under the field's name, and a
                    // value still in OK state is promoted to CALC; ERROR and DIV_BY_ZERO states
                    // stay as they are.
                    long rule = mAccessor.getIntegerField(TM1CellsetFields.TM1RULEDERIVED);
                    if (0 != rule) {
                        mNextCell.setCellProperty( TM1CellsetFields.TM1RULEDERIVED.getFieldName(), rule );
                        if (value.isOK()) {
                            value.setState( ValueState.CALC );
                        }
                    }
                }
                // Breaking out of the while stops with exactly one cell prefetched.
                mHasNext = true;
                break;
            }
        }
    
        return mHasNext;
    }    

    @Override
    public ICell nextImpl() {
        if (mHasNext) {
            // The cell and its ordinal are taken before fetchNext overwrites mNextCell.
            ICell result = mNextCell;
            currentOrdinal = result.getOrdinal();
        
            try {
                fetchNext();
            }
            catch (TM1Exception ex) {
                // TM1 failures while prefetching surface as converted runtime exceptions, since
                // nextImpl declares no checked exception.
                throw TM1ExceptionConverter.convert(ex);
            }
        
            return result;
        } else {
            // An exhausted iterator returns null instead of throwing.
            return null;
        }
    }

    @Override
    public boolean hasNext() {
        return mHasNext;
    }

    /**
     * Nothing to free here; the cellset is disposed by TM1CubeResultSet.releaseImpl.
     */
    @Override
    public void releaseImpl() {
    }
}
