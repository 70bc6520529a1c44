package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Exposes a table of memory-usage entries; each registration adds one entry whose index is one
 * past the highest index of the entry MBeans already registered.
 */
public class XqeMemoryUsage implements XqeMemoryUsageMBean {
   
   private MBeanServer mbeanServer = null;

   public MBeanServer getServer() {
      return mbeanServer;
   }

   /**
    * Read/Write lock protecting internal indexing table.
    */
   private ReadWriteLock rwLock = 
      new ReentrantReadWriteLock(true);

   /**
    * Table holding the memory usage entries.
    */   
   protected XqeMemoryUsageTableImpl xqeMemoryUsageTable;
   
   /**
    * Entry object names are this base followed by MBEAN_INDEX=<index>; the trailing comma lets the
    * key be appended directly.
    */
   protected static final String MBEAN_BASE_NAME = 
      "com.norbevia.xqe:type=Management,group=Metrics,table=XqeMemoryUsageTable,name=XqeMemoryUsageEntry,";
   protected static final String MBEAN_INDEX = "XqeMemoryUsageIndex";
   
   /**
    * Pattern matching every entry name, used to find existing entries. Stays null if the pattern
    * fails to parse at class load.
    */
   private static ObjectName allEntries;
   
   private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR);

   static {
      try {
         allEntries = new ObjectName(MBEAN_BASE_NAME + "*");
      } catch (MalformedObjectNameException e) {
         mErrorLogger.log(e);
      }
   }
   
   public XqeMemoryUsage(MBeanServer server) {
      xqeMemoryUsageTable = new XqeMemoryUsageTableImpl(server);
      mbeanServer = server;
   }
   
   /**
    * Register an arbitrary object with the agent, using the passed in name.
    * XqeMemoryUsageEntry will try to use a weak reference, so the object can be
    * removed from the table, and the memory it occupies will be reclaimed.
    */
   private void registerMemoryUsageObject(Object obj, String name, boolean includeStatic) {
      // Any failure, including an interrupted wait for the lock, is rethrown as an unchecked
      // XQERuntimeException.
      try {
         // Synchronize on the write lock before touching the underlying
         // indexing table.
         rwLock.writeLock().lockInterruptibly();
         try {
            // Query the MBean server for all MemoryUsage objects,
            // used to generate the new object's index.

            Set<ObjectName> entryNameSet =
               mbeanServer.queryNames(allEntries, null);

            // Create the new MemoryUsage object.
            XqeMemoryUsageEntry entry = new XqeMemoryUsageEntry();
            // The index is one past the highest index currently registered, so it does not repeat
            // a live entry's index even after earlier entries have been removed.
            int nextIndex = 0;
            for (ObjectName entryName : entryNameSet) {
               String index = entryName.getKeyProperty(MBEAN_INDEX);
               if (index != null) {
                  nextIndex = Math.max(nextIndex, Integer.parseInt(index) + 1);
               }
            }
            entry.setIndex(nextIndex);
            entry.setName(name);
            entry.setObject(obj, includeStatic);
            // The entry only holds a weak reference to obj, so registering does not keep obj
            // alive.
            accessXqeMemoryUsageTable().addEntry(entry);
         } finally {
            rwLock.writeLock().unlock();
         }
      } catch (Exception e) {
         throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
      }            
   }

   /**
    * Turn support for memory usage monitoring on for an association
    * of object to memory size, using the passed in name as the display
    * name. The memory occupied by static references is included.
    */
   public void registerSingleton(Object obj, String name) {
      registerMemoryUsageObject(obj, name, true);
   }

   /**
    * Shortcut to create a naming convention for registerSingleton
    */   
   public void registerSingleton(Object obj) {
      // Uses the runtime class name as the display name; obj must not be null.
      registerSingleton(obj, obj.getClass().getName()) ;
   }
   
   /**
    * Turn support for memory usage monitoring on for an association
    * of object to memory size, using the passed in name as the display
    * name. The memory occupied by static references is not included.
    */
   public void registerDynamic(Object obj, String name) {
      registerMemoryUsageObject(obj, name, false);
   }

   /**
    * Shortcut to create a naming convention for registerDynamic
    */   
   public void registerDynamic(Object obj) {
      registerDynamic(obj, obj.getClass().getName()) ;
   }
   
   /**
    * Accessor for the memory usage table.
    */
   public XqeMemoryUsageTableImpl accessXqeMemoryUsageTable() {
      return xqeMemoryUsageTable;
   }         
}
