/*
 * Computes a continuous percentile over a group: parameter 0 is the percentile fraction and
 * parameter 1 is the value being ranked. State has two modes. The State made by initialize copies
 * each non-null value into a SortEngine and reads the values back in order in getResult. The State
 * made by initializeNoCloning keeps references in a fixed-size array and sorts them with the
 * comparator in getResult. Both compute the 1-based position rn = 1 + p * (count - 1) and either
 * return the value at that position or blend its two neighbours linearly. All rows must pass
 * through iterate before getResult, and every row must carry the same percentile.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IAddable;
import com.norbevia.xqe.data.values.IMultiplicable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.function.operator.Multiply;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.util.SortEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PercentileCont extends SetFunction
{
    public static final String NAME = "PercentileCont";

    /**
     * One row per parameter: the percentile accepts any numeric type, and the ranked value is
     * limited to the listed type codes.
     */
    static public final byte[][] ACCEPTED_TYPES = new byte[][]
                { DataTypeCode.ALL_NUMERIC_TYPES ,
                  { 4, 6, 8, 10, 11, 12, 60, 17 }
                };

    /**
     * Constructor
     */
    public PercentileCont()
    {
        super(NAME, "percentile_cont", ACCEPTED_TYPES, false);
    }

    /**
     * {@inheritDoc}
     */
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType dataType)
    {
       // The comparator's direction decides whether the sort engine orders ascending or
       // descending.
       return new State(context, pEvaluator, dataType, getComparator());
    }

    /**
     * cloneless init
     */
    public ISetFunctionState initializeNoCloning(XDataContext context, IParameterEvaluator pEvaluator, IDataType dataType, int listSize)
    {
        // iterate writes into values[count], so listSize must be at least the number of non-null
        // rows the group will deliver.
        return new State(context, pEvaluator, dataType, getOrCreateComparator(), listSize);
    }

    /**
     *
     * @param oDataTypes the data types to consider when trying to resolve the result data type.  Must not be null.
     * @return the data type that represents a valid result type from a set of input data types.
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }


    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // Index 1 holds the ranked value's type and index 0 holds the percentile's type; an
        // unknown value type yields no result type.
        IDataType dt = oDataTypes[1];
        if (dt == null)
        {
            return null;
        }
        else if ( dt.getCCLTypeCode() == DataTypeCode.CCLDTYPEDECIMAL &&
                  oDataTypes[0].getCCLTypeCode() == DataTypeCode.CCLDTYPEDECIMAL)
        {
            // When both the percentile and the value are decimal, the result type follows the
            // Multiply rule for those two types, because interpolation multiplies the value by a
            // weight.
            return Multiply.getOutputType(oDataTypes);
        }
        // type codes 60 and 17 keep the input type, everything else becomes double
        else if( dt.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 ||
                 dt.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL)
        {
            return dt;
        }
        else
        {
            // All other accepted value types produce a double result.
            return DataTypeFactory.getDoubleType();
        }

    }

    protected static  class State implements ISetFunctionState
    {

        /**
         * Number of non-null values kept; in fixed-size mode it is also the next free slot in
         * values.
         */
        private int count;
        private SortEngine sortEngine;
        /**
         * Used only in fixed-size mode, where the sort engine is null.
         */
        private Value values[] = null;
        private IDataType inputType;
        /**
         * Reference percentile that every later row is checked against.
         */
        private Value percentileValue = null;
        /**
         * Weight holders that getResult reuses to scale the lower and upper neighbours.
         */
        private DoubleValue d1 = DataValueFactory.createDoubleValue();
        private DoubleValue d2 = DataValueFactory.createDoubleValue();
        private RowComparator rowComparator;
        /**
         * Set only by the fixed-size constructor and used to sort the array in getResult.
         */
        private ValueComparator setComparator;

        public State(XDataContext context, IParameterEvaluator pEvaluator, IDataType dataType, ValueComparator comparator)
        {
            // The single sort column takes the ranked value's type.
            inputType = pEvaluator.getParameterType(1);

            // Create the RowsetInfo
            RowsetInfo rowsetInfo = new RowsetInfo();
            rowsetInfo.addColumnInfo(new ColumnInfo("inputColumn", inputType));
            // handle ascending or descending
            OrderBy[] orderbyList = new OrderBy[1];
            Boolean isAscending = true;
            // A negative direction sorts descending; a null comparator keeps the default ascending
            // order.
            if (comparator != null && comparator.getDirection() < 0 )
            {
                isAscending = false;
            }
            orderbyList[0] = new OrderBy(0, isAscending);
            rowComparator = new RowComparator(rowsetInfo, orderbyList );
            sortEngine = new SortEngine(context,rowsetInfo, rowComparator,false);
        }

        public State(XDataContext context, IParameterEvaluator pEvaluator, IDataType dataType, ValueComparator comparator, int fixedSize)
        {
            sortEngine = null;  //fixed size non cloning sort must not use sort engine
            setComparator = comparator;
            //have to assume percentile is constant and could be moved out?
            percentileValue = (Value) pEvaluator.getParameter(context, 0);
            // Fails immediately when the percentile lies outside 0 to 1.
            validatePercentileValue();
            values = new Value[fixedSize];
        }


        /**
         * {@inheritDoc}
         */
        public long getCount()
        {
            return count;
        }

        /**
         * {@inheritDoc}
         */
        public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
        {
            // the percentile must stay the same for every row
            if (percentileValue == null)
            {
                // The first row stores a copy, which becomes the reference for all later rows.
                percentileValue = (Value) ((Value) pEvaluator.getParameter(context, 0)).copy();
            }
            else
            {
                Value tempValue = (Value) pEvaluator.getParameter(context, 0);
                // A row whose percentile differs from the first row's value aborts the
                // aggregation.
                if (!tempValue.equals(percentileValue))
                {
                    throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidPercentileArgumentType);
                }
            }
            Value input = (Value) pEvaluator.getParameter(context, 1);
            // Validation runs on every row; a percentile that is SQL null passes, and only an
            // out-of-range number fails.
            validatePercentileValue();
            // Null inputs are neither stored nor counted, so count is the number of non-null
            // values.
            if (input.isNull())
            {
                return;
            }

            // Fixed-size mode stores the evaluator's value object directly, without copying it.
            if (sortEngine == null)
            {
                //no clone now optimization
                values[count] = input;
                count++;
            }
            else
            {
                // Each value is copied into a new value before it is wrapped in a one-column row
                // for the sort engine.
                Value aValueForRow = (Value)input.getDataType().createValue();
                aValueForRow.copyFrom(input);
                Value[] row = {aValueForRow};
                RowValue rowValue = DataValueFactory.createRowValue(row);
                sortEngine.write(rowValue);
                count++;
            }
        }

        /**
         * {@inheritDoc}
         */
        public void remove(XDataContext context, IParameterEvaluator pEvaluator)
        {

        }

        /**
         * {@inheritDoc}
         */
        public void getResult(XDataContext context, IValue iValue)
        {

            Value value = (Value)iValue;

            // An empty group, or a group whose rows were all null, yields null.
            if (count == 0)
            {
                value.setNull();
                return;
            }
            // Example: p = 0.5 and count = 4 give rn = 2.5, fRn = 2 and cRn = 3. p = 0.25 and
            // count = 5 give rn = 2.0, an exact position.
            double rn = 1.0 + percentileValue.getDouble() * ( count - 1 );
            double cRn = Math.ceil(rn);
            double fRn = Math.floor(rn);
            if (sortEngine == null)
            {
                // values were kept unsorted, sort them in place now
                Arrays.sort(values, 0, count, setComparator);
                // rn is a whole number, so the result is the value at that 1-based position.
                if( cRn == rn && fRn == rn)
                {
                    value.copyFrom(values[(int)rn-1]);
                    value.setFormatId(values[(int)rn-1].getFormatId());
                }
                else
                {
                    FormatService service = FormatService.getInstance();
                    List<FormatId> operandIds = new ArrayList<FormatId>();

                    // The neighbours are copied into result-typed values, so the multiply steps
                    // below leave the stored array entries untouched.
                    Value v1 = (Value)value.getDataType().createValue();
                    v1.copyFrom(values[(int)fRn-1]);
                    Value v2 = (Value) value.getDataType().createValue();
                    v2.copyFrom(values[(int)cRn-1]);
                    operandIds.add(v1.getFormatId());
                    operandIds.add(v2.getFormatId());

                    // The lower neighbour is weighted by cRn - rn and the upper by rn - fRn. For
                    // rn = 2.25 the weights are 0.75 and 0.25.
                    d1.set(cRn - rn);
                    d2.set(rn - fRn);

                    ((IMultiplicable) v1).multiply( d1);
                    ((IMultiplicable) v2).multiply( d2);
                    // The result is lower * d1 + upper * d2, built in place in the output value.
                    value.set(v1);
                    ((IAddable) value ).add(v2);

                    // The result's format id is derived from the format ids of both neighbours.
                    FormatId resultFormatId = service.formatResult(PercentileCont.NAME, operandIds);
                    value.setFormatId(resultFormatId);

                }
            }
            else
            {
                Value rnValue = null;
                Value v1 = (Value)value.getDataType().createValue();
                Value v2 = (Value)value.getDataType().createValue();
                // Only rows 1 to cRn are read from the engine. For rn = 2.5, three rows are read:
                // row 2 goes to v1 and row 3 goes to v2.
                for (int i = 1; i <= cRn; i++)
                {
                    Value tempValue = (Value)sortEngine.next().getColumn(0);
                    // An int equals the double rn only when rn is a whole number, so rnValue is
                    // set only in the exact case; fRn and cRn then equal rn, so the later branches
                    // are not reached.
                    if (i == rn)
                    {
                        rnValue = (Value) tempValue.copy();
                    }
                    else if (i == fRn)
                    {
                        v1.copyFrom(tempValue);
                    }
                    else if (i == cRn)
                    {
                        v2.copyFrom(tempValue);
                    }
                }

                if( cRn == rn && fRn == rn)
                {
                    value.copyFrom(rnValue);
                    value.setFormatId((rnValue).getFormatId());
                }
                else
                {
                    FormatService service = FormatService.getInstance();
                    List<FormatId> operandIds = new ArrayList<FormatId>();
                    operandIds.add(v1.getFormatId());
                    operandIds.add(v2.getFormatId());

                    d1.set( cRn - rn);
                    d2.set( rn - fRn);

                    ((IMultiplicable) v1).multiply( d1);
                    ((IMultiplicable) v2).multiply( d2);
                    value.set( v1);
                    ((IAddable) value ).add( v2);

                    FormatId resultFormatId = service.formatResult(PercentileCont.NAME, operandIds);
                    value.setFormatId(resultFormatId);

                }
            }
            // The engine is released once its rows have been read.
            if (sortEngine != null)
            {
                sortEngine.release();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void terminate(XDataContext context)
        {
        }

        /**
         * Throws DAT_NumericValueOutOfRange when no percentile has been recorded or when a
         * non-null percentile lies outside 0 to 1, for example 1.5. A SQL-null percentile is
         * accepted.
         */
        private void validatePercentileValue()
        {
            // when percentileValue is out of range 0 to 1, the server should raise NumericValueOutOfRange exception and handle it
            boolean valid = true;
            if (percentileValue == null)
            {
                valid = false;
            }
            else if (!percentileValue.isNull())
            {
                double nv = percentileValue.getDouble();
                if (nv < 0 || nv > 1)
                {
                    valid = false;
                }
            }
            if (!valid)
            {
                throw new XQERuntimeException(XQEMessageKeys.DAT_NumericValueOutOfRange);
            }
        }
    }

}
