/*
 * Browses the columns of the object that a synonym points at. run first imports the parent object
 * named by the catalog, schema and object names given at construction, and passes this instance as
 * the results receiver, so the import reports what it finds through the handlers that the
 * accessors return. Those handlers record a target catalog, schema and object name in shared
 * fields, and a synonym's non-null external catalog and schema references override the names seen
 * so far. After the import returns, run hands the recorded target to a columns browse that writes
 * to the same result handler, or only calls done() when no table or view name was recorded. The
 * type given to setVendorType before run is passed on to both steps.
 */
package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseRules;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseMetadataFunction;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseQueryType;
import com.ibm.norbevia.relmd.metadata.browse.functions.ColumnsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SynonymColumnsBrowse;
import com.ibm.cognos.relmd.metadata.browse.rules.SynonymColumnsBrowseRules;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectImport;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectResults;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.ColumnParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session._schema.SqlObjectConflict;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;

public class SynonymColumnsBrowseFunction extends BrowseFunction implements
    SynonymColumnsBrowse, SqlObjectResults
{
    /**
     * Target names are filled only by handler callbacks during the import in run, and each
     * callback overwrites its field, so the last report of a given kind wins.
     */
    private String m_targetCatalogName;
    private String m_targetSchemaName;
    private String m_targetObjectName;
    
    private Handler<Schema> m_schemaHandler;
    /**
     * Records the catalog name reported by the import; a synonym's non-null external catalog
     * reference can replace it.
     */
    private Handler<Catalog> m_catalogHandler = new Handler<Catalog>()
    {
        public void handle (final Catalog obj)
        {
            m_targetCatalogName = obj.objectName();
        }
    };
    
    private Handler<Synonym> m_synonymHandler;
    private Handler<Table> m_tableHandler;
    private Handler<View> m_viewHandler;
    
    /**
     * Null until setVendorType is called; run passes it unchanged to the import and to the columns
     * browse.
     */
    private Database.EVendorType m_vendorType;
    
    public SynonymColumnsBrowseFunction (final String   parentCatalogName, 
                                         final String   parentSchemaName,
                                         final String   parentObjectName)
    {
        super (BrowseMetadataFunction.EBrowseFunctionType.synonymColumnsBrowse,
               parentCatalogName,
               parentSchemaName,
               parentObjectName,
               BrowseQueryType.EQueryType.regular);
        
        m_schemaHandler = new Handler<Schema> ()
          {
            public void handle (final Schema obj)
            {
              m_targetSchemaName = obj.objectName();
            }
          };
          
        // Tables and views both set the object name that run checks to decide whether columns are
        // browsed; the synonym handler never sets it.
        m_tableHandler = new Handler<Table> ()
          {
            public void handle (final Table obj)
            {
              m_targetObjectName = obj.objectName();
            }
          };
          
        m_viewHandler = new Handler<View> ()
          {
            public void handle (final View obj)
            {
              m_targetObjectName = obj.objectName();
            }
          };
        
        // A synonym redirects the target catalog and schema to its external references.
        m_synonymHandler = new Handler<Synonym> ()
          {
            // Each external reference is checked separately, so a synonym with only a schema
            // reference changes the schema and keeps the recorded catalog name.
            public void handle (final Synonym obj)
            {
              final String externalCatalogRef = obj.externalCatalogRef();
              
              // With a null reference the field keeps whatever the catalog handler recorded, or
              // stays null if no catalog was reported.
              if (null != externalCatalogRef)
              {
                m_targetCatalogName = externalCatalogRef;
              }
              
              final String externalSchemaRef = obj.externalSchemaRef();
              
              if (null != externalSchemaRef)
              {
                m_targetSchemaName = externalSchemaRef;
              }
            }
          };
    }
    
    @Override
    public void run (final VendorAccessConnection  relmdConnection,
                     final MetadataBrowseRules     browseRules,
                     final BrowsedObjectHandler    browseResultHandler)
    {
        final Relmd                   relmd                   = RelmdGateway.relmd();
        final SynonymColumnsBrowseRules synonymColumnsBrowseRules = browseRules.synonymColumnsBrowseRules();
        final MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        final MetadataImportToolkit   importToolkit           = metadataToolkit.metadataImportToolkit();
        final SessionToolkit          sessionToolkit          = relmd.sessionToolkit();
        final SessionAccessToolkit    sessionAccessToolkit    = sessionToolkit.sessionAccessToolkit();
        final SessionAccess           sessionAccess           = sessionAccessToolkit.sessionAccess (relmdConnection);
        final SessionQueryRules       sessionQueryRules       = sessionAccess.sessionQueryRules();
        final Database.ECatalogSupport catalogSupport         = sessionQueryRules.catalogSupport();
        final MetadataObjectPathsToolkit metadataObjectPathsToolkit = metadataToolkit.metadataObjectPathsToolkit();
        
        final String        parentCatalogName           = super.parentCatalogName();
        final String        parentSchemaName            = super.parentSchemaName();
        final String        parentObjectName            = super.parentObjectName();
        
        // catalogSupport from the session query rules is passed in with the parent names when
        // building the path to the parent object.
        final SqlObjectQueryPath sqlObjectQueryPath =
            metadataObjectPathsToolkit.sqlObjectQueryPath (catalogSupport,
                                                           parentCatalogName,
                                                           parentSchemaName,
                                                           parentObjectName);

        final SqlObjectImportRules sqlObjectImportRules   = synonymColumnsBrowseRules.sqlObjectImportRules();
        // Passing this as the results receiver routes the import's findings to the handlers above;
        // the target fields are read only after the import's run call returns.
        final SqlObjectImport      sqlObjectImport = 
          importToolkit.sqlObjectImport (sessionAccess, 
                                         sqlObjectQueryPath,
                                         sqlObjectImportRules,
                                         this);
        
        final Connection jdbcConnection = relmdConnection.jdbcConnection();
        
        sqlObjectImport.setVendorType (m_vendorType);
        sqlObjectImport.run (jdbcConnection);
        
        // No table or view was reported, so no columns are browsed and the result handler gets
        // only done().
        if (null == m_targetObjectName)
        {
          browseResultHandler.done();
        }
        else
        {
            // Catalog and schema may still be null here if the import reported neither; they are
            // passed as they stand.
            final ColumnParentPath targetColumnParentPath =
              metadataObjectPathsToolkit.columnParentPath (m_targetCatalogName,
                                                            m_targetSchemaName,
                                                            m_targetObjectName);
            
            final MetadataBrowseToolkit metadataBrowseToolkit = metadataToolkit.metadataBrowseToolkit();
            // The columns browse reuses the caller's connection, rules and result handler, so its
            // column results reach the same handler that this function was given.
            final ColumnsBrowse columnsBrowse = metadataBrowseToolkit.columnsBrowse (targetColumnParentPath);
            
            columnsBrowse.setVendorType (m_vendorType);
            columnsBrowse.run (relmdConnection, browseRules, browseResultHandler);
        }
    }

    public Handler<Catalog> catalogHandler() 
    { 
        return m_catalogHandler; 
    }    
    
    public Handler<Schema> schemaHandler() 
    { 
        return m_schemaHandler; 
    }    
    
    /**
     * Returns a new handler on each call that ignores every conflict, so conflicts reported by the
     * import do not change the target fields.
     */
    public Handler<SqlObjectConflict> sqlObjectConflictHandler() 
    {
        final Handler<SqlObjectConflict> handler = 
                new Handler<SqlObjectConflict> ()
                  {
                    public void handle (final SqlObjectConflict obj)
                    {
                    }
                  };

        return handler;
    }

    public Handler<Synonym> synonymHandler() 
    { 
        return m_synonymHandler; 
    }
    
    public Handler<Table> tableHandler() 
    { 
        return m_tableHandler; 
    }
    
    public Handler<View> viewHandler() 
    { 
        return m_viewHandler; 
    }

    /**
     * Must be set before run to reach both the import and the columns browse; run does not reset
     * it.
     */
    public void setVendorType (final Database.EVendorType vendorType)
    {
      m_vendorType = vendorType;
    }
}
