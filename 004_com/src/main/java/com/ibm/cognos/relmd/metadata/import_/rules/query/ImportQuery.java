/*
 * Marker interface that adds nothing beyond the VendorAccess contract it extends.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.query;

import com.ibm.norbevia.relmd.vendor.access.VendorAccess;

public interface ImportQuery extends VendorAccess {
  
}
