package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Represents information about the information model filter (FM) in the cubemodel.xml.
 *
 */
public class ROLAPMetaFmFilter extends ROLAPMetaObject {

	private String refObject;
	
	/**
	 * Retrieves the ref object part of this meta element.
	 * 
	 * @return the refObject part of the parsed cubemodel.xml 
	 */
	public String getRefObject() {
		if (refObject == null) {
			refObject = captureAttribute("refObject");
		}
		return refObject;
	}

	/**
	 * Captures the contents for the meta object.  Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() {
		super.captureContents();
		// Read during capture because clearDOMNode follows.
		getRefObject();
		clearDOMNode();
	}
}
