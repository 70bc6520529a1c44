package com.ibm.norbevia.relmd.vendor.access;

/**
 * Interface used as root of the (V)endor SQL access results (ResultSets, UpdateCounts, etc)
 *
 */
public interface VendorAccessResults {
  
  /**
   * Get the (V)endor SQL handler
   * 
   * The handler is used for handling the results (but also may be used to discover information)
   */
  public VendorAccessHandler vendorAccessHandler();
  
}
