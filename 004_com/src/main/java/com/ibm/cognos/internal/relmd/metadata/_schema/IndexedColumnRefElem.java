/*
 * Represents one indexed column of an index as an XML element whose optional sortOrder attribute
 * records the column's sort direction. The import constructor reads the column data and a
 * sort-order string from a vendor result set row, and the attribute constructor rebuilds the
 * element from parsed XML. sortOrder() reads the attribute back and treats its absence as
 * ascending, so the import constructor writes the attribute only for descending or unknown.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.properties.IndexedColumnRef;
import com.ibm.norbevia.relmd.metadata.import_.rules.IndexesImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

public class IndexedColumnRefElem extends ColumnRefElement implements IndexedColumnRef
{
    public static final String ELEMENT_INDEXEDCOLUMNREF = "indexedColumnRef";
    public static final String ATTRIBUTE_SORTORDER = "sortOrder";

    /**
     * Single-letter prefixes matched against the start of the vendor's sort-order string;
     * toString() of each constant is its letter.
     */
    private enum sortOrderCode
    {
        A,
        D,
        U;
    };

    public IndexedColumnRefElem(VendorAccessResultSetValues resultSetValueRetrieval, IndexesImportRules rules)
    {
        super(ELEMENT_INDEXEDCOLUMNREF, resultSetValueRetrieval, rules.refColumnRules());

        String sortOrderStr = resultSetValueRetrieval.stringValue(rules.sortOrderRecordIndex());
        ESortOrder sortOrder = ESortOrder.unknown;
        // A null string stays unknown. The checks are case-sensitive and a later match overrides
        // an earlier one: "ASC" gives ascending, "DESC" gives descending, and "asc" or "X" matches
        // nothing and stays unknown.
        if (sortOrderStr != null)
        {
            if (sortOrderStr.startsWith(sortOrderCode.A.toString()))
            {
                sortOrder = ESortOrder.ascending;
            }
            if (sortOrderStr.startsWith(sortOrderCode.D.toString()))
            {
                sortOrder = ESortOrder.descending;
            }
            if (sortOrderStr.startsWith(sortOrderCode.U.toString()))
            {
                sortOrder = ESortOrder.unknown;
            }
        }
        ESortOrder sortOrderValue = sortOrder;
        // Ascending is left out so that sortOrder() can supply it as the default; the other values
        // are written as enum names, which ESortOrder.valueOf parses back.
        if (!ESortOrder.ascending.equals(sortOrderValue))
        {
            addAttribute(ATTRIBUTE_SORTORDER, sortOrderValue.toString());
        }
    }

    public IndexedColumnRefElem(XmlAttributeGroup attributes)
    {
        super(ELEMENT_INDEXEDCOLUMNREF, attributes);
    }

    public ESortOrder sortOrder()
    {
        String sortOrderAttr = attributeValue(ATTRIBUTE_SORTORDER);
        // ascending is the default and is not written as an attribute
        return sortOrderAttr == null ? ESortOrder.ascending : ESortOrder.valueOf(sortOrderAttr);
    }
}
