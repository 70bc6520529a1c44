/*
 * Describes one dataset edge by name, coordinate count and edge rowsets.
 */
package com.norbevia.xqe.xqejapi;

public interface IRSAPIEdge
{
    public String getName();
    public int getNumCoordinates(boolean includeAggregations);
    public int getNumRowsets() ;
    public IRSAPIEdgeRowset[] getRowsets(); 
}
