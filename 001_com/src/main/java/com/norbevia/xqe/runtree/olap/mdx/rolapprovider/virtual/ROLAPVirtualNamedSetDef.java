package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.util.ILocalizedString;

/**
 * Plain holder for a named set definition; every field starts null and setters store the given
 * reference as is, null included.
 */
public class ROLAPVirtualNamedSetDef {

	private String name = null;
	/**
	 * Kept as raw text; nothing here parses or checks the expression.
	 */
	private String expression = null;
	private ILocalizedString caption = null;
	private ILocalizedString description = null;
	/**
	 * Caption, description and display path are localized values, unlike the plain name and
	 * expression.
	 */
	private ILocalizedString displayPath = null;

	/**
	 * Set Named Set name.
	 */
	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Get Named Set name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set Named Set expression.
	 */
	public void setExpression(String newExpression) {
		expression = newExpression;
	}

	/**
	 * Get Named Set expression.
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Set Named Set localized caption.
	 */
	public void setLocalizedCaption(ILocalizedString newCaption) {
		caption = newCaption;
	}

	/**
	 * Get Named Set localized caption.
	 */
	public ILocalizedString getLocalizedCaption() {
		return caption;
	}

	/**
	 * Set Named Set localized description.
	 */
	public void setLocalizedDescription(ILocalizedString newDescription) {
		description = newDescription;
	}

	/**
	 * Get Named Set localized description.
	 */
	public ILocalizedString getLocalizedDescription() {
		return description;
	}

	/**
	 * Set Named Set localized display path.
	 */
	public void setLocalizedDisplayPath(ILocalizedString newDisplayPath) {
		displayPath = newDisplayPath;
	}

	/**
	 * Get Named Set localized display path.
	 */
	public ILocalizedString getLocalizedDisplayPath() {
		return displayPath;
	}

}
