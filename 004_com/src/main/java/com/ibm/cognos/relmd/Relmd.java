/*
 * Declares the single entry point that hands out the metadata, session, vendor and XML API
 * toolkits.
 */
package com.ibm.cognos.relmd;

import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;

public interface Relmd {

	MetadataToolkit metadataToolkit();

	SessionToolkit sessionToolkit();

	VendorToolkit vendorToolkit();

	XmlApiToolkit xmlApiToolkit();

}
