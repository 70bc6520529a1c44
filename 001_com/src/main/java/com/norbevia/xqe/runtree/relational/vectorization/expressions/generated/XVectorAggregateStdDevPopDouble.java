package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class is generated using the ColumnVector classes directly.
 */
public class XVectorAggregateStdDevPopDouble extends XVectorSetFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * State for the query.  We maintain the current result and run count.
	 */
	private static final class State implements AggregateState {
		/** sum */
		private double sum;

		/** sum of squares */
		private double sumOfSquares;

		/** number of rows added */
		private int count;

		/** number of null rows added */
		private int nullCount;


		/** the format ID of the vector */
		private FormatId formatId = FormatId.INVALID_FORMAT_FID;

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

			double value = ((DoubleColumnVector) inputVector).vector[row];


			// The format is taken from the first row after construction or reset, null or not.
			if (count == 0) {
				formatId = inputVector.getFormatId();
			}


			// count includes null rows; getResult subtracts nullCount to get n.
			count++;

			if (inputVector.isNull[row]) {
				nullCount++;
			}
			else {
				sum += value;
				sumOfSquares += value * value;
			}
		}


		/** {@inheritDoc} */
		public void iterateNoNulls(
				XDataContext executionContext,
				final ColumnVector inputVector,
				final int row) {

			double value = ((DoubleColumnVector) inputVector).vector[row];


			if (count == 0) {
				formatId = inputVector.getFormatId();
			}


			count++;

			sum += value;
			sumOfSquares += value * value;

		}
		/** {@inheritDoc} */
		public void getResult(
				XDataContext executionContext,
				final XVectorRowBatch batch,
				final int targetRow) {
			DoubleColumnVector outputColumnVector =
					(DoubleColumnVector) batch.columns[targetRow];


			// The format is set only once per output column, by the first state that writes to it.
			if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
				outputColumnVector.setFormatID("StandardDeviation", formatId);
			}

			// No rows, or only nulls, give a null result instead of dividing by zero.
			if ((count == 0) || (nullCount == count)) {
				outputColumnVector.setNull(batch.size);
			}
			else {
				int nonNullCount = count - nullCount;

				if (nonNullCount == 1) {
					// a single value has a standard deviation of 0
					outputColumnVector.vector[batch.size] = 0;
				}
				else {
					// population variance: (sumOfSquares - sum^2 / n) / n
					double avg = sum * sum / nonNullCount;

					double deltaSum = sumOfSquares - avg;

					double deltaSquare = deltaSum / nonNullCount;

					// Rounding can make deltaSquare slightly negative for near-equal values, and
					// Math.sqrt then returns NaN.
					outputColumnVector.vector[batch.size] =
							Math.sqrt(deltaSquare);
				}
			}
		}

		/** {@inheritDoc} */
		public void reset() {
			sum = 0;
			sumOfSquares = 0;
			// formatId is not reset, but the next first row overwrites it because count is back to
			// 0.
			count = 0;
			nullCount = 0;
		}

	}

	/**
	 * Creates a new Standard Deviation function object for the given column argument
	 *
	 * @param inputColumnNo input column
	 */
	public XVectorAggregateStdDevPopDouble(int inputColumnNo)
	{
		super(inputColumnNo);
	}

	/**
	 * Default constructor.
	 *
	 */
	public XVectorAggregateStdDevPopDouble()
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
		columnNo = Integer.valueOf(xml.attributeValue("columnNo"));
		dataType = DataTypeFactory.getType(xml.attribute("dataType").getValue());
	}
}
