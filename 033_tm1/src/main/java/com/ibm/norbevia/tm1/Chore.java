package com.ibm.norbevia.tm1;

import java.util.Date;

/** Represents a chore on the TM1 server
 * 
 */
public class Chore extends Peer
{
	private Server m_Server;

	/**
	 * The pointer is taken by the Peer base class; the server reference is kept so getServer can
	 * return it.
	 */
	protected Chore(long lPinnedPtr, Server server)
	{
		super(lPinnedPtr);
		m_Server = server;		
	}

	public Server getServer()
	{
		return m_Server;
	}
	
	/**
	 * Gets the name of the chore represented by this object.
	 * @return the chore name
	 * @throws TM1Exception
	 */
	public native String getName() throws TM1Exception;
	
	/**
	 * Prepares this chore for editing.
	 * @throws TM1Exception
	 */
	public native void edit() throws TM1Exception;

	/**
	 * Commits changes made to this chore object to the TM1 server.
	 * @throws TM1Exception
	 */
	public native void save()  throws TM1Exception;

	/**
	 * Save this chore with a new name.
	 * @param newName The new name to save the chore to.
	 * @param overwrite If true, and a chore with newName exists, overwrite
	 * occurs.
	 * @throws TM1Exception
	 */
	public native void saveAs(String newName, boolean overwrite)  throws TM1Exception;
	
	/**
	 * Gets the start time of the chore.
	 * @return the start time
	 * @throws TM1Exception
	 */
	public native Date getStartTime()  throws TM1Exception;
	
	/**
	 * Sets the date when the chore should start running.
	 * @param startTime the start time
	 * @throws TM1Exception
	 */
	public native void setStartTime(Date startTime)  throws TM1Exception;
	
	/**
	 * Gets the frequency of the chore running interval.
	 * @return the frequency
	 * @throws TM1Exception
	 */
	public native ChoreFrequency getFrequency()  throws TM1Exception;
	
	/**
	 * Sets the frequency of the chore running interval.
	 * @param days
	 * @param hours
	 * @param minutes
	 * @param seconds
	 * @throws TM1Exception
	 */
	public native void setFrequency(int days, int hours, int minutes, int seconds)  throws TM1Exception;
	
	/**
	 * Gets a value indicating whether the chore is active.
	 * @return true if active
	 * @throws TM1Exception
	 */
	public native boolean isActive()  throws TM1Exception;

	/**
	 * Activates this chore.
	 * @throws TM1Exception
	 */
	public native void activate()  throws TM1Exception;
	
	/**
	 * Deactivates this chore.
	 * @throws TM1Exception
	 */
	public native void deactivate()  throws TM1Exception;
	
	/**
	 * Adds the task to the list of tasks for this chore
	 * @param task
	 * @throws TM1Exception
	 */
	public native void addTask(ChoreTask task)  throws TM1Exception;

	/**
	 * Replaces all tasks of this chore with the array of tasks provided.
	 * @param tasks
	 * @throws TM1Exception
	 */
	public native void setTasks(ChoreTask[] tasks)  throws TM1Exception;
	
	/**
	 * Retrieves an array of tasks in this chore
	 * @return the tasks
	 * @throws TM1Exception
	 */
	public native ChoreTask[] listTasks() throws TM1Exception;
	
	/**
	 * Deletes a task with the given name.
	 * @param strTaskName
	 * @throws TM1Exception
	 */
	public native void removeTask(String strTaskName)  throws TM1Exception;

	/**
	 * Gets the execution mode of this chore.
	 * @return the execution mode
	 * @throws TM1Exception
	 */
	public native ChoreExecutionMode getExecutionMode() throws TM1Exception;
	
	/**
	 * Sets the execution mode of this chore.
	 * @param mode
	 * @throws TM1Exception
	 */
	public native void setExecutionMode(ChoreExecutionMode mode)  throws TM1Exception;
	
	/**
	 * Runs the tasks defined in the chore.
	 * @return the result of the run
	 * @throws TM1Exception
	 */
	public native boolean execute() throws TM1Exception;
		
}
