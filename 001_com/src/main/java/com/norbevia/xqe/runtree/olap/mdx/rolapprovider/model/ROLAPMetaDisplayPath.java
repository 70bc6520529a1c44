package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Information about a display path in the cubemodel.xml.
 *
 */
public class ROLAPMetaDisplayPath extends ROLAPMetaObject {

	 String locale;
	 String displayPath;

	/**
     * Captures the contents for the meta object.  We're holding onto this information.
     */
	@Override
	public void captureContents() {
		super.captureContents();
		// Both values are read here, while the node is still available.
		displayPath = getNode().getText();
		locale = captureAttribute("locale");
	}


	/**
	 * Overridden to ensure the parent's getName method is not used.
	 *
	 * @return The name associated with this object.
	 */
	@Override
	public String getName() {
		// A fixed name is returned so every display path has the same name whatever the node
		// holds.
		return "ROLAPMetaDisplayPath";
	}

	/**
	 * Get the displayPath.
	 *
	 * @return The displayPath for this object.
	 */
	public String getDisplayPath() {
		return displayPath;
	}

	/**
	 * Gets the locale for the display path
	 *
	 * @return locale
	 */
	public String getLocale() {
		return locale;
	}

}
