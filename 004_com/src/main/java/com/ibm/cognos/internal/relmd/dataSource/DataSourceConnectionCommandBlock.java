package com.ibm.cognos.internal.relmd.dataSource;

import java.util.Map;

/**
 * Command block identified by its type plus a property map; the map is kept by reference, not
 * copied.
 */
public class DataSourceConnectionCommandBlock implements IDataSourceConnectionCommandBlock
{
    public static final String USERNAME = "userName";
    public static final String PASSWORD = "password";
    public static final String SQL_COMMAND = "sql";

    /** A prime multiplier for the hash calculation. */
    private static final int NUMBER_31 = 31;

    /** The type of the command: "session_start", "session_end", "sql", "set". */
    private DataSourceConnectionCommandBlock.CommandBlockType commandBlockType;

    private final Map<String, Object> properties;

    /**
     * The default constructor. Creates a data source command.
     * @param type the type of the command
     * @param props the set of properties
     */
    public DataSourceConnectionCommandBlock (CommandBlockType type, final Map<String, Object> props)
    {
        commandBlockType = type;
        properties = props;
    }
    
    /**
     * Returns the type of the command.
     * @return <code>CommandBlockType</code> value
     */
    @Override
    final public CommandBlockType getType()
    {
        return commandBlockType;
    }

    /**
     * Returns the property associated with the given key. Returns null if
     * the property does not exist.
     * @param key name of the property to retrieve
     * @return Object
     */
    @Override
    public Object getProperty(String key)
    {
        return this.properties.get(key);
    }

    /**
     * Compare a data source command block to another data source command block.
     * @param commandBlock the compared <code>DataSourceCommandBlock</code> value
     * @return <code>true</code> if both command blocks have the same type and the same properties,
     *         <code>false</code> otherwise
     */
    @Override
    public boolean compareTo(final IDataSourceConnectionCommandBlock commandBlock)
    {
        if (commandBlock == null)
        {
            return false;
        }

        if (commandBlockType != commandBlock.getType())
        {
            return false;
        }

        // Session start blocks match on user name and password; two missing user names count
        // as equal.
        if (commandBlockType == CommandBlockType.SESSION_START_COMMAND)
        {
            if (getProperty(USERNAME) == null ? commandBlock.getProperty(USERNAME) != null
                : !getProperty(USERNAME).equals(commandBlock.getProperty(USERNAME)))
            {
                return false;
            }

            String pass1 = (String) getProperty(PASSWORD);
            String pass2 = (String) commandBlock.getProperty(PASSWORD);
            // Two missing passwords count as equal; if only one is missing, control falls through
            // and the result is false.
            if (pass1 == null && pass2 == null)
            {
                return true;
            }

            if (pass1 != null && pass2 != null)
            {
                return pass1.equals(pass2);
            }
        }
        else if (commandBlockType == CommandBlockType.SESSION_END_COMMAND)
        {
            return true;
        }
        else if (commandBlockType == CommandBlockType.SQL_COMMAND)
        {
            // A null SQL property on this side throws; set commands never match, not even
            // themselves.
            if (getProperty(SQL_COMMAND).equals(commandBlock.getProperty(SQL_COMMAND)))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Hash starts from the type, so blocks of different types usually spread apart.
        int hash = NUMBER_31 + getType().hashCode();

        // Session start blocks also mix in user name and password, as compareTo compares them;
        // session end blocks hash by type only.
        if (commandBlockType == CommandBlockType.SESSION_START_COMMAND)
        {
            if (((String) getProperty(USERNAME))!= null)
            {
                hash = hash * NUMBER_31 + ((String) getProperty(USERNAME)).hashCode();
            }

            if (((String) getProperty(PASSWORD)) != null)
            {
                hash = hash * NUMBER_31 + ((String) getProperty(PASSWORD)).hashCode();
            }
        }
        else if (commandBlockType == CommandBlockType.SQL_COMMAND)
        {
            // A missing SQL property throws here, just as it does in compareTo.
            hash = hash * NUMBER_31 + ((String) getProperty(SQL_COMMAND)).hashCode();
        }

        return hash;
    }

    /**
     * Equality is delegated to compareTo, so it accepts any implementation of the interface, not
     * only this class.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof IDataSourceConnectionCommandBlock)
        {
            return this.compareTo((IDataSourceConnectionCommandBlock) obj);
        }

        return false;
    }
}
