package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata.objectPaths.ColumnParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;

/**
 * Immutable path to a browse parent; an empty catalog, schema or object name is stored as null, so
 * callers only need to test for null.
 */
public class BrowseObjectPath implements
        SchemaParentPath,
        SchemaPath,
        ColumnParentPath
{
    /** Parent catalog name. */
    private final String                 m_parentCatalogName;

    /** Parent schema name. */
    private final String                 m_parentSchemaName;

    /** Parent object name. */
    private final String                 m_parentObjectName;

    /** Capability indicating whether the vendor supports catalogs. */
    private final Database.ECatalogSupport m_catalogSupport;

    /** Default constructor. No catalogs are specified */
    public BrowseObjectPath() {
        m_parentCatalogName = null;
        m_parentSchemaName = null;
        m_parentObjectName = null;
        m_catalogSupport = null;
    }

    /** Constructor for catalog parent object. Catalogs are supported */
    public BrowseObjectPath( String parentCatalogName ) {
        // A catalog-only path always reports catalogs as supported, so hasParentCatalog returns
        // true even when the name was null or empty.
        this( Database.ECatalogSupport.catalogsSupported,
                parentCatalogName,
                null );
    }

    /** Constructor for schema parent object. Catalogs may be supported or not.  */
    public BrowseObjectPath( Database.ECatalogSupport catalogSupport, String parentCatalogName, String parentSchemaName ) {
        this( catalogSupport,
                parentCatalogName,
                parentSchemaName,
                null );
    }

    /** Constructor for column parent object of table or view parent type. 
     */
    public BrowseObjectPath( Database.ECatalogSupport catalogSupport, String parentCatalogName, String parentSchemaName, String parentObjectName  ) {
        m_catalogSupport = catalogSupport;
        // An empty string is normalized to null here; for example, a "" schema name yields a
        // parentSchemaName of null.
        m_parentCatalogName = parentCatalogName != null &&
                0 < parentCatalogName.length() ? parentCatalogName : null;
        m_parentSchemaName = parentSchemaName != null &&
                0 < parentSchemaName.length() ? parentSchemaName : null;
        m_parentObjectName = parentObjectName != null &&
                0 < parentObjectName.length() ? parentObjectName : null;
    }
    
    @Override
    public String parentCatalogName() {
        return m_parentCatalogName;
    }

    @Override
    public boolean hasParentCatalog() {
    	// True when the vendor supports catalogs even if no name is set, or when a name is present
    	// whatever the support value; with the default constructor both are null and the result is
    	// false.
    	return Database.ECatalogSupport.catalogsSupported.equals( m_catalogSupport ) ||
    	(m_parentCatalogName != null && !m_parentCatalogName.isEmpty()); 	
    }

    @Override
    public String parentSchemaName() {
        return m_parentSchemaName;
    }

    @Override
    public String parentObjectName() {
        return m_parentObjectName;
    }


    
}
