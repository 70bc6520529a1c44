/*
 * Named catalog that resolves cubes by name to ICSCube instances.
 */
package com.ibm.cubeservices.mdx.sapi;

public interface IServerCatalog {
	String getName();
	ICSCube getCSCube(String name);
}
