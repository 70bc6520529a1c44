/*
 * Describes a measure defined by MDX. Its parent name, expression and solve order each come from
 * the first child of the matching type, with nothing cached. Each getter therefore needs that
 * child to be present.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaCalculatedMeasure extends CSMetaMeasure {
	/*
	 * Gets the parent measure unique name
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
