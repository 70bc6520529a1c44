/*
 * Represents a session on a JDBC connection that answers two catalog questions on demand: the
 * default catalog and schema, and the set of accessible catalogs. Each answer is cached in a field
 * the first time it is asked for. The constructor only stores its inputs and takes the query and
 * metadata toolkits from RelmdGateway, so no query runs until an accessor is called. Query results
 * arrive through Handler callbacks that write into the cached fields. accessibleCatalogsSet calls
 * defaultCatalogSchema first, because it needs the parent catalog of the default schema.
 */
package com.ibm.cognos.internal.relmd.session;

import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.session.query.functions.CurrentCatalogSetupElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.session.query.functions.AccessibleCatalogsQuery;
import com.ibm.cognos.relmd.session.query.functions.DefaultCatalogSchemaQuery;
import com.ibm.norbevia.relmd.session.query.rules.AccessibleCatalogsQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

/**
 * A session that contains answers to catalog-queries
 * 
 */
public class QueriedSession implements Session {
    
    /**
     * Every query run uses this connection. This class never closes it.
     */
    private final Connection m_connection;
    
    private final String m_dbUserName;
    private final SessionQueryRules m_sessionQueryRules;
    private final VendorAccessResults m_vendorAccessResults;
    
    /**
     * Taken once in the constructor from RelmdGateway and used by defaultCatalogSchema.
     */
    private SessionQueryToolkit m_sessionQueryToolkit;
    private MetadataToolkit m_metadataToolkit;
    /**
     * A null value means "not yet known". If a query never invokes its handler, the field stays
     * null and the next call runs the query again.
     */
    private DefaultCatalogSchema m_defaultCatalogSchema;
    private ReferenceableSet<AccessibleCatalogRef> m_accessibleCatalogsSet;
    
    
    public QueriedSession(Connection connection, SessionQueryRules sessionQueryRules,VendorAccessResults vendorAccessResults,String dbUserName) {
        
        m_connection = connection;
        m_sessionQueryRules = sessionQueryRules;
        m_vendorAccessResults = vendorAccessResults;
        m_dbUserName = dbUserName;
        
        Relmd relmd = RelmdGateway.relmd();
        SessionToolkit sessionToolkit = relmd.sessionToolkit();
        m_sessionQueryToolkit = sessionToolkit.sessionQueryToolkit();
        m_metadataToolkit = relmd.metadataToolkit();
        
    }

    public String dbUserName() {
        return m_dbUserName;
    }

    @Override
    public DefaultCatalogSchema defaultCatalogSchema() {
        if (null == m_defaultCatalogSchema) {
            DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules = m_sessionQueryRules.defaultCatalogSchemaQueryRules();
            if (null != defaultCatalogSchemaQueryRules) {
                
                // The handler is the only way the query's answer reaches this object. If it is
                // invoked more than once, the last value wins.
                Handler<DefaultCatalogSchema> defaultCatalogSchemaHandler = new Handler<DefaultCatalogSchema>() {
                    @Override
                    public void handle(DefaultCatalogSchema obj) {
                        m_defaultCatalogSchema = obj;
                    }
                };
                
                DefaultCatalogSchemaQuery defaultCatalogSchemaQuery = m_sessionQueryToolkit.defaultCatalogSchemaQuery(m_dbUserName,defaultCatalogSchemaQueryRules,m_vendorAccessResults,defaultCatalogSchemaHandler);
                
                // The return below reads whatever the handler stored in the field.
                defaultCatalogSchemaQuery.run(m_connection);
                
            // otherwise, use the db user name
            } else {
                
                // Without query rules, the schema name falls back to the database user name. For
                // example, user "dbuser" with upper-case storage gives the schema reference
                // "DBUSER"; any other storage mode leaves the name unchanged.
                String m_defaultSchemaRef = m_dbUserName;
                
                CaseSensitivityRules caseSensitivityRules = m_sessionQueryRules.caseSensitivityRules();
                
                // caseSensitivityRules is dereferenced without a check, so this path requires the
                // rules to supply it.
                CaseSensitivityRules.EStorage storage = caseSensitivityRules.storage();
                
                if (CaseSensitivityRules.EStorage.upper.equals(storage)) {
                    
                    m_defaultSchemaRef = m_defaultSchemaRef.toUpperCase();
                }
                
                // The catalog argument is null, so the fallback result carries only a schema
                // reference.
                m_defaultCatalogSchema = m_metadataToolkit.defaultCatalogSchema(null,m_defaultSchemaRef);
                
            }
            
        }
        
        return m_defaultCatalogSchema;
    }

    @Override
    public ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet() {
        // The result is cached only when both the granularity rules and the accessible-catalogs
        // rules are present. Otherwise null is returned and both checks are repeated on each call.
        if (null == m_accessibleCatalogsSet) {
            
            final Relmd relmd = RelmdGateway.relmd();
            SessionToolkit sessionToolkit = relmd.sessionToolkit();
            // This toolkit comes from the gateway again, not from the m_sessionQueryToolkit field.
            final SessionQueryToolkit queryToolkit = sessionToolkit.sessionQueryToolkit();
            
            final CatalogGranularityRules catalogGranularityRules = m_sessionQueryRules.catalogGranularityRules();
            if (null != catalogGranularityRules) {
                AccessibleCatalogsQueryRules accessibleCatalogsQueryRules = catalogGranularityRules.accessibleCatalogsQueryRules();
                if (null != accessibleCatalogsQueryRules) {
                    
                    // The set is created before the query runs. Once the rules exist, an empty set
                    // is cached and returned even if no default schema is found or the query
                    // yields nothing, and the query is not retried on later calls.
                    m_accessibleCatalogsSet = new ReferenceableSetElem<AccessibleCatalogRef>();
                    
                    Handler<AccessibleCatalogRef> accessibleCatalogsHandler = new Handler<AccessibleCatalogRef>() {
                        @Override
                        public void handle(AccessibleCatalogRef obj) {
                            m_accessibleCatalogsSet.add(obj);
                        }
                        
                    };
                    
                    final VendorAccessHandler vendorAccessHandler = m_vendorAccessResults.vendorAccessHandler();
                    
                    // This may run the default-catalog-schema query first, on the same connection.
                    final DefaultCatalogSchema defaultCatalogSchema = defaultCatalogSchema();
                    
                    if (null != defaultCatalogSchema) {
                        
                        final String catalog = defaultCatalogSchema.parentCatalogName();
                        
                        // The current catalog is the default schema's parent catalog. It is passed
                        // in together with the granularity rules and the vendor access handler.
                        final CurrentCatalogSetupElem currentCatalogSetupElem = new CurrentCatalogSetupElem(catalogGranularityRules,catalog,vendorAccessHandler);
                        
                        final AccessibleCatalogsQuery accessibleCatalogsQuery = queryToolkit.accessibleCatalogsQuery(currentCatalogSetupElem,m_vendorAccessResults,accessibleCatalogsHandler);
                        
                        accessibleCatalogsQuery.run(m_connection);
                        
                    }
                    
                }
                
            }
        }
        
        return m_accessibleCatalogsSet;
    }

    @Override
    public XmlElement asXml() {
        return null;
    }

    public void write(String schemaLocation,OutputStream os) throws IOException {
    }
    
}
