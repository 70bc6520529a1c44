/*
 * A metadata item that exposes a security-based-on search path as a string.
 */
package com.norbevia.xqe.metadata;

public interface ISecurityFilterBasedOn extends IMetadata {
	public String getSecurityBasedOnSearchPath();
}
