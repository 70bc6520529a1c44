/*
 * Command-line client that connects over TCP to a trace server, by default localhost on port 9555
 * or as set by --host and --port, and echoes the text it receives to standard output or standard
 * error. main parses the arguments, then run opens the socket, starts a background reader thread
 * running clientLoop and blocks on standard input. Pressing return clears the shared volatile
 * running flag and closes the socket, which ends the reader's blocking read.
 */
package com.norbevia.xqe.trace.remote.client;

import com.norbevia.xqe.util.ExceptionUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class TraceClientMain
{
    private static final int BUFFER_SIZE = 4096;
    private static final String DEFAULT_HOSTNAME = "localhost";
    private static final int DEFAULT_PORTNUM = 9555;

    private String hostName = DEFAULT_HOSTNAME;
    private int portNum = DEFAULT_PORTNUM;
    private Socket clientSocket = null;
    private volatile boolean running = true;

    /**
     * Each flag consumes the next argument, and the length check before args[i] relies on error
     * exiting the process; for example, "--port" alone makes i equal 1, which equals args.length,
     * so the program exits instead of reading past the end.
     */
    private void parseArgs(String[] args)
    {
        for (int i = 0; i < args.length; ++i)
        {
            if ("--host".equals(args[i]))
            {
                ++i;
                if (args.length == i)
                {
                    error("Missing hostname.");
                }
                hostName = args[i];
            }
            else if ("--port".equals(args[i]))
            {
                ++i;
                if (args.length == i)
                {
                    error("Missing port number.");
                }
                try
                {
                    portNum = Integer.parseInt(args[i]);
                }
                catch (NumberFormatException ex)
                {
                    error("Invalid port number: " + args[i]);
                }
            }
            else
            {
                error("Unsupported command-line argument: " + args[i]);
            }
        }
    }

    private void run()
    {
        System.out.println();
        System.out.println("# Connecting to trace server " + hostName + " on port " + portNum + " ...");
        try
        {
            clientSocket = new Socket(hostName, portNum);
            System.out.println("# Connected.");
            System.out.println("# Hit return to exit.");
            System.out.println();

            // Reading on a separate thread leaves the main thread free to wait for the return key.
            Thread clientThread = new Thread()
            {
                @Override
                public void run()
                {
                    clientLoop();
                }
            };
            clientThread.start();

            System.in.read();
            running = false;
            clientSocket.close();
            System.out.println("# Client Disconnected.");
        }
        catch (IOException ex)
        {
            error(ExceptionUtil.getStackTrace(ex));
        }
    }

    private void clientLoop()
    {
        try
        {
            InputStream sockStream = clientSocket.getInputStream();
            DataInputStream dataStream = new DataInputStream(sockStream);
            byte[] readBuffer = new byte[BUFFER_SIZE];
            while (running)
            {
                // Each frame is an int channel-name length, the name bytes, an int text length and
                // the text bytes, and each length must fit the 4096-byte buffer; a negative name
                // length marks the end of the stream.
                int channelNameLen = dataStream.readInt();
                if (channelNameLen < 0)
                {
                    // Server is shutting down in an orderly fashion.
                    running = false;
                    break;
                }
                dataStream.readFully(readBuffer, 0, channelNameLen);
                // Bytes are decoded with the platform default charset.
                String channelName = new String(readBuffer, 0, channelNameLen);
                int textLen = dataStream.readInt();
                dataStream.readFully(readBuffer, 0, textLen);
                String text = new String(readBuffer, 0, textLen);

                // Channel names other than "out" and "err" are read and dropped.
                if ("out".equals(channelName))
                {
                    System.out.print(text);
                }
                else if ("err".equals(channelName))
                {
                    System.err.print(text);
                }
            }
        }
        catch (IOException ex)
        {
            // ignore.
        }
    }

    /**
     * Never returns, because System.exit ends the JVM with status -1.
     */
    private void error(String message)
    {
        System.err.println(message);
        System.err.flush();
        System.exit(-1);
    }

    public static void main(String[] args)
    {
        TraceClientMain main = new TraceClientMain();
        main.parseArgs(args);
        main.run();
    }

}
