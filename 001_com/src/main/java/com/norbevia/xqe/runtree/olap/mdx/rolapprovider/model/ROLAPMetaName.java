package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Class ROLAPMetaName represents the name of an object in the metadata.
 * Localizable.
 * 
 * 
 */
public class ROLAPMetaName extends ROLAPMetaObject {

	static final private String LOCALE_ATTR = "locale";

	private String localizedName = null;

	private String locale = null;

	/**
	 * Returns the locale associated with this name.
	 * 
	 * @return A String representing the locale.
	 */
	protected String getLocale() {
		if (this.locale == null) {
			this.locale = captureAttribute(LOCALE_ATTR);
		}
		return this.locale;
	}

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		super.captureContents();

		// Both values are read from the node, so they must be cached before clearDOMNode.
		getLocale();
		getLocalizedName();
		this.clearDOMNode();
	}

	/**
	 * Returns the name.
	 * 
	 * @return A String representing the name.
	 */
	public String getLocalizedName() {
		if (this.localizedName == null) {
			this.localizedName = getNode().getText();
		}
		return this.localizedName;
	}
}
