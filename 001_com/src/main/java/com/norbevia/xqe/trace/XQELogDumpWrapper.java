package com.norbevia.xqe.trace;

import com.norbevia.xqe.trace.config.ILoggingConfig;
import com.norbevia.xqe.trace.logger.XQELoggerImpl;
import com.norbevia.xqe.trace.logger.XQELoggerKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;
import com.norbevia.xqe.util.xml.serializer.XMLElementMap;

import java.util.Map;

/**
 * Simple struct-like class that allows us to dump the logger hash table and
 * a logging config to a destination through a generic serialization
 * mechanism.
 *
 */
public class XQELogDumpWrapper {

    // Fields shouldn't be referenced except through our serializer, and even then, it's only to dump their contents.
    @XMLElementMap(name = "RetrievedLoggers", itemName = "LoggerImplEntry", keyName = "LoggerKey", valName = "LoggerImpl")
    private final Map<XQELoggerKey, XQELoggerImpl> loggers;
    @XMLElement(name = "LogConfig")
    private final ILoggingConfig logConfig;

    public XQELogDumpWrapper(Map<XQELoggerKey, XQELoggerImpl> theLoggers, ILoggingConfig theLogConfig) {
        // The map is stored as given, so the wrapper reads the live logger cache at the moment it
        // is serialized.
        loggers = theLoggers;
        logConfig = theLogConfig;
    }
}
