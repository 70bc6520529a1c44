package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class is generated using the ColumnVector classes directly.
 */
public class XVectorAggregateLastValueLong extends XVectorSetFunction {
	private static final long serialVersionUID = 1L;



	/**
	 * State for the query.  We maintain the current result and run count.
	 */
	private static final class State implements AggregateState {

		/** last value to be calculated */
		private long lastValue;

		/** number of rows added */
		private int count = 0;

		/** the current value is null */
		private boolean isNull = true;

		/**
		 * Constructor
		 */
		public State()
		{
		}

		/** {@inheritDoc} */
		public void iterate(
				XDataContext executionContext,
				final ColumnVector inputVector,
				final int row) {
			// The raw slot is read before the null flag is checked; for a null row the stored
			// value is still copied, and the null flag alone marks the result as null.
			long value = ((LongColumnVector) inputVector).vector[row];

			count++;
			// A null row overrides any earlier non-null value, so the result follows the last row
			// seen, null or not.
			isNull = inputVector.isNull[row];
			lastValue = value;
		}

		/** {@inheritDoc} */
		public void iterateNoNulls(
				XDataContext executionContext,
				final ColumnVector inputVector,
				final int row) {
			long value = ((LongColumnVector) inputVector).vector[row];

			count++;
			isNull = false;
			lastValue = value;
		}

		/** {@inheritDoc} */
		public void getResult(
				XDataContext executionContext,
				final com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch batch,
				final int targetRow) {
			com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector outputColumnVector =
						(com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector) batch.columns[targetRow];

			// Output is written at batch.size, the next free row of the batch, while targetRow
			// selects the output column.
			if (isNull) {
				outputColumnVector.setNull(batch.size);
			}
			else {
				outputColumnVector.vector[batch.size] = lastValue;
			}
		}

		/** {@inheritDoc} */
		public void reset() {
			// lastValue is left as is; isNull being true is what keeps a stale value from being
			// emitted.
			count = 0;
			isNull = true;
		}


	}

	/**
	 * Creates a new last value agg function object for the given column argument
	 *
	 * @param inputColumnNo Vector column to read from
	 */
	public XVectorAggregateLastValueLong(int inputColumnNo)
	{
		super(inputColumnNo);
	}

	/**
	 * Default constructor.
	 *
	 */
	public XVectorAggregateLastValueLong()
	{
		super();
	}


	/** {@inheritDoc} */
	@Override
	public AggregateState getAggregateState()
	{
		return new State();
	}

	/** {@inheritDoc} */
	public void dumpExtraInfo(XQETrace trace, boolean showTrace)
	{
		trace.attribute("columnNo", String.valueOf(this.columnNo));
		trace.attribute("dataType", this.dataType);
		super.dumpExtraInfo(trace, showTrace);
	}

	/** {@inheritDoc} */
	@Override
	public void capture(final PlanningEnvironment planningEnvironment, final org.dom4j.Element xml)
	{
		// Reads back the columnNo and dataType attributes written by dumpExtraInfo; a missing
		// dataType attribute fails here.
		columnNo = Integer.valueOf(xml.attributeValue("columnNo"));
		dataType = DataTypeFactory.getType(xml.attribute("dataType").getValue());
	}
}
