/*
 * Records vendor access run time between start and stop, and keeps a running row count.
 */
package com.ibm.norbevia.relmd.vendor.access;

/**
 * Vendor access runtime recording
 * 
 *
 */
public interface VendorAccessTimer {
  
  public void start();
  
  public void stop();
  
  public void incrementRowCount();
}
