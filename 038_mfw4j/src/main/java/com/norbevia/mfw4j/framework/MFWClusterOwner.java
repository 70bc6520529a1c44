/*
 * Owners registered on a cluster supply a string representation of themselves.
 */
package com.norbevia.mfw4j.framework;

public interface MFWClusterOwner
{
    String getStringRepresentation();
}
