package com.ibm.datatools.common.resources.system;

import java.util.List;

/**
 * 
 *This interface defines system resources management based on system resource 's life cycle - add, update, delete.
 *it also has callback method to get resource references from implementation .
 *If delete method get called, manager look for all tracker which registered this interface and get thier  built reference list to see if 
 *any one else built referece with this resource. manager notify users the referencing list and manager also handle of the deleting request.
 */
public interface ISystemResourcesMgmtTracker {
	
	/**
	 * Add system resource event receiver
	 * 
	 * @param sysResource
	 */
	public void handleAddSystemResource(SystemResource sysResource);
	
	/**
	 * update system resource event receiver
	 * 
	 * @param sysResource
	 */
	public void handleUpdateSystemResource(SystemResource sysResource);

	/**
	 * delete system resource receiver
	 * 
	 * @param sysResource
	 */
	public void handleDeleteSystemResource(SystemResource sysResource);
	
	/**
	 * callback method will be called from Manager, this return null if no reference in this tracker , or List of referencing strings
	 * @param sysResource
	 * @return
	 */
	public List<String> getSystemResourceReferences(SystemResource sysResource);
}
