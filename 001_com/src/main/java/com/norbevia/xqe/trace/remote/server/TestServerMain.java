package com.norbevia.xqe.trace.remote.server;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Command-line test driver for the remote trace server. Sends each entered line of text to all connected clients. Enter a blank line to exit.
 */
public class TestServerMain
{
    public static void main(final String[] args) throws IOException
    {
        // Need to set up the configuration first before the server can run, as it needs the configuration values.
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The default is installed only when no XQE configuration is registered, so an existing
        // one is kept.
        if (config == null)
        {
            config = XQECCLConfigurationAdapter.createDefaultConfiguration();
            XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, config);
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (;;)
        {
            System.out.print("Enter line to send (empty to quit): ");
            String line = reader.readLine();
            // A null line (end of input) also ends the loop, the same as an empty line.
            if (line == null || line.length() == 0)
            {
                break;
            }
            // Each line is written to the debug log, which the trace server broadcasts to every
            // connected client.
            XQEDebugLog.out.println(line);
        }
        RemoteTraceServer.releaseInstance();
        XQELog.release();
    }
}
