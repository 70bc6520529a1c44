package com.ibm.cognos.relmd.metadata.browse.rules.systemObjects;

/**
 * A catalog that holds system objects.
 * 
 */
public interface SystemCatalog
extends
SystemObjectBase {

}
