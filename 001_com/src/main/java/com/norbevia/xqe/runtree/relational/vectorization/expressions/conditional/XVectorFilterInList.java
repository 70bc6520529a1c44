/*
 * Keeps or drops rows of a vectorized batch by whether one column's value appears in a fixed list,
 * and leaves the per-type comparison to a subclass through contains. evaluate narrows the batch in
 * place by rewriting batch.selected and batch.size, so expressions that run later see only the
 * rows that survive. The notIn flag, set through setNotIn, inverts the test, and rows whose column
 * is null are dropped in both modes. dumpExtraInfo writes the column index and the flag, then lets
 * the subclass write its value list.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFilterInList extends XVectorExpression implements
		IVectorInList
{
	private static final long serialVersionUID = 1L;

	public static final String ELEMENT_VALUELIST = "ValueList";
	public static final String ELEMENT_VALUE = "Value";

	private static final String ATTRIBUTE_NOT = "not";
	/**
	 * False until setNotIn(true) is called, so a new filter tests IN.
	 */
	private boolean notIn;
	/**
	 * Index into batch.columns of the tested column; it is protected so a subclass can reassign
	 * it.
	 */
	protected int columnNo;

	public XVectorFilterInList(int inColumnNo)
	{
		columnNo = inColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException
	{
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0)
		{
			return;
		}

		int[] selected = batch.selected;
		ColumnVector inputColumnVector = batch.columns[columnNo];
		boolean[] isNull = inputColumnVector.isNull;

		if (!notIn)
		{
			if (inputColumnVector.noNulls)
			{
				// A repeating column holds one value for all rows, so row 0 decides the whole
				// batch: a miss empties it and a hit leaves it untouched.
				if (inputColumnVector.isRepeating)
				{
					if (!contains(inputColumnVector, 0))
					{
						batch.size = 0;
					}
				}
				else if (batch.selectedInUse)
				{
					int newSize = 0;
					// Compacts the selected indices in place; newSize never runs ahead of j, so
					// each write lands on an entry that has already been read.
					for (int j = 0; j < n; j++)
					{
						int i = selected[j];
						if (contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					// Size and flag change only when a row was dropped; if all n rows pass, the
					// batch keeps its previous state.
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
				else
				{
					int newSize = 0;
					// Every position 0..n-1 is a candidate; for example, values 3,7,3,9,4 with
					// list {3,9} write 0,2,3 into selected and set size to 3.
					for (int i = 0; i < n; i++)
					{
						if (contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
			}
			else
			{
				if (inputColumnVector.isRepeating)
				{
					if (!isNull[0])
					{
						if (!contains(inputColumnVector, 0))
						{
							batch.size = 0;
						}
					}
					else
					{
						// A repeating null never matches, so the whole batch is dropped.
						batch.size = 0;
					}
				}
				else if (batch.selectedInUse)
				{
					int newSize = 0;
					for (int j = 0; j < n; j++)
					{
						int i = selected[j];
						if (!isNull[i] && contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
				else
				{
					int newSize = 0;
					for (int i = 0; i < n; i++)
					{
						if (!isNull[i] && contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
			}
		}
		else
		{
			// NOT IN predicate
			if (inputColumnVector.noNulls)
			{
				if (inputColumnVector.isRepeating)
				{
					if (contains(inputColumnVector, 0))
					{
						batch.size = 0;
					}
				}
				else if (batch.selectedInUse)
				{
					int newSize = 0;
					for (int j = 0; j < n; j++)
					{
						int i = selected[j];
						if (!contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
				else
				{
					int newSize = 0;
					for (int i = 0; i < n; i++)
					{
						if (!contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
			}
			else
			{
				if (inputColumnVector.isRepeating)
				{
					if (!isNull[0])
					{
						if (contains(inputColumnVector, 0))
						{
							batch.size = 0;
						}
					}
					else
					{
						// Null rows are dropped for NOT IN as well, so a null counts as neither in
						// nor not in the list.
						batch.size = 0;
					}
				}
				else if (batch.selectedInUse)
				{
					int newSize = 0;
					for (int j = 0; j < n; j++)
					{
						int i = selected[j];
						if (!isNull[i] && !contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
				else
				{
					int newSize = 0;
					for (int i = 0; i < n; i++)
					{
						if (!isNull[i] && !contains(inputColumnVector, i))
						{
							selected[newSize++] = i;
						}
					}
					if (newSize < n)
					{
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
			}
		}
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute("columnNo", columnNo);
		trace.attribute(ATTRIBUTE_NOT, notIn);

		dumpValues(trace);
	}

	protected abstract void dumpValues(XQETrace trace);

	/**
	 * Returns whether the value at physical row index equals any list entry; evaluate calls it
	 * only for rows not marked null.
	 */
	protected abstract boolean contains(ColumnVector inputColumnVector,
			int index);

	@Override
	public void setNotIn(boolean not)
	{
		this.notIn = not;
	}

}
