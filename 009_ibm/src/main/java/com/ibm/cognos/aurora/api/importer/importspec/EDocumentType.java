package com.ibm.cognos.aurora.api.importer.importspec;

/**
 * The kinds of document a data set is imported from; AUTO picks the kind from the file name.
 */
public enum EDocumentType
{
    AUTO,
    CSV,
    EXCEL97,
    EXCEL07,
    XML
}
