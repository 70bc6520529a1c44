package com.ibm.cognos.internal.relmd.dataSource;

/**
 * Contract for connection command blocks; compareTo returns a boolean match, not an ordering.
 */
public interface IDataSourceConnectionCommandBlock
{
    public static enum CommandBlockType
    {
        SESSION_START_COMMAND, SESSION_END_COMMAND, SQL_COMMAND, SET_COMMAND
    }
    
    /**
     * These keys repeat the implementing class's constants; both sets must keep the same values.
     */
    public static final String USERNAME = "userName";
    public static final String PASSWORD = "password";
    public static final String SQL_COMMAND = "sql";
    
    CommandBlockType getType();

    /**
     * Returns the property associated with the given key. Returns null if
     * the property does not exist.
     * @param key name of the property to retrieve
     * @return Object
     */
    Object getProperty (String key);
    
    boolean compareTo(final IDataSourceConnectionCommandBlock commandBlock);
}
