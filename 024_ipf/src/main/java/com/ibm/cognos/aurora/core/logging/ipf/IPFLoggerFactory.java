/*
 * Builds IPFLogger instances, each wired to three typed loggers: audit, trace and perf. The
 * constructor first checks that the typed-logger class can be loaded, then sets the three root
 * categories to level OFF when they have no level yet. Each makeNewLoggerInstance call looks up
 * loggers named after the category and passes them to a new IPFLogger through its setters.
 */
package com.ibm.cognos.aurora.core.logging.ipf;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLoggerLegacy;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.ILoggerFactory;

import org.apache.log4j.Level;

public class IPFLoggerFactory implements ILoggerFactory {

    public IPFLoggerFactory() throws ClassNotFoundException {
        super();
        // isInitializable either returns true or throws, so a failed class lookup makes the
        // constructor throw rather than skip this setup.
        if (isInitializable()) {
            setDefaultRootCategories();
        }
    }

    private void setDefaultRootCategories() {
        LogTypedLoggerLegacy auditRootLogger = LogTypedLoggerLegacy.getInstance("Audit.RTUsage", LogAuditIndication.class);
        setLevelOffIfNull(auditRootLogger);
        LogTypedLoggerLegacy traceLogger = LogTypedLoggerLegacy.getInstance("Trace", LogTraceIndication.class);
        setLevelOffIfNull(traceLogger);
        LogTypedLoggerLegacy perfLogger = LogTypedLoggerLegacy.getInstance("Perf", LogPerfIndication.class);
        setLevelOffIfNull(perfLogger);
    }

    /**
     * Only a null level is replaced, so a level that is already configured is kept.
     */
    public void setLevelOffIfNull(LogTypedLoggerLegacy logger) {
        if (logger.getLevel() == null) {
            logger.setLevel(Level.OFF);
        }
    }

    /**
     * @see com.ibm.cognos.aurora.core.logging.ILoggerFactory#makeNewLoggerInstance(java.lang.String)
     */
    public ILogger makeNewLoggerInstance(String categoryName) {
        IPFLogger ipfLogger = new IPFLogger();

        // Each name is the root name plus a dot and the category, so "Report" gives
        // "Audit.RTUsage.Report", "Trace.Report" and "Perf.Report".
        LogTypedLoggerLegacy auditLogger = LogTypedLoggerLegacy.getInstance("Audit.RTUsage." + categoryName, LogAuditIndication.class);
        ipfLogger.setAuditLogger(auditLogger);
        LogTypedLoggerLegacy traceLogger = LogTypedLoggerLegacy.getInstance("Trace." + categoryName, LogTraceIndication.class);
        ipfLogger.setTraceLogger(traceLogger);
        LogTypedLoggerLegacy perfLogger = LogTypedLoggerLegacy.getInstance("Perf." + categoryName, LogPerfIndication.class);
        ipfLogger.setPerfLogger(perfLogger);
        
        return ipfLogger;
    }

    public boolean isInitializable() throws ClassNotFoundException {
        boolean retVal = false;
        try {
            Class<?> newClass = Class.forName(LogTypedLoggerLegacy.class.getName());
            // Class.forName returns a class or throws, so retVal is true whenever this line runs.
            retVal = (newClass != null);

        } catch (ClassNotFoundException ex) {
            // The cause is printed to standard output before the exception is rethrown to the
            // caller.
            System.out.println(ex.getLocalizedMessage() + " IPF Logger is not initializable. ");
            throw ex;
        }
        return retVal;
    }

}
