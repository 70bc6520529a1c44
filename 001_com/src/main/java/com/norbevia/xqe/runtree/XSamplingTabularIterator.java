/*
 * Passes rows through from an input tabular iterator at random, keeping each row when a uniform
 * draw is at most percent, which is a fraction. Kept rows are counted in nRows. The input iterator
 * is released at end of input, on cancellation, or by release, whichever comes first.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;

import java.util.Random;

public class XSamplingTabularIterator extends XTabularIterator {

	private XTabularIterator tabIt = null;
	private IRow result;
	private IRow inputRow;
	private double percent;
	private Random random;

	public XSamplingTabularIterator(XDataContext context, XTabularIterator theInputIterator, IRowsetInfo theIResultSetInfo,
			double thePercent)
	{
		super(context, Integer.valueOf(-1));
		this.tabIt = theInputIterator;
		this.percent = thePercent;
		this.random = new Random();
	}

	public XSamplingTabularIterator(XDataContext context, XTabularIterator theInputIterator, IRowsetInfo theIResultSetInfo,
			double thePercent, long seed)
	{
		this(context, theInputIterator, theIResultSetInfo, thePercent);
		// A fixed seed makes the same input always give the same sample.
		this.random.setSeed(seed);
	}

	@Override
	public Object nextImpl() {
		while (true) {
			try {
				this.inputRow = (IRow) tabIt.next();
			} catch (OperationCanceledException e) {
				release();
				throw e;
			}

			// At end of input the input is released and dropped at once, so a later release skips
			// it.
			if (this.inputRow == null) {
				this.tabIt.release();
				this.tabIt = null;
				return null;
			}

			// nextDouble is in [0, 1), so a percent of 0.25 keeps about a quarter of rows, and 1.0
			// or more keeps every row.
			if (this.random.nextDouble() <= this.percent)  {
				break;
			}
		}

		this.result = this.inputRow;
		this.nRows++;
        return this.result;
     }

	@Override
	public long getIndex() {
		return -1;
	}

	@Override
	public void release() {
		if (this.tabIt != null)
		{
			this.tabIt.release();
			this.tabIt = null;
		}
		this.result = null;
		this.inputRow = null;
		super.release();
	}
}
