/*
 * Runs one vendor extraction query with the given object selections and inclusion rules, then
 * walks the returned rows one at a time. Each row goes first to an optional parent-schema
 * processor and then to the result-set handler. The processor exists only when a schema handler
 * was passed to the constructor, and both handlers see the same row values. An ExtractionSummary
 * counts the rows, brackets the run with start and stop, and is returned as the ImportSummary.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;

import java.util.Collection;

/**
 * Performs extractions of database level metadata objects, one database object type at a time. This may include all
 * levels smaller than Database.
 */
public class SchemaLevelObjectsExtraction
{
  private final VendorAccess m_extractionQuery;

  private final VendorAccessConnection m_relmdConnection;

  private final MetadataObjectSelections m_databaseObjectSelections;

  /**
   * Not final because it is set only when a schema handler is supplied; it stays null otherwise,
   * and run() checks for that on every row.
   */
  private ParentSchemaReferenceProcessor m_resultSetSchemaLocator;

  private final VendorAccessResultSetHandler m_resultSetHandler;

  private final Collection<ObjectSelectionsInclusion> m_objectSelectionsInclusionRulesCollection;

  public SchemaLevelObjectsExtraction(SchemaChildIndexes tablesRules, VendorAccess extractionQuery,
      VendorAccessConnection relmdConnection, MetadataObjectSelections databaseObjectSelections,
      VendorAccessResultSetHandler resultSetHandler, ParentCatalogSchemaHandler schemaHandler,
      I_ChildElementHandler childElementHandler,
      Collection<ObjectSelectionsInclusion> objectSelectionsInclusionRulesCollection)
  {
    m_extractionQuery = extractionQuery;
    m_databaseObjectSelections = databaseObjectSelections;
    m_relmdConnection = relmdConnection;
    m_resultSetHandler = resultSetHandler;
    m_objectSelectionsInclusionRulesCollection = objectSelectionsInclusionRulesCollection;
    // With a null schema handler, the table rules and child element handler are never stored, so
    // rows get no parent-schema handling.
    if (schemaHandler != null)
    {
      m_resultSetSchemaLocator = new ParentSchemaReferenceProcessor(tablesRules, schemaHandler, childElementHandler);
    }
  }

  public final ImportSummary run()
  {
    ExtractionSummary summary = new ExtractionSummary(this.getClass().getName());

    // Starting before the query runs means the summary's span covers query execution as well as
    // row handling.
    summary.start();

    VendorAccessResultSet resultSetRecord =
        m_extractionQuery.run(m_relmdConnection, m_databaseObjectSelections, m_objectSelectionsInclusionRulesCollection);

    // The iterator only moves the cursor; the row's values are read from the result set itself,
    // which reflects the row that next() has just positioned.
    VendorAccessResultSetIterator resultSetIterator = resultSetRecord.iterator();
    while (resultSetIterator.next())
    {
      VendorAccessResultSetValues resultSetValueRetrieval = resultSetRecord.values();
      summary.incrementRowCount();
      // The schema processor sees each row before the main result-set handler does.
      if (m_resultSetSchemaLocator != null)
      {
        m_resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
      }
      m_resultSetHandler.handleResultSetRecord(resultSetValueRetrieval);
    }
    // This line is reached only when the loop ends normally; an exception from the query or a
    // handler propagates with the summary still unstopped.
    summary.stop();

    return summary;
  }
}
