package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.RootLogger;

/**
 * Sets up the typed logging of indications. Indication loggers live in a log4j hierarchy of
 * their own, apart from the application's log4j loggers; its settings are a log4j properties file
 * (loggers by name, such as Audit.RTUsage or Perf.MDSRV, with levels, appenders and renderers).
 * The file is the system property <code>ipf.config.file</code>, or the configuration parameter
 * <code>ipfConfigFile</code> (relative to the binary folder). Without one, errors and above go to
 * standard error.
 */
public final class LogIPFControl
{
    private static Hierarchy hierarchy;

    private LogIPFControl()
    {
    }

    static synchronized Hierarchy hierarchy()
    {
        if (hierarchy == null)
        {
            // With the root at ERROR, only error and fatal indications reach the console unless a
            // file sets other levels.
            Hierarchy h = new Hierarchy(new RootLogger(Level.ERROR));
            // Lets appenders render indications as the tab-separated line of
            // LogIndicationRenderer.
            h.getRendererMap().put(LogIndication.class, new LogIndicationRenderer());
            Logger root = h.getRootLogger();
            ConsoleAppender console = new ConsoleAppender(new PatternLayout("%m%n"), ConsoleAppender.SYSTEM_ERR);
            console.setName("console");
            root.addAppender(console);
            // Assigned before load, which reads this static field.
            hierarchy = h;
            String file = System.getProperty("ipf.config.file");
            if (file != null)
            {
                load(file);
            }
        }
        return hierarchy;
    }

    private static boolean load(String file)
    {
        // A missing file leaves the settings in force and reports false.
        if (!new File(file).isFile())
        {
            return false;
        }
        // The file's appenders replace the console default rather than being added to it.
        hierarchy.getRootLogger().removeAllAppenders();
        // the loggers the file names are made as indication loggers, as lookups expect
        new PropertyConfigurator() {
            @Override
            protected void configureLoggerFactory(java.util.Properties props)
            {
                // Otherwise the file's loggers would be plain log4j Loggers and the cast in
                // LogTypedLoggerLegacy.lookup would fail.
                loggerFactory = LogTypedLoggerLegacy::new;
            }
        }.doConfigure(file, hierarchy);
        return true;
    }

    /**
     * Makes indication logging ready; true when it is.
     */
    public static boolean initialize()
    {
        try
        {
            // A runtime failure while building the hierarchy or reading its file is reported as
            // false.
            return hierarchy() != null;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Same as {@link #initialize()}, for programs that start logging explicitly.
     */
    public static void start()
    {
        initialize();
    }

    /**
     * Applies the logging settings the configuration names; true when logging is set up, with the
     * configuration's file or, when it names none, with the settings in force.
     */
    public static synchronized boolean configure(ICCLConfiguration configuration)
    {
        if (!initialize())
        {
            return false;
        }
        if (configuration == null)
        {
            return true;
        }
        try
        {
            String file = configuration.getValue("ipfConfigFile", false);
            if (file == null || file.isEmpty())
            {
                return true;
            }
            // The configured path is resolved before the file check in load.
            return load(configuration.resolveEffectivePath(file));
        }
        catch (CCLConfigurationException e)
        {
            return false;
        }
    }

    /**
     * Closes the appenders; logging starts afresh at the next initialize.
     */
    public static synchronized void stop()
    {
        if (hierarchy != null)
        {
            // The next hierarchy() call builds a new hierarchy and reads ipf.config.file again.
            hierarchy.shutdown();
            hierarchy = null;
        }
    }
}
