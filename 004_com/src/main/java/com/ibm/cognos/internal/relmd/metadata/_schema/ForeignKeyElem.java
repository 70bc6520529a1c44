/*
 * Models a foreign key. Its name and description go to the base element, and the target's external
 * catalog and schema are copied from an ExternalSchemaReference as optional attributes. The
 * imported table and unique key it points at become attributes. Values come either from a
 * result-set row through ForeignKeysImportRules or from plain strings. The exported column
 * references form a separate list that callers fill and that childMetadataElements returns as
 * children. Equality and hashing use only the name and the two imported references.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExportedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata.import_.rules.ForeignKeysImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefUniqueKeyIndexes;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class ForeignKeyElem extends ModelElement implements ForeignKey
{
	/**
	 * Live list handed out by exportedColumnRefsCollection; columns added there become this key's
	 * children in the order added.
	 */
	ArrayList<ExportedColumnRef> m_exportedColumns = new ArrayList<ExportedColumnRef>();

    public static final String TAGNAME = "foreignKey";

	// Properties
	public static final String ATTRIBUTE_IMPORTEDTABLEREF = "importedTableRef";
	public static final String ATTRIBUTE_IMPORTEDUNIQUEKEYREF = "importedUniqueKeyRef";

	public ForeignKeyElem(XmlAttributeGroup attributes)
	{
		super(TAGNAME, attributes);
	}

	public ForeignKeyElem(ForeignKeysImportRules foreignKeysRules,
								VendorAccessResultSetValues resultSetValueRetrieval,
								ExternalSchemaReference externalSchemaReference)
	{
		// The base constructor takes the description before the name; both are read from the row
		// at the positions the rules give.
		super(TAGNAME, resultSetValueRetrieval.stringValue(foreignKeysRules.descriptionRecordIndex()),
						resultSetValueRetrieval.stringValue(foreignKeysRules.foreignKeyNameRecordIndex()), false);

		// When the reference was built by ExternalSchemaReferenceElem, these are null for a target
		// in the referrer's own catalog and schema.
		addOptionalAttribute(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALCATALOGREF, externalSchemaReference.externalCatalogRef());
		addOptionalAttribute(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALSCHEMAREF, externalSchemaReference.externalSchemaRef());

		// The imported-key positions live in a nested rule set, not in ForeignKeysImportRules
		// itself.
		RefUniqueKeyIndexes importedKeyRules = foreignKeysRules.importedKeyRules();
		addAttribute(ATTRIBUTE_IMPORTEDTABLEREF, resultSetValueRetrieval.stringValue(importedKeyRules.refQueryObjectRecordIndex()));
		addAttribute(ATTRIBUTE_IMPORTEDUNIQUEKEYREF, resultSetValueRetrieval.stringValue(importedKeyRules.importedUniqueKeyRefIndex()));

	}

	public ForeignKeyElem(String strDescription, String strForeignKeyName, String strRefQueryObject,
							String strImportedUniqueKey, ExternalSchemaReference externalSchemaReference)
	{
		super(TAGNAME, strDescription, strForeignKeyName, false);

		addOptionalAttribute(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALCATALOGREF, externalSchemaReference.externalCatalogRef());
		addOptionalAttribute(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALSCHEMAREF, externalSchemaReference.externalSchemaRef());

		addAttribute(ATTRIBUTE_IMPORTEDTABLEREF, strRefQueryObject);
		addAttribute(ATTRIBUTE_IMPORTEDUNIQUEKEYREF, strImportedUniqueKey);

	}

	@Override
	protected Collection<MetadataElement> childMetadataElements()
	{
		final Collection<MetadataElement> childElems = new ArrayList<MetadataElement>();

		// The live list is copied into a new collection, so the caller can change the result
		// without touching m_exportedColumns.
		final Collection<ExportedColumnRef> exportedColumnRefsCollection = exportedColumnRefsCollection();
	    childElems.addAll(exportedColumnRefsCollection);

		return childElems;
	}

	public Collection<ExportedColumnRef> exportedColumnRefsCollection()
	{
		return m_exportedColumns;
	}

	/**
	 * Get the imported table reference
	 * @return The imported table reference
	 */
	public String importedTableRef()
	{
		return this.attributeValue(ATTRIBUTE_IMPORTEDTABLEREF);
	}

	public String importedUniqueKeyRef()
	{
		return this.attributeValue(ATTRIBUTE_IMPORTEDUNIQUEKEYREF);
	}

	/**
	 * Fixed at null because neither constructor copies the server reference, even when the
	 * ExternalSchemaReference passed in has one.
	 */
	public String externalServerRef()
    {
    	// External server references are not recorded for foreign keys
        return null;
    }

    public Boolean hasExternalServerRef()
    {
    	// External server references are not recorded for foreign keys
    	return false;
    }

	public String externalCatalogRef()
	{
		return this.attributeValue(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALCATALOGREF);
	}

    public String externalSchemaRef()
    {
    	return this.attributeValue(ExternalSchemaReferenceElem.ATTRIBUTE_EXTERNALSCHEMAREF);
    }

	public Boolean hasExternalCatalogRef()
	{
		return null != externalCatalogRef();
	}

	public Boolean hasExternalSchemaRef()
	{
		return null != externalSchemaRef();
	}

	@Override
    public boolean equals(Object object)
    {
        // Any ForeignKey implementation can compare equal, not only this class; external
        // references and column lists are not compared.
        if (!(object instanceof ForeignKey))
            return false;

        ForeignKey another = (ForeignKey)object;

        if (!objectName().equals(another.objectName()))
        {
            return false;
        }

        if (!importedUniqueKeyRef().equals(another.importedUniqueKeyRef()))
        {
            return false;
        }

        return importedTableRef().equals(another.importedTableRef());
    }

    @Override
    public int hashCode()
    {
        // The result is 31 × (31 × uniqueKeyHash + tableHash) + nameHash, with 0 for any null
        // value. Example: hashes 1, 2 and 3 give 31 × (31 + 2) + 3 = 1026. It uses the same three
        // values that equals compares, so equal keys hash alike.
        final int MAGIC_INT_MULTIPLIER = 31;
        int importedUniqueKeyRefHashCode = 0;
        int importedTableRefHashCode = 0;
        int nameHashCode = 0;

        if (importedUniqueKeyRef() != null)
        {
            importedUniqueKeyRefHashCode = MAGIC_INT_MULTIPLIER * importedUniqueKeyRef().hashCode();
        }
        if (importedTableRef() != null)
        {
            importedTableRefHashCode = importedTableRef().hashCode();
        }
        if (objectName() != null)
        {
            nameHashCode = objectName().hashCode();
        }

        return MAGIC_INT_MULTIPLIER * (importedUniqueKeyRefHashCode + importedTableRefHashCode) + nameHashCode;
    }

}
