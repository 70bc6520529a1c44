/*
 * Import rule contract: an extraction VendorAccess, the object-selection inclusions it applies,
 * and an extraction-failure fallback string with a flag telling whether one exists.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.query;

import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;

import java.util.Collection;

public interface ImportRule {

  static final int RECORDINDEX_UNSUPPORTED=-1;

  VendorAccess extractionQuery();

  Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection();

  boolean hasExtractionFailureFallback();

  String extractionFailureFallback();
  
}
