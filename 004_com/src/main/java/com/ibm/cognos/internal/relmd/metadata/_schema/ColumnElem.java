/*
 * Models a table column in the metadata tree, built either from the attributes of a column XML
 * element or from one row of a vendor result set. The row constructors pass SqlColumnObjectElem
 * the name and description positions taken from ColumnsImportRules, and one of them also passes
 * the database vendor type. A column has no child elements.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class ColumnElem extends SqlColumnObjectElem implements Column
{
    String m_columnName;
    String m_description;
    String m_guid;

    /* XML */
    public static final String ELEMENT_NAME = "column";

    public ColumnElem(XmlAttributeGroup attributes) {
    	super(ELEMENT_NAME, attributes);
    }

    public ColumnElem(ColumnsImportRules columnsRules, VendorAccessResultSetValues resultSetRecord) {
    	super(ELEMENT_NAME, columnsRules, resultSetRecord, columnsRules.nameRecordIndex(),
    							columnsRules.descriptionRecordIndex(), true);
    }

    public ColumnElem(ColumnsImportRules columnsRules, VendorAccessResultSetValues resultSetRecord,
			Database.EVendorType vendorType) {
		super(ELEMENT_NAME, columnsRules, resultSetRecord, columnsRules.nameRecordIndex(),
    							columnsRules.descriptionRecordIndex(), true, vendorType);
	}

    @Override
    protected Collection<MetadataElement> childMetadataElements()
    {
        // A new empty list on each call means a column contributes no children when the tree is
        // walked.
        final Collection<MetadataElement> childElems = new ArrayList<MetadataElement>();

       	return childElems;
    }

}
