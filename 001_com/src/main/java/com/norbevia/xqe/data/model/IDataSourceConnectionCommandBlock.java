/*
 * Represents one block of connection commands, typed by CommandBlockType and read through
 * string-keyed properties.
 */
package com.norbevia.xqe.data.model;

public interface IDataSourceConnectionCommandBlock {
	
	public enum CommandBlockType {
		SESSION_START_COMMAND, SESSION_END_COMMAND, SQL_COMMAND, SET_COMMAND
	};
	
	public static final String USERNAME = "userName";
	public static final String PASSWORD = "password";
	public static final String SQL_COMMAND = "sql";
	
	public CommandBlockType getType();
	
	public Object getProperty(String key);
	
	/**
	 * Returns a boolean, so it tests equivalence rather than giving an ordering.
	 */
	public boolean compareTo(IDataSourceConnectionCommandBlock cmdBlock);
}
