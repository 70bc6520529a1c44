/*
 * Models an index: its name and description go to the base element, and its uniqueness, storage
 * type and the target's external catalog and schema become attributes. It is built either from
 * these values or from XML attributes. It keeps indexed column references in a list that callers
 * fill and that childMetadataElements returns as children. Every property is read back from the
 * attribute set rather than from fields.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.IndexedColumnRef;

import java.util.ArrayList;
import java.util.Collection;

public class IndexElem extends ModelElement implements Index
{
	ArrayList<IndexedColumnRef> m_indexedColumnRefCollection;

    public static final String TAGNAME = "index";

	// Properties
	public static final String ATTRIBUTE_ISUNIQUE = "isUnique";
	public static final String ATTRIBUTE_STORAGETYPE = "storageType";

	// NMTOKENs for storage type
	public static final String NMTOKENVALUE_STORAGETYPE_UNKNOWN = "0";
	public static final String NMTOKENVALUE_STORAGETYPE_CLUSTERED = "3";
	public static final String NMTOKENVALUE_STORAGETYPE_REGULAR = "1";
	public static final String NMTOKENVALUE_STORAGETYPE_HASH = "2";

    public IndexElem(String indexName, String description, boolean isUnique, EStorageType storageType,
					 			ExternalSchemaReference externalSchemaReference, String referencingTable )
    {
		super(TAGNAME, description, indexName, true);

		addOptionalAttribute(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALCATALOGREF, externalSchemaReference.externalCatalogRef());
		addOptionalAttribute(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALSCHEMAREF, externalSchemaReference.externalSchemaRef());

		// Stored as the text true or false, which isUnique parses back.
		addAttribute(ATTRIBUTE_ISUNIQUE, String.valueOf(isUnique));
		addAttribute(ATTRIBUTE_STORAGETYPE, storageType.toString());

        m_indexedColumnRefCollection = new ArrayList<IndexedColumnRef>();
	}

    public IndexElem(XmlAttributeGroup attributes)
	{
        super(TAGNAME, attributes);

        m_indexedColumnRefCollection = new ArrayList<IndexedColumnRef>();
	}

    public Boolean hasIsUnique()
    {
        // isUnique maps a missing attribute to false and never returns null, so this is true in
        // every case.
        return null != this.isUnique();
    }

    /**
     * Is the index unique.
     *
     * @return  <code>true</code> if not null and the index is unique, otherwise<code>false</code>.
     */
	public Boolean isUnique()
	{
		final String attributeValue = this.attributeValue(ATTRIBUTE_ISUNIQUE);
		// Boolean.parseBoolean accepts true in any letter case; any other text reads as false.
		final boolean isUnique = attributeValue == null ?  false : Boolean.parseBoolean(attributeValue);
		return isUnique;
	}

    public Boolean hasStorageType()
    {
        return null != this.storageType();
    }

	public EStorageType storageType()
	{
		// Enum.valueOf needs the stored text to be the name of an EStorageType constant. Other
		// text throws IllegalArgumentException and a missing attribute throws
		// NullPointerException, so hasStorageType either returns true or throws.
		return EStorageType.valueOf(this.attributeValue(ATTRIBUTE_STORAGETYPE));
	}

	public Collection<IndexedColumnRef> indexedColumnRefsCollection ()
	{
		return m_indexedColumnRefCollection;
	}

	public Boolean hasExternalCatalogRef()
	{
		return null != this.externalCatalogRef();
	}

	/**
     * Get the catalogue reference
     * @return The catalogue reference
     */
	public String externalCatalogRef()
	{
		return this.attributeValue(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALCATALOGREF);
	}

	public String externalSchemaRef()
	{
		return this.attributeValue(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALSCHEMAREF);
	}

	public Boolean hasExternalSchemaRef()
	{
		return null != this.externalSchemaRef();
	}

	@Override
	protected Collection<MetadataElement> childMetadataElements()
	{

		final Collection<MetadataElement> childElems = new ArrayList<MetadataElement>();

		final Collection<IndexedColumnRef> indexedColumnRefCollection = indexedColumnRefsCollection();
	    childElems.addAll(indexedColumnRefCollection);

		return childElems;
	}

	/**
	 * Neither constructor writes this attribute itself, so it is non-null only if it came in with
	 * the XML attributes.
	 */
	public String externalServerRef()
    {
        return this.attributeValue(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALSERVERREF);
    }

    public Boolean hasExternalServerRef()
    {
        return null != this.externalServerRef();
    }

}
