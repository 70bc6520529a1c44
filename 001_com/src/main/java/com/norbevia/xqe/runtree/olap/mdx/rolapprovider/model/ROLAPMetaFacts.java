package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Represents facts in the cubemodel.xml.
 *
 */
public class ROLAPMetaFacts extends ROLAPMetaObject {
	
	/**
	 * Captures the contents for the meta object.  Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() {
		super.captureContents();
		// These collections must run before clearDOMNode below.
		collectNames();
		collectDescriptions();
		collectComplete();
		clearDOMNode();
	}
	
	/**
	 * Gets this fact's security rules.
	 * 
	 * @return The fact security rules object.
	 */
	public ROLAPMetaSecurityRules getSecurityRules() {
		return (ROLAPMetaSecurityRules) getChild("ROLAPMetaSecurityRules");
	}
}
