/*
 * Narrows a batch to the rows whose column bytes the named Guava bloom filter might contain, by
 * rewriting the batch's selection list in place. The filter is looked up in the data context by
 * name on each evaluate, so batches seen before it is present pass through whole. Because
 * mightContain can give false positives but not false negatives, some kept rows may have no real
 * match and must still be checked by later operators.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.google.common.hash.BloomFilter;

import org.dom4j.Element;

/**
 * Filter keeping the rows whose column value may be in the bloom filter that an
 * XVectorCreateBloomFilter published in the data context under the same name. Null rows never
 * qualify. Until the filter is published every row is kept.
 */
public class XVectorBloomFilter extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	private final static String ATTRIBUTE_NAME = "name";

	private int columnNo;
	private String name;

	public XVectorBloomFilter() {
	}

	public XVectorBloomFilter(int theColumnNo, String theName) {
		columnNo = theColumnNo;
		name = theName;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		// Looked up on every batch rather than cached, so a filter published later takes effect
		// from the next batch on.
		BloomFilter<byte[]> bloomFilter = context.getBloomFilter(name);
		if (bloomFilter == null) {
			return;
		}
		ColumnVector inputColumnVector = batch.columns[columnNo];
		boolean[] isNull = inputColumnVector.isNull;

		// One repeating value decides for the whole batch: it is either kept as it is or dropped
		// by setting size to 0.
		if (inputColumnVector.isRepeating) {
			if ((!inputColumnVector.noNulls && isNull[0])
					|| !bloomFilter.mightContain(inputColumnVector.getBytes(0))) {
				batch.size = 0;
			}
			return;
		}
		int[] selected = batch.selected;
		int newSize = 0;
		// Compaction in place is possible because newSize never passes j, so no selected entry is
		// overwritten before it is read.
		for (int j = 0; j != n; j++) {
			int i = batch.selectedInUse ? selected[j] : j;
			if ((inputColumnVector.noNulls || !isNull[i])
					&& bloomFilter.mightContain(inputColumnVector.getBytes(i))) {
				selected[newSize++] = i;
			}
		}
		// When every row passes, size and selectedInUse stay as they were; when some fail,
		// selectedInUse is set so that later operators read the rebuilt list.
		if (newSize < n) {
			batch.size = newSize;
			batch.selectedInUse = true;
		}
	}

	@Override
	public int getColumnNo() {
		return columnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_NAME, name);
		trace.attribute(ATTRIBUTE_COLUMNNO, String.valueOf(columnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The column number must parse as an integer, or Integer.valueOf throws
		// NumberFormatException.
		name = inputNode.attributeValue(ATTRIBUTE_NAME);
		columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
		super.capture(env, inputNode);
	}
}
