/*
 * Creates the result calculator for each context that cell stream processing sees.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions;

public interface IResultCalculatorFactory {
	ICellStreamResultCalculator createCalculatorForNewContext(Object[] inputBlockObj, int contextId);
}
