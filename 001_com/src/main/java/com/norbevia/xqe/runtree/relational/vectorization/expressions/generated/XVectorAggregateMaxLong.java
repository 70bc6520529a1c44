/*
 * Keeps a running maximum of a long column for one group of rows in a vectorized aggregation. Each
 * State from getAggregateState takes rows one at a time through iterate, or through iterateNoNulls
 * when the row is known not to be null. getResult then writes the maximum into the output batch,
 * or a null if no non-null row was seen, and reset readies the State for the next group. capture
 * and dumpExtraInfo carry the column number and type to and from XML and trace output.
 */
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
public class XVectorAggregateMaxLong extends XVectorSetFunction {
	private static final long serialVersionUID = 1L;



	/**
	 * State for the query.  We maintain the current result.
	 */
	private static final class State implements AggregateState {

		/** minimum or maximum value */
		private long minMax;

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
			long value = ((LongColumnVector) inputVector).vector[row];

			// Null rows change nothing; rows 3, null, 7, 5 leave minMax at 7.
			if (!inputVector.isNull[row]) {
				// isNull also marks an empty state, so the first non-null value is stored without
				// comparing it to the old minMax.
				if (isNull) {
					isNull = false;
					minMax = value;
				} else if (value > minMax) {
					minMax = value;
				}
			}
		}


		/** {@inheritDoc} */
		public void iterateNoNulls(
				XDataContext executionContext,
				final ColumnVector inputVector,
				final int row) {
			long value = ((LongColumnVector) inputVector).vector[row];

			// No null check here: the caller must pass only non-null rows, or the value stored in
			// a null slot is counted.
			if (isNull) {
				isNull = false;
				minMax = value;
			} else if (value > minMax) {
				minMax = value;
			}
		}
		/** {@inheritDoc} */
		public void getResult(
				XDataContext executionContext,
				final com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch batch,
				final int targetRow) {
			com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector outputColumnVector =
						(com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector) batch.columns[targetRow];

			// Writes at row batch.size of the column chosen by targetRow.
			if (isNull) {
				outputColumnVector.setNull(batch.size);
			}
			else {
				outputColumnVector.vector[batch.size] = minMax;
			}
		}

		/** {@inheritDoc} */
		public void reset() {
			// After reset the old minMax is ignored, since the next value overwrites it.
			isNull = true;
			minMax = 0;
		}


	}

	/**
	 * Creates a new max function object for the given column argument
	 *
	 * @param inputColumnNo Vector column to read from
	 */
	public XVectorAggregateMaxLong(int inputColumnNo)
	{
		super(inputColumnNo);
	}

	/**
	 * Default constructor.
	 *
	 */
	public XVectorAggregateMaxLong()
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
		// Restores the fields that dumpExtraInfo writes, from attributes with the same names.
		columnNo = Integer.valueOf(xml.attributeValue("columnNo"));
		dataType = DataTypeFactory.getType(xml.attribute("dataType").getValue());
	}
}
