package com.norbevia.xqe.util.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs an external command and records its exit code and its non-blank standard output lines; any
 * failure leaves the exit code at -1.
 */
class Command {
    public static int runCommand(String cmd) {
        int exitCode = -1;
        
        Command aCmd = new Command(cmd);
        aCmd.runCmd();
        exitCode = aCmd.getExitCode();
        
        return exitCode;
    }
    
    public static String[] runCommandConsole(String cmd) {        
        Command aCmd = new Command(cmd);
        aCmd.runCmd();
        
        return aCmd.getConsoleOutput();
    }
    
    int exitCode = 0;
    String commandLine             = null;
    String[] consoleOut         = null;
    private ProcessBuilder builder = null;    

    Command(String cmd) {
        commandLine = cmd;
        // The command is split on single spaces with no quoting, so an argument cannot contain a
        // space, and a double space yields an empty argument.
        String cmdLineArgs [] = cmd.split(" "); //$NON-NLS-1$
        builder = new ProcessBuilder(cmdLineArgs);
    }
    
    public String[] getConsoleOutput() {
        return consoleOut;
    }
    
    public int getExitCode() {
        return exitCode;
    }    

    public void runCmd() {
        exitCode = -1;
        try {
            // Standard output is read to its end before the process is waited for; the error stream
            // is never read, so a command that writes a lot to it can block.
            Process nativeProcess = builder.start();
            getConsoleOutput(nativeProcess);
            nativeProcess.getErrorStream().close();
            nativeProcess.getInputStream().close();
            // waitFor blocks until the process has exited, as it may not have when its output closed.
            exitCode = nativeProcess.waitFor();
        } catch (IllegalThreadStateException stateException) {
            // still running
            exitCode = -1;
        } catch (Exception e){
            exitCode = -1;
        }
    }
    
    private void getConsoleOutput(Process nativeProcess) throws IOException {
        BufferedReader aReader = 
            new BufferedReader(new InputStreamReader(
                    nativeProcess.getInputStream()));
        ArrayList<String> lineArray = new ArrayList<String>();
        String line = aReader.readLine();
        
        while (line != null) {
            addNonBlankLine(lineArray, line); 
            line = aReader.readLine();
        }
        
        // consoleOut stays null when start or reading fails, so callers of runCommandConsole can
        // get null, not an empty array.
        consoleOut = new String[lineArray.size()];
        lineArray.toArray(consoleOut);
    }

    private static void addNonBlankLine(ArrayList<String> lineArray, String line) {
        if (!line.equals("")) //$NON-NLS-1$
            lineArray.add(line);
    }

}
