package com.norbevia.cubics.providers.cubingservices.model;

/**
 * Simple container for MDX expression
 */
public class CSMetaMdxExpression extends CSMetaObject {
	private String mdxExpression = null;
	private boolean mdxExpressionRead = false;

	public String getMdxExpression() {
		if (!mdxExpressionRead) {
			// Read from the "template" attribute once; a missing attribute leaves this null.
			this.mdxExpression = captureAttribute("template");
			this.mdxExpressionRead = true;
		}
		return this.mdxExpression;
	}


	@Override
	public void captureContents(boolean recurse) {
		// The expression is read before the DOM node is cleared.
		super.captureContents(recurse);
		getMdxExpression();
		clearDOMNode();
	}
}
