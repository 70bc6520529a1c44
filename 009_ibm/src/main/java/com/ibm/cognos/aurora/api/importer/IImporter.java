package com.ibm.cognos.aurora.api.importer;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.smd.ISmartMetadata;

import java.util.Properties;

/**
 * Imports documents into data sets of the query logical storage.
 */
public interface IImporter
{
    /**
     * Gives the importer the storage it imports into, the metadata it reads, and its settings.
     */
    void initialize(IQueryLogicalStorage qls, ISmartMetadata smd, Properties props);
}
