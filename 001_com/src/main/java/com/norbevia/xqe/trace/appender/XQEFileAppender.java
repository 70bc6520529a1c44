package com.norbevia.xqe.trace.appender;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LoggingConstants;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.logger.LogEvent;
import com.norbevia.xqe.trace.logger.LogEventStack;
import com.norbevia.xqe.trace.message.LogMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The XQE logging appender for logging to a flat file
 *
 */
public class XQEFileAppender extends XQELogAppender {
    private static final String CONSTANT_DASH = "-";

    private static final String ARGS_END = "}\" ";

    private static final String DEFAULT_LOG_PATH = "../logs" + File.separator + "XQE" + File.separator;

    private static final long DEFAULT_FLUSH_PERIOD = 100;

    private static final String LOG_OPEN_TAG = "<log>";

    private static final String LOG_CLOSE_TAG = "</log>";

    private static final String DEFAULT_LOG_FILE = "xqelog";

    /**
     * The extension for log file.
     */
    public static final String FILE_EXT = ".xml";

    private static final String CDATA_BEGIN = "<![CDATA[";

    private static final String CDATA_END = "]]>";

    private static final String EVENT_END = "</event>";

    private static final String LOG_TO_FILE = "Log to file ";

    /**
     * Include timestamp in file name parameter
     */
    public static final String PARAM_INCLUDE_TIMESTAMP_FILENAME = "includeTimestampInFileName";

    /**
     * Include timestamp parameter
     */
    public final static String PARAM_INCLUDE_TIMESTAMP = "includeTimestamp";

    /**
     * RollOver Size
     */
    public static final String PARAM_ROLL_OVER_SIZE = "rollOverSize";

    /**
     * Include component parameter
     */
    public final static String PARAM_INCLUDE_COMPONENT = "includeComponent";

    /**
     * Include level parameter
     */
    public final static String PARAM_INCLUDE_LEVEL = "includeLevel";

    /**
     * Include thread parameter
     */
    public final static String PARAM_INCLUDE_THREAD = "includeThread";

    /**
     * Include op parameter
     */
    public final static String PARAM_INCLUDE_OP = "includeOp";

    /**
     * Include context attributes parameter
     */
    public final static String PARAM_INCLUDE_ATTRS = "includeAttributes";

    /**
     * Auto flush period parameter
     */
    public final static String PARAM_AUTO_FLUSH = "autoFlush";

    /**
     * Log file name parameter
     */
    public final static String PARAM_FILE_NAME = "fileName";

    /**
     * Directory parameter
     */
    public final static String PARAM_DIR = "dir";

    private final LogEventStack perfEvents = new LogEventStack();

    private static final long DEFAULT_XQE_LOG_ROLLOVER_FILE_SIZE_KB = 10000;

    private static final long DEFAULT_ROLLOVER_CONVERSION_TO_BYTES = 1024;

    /**
     * Rollover limit in bytes, shared by every instance because it is static; the default is 10000
     * KB, i.e. 10000 * 1024 = 10,240,000 bytes, and each createLogFile call overwrites it from its
     * own parameters.
     */
    private static long xqeLogRollOverFileSize = (DEFAULT_XQE_LOG_ROLLOVER_FILE_SIZE_KB * DEFAULT_ROLLOVER_CONVERSION_TO_BYTES);

    private LogWriter logWriter = null;

    private File currentXQEServerLog = null;

    private PrintWriter logFile = null;

    private boolean enableLogWriter = false;

    private String loggingDir = DEFAULT_LOG_PATH;

    /**
     * Shared across instances so two files created in the same millisecond still get distinct
     * names, e.g. "-250101-120000000" followed by 1 and then by 2.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    private final Parameters params;

    /**
     * Once set, createLogFile never retries, so events are silently dropped for the life of the
     * appender.
     */
    private boolean initializationFailed = false;

    private boolean testMode = false;

    private boolean logWriterFinishedLogging = false;

    private static final String LAST_LINE_FOR_XQE_LOG = "XQE-LOG-TEST-FINISHED";

    /**
     * Whether to include timestamp.
     */
    protected boolean includeTimestamp;

    /**
     * Whether to include component.
     */
    protected boolean includeComponent;

    /**
     * Whether to include level.
     */
    protected boolean includeLevel;

    /**
     * Whether to include op.
     */
    protected boolean includeOp;

