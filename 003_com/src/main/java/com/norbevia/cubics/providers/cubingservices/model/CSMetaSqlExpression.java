/*
 * Caches the template attribute of an SQL expression element during capture, then releases the XML
 * node; getTemplate is visible only within the package.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaSqlExpression extends CSMetaObject {

	private String template = null;
	
	String getTemplate() {
		if (template == null) {
			template = captureAttribute("template");
		}
		return template;
	}
	
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		getTemplate();
		clearDOMNode();
	}
}
