package com.ibm.cognos.aurora.api.util;

/**
 * Something known by a kind of identifier and a name (a data source by its file path, say).
 */
public interface IIdentifiable
{
    /**
     * Identifiable compares this together with getName for equality.
     */
    String getType();

    String getName();
}
