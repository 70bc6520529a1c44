/*
 * Combines handler access for results, run-and-stop execution and the XML API element type in one
 * interface.
 */
package com.ibm.norbevia.relmd.vendor.access;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface VendorAccessFunction 
extends VendorAccessResults, VendorAccessExecution, ApiElement {
  
}
