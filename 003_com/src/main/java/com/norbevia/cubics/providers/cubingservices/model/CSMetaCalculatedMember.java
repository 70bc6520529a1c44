/*
 * Describes a calculated member in the same way as CSMetaCalculatedMeasure. Its parent name, MDX
 * expression and solve order are read from the first child of each matching type on every call,
 * and each getter needs that child to exist.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaCalculatedMember extends CSMetaObject {
	/*
	 * Gets the parent unique name
	 */
	public String getParentUniqueName() {
		CSMetaParent par = (CSMetaParent) this.getFirstChildByType(CSMetaParent.class);
		return par.getName();
	}

	public String getMDXExpression() {
		CSMetaMdxExpression par = (CSMetaMdxExpression) this.getFirstChildByType(CSMetaMdxExpression.class);
		return par.getMdxExpression();
	}

	public int getSolveOrder() {
		CSMetaSolveOrder par = (CSMetaSolveOrder) this.getFirstChildByType(CSMetaSolveOrder.class);
		return par.getSolveOrder();
	}

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.clearDOMNode();
	}

}
