/*
 * One result cell: its ordinal plus raw and string values.
 */
package com.ibm.cubeservices.mdx.sapi;

public interface IServerCell {
	long getOrdinal();
	Object getValue();
	String getStringValue();
}
