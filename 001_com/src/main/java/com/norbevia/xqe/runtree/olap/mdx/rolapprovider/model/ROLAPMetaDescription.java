package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Information about the description for an object in the cubemodel.xml.
 *
 */
public class ROLAPMetaDescription extends ROLAPMetaObject {
	private static final String LOCALE_ATTR = "locale";

	private String localizedDescription = null;
	private String locale = null;
	protected String getLocale() {
		if (locale == null) {
			locale = captureAttribute(LOCALE_ATTR);
		}
		return locale;
	}

	/**
	 * Captures the contents for the meta object.   Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() {
		super.captureContents();
		// Both values must be read before clearDOMNode below, which clears the node they come
		// from.
		getLocale();
		getLocalizedDescription();
		clearDOMNode();
	}

	/**
	 * Get the description.
	 *
	 * @return The localized description for this object.
	 */
	public String getLocalizedDescription() {
		if (localizedDescription == null) {
			localizedDescription = getNode().getText();
		}
		return localizedDescription;
	}
}
