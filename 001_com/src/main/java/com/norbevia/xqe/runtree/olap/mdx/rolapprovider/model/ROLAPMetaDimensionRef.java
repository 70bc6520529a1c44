package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Represents a link to a public dimension in cubemodel.xml.
 * 
 * 
 */
public class ROLAPMetaDimensionRef extends ROLAPMetaObject {

	private static final String PUBLIC_DIMENSION = "public";
	
	private String category = null;

	/**
	 * Get the dimension from the reference.
	 * 
	 * @return the dimension related to this reference.
	 */
	public ROLAPMetaDimension getDimension() {

		String name = getName();
		ROLAPMetaMdSchema mdSchema = getMdSchema();
		
		ROLAPMetaObject parent = null;
		// A null or non-public category resolves against this object's own cube model.
		if (PUBLIC_DIMENSION.equalsIgnoreCase(getDimensionCategory())) {
			parent = mdSchema.getCommonCubeModel();
		} else {
			parent = getMetaCubeModel();
		}

		// The cube model name is passed twice because the dimension's parent is the cube model
		// itself.
		ROLAPMetaObjectKey objectKey = ROLAPMetaObject.createMetaObjectKey(parent.getName(),
				parent.getClass(), parent.getName(), ROLAPMetaDimension.class,
				name);
		ROLAPMetaDimension result = (ROLAPMetaDimension) mdSchema.get(objectKey);
		return result;

	}

	/**
	 * Get the category of the dimension from the reference.
	 * 
	 * @return the category of the dimension. Only public dimensions have a
	 *         category.
	 */
	public String getDimensionCategory() {
		if (category == null) {
			category = captureAttribute("category");
		}
		return category;
	}

	/**
	 * Captures the contents for the meta object. Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() {
		super.captureContents();
		// Read before clearDOMNode below; getDimension needs this category afterwards.
		getDimensionCategory();
		clearDOMNode();
	}
}