    /**
     * Whether to include thread.
     */
    protected boolean includeThread;

    /**
     * Whether to include context attributes.
     */
    protected boolean includeAttributes;

    /**
     * Accepts parameters for various configuration options for logging to a file. 
     * @param param the parameter list.
     */
    public XQEFileAppender(final Parameters param) {
        super(param);
        this.params = param;
        includeTimestamp = params.getBoolean(PARAM_INCLUDE_TIMESTAMP, true);
        includeComponent = params.getBoolean(PARAM_INCLUDE_COMPONENT, true);
        includeLevel = params.getBoolean(PARAM_INCLUDE_LEVEL, true);
        includeOp = params.getBoolean(PARAM_INCLUDE_OP, true);
        includeThread = params.getBoolean(PARAM_INCLUDE_THREAD, true);
        includeAttributes = params.getBoolean(PARAM_INCLUDE_ATTRS, true);
    }

    /**
     * Synchronized and guarded by the two flags so that concurrent first events open only one
     * file; it is also reentered from startNewLogFile after isInitialized is cleared.
     */
    private synchronized void createLogFile() {
        if (!isInitialized && !initializationFailed) {
            String fileName = params.getString(PARAM_FILE_NAME, DEFAULT_LOG_FILE);
            boolean includeTimestampInFileName = params.getBoolean(PARAM_INCLUDE_TIMESTAMP_FILENAME, true);

            // The parameter is in kilobytes; a value of 0 makes every logged event trigger a
            // rollover.
            xqeLogRollOverFileSize = params.getInteger(PARAM_ROLL_OVER_SIZE, DEFAULT_XQE_LOG_ROLLOVER_FILE_SIZE_KB) * DEFAULT_ROLLOVER_CONVERSION_TO_BYTES;

            // get the XQE configuration parameters
            XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            String xqeLogsFolder = configuration.getXqeLogsDirectory();
            String xqeLogsFileAppender = configuration.getXqeLogsFileAppender();
            // The configured appender suffix is always added to the name, before any timestamp
            // suffix.
            fileName = fileName + xqeLogsFileAppender;

            // Setup directory
            loggingDir = params.getString(PARAM_DIR, xqeLogsFolder);
            // The mkdirs result is ignored; a missing directory surfaces as the IOException below.
            new File(loggingDir).mkdirs();

            // Setup autoflush
            long autoFlush = params.getInteger(PARAM_AUTO_FLUSH, DEFAULT_FLUSH_PERIOD);

            // Setup log name
            if (includeTimestampInFileName) {
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd-HHmmssSSS");
                StringBuilder builder = new StringBuilder();
                builder.append(CONSTANT_DASH);
                builder.append(format.format(new Date(System.currentTimeMillis())));
                builder.append(COUNTER.incrementAndGet());
                fileName = fileName + builder.toString();
            }

            currentXQEServerLog = new File(loggingDir, fileName + getFileExtension());

            // Initialize log file
            try {
                // Auto-flush is on, so each println pushes the buffered bytes to disk, which keeps
                // the file length check in logEvent close to the real size.
                logFile = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(currentXQEServerLog)), "UTF8"), true);
                logFile.println(getLogFileOpenTag());
                // Start log writer thread
                if (logWriter == null && autoFlush > 0) {
                    enableLogWriter = true;
                    this.logWriter = new LogWriter(autoFlush);
                    logWriter.start();
                }

