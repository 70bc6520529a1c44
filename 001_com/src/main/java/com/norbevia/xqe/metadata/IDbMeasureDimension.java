package com.norbevia.xqe.metadata;

/**
 * Special case interface used to handle 'Measures' and 'Level 1' measure
 * metadata which comes from a DMR as a single object, but in a database
 * connection is broken up into two interface types.
 */
public interface IDbMeasureDimension {
    // No methods
}
