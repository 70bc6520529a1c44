/*
 * Outcome of running a set of schema queries: all, some or none succeeded.
 */
package com.ibm.datatools.config.cfgutils;

public enum SchemaExistEnum {
	ALL,
	SOME,
	NONE
}
