/*
 * Names the four connection and session command blocks, ties each to a fixed string, and maps a
 * string back to its constant.
 */
package com.ibm.cognos.internal.relmd.dataSource;

public enum Commands
{    
    CMD_OPEN_CONNECTION ("openConnectionCommands"),
    CMD_OPEN_SESSION ("openSessionCommands"),
    CMD_CLOSE_SESSION ("closeSessionCommands"),
    CMD_CLOSE_CONNECTION ("closeConnectionCommands");
    
    private final String cmdName;

    private Commands(String name)
    {
        this.cmdName = name;
    }

    public String getName()
    {
        return cmdName;
    }

    /**
     * Scans values() for an exact, case-sensitive name match, so "openSessionCommands" gives
     * CMD_OPEN_SESSION; a null or unknown name throws RuntimeException.
     */
    public static Commands fromString(String cmdName)
    {
        for (Commands cmd : Commands.values())
        {
            if (cmd.getName().equals(cmdName))
            {
                return cmd;
            }
        }
        throw new RuntimeException("Unknown command block name " + cmdName);
    }
}
