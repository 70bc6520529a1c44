package com.ibm.cognos.aurora.api.model;

/**
 * Implemented by hierarchies and members to reach the model that owns them.
 */
public interface IModelReference 
{	
	/**
	 * @return the reference associative model
	 */
	IAssociativeModel getReferencedModel();
}
