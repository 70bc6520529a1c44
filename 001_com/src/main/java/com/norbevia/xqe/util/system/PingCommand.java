/*
 * Decides whether a process with a given PID is running. The factory picks a Windows or Unix
 * subclass, whose command string is split on spaces and run through Command. The subclass then
 * parses the non-blank output lines to decide whether the PID is alive.
 */
package com.norbevia.xqe.util.system;

public abstract class PingCommand {
    /**
     * Checks if process running given PID
     * */
    public static boolean ping(int pid) {
        PingCommand pingCommand = createPingCommand();
        return pingCommand.pingProcess (pid);
    }
    
    protected PingCommand() {   
    }
    
    public static boolean isWindowsOS() {
        String osName = System.getProperty("os.name"); //$NON-NLS-1$
        // A missing os.name property counts as non-Windows, so the Unix command is used.
        return (osName != null && osName.startsWith("Windows"));         //$NON-NLS-1$
    } 

    public boolean pingProcess(int pid) {
        String cmd = getCommand(pid);
        
        String[] cmdOut = Command.runCommandConsole(cmd);         
        return isProcessAlive (cmdOut, pid);
    }
    
    protected abstract boolean isProcessAlive(String[] cmdOut, int pid);
    protected abstract String getCommand (int pid);

    public static PingCommand createPingCommand() {
        PingCommand pingCommand = null;
        if (isWindowsOS()) {
            pingCommand = new WindowsPingCommand();
        } else {
            pingCommand = new UnixPingCommand();
        }
        return pingCommand;
    }    
}
