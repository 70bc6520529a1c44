/*
 * An empty interface that declares no methods and extends nothing.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

public interface TablesResult
{

}
