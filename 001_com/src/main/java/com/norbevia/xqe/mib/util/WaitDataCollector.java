/*
 * Exposes a JMX bean that looks up the JavaDump and HeapDump methods of com.ibm.jvm.Dump by
 * reflection when it is built. It runs them on demand, or runs the javacore dump on a repeating
 * background thread. The enabled flag and interval are atomics shared between JMX caller threads
 * and that thread. When the dump class is absent, both method fields stay null and the dump calls
 * do nothing.
 */
package com.norbevia.xqe.mib.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class WaitDataCollector implements WaitDataCollectorMBean {

  private static final int DEFAULT_INTERVAL = 30000;
  /**
   * Milliseconds, since the collection loop passes it straight to Thread.sleep; the default of
   * 30000 waits 30 seconds between dumps.
   */
  private AtomicInteger interval = new AtomicInteger(DEFAULT_INTERVAL);
  private AtomicBoolean enabled = new AtomicBoolean(false);

  private Method javacore = null;
  private Method heapdump = null;

  private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB",
      LogLevel.ERROR);

  public static final String DATA_COLLECTOR_MBEAN_NAME = "com.norbevia.xqe:type=util,service=queryService";

  public WaitDataCollector() {

    try {
      Class<?> dumpClass = Class.forName("com.ibm.jvm.Dump");
      javacore = dumpClass.getMethod("JavaDump", (Class[])null);
      heapdump = dumpClass.getMethod("HeapDump", (Class[])null);
    }
    catch (Exception e) {
      mLogger.log(LogLevel.INFO, "Could not find IBM JVM Dump class or methods.", e);
    }
  }

  public void dumpJavacore() throws MBeanException {
    if (javacore != null) {
      try {
        // The null target works because the looked-up methods are called statically with no
        // arguments.
        javacore.invoke(null);
      }
      catch (Exception e) {
        throw new MBeanException(e);
      }
    }
  }

  public void dumpHeap() throws MBeanException {
    if (heapdump != null) {
      try {
        heapdump.invoke(null);
      }
      catch (Exception e) {
        throw new MBeanException(e);
      }
    }
  }

  public int getInterval() {
    return interval.get();
  }

  @Override
  public boolean getStatus() {
    return enabled.get();
  }

  @Override
  public void setInterval(int newInterval) {
    interval.set(newInterval);
  }

  @Override
  public void startCollection() {
    enabled.set(true);

    // Each call starts its own daemon thread, and every such thread reads the same enabled flag,
    // so one stopCollection ends them all.
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        while (enabled.get()) {
          try {
            // wait the interval period before each dump
            Thread.sleep(interval.get());

            // do the work
            dumpJavacore();

          }
          catch (Exception e) {
            // An interrupted sleep or a failed dump lands here, logs, and clears the shared flag,
            // which ends collection until startCollection is called again.
            mLogger.log(e);
            enabled.set(false);
          }
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void stopCollection() {
    enabled.set(false);
  }

  public static void registerMBean(MBeanServer server) {
    try {
      ObjectName objName = new ObjectName(DATA_COLLECTOR_MBEAN_NAME);
      server.registerMBean(new WaitDataCollector(), objName);
    }
    catch (Exception e) {
      // JMX failures, such as a name already registered, are rethrown unchecked.
      throw new XQERuntimeException(e);
    }
  }
}
