package com.norbevia.cubics.providers.cubingservices.model;

/**
 * Simple container for MDX expression
 */
public class CSMetaMdxExpression extends CSMetaObject {
	private String mdxExpression = null;

	public String getMdxExpression() {
		if (mdxExpression == null) {
			// Read from the "template" attribute; a missing attribute leaves this null, so it is
			// read again on the next call.
			this.mdxExpression = captureAttribute("template");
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
