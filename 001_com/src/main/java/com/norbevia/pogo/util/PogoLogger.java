package com.norbevia.pogo.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.log.Priority;

/**
 * The framework's logger, a thin layer on a LogKit logger whose category is the name of the class
 * that asked for it. A message is given as pieces that are joined only when the priority is
 * enabled; a Throwable given as the last piece is logged with its stack trace.
 * <p>
 * LogKit enables every priority by default; the framework logs from INFO up until a logging
 * configuration (see {@code PogoLogkitManager}) says otherwise.
 */
public final class PogoLogger {

    static {
        // Set in the static initializer, so it is in force before the first logger is made.
        Hierarchy.getDefaultHierarchy().setDefaultPriority(Priority.INFO);
    }

    private final Logger mLogger;

    private PogoLogger(Logger logger) {
        mLogger = logger;
    }

    /** The logger of the calling class. */
    public static PogoLogger getLogger() {
        // getCallerClass gives the class that called getLogger(); StackWalker requires
        // RETAIN_CLASS_REFERENCE for it.
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return getLogger(caller.getName());
    }

    public static PogoLogger getLogger(Class<?> cls) {
        return getLogger(cls.getName());
    }

    public static PogoLogger getLogger(String category) {
        // Each call makes a new wrapper; setPriority acts on the LogKit logger underneath.
        return new PogoLogger(Hierarchy.getDefaultHierarchy().getLoggerFor(category));
    }

    /** The LogKit logger underneath. */
    public Logger getNativeLogger() {
        return mLogger;
    }

    public void setPriority(Priority priority) {
        mLogger.setPriority(priority);
    }

    public boolean isDebugEnabled() {
        return mLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return mLogger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return mLogger.isWarnEnabled();
    }

    public void debug(Object... pieces) {
        log(Priority.DEBUG, pieces);
    }

    public void info(Object... pieces) {
        log(Priority.INFO, pieces);
    }

    public void warn(Object... pieces) {
        log(Priority.WARN, pieces);
    }

    public void error(Object... pieces) {
        log(Priority.ERROR, pieces);
    }

    /** The current thread's stack, for a message that must show where it was logged from. */
    public String getStackTrace() {
        StringWriter out = new StringWriter();
        // The Throwable is made here, so getStackTrace itself is the top frame.
        new Throwable("Stack trace").printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private void log(Priority priority, Object[] pieces) {
        // Checked first, so the pieces are not joined or turned to text when the priority is off.
        if (!mLogger.isPriorityEnabled(priority)) {
            return;
        }
        Throwable thrown = null;
        int count = pieces == null ? 0 : pieces.length;
        // Needs at least one piece before it. error("failed", e) logs "failed" with e's stack
        // trace, but a lone Throwable is logged only as its text.
        if (count > 1 && pieces[count - 1] instanceof Throwable) {
            thrown = (Throwable) pieces[count - 1];
            count--;
        }
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Object piece = pieces[i];
            // An array piece is flattened one level: "a" and {1, 2} give "a12".
            if (piece instanceof Object[]) {
                for (Object p : (Object[]) piece) {
                    message.append(p);
                }
            } else {
                // A null piece is written as "null".
                message.append(piece);
            }
        }
        mLogger.log(priority, message.toString(), thrown);
    }
}
