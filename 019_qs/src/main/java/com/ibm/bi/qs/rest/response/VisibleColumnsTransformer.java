package com.ibm.bi.qs.rest.response;

import org.apache.commons.collections.Transformer;
import org.apache.commons.json.JSONObject;

/**
 * VisibleColumnsTransformer conforms to the Collections Transformer interface,
 * it transforms columns returning {@code null} for columns with isVisible == false, 
 * cleaned up columns objects otherwise.
 */
class VisibleColumnsTransformer implements Transformer {
	/**
	 * Column properties stripped from visible columns before they reach the client.
	 */
	private static final String[] PRIVATE_PROPS = 
			{ "name",  
			  "dataSrcColumnId",
			  "isVisible",
			  "formula"
		    };
	
	static final VisibleColumnsTransformer INSTANCE = new VisibleColumnsTransformer();
	
	private VisibleColumnsTransformer() {
		super();
	}
	
	/**
	 * Filters provided columns metadata object for visible columns.
	 * 
	 * @param object needs to be of {@link JSONObject} class,
	 * otherwise {@code null} is returned
	 * @see org.apache.commons.collections.Transformer#transform(java.lang.Object)
	 */
	public Object transform(Object object) {
		// Non-object entries map to null and are removed by the caller along with hidden columns.
		if (object instanceof JSONObject) {
			return transform((JSONObject) object);
		}
		
		return null;
	}
		
	/**
	 * The list of properties which are removed from visible columns.
	 * 
	 * @return The list of properties which participate in {@code column} filtering.
	 */
	protected static String[] getProperties() {
		return PRIVATE_PROPS;
	}
	
	private static JSONObject transform(JSONObject jColumn) {
		// Columns lacking "isVisible" count as visible. The column object is modified in place,
		// not copied.
		if (jColumn.optBoolean("isVisible", true)) {
			for (String privateProp : PRIVATE_PROPS) {
				@SuppressWarnings("unused")
				Object discarded = jColumn.remove(privateProp);
			}
			return jColumn;
		} else {
			return null;
		}
	}
}
