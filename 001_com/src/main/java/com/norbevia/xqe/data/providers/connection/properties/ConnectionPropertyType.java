/*
 * Enumerates the value types a connection property descriptor can declare.
 */
package com.norbevia.xqe.data.providers.connection.properties;

/**
 * Connection property type
 */
public enum ConnectionPropertyType {
	STRING,
	INTEGER,
	BOOLEAN,
	YES_NO
}
