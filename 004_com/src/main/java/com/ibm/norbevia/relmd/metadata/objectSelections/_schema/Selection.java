/*
 * Marker type that adds no members to ApiElement and is the shared base of the selection element
 * types.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface Selection
	extends
		ApiElement
{
}
