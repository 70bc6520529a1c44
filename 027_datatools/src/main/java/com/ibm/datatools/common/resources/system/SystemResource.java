package com.ibm.datatools.common.resources.system;

import com.ibm.datatools.common.resources.core.IResource;

/**
 * SystemResource defines system specific resource.
 * This class inherit from IResrouce, add several fields specific to this SystemResource.
 */
public interface SystemResource extends IResource {
	
	/**
	 * The usage type is stored as a decimal string property; validateResource picks the DataStage
	 * validator when it is 2.
	 */
	public int getUsageType();
	
	public void setUsageType(int usageType);
	
	public String getHostName();
	
	public void setHostName(String hostName);
	
	public int getPortNo();
	
	public void setPortNo(int portNumber);
}
