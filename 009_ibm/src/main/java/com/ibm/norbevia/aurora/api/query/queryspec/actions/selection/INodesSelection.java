package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * 
 * This interface is depricated.
 * 
 * The selection specifies dimensional structure in the axes of the query grid.
 */

@Deprecated
public interface INodesSelection extends ISelectionAction {

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @return the nodes
	 */
	public INode[] getNodes();

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @param nodes
	 *            to set
	 */
	public void setNodes(INode[] nodes);
	
	
}
