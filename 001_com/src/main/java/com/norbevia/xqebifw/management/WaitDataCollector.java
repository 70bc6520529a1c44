/*
 * Exposes JVM diagnostics as a management bean: javacores and heap dumps through com.ibm.jvm.Dump
 * found by reflection, a background loop that writes a javacore every interval, and access to JVM
 * system properties. The constructor resolves the dump methods once; where the class is absent
 * both stay null and the dump calls return without doing anything. Caller threads and the
 * collector thread share an atomic flag that gates the loop, an atomic interval reread before each
 * sleep, and a volatile reference naming the one thread allowed to keep running.
 */
package com.norbevia.xqebifw.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanException;
import javax.management.ObjectName;

/**
 * 
 * JMX MBean for XQE related utilities
 * 
 */
public class WaitDataCollector
    implements WaitDataCollectorMBean {

    /**
     * Milliseconds, as passed to Thread.sleep: 30000 is 30 seconds between javacores.
     */
    private static final int DEFAULT_INTERVAL = 30000;
    private AtomicInteger interval = new AtomicInteger(DEFAULT_INTERVAL);
    private AtomicBoolean enabled = new AtomicBoolean(false);
    private volatile Thread collector = null;
    private Method javacore = null;
    private Method heapdump = null;

    private static XQELogger mLogger =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);

    public final static String DATA_COLLECTOR_MBEAN_NAME = "com.norbevia.xqe:type=util,service=queryService";

    /**
     * Looks up the IBM JVM dump methods once at creation time, rather than every time.
     */
    public WaitDataCollector() {
        try {
            // com.ibm.jvm.Dump provides HeapDump and JavaDump
            Class dumpClass =
                    Class.forName("com.ibm.jvm.Dump");
            // A null parameter-type array selects the no-argument static method.
            javacore = dumpClass.getMethod("JavaDump", (Class[]) null);
            heapdump = dumpClass.getMethod("HeapDump", (Class[]) null);
        } catch (Exception e) {
            // Failure leaves both fields null, but the bean stays usable for its property methods.
            mLogger.log(LogLevel.INFO, "Could not find IBM JVM Dump class or methods.", e);
        }
    }

    /**
     * Requests a javacore through the IBM JVM Dump API, if available.
     * 
     */
    @Override
    public void dumpJavacore() throws MBeanException {
        if (javacore != null) {
            try {
                javacore.invoke(null);

            } catch (Exception e) {
                // Failures inside the dump, wrapped by reflection as InvocationTargetException,
                // reach the JMX caller as MBeanException.
                throw new MBeanException(e);
            }
        }
    }

    /**
     * Requests a heap dump through the IBM JVM Dump API, if available.
     * 
     */
    @Override
    public void dumpHeap() throws MBeanException {
        if (heapdump != null) {
            try {
                heapdump.invoke(null);

            } catch (Exception e) {
                throw new MBeanException(e);
            }
        }
    }

    @Override
    public int getInterval() {
        return interval.get();
    }

    @Override
    public boolean getStatus() {
        return enabled.get();
    }

    @Override
    public void setInterval(int newInterval) {
        // No range check: a negative value makes the loop's Thread.sleep throw, which logs the
        // error and clears enabled, ending collection; zero writes javacores back to back.
        interval.set(newInterval);
    }

    @Override
    public void startCollection() {
        enabled.set(true);
        // Each call starts a new thread that replaces any earlier collector; the earlier thread
        // leaves its loop at its next check, after at most one more javacore.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (enabled.get() && collector == Thread.currentThread()) {
                    try {
                        // Sleeping before the dump means the first javacore comes one interval
                        // after the start, 30 seconds by default.
                        Thread.sleep(interval.get());
                        dumpJavacore();
                    } catch (Exception e) {
                        mLogger.log(e);
                        // Clearing the shared flag stops every collector thread, not only this
                        // one.
                        enabled.set(false);
                    }
                }
            }
        });
        thread.setDaemon(true);
        // Assigned before start so the new thread passes its own identity check on the loop's
        // first test.
        collector = thread;
        thread.start();
    }

    @Override
    public void stopCollection() {
        // The thread is not interrupted: one in mid-sleep still writes one javacore before it sees
        // the flag.
        enabled.set(false);
    }

    public static void registerMBean() {
        try {
            ObjectName objName =
                    new ObjectName(DATA_COLLECTOR_MBEAN_NAME);
            XqeMBeanServer.getInstance().registerMBean(new WaitDataCollector(),
                    objName);
        } catch (Exception e) {
            mLogger.log(LogLevel.WARN, e);
        }
    }

    public static void unregisterMBean() {

        try {
            ObjectName objName =
                    new ObjectName(DATA_COLLECTOR_MBEAN_NAME);
            XqeMBeanServer.getInstance().unregisterMBean(objName);
        } catch (Exception e) {
            mLogger.log(LogLevel.WARN, e);
        }
    }

    @Override
    public void setJVMSystemProperty(String key, String value) {
        // Changes the property for the whole JVM; a null key or value makes System.setProperty
        // throw NullPointerException.
        System.setProperty(key, value);
    }

    @Override
    public String getJVMSystemProperty(String key) {
        return System.getProperty(key);
    }

    @Override
    public void removeJVMSystemProperty(String key) {
        if (System.getProperty(key) != null) {
            // we remove the property if exists
            System.getProperties().remove(key);
        }
    }

}
