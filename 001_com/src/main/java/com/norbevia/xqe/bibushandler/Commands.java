/*
 * Maps each command-block name string to one of four enum constants. fromString scans the
 * constants in turn and compares with equals, so the match is case-sensitive, and an unmatched
 * name, including null, ends in an XQERuntimeException rather than a null return.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

public enum Commands
{
    CMD_OPEN_CONNECTION("openConnectionCommands"),
    CMD_OPEN_SESSION("openSessionCommands"),
    CMD_CLOSE_SESSION("closeSessionCommands"),
    CMD_CLOSE_CONNECTION("closeConnectionCommands");
    
    private final String cmdName;
    
    Commands(String name)
    {
        cmdName = name;
    }
            
    public String getName()
    {
        return cmdName;
    }
    
    public static Commands fromString(String cmdName)
    {
        for (Commands cmd : values())
        {
            if (cmd.getName().equals(cmdName)) 
            {
                return cmd;
            }
        }
        throw new XQERuntimeException(
            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
            "Unknown command block name " + cmdName);
    }
}
