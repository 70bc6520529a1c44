package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * A measure reference represents an occurrence of a measure in a folder, which
 * has been marked to indicate a default operation.
 * 
 * 
 * 
 */
public class ROLAPMetaMeasureRef extends ROLAPMetaObject {

	/**
	 * Looks up the referenced measure in the schema global scope.
	 * 
	 * @param parent
	 *            The object under which the measure is registered.
	 * @return The referenced measure, or null if it was not found.
	 */
	public ROLAPMetaMeasure getMeasure(ROLAPMetaObject parent) {
		String measureName = this.getName();
		ROLAPMetaMdSchema schema = this.getMdSchema();
		ROLAPMetaCubeModel cubeModel = this.getMetaCubeModel();
		// The key must match the one the measure was registered under: cube model name, the
		// parent's class and name, the measure class and this name.
		ROLAPMetaObjectKey key = ROLAPMetaObject.createMetaObjectKey(cubeModel
				.getName(), parent.getClass(), parent.getName(),
				ROLAPMetaMeasure.class, measureName);
		ROLAPMetaMeasure measure = (ROLAPMetaMeasure) schema.get(key);
		return measure;
	}

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		// The base capture must run before the DOM node is cleared.
		super.captureContents();

		this.clearDOMNode();
	}
}
