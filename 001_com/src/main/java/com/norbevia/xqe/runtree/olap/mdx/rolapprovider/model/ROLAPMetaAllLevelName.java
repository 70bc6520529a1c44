/*
 * Caches a localized text value taken from the element's text, together with its locale attribute.
 * captureContents reads both into fields before clearDOMNode runs, and each getter reads only
 * while its field is null.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaAllLevelName extends ROLAPMetaObject {
	private static final String LOCALE_ATTR = "locale"; //$NON-NLS-1$

	private String allLevelName = null;
	private String locale = null;

	@SuppressWarnings("unused")
	protected String getLocale() {
		if (locale == null) {
			locale = captureAttribute(LOCALE_ATTR);
		}
		return locale;
	}

	@Override
	public void captureContents() {
		super.captureContents();
		getLocale();
		getAllLevelName();
		clearDOMNode();
	}

	public String getAllLevelName() {
		if (allLevelName == null) {
			allLevelName = getNode().getText();
		}
		return allLevelName;
	}
}
