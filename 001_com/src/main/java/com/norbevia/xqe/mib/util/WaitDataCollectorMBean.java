/*
 * JMX management interface: getStatus, getInterval and setInterval form the Status and Interval
 * attributes, and the other methods are operations.
 */
package com.norbevia.xqe.mib.util;

import javax.management.MBeanException;

public interface WaitDataCollectorMBean {
  public boolean getStatus();

  public int getInterval();

  public void setInterval(int newInterval);

  public void startCollection();

  public void stopCollection();
  
  public void dumpJavacore() throws MBeanException ;

  public void dumpHeap() throws MBeanException ;
}
