/*
 * Computes a discrete percentile: the result is the first sorted value whose cumulative share of
 * the rows reaches the percentile given as parameter 0. Each row's value from parameter 1 is
 * copied into a SortEngine, ordered by the comparator's direction. getResult then walks the sorted
 * values, treating each run of equal values as one step. The percentile must be the same on every
 * row, and a row is counted only when both the percentile and the value are non-null.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.util.SortEngine;

public class PercentileDisc extends SetFunction
{
    /**
     * Same layout as PercentileCont: a numeric percentile, and a ranked value limited to the
     * listed type codes.
     */
    static public final byte[][] ACCEPTED_TYPES = new byte[][]
                                           { DataTypeCode.ALL_NUMERIC_TYPES ,
                                             { 4, 6, 8, 10, 11, 12, 60, 17 }
                                           };

    /**
     * Constructor
     */
    public PercentileDisc() {
        super("PercentileDisc", "percentile_disc", ACCEPTED_TYPES, false);
    }

    /**
     * {@inheritDoc}
     */
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType dataType)
    {
       return new State(context, pEvaluator, dataType, getComparator());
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
        // The result is always one of the input values, so its type is the ranked value's type at
        // index 1.
        return oDataTypes[1];
    }

    protected static  class State implements ISetFunctionState
    {

        private int count;
        private SortEngine sortEngine;
        private IDataType inputType;
        private Value percentileValue = null;
        private RowComparator rowComparator;

        public State(XDataContext context, IParameterEvaluator pEvaluator, IDataType dataType, ValueComparator comparator)
        {
            inputType = pEvaluator.getParameterType(1);

            // Create the RowsetInfo
            RowsetInfo rowsetInfo = new RowsetInfo();
            rowsetInfo.addColumnInfo(new ColumnInfo("inputColumn", inputType));
            // handle ascending or descending
            OrderBy[] orderbyList = new OrderBy[1];
            Boolean isAscending = true;
            // A negative comparator direction sorts descending; otherwise the sort is ascending.
            if (comparator != null && comparator.getDirection() < 0 )
            {
                isAscending = false;
            }
            orderbyList[0] = new OrderBy(0, isAscending);
            rowComparator = new RowComparator(rowsetInfo, orderbyList );
            sortEngine = new SortEngine(context,rowsetInfo, rowComparator,false);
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
            // The first row stores a copy of its percentile, and every later row must equal that
            // copy or the aggregation aborts.
            if (percentileValue == null)
            {
                percentileValue = (Value) ((Value) pEvaluator.getParameter(context, 0)).copy();
            }
            else
            {
                Value tempValue = (Value) pEvaluator.getParameter(context, 0);
                if (!tempValue.equals(percentileValue))
                {
                    throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidPercentileArgumentType);
                }
            }
            Value input = (Value) pEvaluator.getParameter(context, 1);
            // The copy is made before the null check, so rows that are skipped below still
            // allocate one.
            Value aValueForRow = (Value)input.getDataType().createValue();
            aValueForRow.copyFrom(input);
            Value[] row = {aValueForRow};
            RowValue rowValue = DataValueFactory.createRowValue(row);

            // Rows with a null percentile or a null value are skipped; a SQL-null percentile
            // therefore leaves count at 0 and the result null.
            if (percentileValue.isNull()||input.isNull())
                return;
            count++;
            sortEngine.write(rowValue);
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

            if (count == 0)
            {
                value.setNull();
                return;
            }
            // Unlike PercentileCont, the range check runs only here, at result time.
            validatePercentileValue();

            // key holds the first value of the current run of equal values, and v reads one value
            // ahead.
            Value key = (Value)sortEngine.next().getColumn(0);
            
            // i counts the values consumed so far; on the final iteration there is nothing left to
            // read ahead.
            for (int i = 1; i <= count; i++)
            {
            	Value v = null;
                if (i < count)
                    v = (Value)(sortEngine.next().getColumn(0));
                // While the next value equals key, i advances to the end of the run, so each
                // distinct value is tested at its last position.
                if (v != null && v.compareTo(key)==0)
                    continue;
                // Example: sorted 10, 20, 20, 30 with p = 0.5. At i = 1, 0.25 < 0.5, so key
                // becomes 20. At i = 2 the next value equals key and is skipped. At i = 3, 0.75 >=
                // 0.5, so the result is 20. With p = 0 the first value is returned.
                double d = (double)i/(double)count;
                if (d >= percentileValue.getDouble())
                {
                    value.copyFrom(key);
                    break;
                }
                else 
                {
                	if (v != null)
                    key = v;
                }
            }

            // The sort engine is released after the walk, including when the loop stops early.
            sortEngine.release();
        }

        /**
         * {@inheritDoc}
         */
        public void terminate(XDataContext context)
        {
        }

        /**
         * Throws DAT_NumericValueOutOfRange when no percentile was recorded or when a non-null
         * percentile lies outside 0 to 1; a SQL-null percentile passes.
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
