package com.ibm.cognos.relmd.metadata.browse.rules.systemObjects;

/**
 * A schema that holds system objects.
 * 
 */
public interface SystemSchema
extends
SystemObjectBase {

}
