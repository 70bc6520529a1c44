package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Collects the tuple values found by a cubelet intersection task, either into a list
 * or by posting them in batches to a result queue.
 */
public class TupleValueListIntersectionTaskInterface implements CubeletIntersectionTaskAction
{
	private final BlockingQueue<CubeletLookupThreadReturnType> resultQueue;

	/**
	 * In list mode this is the caller's list and values are added to it directly; in async mode it
	 * is replaced by a new list after each post, so a posted batch is never modified again.
	 */
	private List<TupleValue> tupleValues = null;
	private final int numValuesToPost;

	public TupleValueListIntersectionTaskInterface(final List<TupleValue> aTupleValues)
	{
		this.tupleValues = aTupleValues;
		resultQueue = null;
		// With no queue nothing is posted, so this batch size is never used in list mode.
		numValuesToPost = 1;
	}

	/**
	 * Used for async implementations. The retrieved values are posted to the supplied resultQueue
	 * in batches of numberOfValuesToPost.
	 *
	 * @param aResultQueue
	 * @param numberOfValuesToPost
	 */
	public TupleValueListIntersectionTaskInterface(
			final BlockingQueue<CubeletLookupThreadReturnType> aResultQueue, int numberOfValuesToPost)
	{
		this.resultQueue = aResultQueue;
		this.tupleValues = new ArrayList<TupleValue>();
		this.numValuesToPost = numberOfValuesToPost;
	}

	/**
	 * The task completed; posts the remaining values as the final message.
	 *
	 */
	@Override
    public void taskFinished( final Throwable error )
	{
		// An errored task posts no final message, so a consumer waiting for the final flag gets
		// none in that case.
		if ((resultQueue != null) && (error == null))
		{
			final CubeletLookupThreadReturnType msg =
					new CubeletLookupThreadReturnType(tupleValues, null, null, true);

			try
			{
				resultQueue.put(msg);
			}
			catch (final InterruptedException e)
			{
				Cubelet.traceLogger.log(LogLevel.ERROR, OperationEnum.DEFAULT, "Could not enqueue msg", e);
			}
		}
		return;
	}

	@Override
    public void valueFound( final IValue value, final ITuple tuple )
	{
		final TupleValue tv = createTupleValue(value, tuple.getMembers());

		tupleValues.add(tv);

		// With a batch size of 1 every value is posted on its own; a size of 0 or less also posts
		// after each value.
		if ((resultQueue != null) && (tupleValues.size() >= numValuesToPost))
		{
			final CubeletLookupThreadReturnType msg =
					new CubeletLookupThreadReturnType(tupleValues, null, null, false);

			try
			{
				resultQueue.put(msg);
			}
			catch (final InterruptedException e)
			{
				// Unlike taskFinished, an interrupted put here propagates as an unchecked error
				// and stops the intersection task.
				throw new XQERuntimeException(e);
			}
			this.tupleValues = new ArrayList<TupleValue>(numValuesToPost);
		}
		return;
	}

	private static TupleValue createTupleValue(final IValue value, final IMember[] members)
	{
		// The members array is copied so each TupleValue keeps its own members, not the array
		// handed over with the found tuple.
		final IMember membersCopy[] = new IMember[members.length];
		System.arraycopy(members, 0, membersCopy, 0, members.length);
		return new TupleValue(new Tuple(membersCopy, false), new Cell(value));
	}
}
