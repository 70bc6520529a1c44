/*
 * Stores a localized caption string from the element's text, plus its locale attribute, each
 * cached on first read.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * The caption meta object. This represents a localized caption.
 */
public class ROLAPMetaCaption extends ROLAPMetaObject {
	private static final String LOCALE_ATTR = "locale"; //$NON-NLS-1$

	private String localizedCaption = null;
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
		getLocalizedCaption();
		clearDOMNode();
	}

	/**
	 * captureContents calls this before clearDOMNode, so later calls are served from the field.
	 */
	public String getLocalizedCaption() {
		if (localizedCaption == null) {
			localizedCaption = getNode().getText();
		}
		return localizedCaption;
	}
}
