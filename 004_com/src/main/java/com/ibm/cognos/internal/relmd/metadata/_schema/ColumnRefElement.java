/*
 * Models a reference to a column by name, used under either the exportedColumnRef or the
 * uniqueKeyColumnRef element name, whichever the caller picks. The referenced name is kept only as
 * the columnName attribute, which comes from a result-set row, a plain string or parsed XML
 * attributes; columnName reads it back. The element has no children.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExportedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.UniqueKeyColumnRef;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefColumnIndexes;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class ColumnRefElement extends ModelElement implements ExportedColumnRef, UniqueKeyColumnRef
{

    //
    // ExportedColumn attributes
    //
    public static final String ATTRIBUTE_COLUMNNAME = "columnName";

     // Elements
    public static final String ELEMENT_EXPORTEDCOLUMNREF = "exportedColumnRef";

    // Properties
    public static final String ATTRIBUTE_COLUMNREF = "columnRef";

    // Elements
    public static final String ELEMENT_UNIQUEKEYCOLUMNREF = "uniqueKeyColumnRef";


	public ColumnRefElement(String elementName, VendorAccessResultSetValues resultSetValueRetrieval, RefColumnIndexes refColumnRules)
	{
	    super(elementName);
	    // Reads the referenced column name from the row at the position RefColumnIndexes gives for
	    // it.
	    addAttribute(ATTRIBUTE_COLUMNNAME, resultSetValueRetrieval.stringValue(refColumnRules.refColumnNameRecordIndex()));
	}

    public ColumnRefElement(String elementName, String refColumnName)
    {
        super(elementName);
        addAttribute(ATTRIBUTE_COLUMNNAME, refColumnName);
    }

    public ColumnRefElement(String elementName, XmlAttributeGroup attributes)
    {
        super(elementName, attributes);
    }

    /** Return the columnName
     *
     * @return a String representing the value of the columnName attribute
     */
    public String columnName()
    {
        // Reads the attribute, not a field, so it works the same for every constructor that put
        // the name into the attribute set.
        return this.attributeValue( ATTRIBUTE_COLUMNNAME );
    }

    //
    //	Children Metadata Elements
    //
    @Override
    protected Collection<MetadataElement> childMetadataElements()
    {
        // Fresh empty list on each call: a column reference is a leaf of the tree.
        final Collection<MetadataElement> childElems = new ArrayList<MetadataElement>();
        return childElems;
    }

}
