/*
 * Keeps one localized text from its element, with the locale attribute beside it. Both getters
 * read lazily and cache the result, and captureContents calls them so the fields are set before
 * the DOM node is cleared.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaAllMemberCaption extends ROLAPMetaObject {
	private static final String LOCALE_ATTR = "locale"; //$NON-NLS-1$

	private String allMemberCaption = null;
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
		getAllMemberCaption();
		clearDOMNode();
	}

	public String getAllMemberCaption() {
		if (allMemberCaption == null) {
			allMemberCaption = getNode().getText();
		}
		return allMemberCaption;
	}

}
