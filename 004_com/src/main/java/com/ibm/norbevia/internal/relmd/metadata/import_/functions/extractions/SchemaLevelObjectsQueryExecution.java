/*
 * Holds a database's catalogs as a one-pass iterator. It positions on the first catalog during
 * construction and moves forward with nextGroup(). getCurrentCatalog() returns whichever catalog
 * was taken last. The schema and result set getters return fields that this class does not assign.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions;

import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_SchemaLevelQueryResultsIterator;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;

import java.util.Collection;
import java.util.Iterator;

/**
 * Provides iterated access to the catalogs of a database, using the I_SchemaLevelQueryResultsIterator interface.
 */
public class SchemaLevelObjectsQueryExecution implements I_SchemaLevelQueryResultsIterator
{
  /**
   * Package-private and created once from the database's catalog set, so the catalogs can be
   * walked only once per instance.
   */
  Iterator<Catalog> m_groupsIterator;

  private Catalog m_currentCatalog;

  private Schema m_currentSchema;

  private VendorAccessResultSet m_currentResultSet;

  /**
   * Constructs the instance and initializes internal variables.
   */
  public SchemaLevelObjectsQueryExecution(VendorAccessConnection relmdConnection, VendorAccess dbExtraction,
      Database database, MetadataObjectSelections filter,
      Collection<ObjectSelectionsInclusion> objectSelectionsInclusionRulesCollection)
  {
    m_groupsIterator = database.catalogsSet().iterator();

    // Grab a first group (if any)
    if (m_groupsIterator.hasNext())
    {
      // For a database with no catalogs, the current catalog stays null.
      m_currentCatalog = m_groupsIterator.next();
    }

  }

  /**
   * The constructor has already taken the first catalog, so the first call moves to the second.
   * For catalogs A and B, the current catalog is A after construction; the first call returns true
   * and selects B; the next call returns false and leaves B current.
   */
  public boolean nextGroup()
  {
    boolean hasNext = m_groupsIterator.hasNext();
    if (hasNext)
    {
      m_currentCatalog = m_groupsIterator.next();
    }

    return hasNext;
  }

  @Override
  public Catalog getCurrentCatalog()
  {
    return m_currentCatalog;
  }

  @Override
  public Schema getCurrentSchema()
  {
    return m_currentSchema;
  }

  @Override
  public boolean next()
  {
    return false;
  }

  @Override
  public VendorAccessResultSet getCurrentResultSet()
  {
    return m_currentResultSet;
  }

  public String[] getFilterConditions()
  {
    return (null);
  }

}
