/*
 * Wraps an SnmpTable adapter that names and indexes memory-usage entries. addEntry and removeEntry
 * pass each entry to the adapter while holding this table's monitor, so adds and removes made
 * through the table run one at a time. The adapter gives each entry a one-part index taken from
 * its XqeMemoryUsageIndex. It builds the entry's object name from the shared base name plus that
 * index.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.agent.SnmpTable;
import com.syrerio.virtagent.SnmpException;

import javax.management.MBeanServer;

/**
 * The Memory Usage table, backed by a Tivoli SnmpTable adapter.
 */
public class XqeMemoryUsageTableImpl{

   public class TivoliAdapter extends SnmpTable {

      public TivoliAdapter(MBeanServer server) {
         super(server);
      }

      /* (non-Javadoc)
       * @see com.norbevia.xqe.mib.agent.SnmpTable#createMBean(java.lang.Integer[], java.lang.Integer)
       */
      @Override
      protected Object createMBean(Integer[] index, Integer rowStatus) {
         // A row requested through the table gets a new entry with only its index set; its name
         // and measured object are left unset.
         XqeMemoryUsageEntry entry = new XqeMemoryUsageEntry();
         entry.setIndex(index[0]);
         // This resolves to the adapter's own inherited addEntry, not the enclosing table's
         // synchronized one, so this add does not take the table's monitor.
         addEntry(entry);
         return entry;
      }
      
      /* (non-Javadoc)
       * @see com.norbevia.xqe.mib.agent.SnmpTable#getIndex(java.lang.Object)
       */
      @Override
      public int[] getIndex(Object mbean) {
         try {
            int index[] = new int[1];
            // The entry's Integer index is auto-unboxed into the single key slot, e.g. index 3
            // gives {3}.
            index[0] = ((XqeMemoryUsageEntry)mbean).getXqeMemoryUsageIndex();
            return index;
         } catch (SnmpException e) {
            throw new XQERuntimeException(e);
         }             
      }
      
      /* (non-Javadoc)
       * @see com.norbevia.xqe.mib.agent.SnmpTable#getObjectName(java.lang.Object)
       */
      @Override
      public String getObjectName(Object mbean) {
         try {
            // The base name already ends in a comma, so the key appends directly, e.g. index 3
            // gives the base name followed by XqeMemoryUsageIndex=3.
            return XqeMemoryUsage.MBEAN_BASE_NAME +
                      XqeMemoryUsage.MBEAN_INDEX +
                      "=" + ((XqeMemoryUsageEntry)mbean).getXqeMemoryUsageIndex();
         } catch (SnmpException e) {
            throw new XQERuntimeException(e);
         }
      } 

   }
   
   /**
    * Pointer to the Tivoli adapter implementation
    */
   protected TivoliAdapter adapter = null;
   
   /**
    * Each table owns one adapter, bound to the given server, for its whole lifetime.
    */
   public XqeMemoryUsageTableImpl(MBeanServer server) {
      adapter = new TivoliAdapter(server);  
   }

   /**
    * Add the passed in XqeMemoryUsage object to the table.
    */
   public synchronized void addEntry(XqeMemoryUsageEntryMBean entry) {
      adapter.addEntry(entry);
   }

   /**
    * Remove this entry from the table.
    */
   public synchronized void removeEntry(XqeMemoryUsageEntryMBean entry) {
      adapter.removeEntry(entry);
   }
}
