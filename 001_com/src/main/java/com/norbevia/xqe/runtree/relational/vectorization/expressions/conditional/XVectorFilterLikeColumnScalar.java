/*
 * Filters a vectorized batch down to the rows whose string value matches a LIKE pattern, taking
 * the column, pattern and escape character from its base class. Each candidate string is encoded
 * to UTF-8 and handed, with its byte length, to a pattern matcher that is built on first use.
 * Surviving row indices are compacted into batch.selected and batch.size is lowered, so later
 * expressions see only matches; null rows never match.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import java.io.UnsupportedEncodingException;

public class XVectorFilterLikeColumnScalar extends LikeColumnScalar
{
	private static final long serialVersionUID = 1L;

	public XVectorFilterLikeColumnScalar(int inColumnNo, String inPattern, String escChar)
	{
		super(inColumnNo, inPattern, escChar);
	}

	public XVectorFilterLikeColumnScalar()
	{

	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException
	{
		super.evaluate(context, batch);

		int n = batch.size;
		if (n == 0)
		{
			// Returning before the matcher is built means an empty batch never triggers its
			// creation.
			return;
		}

		// lazy creation of pattern matcher.
		if (matcher == null)
		{
			// Once built, the matcher stays in the field and is reused by every later call,
			// whatever context that call passes.
			matcher = createPatternMatcher(context);
		}

		int[] selected = batch.selected;
		StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
		boolean[] isNull = inputColumnVector.isNull;
		String[] vector = inputColumnVector.vector;
		try
		{
			if (inputColumnVector.noNulls)
			{
				if (inputColumnVector.isRepeating)
				{
					// One repeating value stands for all rows, so a non-match empties the batch
					// and a match leaves it unchanged.
					byte[] bytes = vector[0].getBytes("UTF-8");
					if (!matcher.check(bytes, bytes.length))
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

						// Each row is encoded separately, so the matcher always works on UTF-8
						// bytes; for example, 'é' becomes two bytes.
						byte[] bytes = vector[i].getBytes("UTF-8");

						if (matcher.check(bytes, bytes.length))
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
						byte[] bytes = vector[i].getBytes("UTF-8");

						if (matcher.check(bytes, bytes.length))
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
						byte[] bytes = vector[0].getBytes("UTF-8");
						if (!matcher.check(bytes, bytes.length))
						{
							batch.size = 0;
						}
					}
					else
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
						// Null rows are skipped before encoding, so a null slot is never encoded.
						if (!isNull[i])
						{
							byte[] bytes = vector[i].getBytes("UTF-8");
							if (matcher.check(bytes, bytes.length))
							{
								selected[newSize++] = i;
							}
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
						if (!isNull[i])
						{
							byte[] bytes = vector[i].getBytes("UTF-8");
							if (matcher.check(bytes, bytes.length))
							{
								selected[newSize++] = i;
							}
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
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported by the Java platform, so this path is reported as an
			// internal error.
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalError_INTERNAL, e);
		}
	}
}
