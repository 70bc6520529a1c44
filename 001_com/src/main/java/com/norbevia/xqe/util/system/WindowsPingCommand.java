/*
 * Asks tasklist for CSV rows without a header, filtered to one PID, and reads the PID back out of
 * the single returned row.
 */
package com.norbevia.xqe.util.system;

public class WindowsPingCommand extends PingCommand {
    protected String getCommand(int pid) {
        return "taskList /fo csv /nh /fi \"pid eq " + pid + "\""; //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected boolean isProcessAlive(String[] cmdOut, int pid) {
        // console output should have exactly one line
        if (cmdOut.length != 1) {
            return false;
        }
        // A lone line starting with INFO is taken to mean that no process matched.
        if (cmdOut[0].startsWith("INFO")) {
            return false;
        }

        //output: "imageName","PID","sessionName","session#","usage_KB"
        String[] split = cmdOut[0].split("\",\""); //$NON-NLS-1$
        if (split.length < 2) {
            return false;
        }
        
        // Splitting on the quote-comma-quote separator leaves the bare PID as the second field:
        // "java.exe","1234","Console" gives split[1] = 1234.
        return pid == Integer.parseInt(split[1]);         
    }
}
