/*
 * Works out where a referenced object lives relative to the object that refers to it. It keeps a
 * server reference supplied by the caller plus a catalog and schema reference, taken from a
 * result-set row or from plain strings. When no server is given and both the catalog and the
 * schema match the referrer's own, both references are set to null, so the has methods report no
 * external catalog or schema. No method changes the values after construction.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSchemaIndexes;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

public class ExternalSchemaReferenceElem implements ExternalSchemaReference
{
    private final String m_externalHostRef;
    private String m_externalCatalogRef;
    private String m_externalSchemaRef;

    //
    // External Schema Reference attributes
    //
    public static final String ATTRIBUTE_EXTERNALSERVERREF = "externalServerRef";
    public static final String ATTRIBUTE_EXTERNALCATALOGREF = "externalCatalogRef";
    public static final String ATTRIBUTE_EXTERNALSCHEMAREF = "externalSchemaRef";

    public ExternalSchemaReferenceElem(String externalHostRef, String parentCatalog, String parentSchema,
            					VendorAccessResultSetValues resultSetValueRetrieval, RefSchemaIndexes refSchemaRules)
	{
        // externalServerRef is supplied by the caller
    	m_externalHostRef = externalHostRef;

        m_externalCatalogRef = resultSetValueRetrieval.stringValue(refSchemaRules.refCatalogNameRecordIndex());
        m_externalSchemaRef =  resultSetValueRetrieval.stringValue(refSchemaRules.refSchemaNameRecordIndex());
        // A null or blank server means the referrer's own server, and only then are catalog and
        // schema compared. Example: parent SALES/A with row SALES/A gives two matches, so both
        // references become null. Row SALES/B keeps both references, not just the schema. With
        // server east, both are always kept.
        if ( (null == m_externalHostRef || m_externalHostRef.trim().length() == 0)
        		&& match(parentCatalog, m_externalCatalogRef)
                && match(parentSchema, m_externalSchemaRef) )
        {
            // If the referenced object is in the parent's own catalog and schema
            // then don't provide an external catalog or schema reference
        	m_externalCatalogRef = null;
        	m_externalSchemaRef = null;
        }
    }

    public ExternalSchemaReferenceElem(String externalHostRef, String parentCatalog, String parentSchema,
            						String refCatalog, String refSchema)
	{
        // externalServerRef is supplied by the caller
    	m_externalHostRef = externalHostRef;

        m_externalCatalogRef = refCatalog;
        m_externalSchemaRef = refSchema;
        if ( (null == m_externalHostRef || m_externalHostRef.trim().length() == 0)
        		&& match(parentCatalog, m_externalCatalogRef)
                && match(parentSchema, m_externalSchemaRef) )
        {
            // If the referenced object is in the parent's own catalog and schema
            // then don't provide an external catalog or schema reference
        	m_externalCatalogRef = null;
        	m_externalSchemaRef = null;
        }
    }

	/**
	 * Counts as a match when both values are null, when the referenced value is an empty string
	 * whatever the parent holds, or when both are non-null and equal. A null reference against a
	 * non-null parent does not match.
	 */
	private boolean match(String parentRef, String externalParentRef)
	{
		return (null == parentRef && null == externalParentRef) ||
				(externalParentRef != null && externalParentRef.length() == 0) ||
				(parentRef != null && externalParentRef != null && externalParentRef.equals(parentRef));
		}

	public Boolean hasExternalCatalogRef()
	{
		return null != externalCatalogRef();
	}

    public String externalCatalogRef()
    {
    	return m_externalCatalogRef;
    }

	public Boolean hasExternalSchemaRef()
	{
		return null != externalSchemaRef();
	}

    public String externalSchemaRef()
    {
    	return m_externalSchemaRef;
    }

    public String getExternalCatalogRef()
    {
        return this.externalCatalogRef();
    }

    public String getExternalSchemaRef()
    {
        return this.externalSchemaRef();
    }

	public String externalServerRef()
    {
        return m_externalHostRef;
    }

    public Boolean hasExternalServerRef()
    {
        // Only null counts as absent here, so a blank server string still reports a server
        // reference, even though the constructors treated it as no server when deciding catalog
        // and schema.
        return null != this.externalServerRef();
    }
}
