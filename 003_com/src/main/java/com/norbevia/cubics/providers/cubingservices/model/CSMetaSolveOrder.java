/*
 * Captures an integer solve order from the value attribute, then releases its XML node.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaSolveOrder extends CSMetaObject {

	private int solveOrder = 0;
	private boolean capturedSolveOrder = false;
	
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		getSolveOrder();
		clearDOMNode();
	}

	/**
	 * Parses once and caches the result; a missing attribute leaves 0, and a non-integer value
	 * throws NumberFormatException.
	 */
	public int getSolveOrder() {
		if (!capturedSolveOrder) {
			String str = captureAttribute("value");
			if (str != null) {
				solveOrder = Integer.parseInt(str);
			    capturedSolveOrder = true;
			}
		}
		return solveOrder;
	}

}