                isInitialized = true;
            } catch (IOException e) {
                // Since the logging mechanism has not been initialized, we cannot
                // use it to report this error. Write the error to stderr.
                System.err.println("Failed to open log file " + currentXQEServerLog.getAbsolutePath());

                // Make sure all file handles are closed.
                if (logFile != null) {
                    logFile.close();
                }

                isInitialized = false;
                initializationFailed = true;
            }
        }
    }

    @Override
    public void addEvent(final LogEvent anEvent) {
        // Files are opened lazily on the first event rather than in the constructor.
        if (!isInitialized && !initializationFailed) {
            createLogFile();
        }

        if (isInitialized) {
            // START events are pushed before queuing so that a matching END processed later can
            // pop them.
            if (anEvent.getOp() == OperationEnum.START) {
                perfEvents.push(anEvent);
            } else if (anEvent.getOp() == OperationEnum.END) {
                // Must calculate duration before adding to log events,
                // because start event might not be in the events yet
                long duration = getPerfEventDuration(anEvent);
                anEvent.setDuration(duration);
            }

            if (enableLogWriter) {
                super.addEvent(anEvent);
            } else {
                logEvent(anEvent);
            }
        }
    }

    private void logEvent(final LogEvent event) {
        // Locking on the file writer serialises writes from the writer thread, from direct callers
        // and from rollover.
        synchronized (logFile) {
            // An event that carries its own file name has its message written to that separate
            // file; only a pointer line goes into the main log.
            if (!event.getFileName().equals("")) {
                logToFile(event);
            } else {
                logFile.print(formatPrefix(event, event.getDuration()));
                writeLogMessage(event.getLogMessage(), logFile);
                logFile.println(formatSuffix(event));
            }
        }

        // see if log roll over is required
        if (currentXQEServerLog.length() >= xqeLogRollOverFileSize) {
            startNewLogFile();
        }

        if (testMode && event.getLogMessage().toString().equals(LAST_LINE_FOR_XQE_LOG)) {
            logWriterFinishedLogging = true;
        }
    }

    /**
     * Triggers a new log file
     */
    public void startNewLogFile() {
        // The close tag is written before closing so each rolled file is a complete <log>
        // document.
        synchronized (logFile) {
            logFile.println(getLogFileCloseTag());
            logFile.flush();
            logFile.close();
        }
        // Clearing the flag lets createLogFile open a new timestamped file; without the timestamp
        // option the same name is overwritten.
        isInitialized = false;
        createLogFile();
    }

    /**
     * Returns the maximum file size allowed for the log file.
     * 
     * @return long
     */
    public long getMaxFileSize() {
        return xqeLogRollOverFileSize;
    }

    /**
     * Sets whether logging should be done in test mode.
     * @param enableTest true if logging should be in test mode.
     */
    public void setTestMode(final boolean enableTest) {
        this.testMode = enableTest;
    }

    /**
     * Returns whether all logging events have been written to the log file.
     * @return log writing status.
     */
    public boolean isWriteFinished() {
        return logWriterFinishedLogging;
    }

    /**
     * Gets the last line for XQE log.
     * 
     * @return String
     */
    public String getLastLoggingLine() {
        return LAST_LINE_FOR_XQE_LOG;
    }

    /**
     * Writes the log message of an event to its own file.
     * 
     * @param event
     */
    private void logToFile(LogEvent event) {
        File fileLog = new File(loggingDir, event.getFileName() + getFileExtension());
        // No newline is printed here, and no suffix is printed by the caller for this branch.
        logFile.print(LOG_TO_FILE + "\"" + fileLog.getAbsolutePath() + "\"" + ".");

        PrintWriter writer = null;

        try {
            // FileWriter uses the platform default charset, unlike the UTF-8 main log, and
            // replaces any existing file of that name.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(fileLog)), true);
            writeLogMessage(event.getLogMessage(), writer);

            writer.flush();
        } catch (IOException e) {
            System.err.println("XQEFileAppender: " + "Cannot write log event to file " + fileLog.getAbsolutePath());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Formats the prefix to be printed out before the logging message.
     * 
     * @param event
     * @param duration
     * @return the formatted prefix.
     */
    protected String formatPrefix(final LogEvent event, final long duration) {
        // Placeholders are numbered in the same order that values are added to argsList, so the
        // index in the pattern must match the list position.
        List<Object> argsList = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder("<event ");
        int counter = 0;
        if (includeComponent) {
            argsList.add(event.getComponent());
            sb.append("component=\"{").append(counter++).append(ARGS_END);
        }

        argsList.add(event.getEventGroup());
        sb.append("group=\"{").append(counter++).append(ARGS_END);
        if (includeLevel) {
            sb.append("level=\"{").append(counter++).append(ARGS_END);
            argsList.add(event.getLevel().name());
        }

        if (includeThread) {
            argsList.add(Long.toString(event.getThreadId()));
            sb.append("thread=\"{").append(counter++).append(ARGS_END);
        }

        if (includeTimestamp) {
            sb.append("timestamp=\"{").append(counter++).append(ARGS_END);
            argsList.add(LoggingConstants.TIMESTAMP_FORMAT.format(event.getTimestamp()));
        }

        // DEFAULT operations get no op attribute; duration appears only when a START was matched.
        if (includeOp && event.getOp() != OperationEnum.DEFAULT) {
            argsList.add(event.getOp().toString());
            sb.append("op=\"{").append(counter++).append(ARGS_END);
            if (duration >= 0) {
                argsList.add(Long.toString(duration));
                sb.append("duration=\"{").append(counter++).append(ARGS_END);
            }
        }

        if (includeAttributes) {
            // Attribute values are MessageFormat arguments, so braces or quotes in values are not
            // interpreted as pattern syntax; keys, however, become part of the pattern itself.
            addContextAttributes(event, argsList, sb, counter);
        }

        // Removes the trailing space left by the last ARGS_END before closing the tag.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(">");

        sb.append(CDATA_BEGIN);

        MessageFormat messageFormat = new MessageFormat(sb.toString());
        return messageFormat.format(argsList.toArray(new Object[argsList.size()]));
    }

    /**
     * Retrieves the formatted suffix for logging
     * 
     * @param event
     * @return the formatted suffix.
     */
    protected String formatSuffix(final LogEvent event) {
        return CDATA_END + EVENT_END;
    }

    private void addContextAttributes(final LogEvent event, final List<Object> argsList, final StringBuilder sb, final int counter) {
        int argnum = counter;
        Map<String, String> contextAttributes = event.getContextAttributes();
        for (Map.Entry<String, String> entry : contextAttributes.entrySet()) {
            sb.append(entry.getKey()).append("=\"{").append(argnum++).append(ARGS_END);
            argsList.add(entry.getValue());
        }
    }

    /**
     * Pops by thread id, so nested START/END pairs on one thread are matched innermost first.
     */
    private long getPerfEventDuration(final LogEvent event) {
        long duration = -1;
        if (event.getOp() == OperationEnum.END) {
            // Must calculate duration before adding to log events,
            // because start event might not be in the events yet
            LogEvent startEvent = perfEvents.pop(event.getThreadId());
            if (startEvent != null) {
                duration = event.getTimestamp() - startEvent.getTimestamp();
            }
        }
        return duration;
    }

    @Override
    public void commit() {
        // nothing happens here
    }

    @Override
    public void close() {
        // The writer thread is stopped and drained before the close tag is written, so queued
        // events are not lost after </log>.
        if (isInitialized) {
            isInitialized = false;
            if (enableLogWriter) {
                this.logWriter.deactivate();
                // The wait polls in 100 ms steps and has no time limit.
                while (this.logWriter.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // just continue
                    }
                }
            }
            synchronized (logFile) {
                logFile.println(getLogFileCloseTag());
                logFile.close();
            }
        }
    }

    /**
     * Returns the log file open tag.
     * @return the loggingFileOpenTag.
     */
    protected String getLogFileOpenTag() {
        return LOG_OPEN_TAG;
    }

    /**
     * Returns the log file close tag.
     * @return the loggingFileCloseTag.
     */
    protected String getLogFileCloseTag() {
        return LOG_CLOSE_TAG;
    }

    /**
     * Returns the log file extension.
     * @return the fileExtension.
     */
    protected String getFileExtension() {
        return FILE_EXT;
    }

    /**
     * Write log message.
     * @param msg the log message.
     * @param output the print writer.
     */
    protected void writeLogMessage(LogMessage msg, PrintWriter output) {
        msg.writeMessage(output);
    }

    /**
     * The log writer thread
     */
    private final class LogWriter extends Thread {
        private boolean isActive = true;

        private final long flushPeriod;

        /**
         * The queue to hold log events.
         */
        private Queue<LogEvent> events = new ConcurrentLinkedQueue<LogEvent>();

        private LogWriter(final long defaultFlushPeriod) {
            super("logwriter-thread");
            setDaemon(true);
            this.flushPeriod = defaultFlushPeriod;
        }

        private void deactivate() {
            isActive = false;
        }

        @Override
        public void run() {
            // The loop keeps running after deactivation until the shared queue is empty, which is
            // what makes close drain pending events.
            while (isActive || !logEvents.isEmpty()) {
                // Get pending events
                flushEvents(events);

                // Log all events
                for (LogEvent e : events) {
                    logEvent(e);
                }
                // The local queue is cleared after the loop, so it is only touched by this thread.
                events.clear();

                // Give time for events to accumulate
                if (flushPeriod > 0) {
                    try {
                        Thread.sleep(flushPeriod);
                    } catch (InterruptedException e) {
                        // just continue
                    }
                }
            }
        }
    }
}
