package com.ibm.cognos.aurora.api.model;

public interface IQualityOfService 
{
	/**
	 * Each feature is answered as a string rather than a boolean.
	 */
	String qualityOfService(QOS_FEATURE feature);
	
	/**
	 * The INSTANT mode means a parent or children lookup is recomputed on every call, so repeated
	 * traversal can be costly.
	 */
	static enum QOS_FEATURE {
		INSTANT_HIERARCHY_SUPPORT, // means the model does not (really) store the tree structure; any access to the parent node, or the children nodes, must be "recomputed" each time; nodes with children = leaf nodes
		OVERLAPPING_HIERARCHY_SUPPORT // means the model can return more than one parent per node (e.g. gets all parents when identifying parent of a child node)
	}
}
