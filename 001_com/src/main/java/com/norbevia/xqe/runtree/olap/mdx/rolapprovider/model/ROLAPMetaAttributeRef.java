/*
 * Resolves a named attribute reference through the schema's object registry.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Reference from various objects to the ROLAPMetaAttribute object.
 */
public class ROLAPMetaAttributeRef extends ROLAPMetaObject {
	public ROLAPMetaAttribute getAttribute(ROLAPMetaObject parent) {
		String name = getName();

		ROLAPMetaMdSchema metaMdSchema = getMdSchema();
		// The parent's parent is cast to a cube model. Its name, together with the parent's class
		// and name and this reference's name, forms the lookup key.
		ROLAPMetaCubeModel cubeModel = (ROLAPMetaCubeModel) parent.getParent();
		ROLAPMetaObjectKey objectKey = ROLAPMetaObject.createMetaObjectKey(
				cubeModel.getName(), parent.getClass(), parent.getName(),
				ROLAPMetaAttribute.class, name);
		ROLAPMetaAttribute attrib = (ROLAPMetaAttribute) metaMdSchema
				.get(objectKey);
		return attrib;
	}

	@Override
	public void captureContents() {
		super.captureContents();
		clearDOMNode();
    }
}
