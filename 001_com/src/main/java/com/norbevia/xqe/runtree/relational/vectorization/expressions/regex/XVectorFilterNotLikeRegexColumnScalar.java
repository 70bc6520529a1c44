package com.norbevia.xqe.runtree.relational.vectorization.expressions.regex;

/**
 * Keeps rows whose string value doesn't match the LIKE_REGEX pattern. Null rows never qualify.
 */
public class XVectorFilterNotLikeRegexColumnScalar extends XVectorFilterLikeRegexColumnScalar {
	private static final long serialVersionUID = 1L;

	public XVectorFilterNotLikeRegexColumnScalar() {
	}

	public XVectorFilterNotLikeRegexColumnScalar(int inColumnNo, String inPattern, String inFlags) {
		super(inColumnNo, inPattern, inFlags);
	}

	@Override
	protected boolean isNegated() {
		return true;
	}
}
