package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Map;

/**
 *
 * A Command Block for a data source connection.  Can encapsulate session connection commands,
 * or session disconnection commands, or sql commands.
 *
 */
public class DataSourceConnectionCommandBlock implements IDataSourceConnectionCommandBlock
{
    /**
     * Property key for the username for session connection commands.
     */
    public static final String USERNAME = "userName";

    /**
     * Property key for the username password for session connection commands.
     */
    public static final String PASSWORD = "password";

    /**
     * Property key for the sql text command.
     */
    public static final String SQL_COMMAND = "sql";

    /**
     * Magic number for hashing.
     */
    private static final int NUMBER_31 = 31;

    /**
     * The type of command this block represents.
     */
    private CommandBlockType commandBlockType;

    /**
     * Map of arbitrary properties.
     */
    private final Map<String, Object> properties;

    /**
     * Trace Logger for command Block Cache.
     */
    private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,
                                                                         "XQE",
                                                                         "CommandBlockCache",
                                                                         LogLevel.INFO);

    /**
     * Constructor to create a object with specified parameters.
     *
     * @param type     type of connection metadata
     * @param props properties of connection metadata
     */
    public DataSourceConnectionCommandBlock(CommandBlockType type, Map<String, Object> props)
    {
        commandBlockType = type;
        properties = props;
    }

    /**
     * Returns the CommandBlockType which indicates whether the block is a username/password, SQL command, or other.
     *
     * @return this Block Connections type
     */
    public final CommandBlockType getType()
    {
        return commandBlockType;
    }

    /**
     * Gets the property with the given key for this command block.
     *
     * @param key of the property
     * @return value of the property
     */
    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock
     *      #compareTo(com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock)
     */
    public boolean compareTo(final IDataSourceConnectionCommandBlock commandBlock)
    {
        TRACE_LOGGER.log(LogLevel.INFO, "Calling DataSourceConnectionCommandBlock.compareTo");

        if(commandBlock == null)
        {
            return false;
        }
        if(commandBlockType != commandBlock.getType())
        {
            return false;
        }

        if(commandBlockType == CommandBlockType.SESSION_START_COMMAND)
        {
            // The user names must match; two missing user names count as equal.
            if(this.getProperty(USERNAME) == null ? commandBlock.getProperty(USERNAME) != null
                : !(this.getProperty(USERNAME).equals(commandBlock.getProperty(USERNAME))))
            {
                return false;
            }

            String pass1 = (String) this.getProperty(PASSWORD);
            String pass2 = (String) commandBlock.getProperty(PASSWORD);
            if(pass1 == null && pass2 == null)
            {
                TRACE_LOGGER.log(LogLevel.INFO, "pass1 and pass2 were both null");
                return true;
            }
            else if(pass1 == null ^ pass2 == null)
            {
                return false;
            }
            else
            {
                TRACE_LOGGER.log(LogLevel.INFO, "Comparing pass1 and pass2");
                return pass1.equals(pass2);
            }
        }
        else if(commandBlockType == CommandBlockType.SESSION_END_COMMAND)
        {
            // Any two session-end blocks compare equal, whatever their properties hold.
            TRACE_LOGGER.log(LogLevel.INFO, "CommandBlockType is SESSION_END_COMMAND");
            return true;
        }
        else if(commandBlockType == CommandBlockType.SQL_COMMAND)
        {
            TRACE_LOGGER.log(LogLevel.INFO, "LHS: " + getProperty(SQL_COMMAND));
            TRACE_LOGGER.log(LogLevel.INFO, "RHS: " + commandBlock.getProperty(SQL_COMMAND));
            return getProperty(SQL_COMMAND).equals(commandBlock.getProperty(SQL_COMMAND));
        }
        // Command types other than the three handled here never compare equal, not even to
        // themselves.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hash = NUMBER_31 + this.getType().hashCode();

        // Session-start blocks mix their user name and password into the hash, as compareTo
        // compares them. Session-end blocks hash by type only, since compareTo ignores their properties.
        if(commandBlockType == CommandBlockType.SESSION_START_COMMAND)
        {
            if(((String) this.getProperty(USERNAME)) != null)
                hash = (hash * NUMBER_31) + ((String) this.getProperty(USERNAME)).hashCode();

            if(((String) this.getProperty(PASSWORD)) != null)
                hash = (hash * NUMBER_31) + ((String) this.getProperty(PASSWORD)).hashCode();
        }
        else if(commandBlockType == CommandBlockType.SQL_COMMAND)
        {
            // A SQL block with no "sql" property throws NullPointerException here.
            hash = (hash * NUMBER_31) + ((String) this.getProperty(SQL_COMMAND)).hashCode();
        }
        return hash;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
        if(obj instanceof IDataSourceConnectionCommandBlock)
        {
            return compareTo((IDataSourceConnectionCommandBlock) obj);
        }
        // For non-command objects this is identity equality, which is false for anything other
        // than this.
        return super.equals(obj);
    }
}
