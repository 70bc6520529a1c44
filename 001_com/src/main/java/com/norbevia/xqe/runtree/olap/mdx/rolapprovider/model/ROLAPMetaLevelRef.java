package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * A level reference represents an occurrence of a level in a hierarchy, or in
 * another level, which has been marked to indicate how the data should be
 * sorted. The level is identified by a qualified path identifier, which gives
 * the search path to the the base level.
 * 
 * 
 * 
 */
public class ROLAPMetaLevelRef extends ROLAPMetaObject {

	/**
	 * Looks up the referenced level in the schema global scope.
	 * 
	 * @param parent
	 *            The object under which the level is registered.
	 * @return The referenced level, or null if it was not found.
	 */
	public ROLAPMetaLevel getLevel(ROLAPMetaObject parent) {
		// The key combines the cube model name, the parent's class and name, the level class and
		// this reference's name, so the parent passed in must be the one the level was registered
		// under or the lookup returns null.
		String levelName = this.getName();
		ROLAPMetaMdSchema schema = this.getMdSchema();
		ROLAPMetaCubeModel cubeModel = this.getMetaCubeModel();
		ROLAPMetaObjectKey key = ROLAPMetaObject.createMetaObjectKey(cubeModel
				.getName(), parent.getClass(), parent.getName(),
				ROLAPMetaLevel.class, levelName);
		ROLAPMetaLevel level = (ROLAPMetaLevel) schema.get(key);
		return level;
	}

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		// The base capture must run before the DOM node is cleared, since it reads the node.
		super.captureContents();

		this.clearDOMNode();
	}
}
