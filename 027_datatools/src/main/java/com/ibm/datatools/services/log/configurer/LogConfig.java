package com.ibm.datatools.services.log.configurer;

import com.ibm.datatools.services.log.DSLogProperties;

/**
 * This class defines most proporties of logging.
 *
 */

public class LogConfig 
{
	//Log Properties
	private DSLogProperties logProps = null;
	
	//Last modify time & user
	private long lastModifyTime = -1;
	/**
	 * Until set, the time stays -1 and the user null, and toString prints them as they are.
	 */
	private String lastModifyUser = null;
	
	/** 
	 * Method setModifyTime.
	 * @param time
	 */
	public void setModifyTime(long time)
	{
		lastModifyTime = time;
	}
	
	/** 
	 * Method getModifyTime.
	 * @return time
	 */
	public long getModifyTime() 
	{
		return lastModifyTime;
	}

	/** 
	 * Method setModifyUser.
	 * @param user
	 */
	public void setModifyUser(String user)
	{
		lastModifyUser = user;
	}
	
	/** 
	 * Method getModifyUser.
	 * @return user
	 */
	public String getModifyUser() 
	{
		return lastModifyUser;
	}
	
	/** 
	 * Method getLogProps.
	 * @return DSLogProperties
	 */
	public DSLogProperties getLogProps() {
		return logProps;
	}

	/** 
	 * Method setLogProps.
	 * @param prop
	 */
	public void setLogProps(DSLogProperties prop) {
		logProps = prop;
	}

	/**
	 * Overrides method toString.
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		String value = "\nLog Properties: ";
		
		// With no properties only NULL is printed, and the modify user and time are left out even
		// if they were set.
		if(null == logProps) {
			value += "NULL";
		}
		else {
			value += logProps.toString() + "\n";
			value += "Last Modified User: " + lastModifyUser + "\n";
			value += "Last Modified Time: " + lastModifyTime + "\n";
		}
		
		return value;
	}
}
