package com.norbevia.xqe.util.system;

public class UnixPingCommand extends PingCommand {
    protected String getCommand(int pid) {
        // The "=PID" suffix sets the column header, so a live process gives a header line plus one
        // PID line.
        return "ps -p " + pid + " -o pid=PID"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected boolean isProcessAlive(String[] cmdOut, int pid) {
        // console output should have only 2 lines - header and process
        if (cmdOut.length != 2) {
            return false;
        }
        
        // A second line that is not a number throws NumberFormatException to the caller.
        return pid == Integer.parseInt(cmdOut[1].trim());
    }
};
