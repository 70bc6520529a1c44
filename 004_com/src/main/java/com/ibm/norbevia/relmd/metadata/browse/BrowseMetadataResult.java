/*
 * Result of a browse request, named by the browseMetadataResult tag, that gives back the browsed
 * objects as one collection.
 */
package com.ibm.norbevia.relmd.metadata.browse;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowsedObject;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

import java.util.Collection;

public interface BrowseMetadataResult extends ApiSpecification {
	static final public String TAGNAME = "browseMetadataResult";
	Collection<BrowsedObject> getBrowsedObjectCollection();
	
}
