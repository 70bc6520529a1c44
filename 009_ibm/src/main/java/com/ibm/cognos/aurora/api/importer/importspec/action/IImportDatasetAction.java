package com.ibm.cognos.aurora.api.importer.importspec.action;

/**
 * An action of an import specification that brings a data set in.
 */
@Deprecated
public interface IImportDatasetAction
{
}
