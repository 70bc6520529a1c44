/*
 * Names the services a configuration can be created for.
 */
package com.norbevia.xqe.config;

public enum ServiceEnumeration  {
	XQE,
	XQEODP,
	TEST
}
