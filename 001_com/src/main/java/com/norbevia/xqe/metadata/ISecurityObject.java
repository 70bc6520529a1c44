/*
 * A metadata item that exposes a security object's search path as a string.
 */
package com.norbevia.xqe.metadata;

public interface ISecurityObject extends IMetadata {
	public String getSecurityObjectSearchPath();
}
