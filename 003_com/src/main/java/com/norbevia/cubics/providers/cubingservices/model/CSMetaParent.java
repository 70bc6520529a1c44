/*
 * Holds a parent reference whose name attribute is cached in parentName during capture, after
 * which the XML node is released.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaParent extends CSMetaObject {

	private String parentName = null;
	
	public CSMetaParent() {
		super();
	}
	
	public String getParentName() {
		if (parentName == null) {
			parentName = captureAttribute("name");
		}
		return parentName;
	}
	
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		getParentName();
		clearDOMNode();
	}
}
