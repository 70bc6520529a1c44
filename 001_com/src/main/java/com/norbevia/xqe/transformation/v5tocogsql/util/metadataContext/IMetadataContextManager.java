package com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext;

/**
 * Creates and caches metadata contexts per base model, driven by a parameter values block in model
 * text.
 */
public interface IMetadataContextManager {
	
	/**
	 * Return the required metadata context  instance (creating if required).
	 * Will generate if - not defined ({@code baseModelLocalId} not in its map), and parameter 
	 * values from calling base model {@code text} are not empty.
	 * @param baseModelLocalId The local identifier of the base model.
	 * @param text The text to scan for parameter context values and then parse them.
	 * @return Existing or newly created instance. Empty parameters returns null.
	 */
	abstract MetadataContext generateContextIfRequired(String baseModelLocalId, String text);

	/**
	 * Is the text requiring metadata context for the extracted parameter values?
	 * @param text The text to scan. The parameter values section will need to 
	 *             exist, and also a first character after it which is not the 
	 *             closing bracket.
	 * @return Does the text require metadata context? Will be false if no 
	 * parameter values found tagged, or if empty.
	 */
	abstract boolean requireMetadataContext(String text);
	
	/**
	 * Return the previously defined metadata context - potentially null)
	 * @param baseModelLocalId The base model for the map.
	 * @return Existing defined instance (or null).
	 */
	abstract MetadataContext getExistingMetadataContext(String baseModelLocalId);

}
