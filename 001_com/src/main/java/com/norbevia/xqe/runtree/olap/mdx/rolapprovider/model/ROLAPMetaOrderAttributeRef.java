/*
 * References an attribute used for ordering. getAttribute builds a key from the cube model name,
 * the given parent's class and name, and this node's name, then fetches the attribute from the
 * schema. The sort direction comes from the "order" attribute.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaOrderAttributeRef extends ROLAPMetaObject
{
	private String direction = null;

	public ROLAPMetaAttribute getAttribute(ROLAPMetaObject parent)
	{
		String name = this.getName();
		ROLAPMetaMdSchema mdSchema = getMdSchema();
		ROLAPMetaCubeModel cubeModel = getMetaCubeModel();

		ROLAPMetaObjectKey objectKey = ROLAPMetaObject.createMetaObjectKey(cubeModel.getName(), parent.getClass(), parent.getName(), ROLAPMetaAttribute.class, name);

		ROLAPMetaAttribute attrib = (ROLAPMetaAttribute) mdSchema.get(objectKey);

		return attrib;
	}

	public String getSortDirection()
	{
		if (direction == null)
		{
			direction =  captureAttribute("order");
		}
		return direction;
	}

	public void captureContents()
	{
		super.captureContents();
		// Read before clearDOMNode so that the cached direction outlives the node.
		getSortDirection();
		
		clearDOMNode();  // no longer necessary
	}

}
