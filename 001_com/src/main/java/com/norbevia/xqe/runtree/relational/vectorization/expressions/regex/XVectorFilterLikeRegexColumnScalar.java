/*
 * Filters a row batch to the rows whose string value contains a match for a regular expression, or
 * lacks one when isNegated returns true. The pattern and its flag letters are compiled into a
 * java.util.regex Pattern on the first non-empty batch. The batch's selected positions and size
 * are then narrowed in place. Column number, pattern and flags go out as plan attributes through
 * dumpExtraInfo and come back through capture.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.regex;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Keeps rows whose string value matches the LIKE_REGEX pattern somewhere (as XQuery's matches()
 * does, with its s, m, i and x flags). Null rows never qualify.
 */
public class XVectorFilterLikeRegexColumnScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_PATTERN = "pattern";
	private static final String ATTRIBUTE_FLAGS = "flags";

	private int columnNo;
	private String pattern;
	private String flags;
	/**
	 * Transient, so after deserialization it is null and evaluate compiles it again from pattern
	 * and flags.
	 */
	private transient Pattern regex;

	public XVectorFilterLikeRegexColumnScalar() {
	}

	public XVectorFilterLikeRegexColumnScalar(int inColumnNo, String inPattern, String inFlags) {
		columnNo = inColumnNo;
		pattern = inPattern;
		flags = inFlags;
	}

	/** True for NOT LIKE_REGEX: rows that don't match are kept. */
	protected boolean isNegated() {
		return false;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		if (regex == null) {
			// An invalid pattern or flag letter throws here, at the first evaluation, not at
			// construction.
			regex = Pattern.compile(pattern, toJavaFlags(flags));
		}
		StringColumnVector input = (StringColumnVector) batch.columns[columnNo];
		// A repeating column is judged from slot 0, so the whole batch is either kept or emptied.
		if (input.isRepeating) {
			if (!qualifies(input, 0)) {
				batch.size = 0;
			}
			return;
		}
		int[] selected = batch.selected;
		int newSize = 0;
		// Compacting into selected works since newSize never passes j; selectedInUse is set only
		// if a row was dropped.
		for (int j = 0; j < n; j++) {
			int i = batch.selectedInUse ? selected[j] : j;
			if (qualifies(input, i)) {
				selected[newSize++] = i;
			}
		}
		if (newSize < n) {
			batch.size = newSize;
			batch.selectedInUse = true;
		}
	}

	private boolean qualifies(StringColumnVector input, int i) {
		// Nulls are rejected before the negation is applied, so a null row qualifies for neither
		// the plain nor the negated filter.
		if ((!input.noNulls && input.isNull[i]) || input.vector[i] == null) {
			return false;
		}
		// find looks for a match anywhere in the value, so pattern "b" qualifies "abc"; comparing
		// with isNegated inverts that result for the negated filter.
		return regex.matcher(input.vector[i]).find() != isNegated();
	}

	static int toJavaFlags(String xqueryFlags) {
		int result = 0;
		// Null flags mean none. Each letter adds its flag, so "ix" gives CASE_INSENSITIVE,
		// UNICODE_CASE and COMMENTS. Any other letter, upper case included, throws
		// IllegalArgumentException.
		if (xqueryFlags != null) {
			for (char c : xqueryFlags.toCharArray()) {
				switch (c) {
				case 's': result |= Pattern.DOTALL; break;
				case 'm': result |= Pattern.MULTILINE; break;
				case 'i': result |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
				case 'x': result |= Pattern.COMMENTS; break;
				default: throw new IllegalArgumentException("Invalid regular expression flag: " + c);
				}
			}
		}
		return result;
	}

	@Override
	public int getColumnNo() {
		return columnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_COLUMNNO, String.valueOf(columnNo));
		trace.attribute(ATTRIBUTE_PATTERN, pattern);
		// Absent flags write no attribute, so capture reads them back as null and they compile to
		// no flags.
		if (flags != null) {
			trace.attribute(ATTRIBUTE_FLAGS, flags);
		}
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Integer.valueOf throws NumberFormatException when the column attribute is missing.
		columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
		pattern = inputNode.attributeValue(ATTRIBUTE_PATTERN);
		flags = inputNode.attributeValue(ATTRIBUTE_FLAGS);
		super.capture(env, inputNode);
	}
}
