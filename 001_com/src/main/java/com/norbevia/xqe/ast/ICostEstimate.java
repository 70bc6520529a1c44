package com.norbevia.xqe.ast;

/*
 * Cost estimate for this ast subtree node 
 */
public interface ICostEstimate {

	/**
	 * Estimated row count for the subtree; a double, so it may be fractional.
	 */
	double getCardinalityEstimate();
}
