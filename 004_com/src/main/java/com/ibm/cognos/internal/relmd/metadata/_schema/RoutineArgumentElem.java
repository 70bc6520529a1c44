/*
 * Represents one argument of a stored procedure or function signature: SqlColumnObjectElem handles
 * the SQL column properties, and this class adds its own mode attribute and data level. The import
 * constructors read the name, description and data level from a vendor result set row, plus either
 * the mode from the row or a given mode with the ordinal position from the row; the attribute
 * constructor rebuilds an argument from parsed XML. Nested arguments live in m_nestedArguments,
 * which createChild() fills during parsing and childMetadataElements() serializes as XML children.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutineArgumentsImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class RoutineArgumentElem extends SqlColumnObjectElem implements Argument
{
    /**
     * Depth of the argument as read from the row, and 0 when built from XML attributes;
     * RoutineSignatureArgumentsElem.add() nests an argument under the nearest earlier argument
     * with a lower level.
     */
    private int m_dataLevel;

    private ArrayList<NestedArgument> m_nestedArguments = new ArrayList<NestedArgument>();

    public static final String ENUMVALUE_MODE_EMPTYARGUMENTLISTPLACHOLDER1 = "emptyArgumentListPlacholder";

    public RoutineArgumentElem(String elemName, RoutineArgumentsImportRules rules,
            VendorAccessResultSetValues resultSetValueRetrieval)
    {
        super(elemName, rules, resultSetValueRetrieval, rules.nameRecordIndex(), rules.descriptionRecordIndex(), false);

        int dataLevelIdx = rules.dataLevel();
        m_dataLevel = resultSetValueRetrieval.intValue(dataLevelIdx);

        int modeIdx = rules.mode();
        addOptionalAttribute("mode", resultSetValueRetrieval.stringValue(modeIdx));
    }

    public RoutineArgumentElem(String elemName, String modeValue, RoutineArgumentsImportRules rules,
            VendorAccessResultSetValues resultSetValueRetrieval, Database.EVendorType vendorType)
    {
        super(elemName, rules, resultSetValueRetrieval, rules.nameRecordIndex(), rules.descriptionRecordIndex(), false,
                vendorType);

        int dataLevelIdx = rules.dataLevel();
        int ordinalPosition = rules.ordinalPosition();
        m_dataLevel = resultSetValueRetrieval.intValue(dataLevelIdx);

        addOptionalAttribute("mode", modeValue);
        addOptionalAttribute("ordinalPosition", resultSetValueRetrieval.stringValue(ordinalPosition));
    }

    public RoutineArgumentElem(XmlAttributeGroup attributes)
    {
        super("argument", attributes);
    }

    /**
     * The stored mode text must match an EMode constant name exactly.
     */
    public EMode mode()
    {
        return EMode.valueOf(attributeValue("mode"));
    }

    public Integer dataLevel()
    {
        return m_dataLevel;
    }

    public Collection<NestedArgument> nestedArgumentsCollection()
    {
        return m_nestedArguments;
    }

    public EMode getMode()
    {
        return mode();
    }

    public Integer ordinalPosition()
    {
        return null;
    }
    
    /**
     * Only the nested arguments become XML children, in the order they were added.
     */
    protected Collection<MetadataElement> childMetadataElements()
    {
        ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();

        Collection<NestedArgument> nestedRoutineArgumentsCollection = nestedArgumentsCollection();
        childElems.addAll(nestedRoutineArgumentsCollection);

        return childElems;
    }

    protected XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
    {
        XmlElementHandler returnValue = null;

        // A nestedArgument tag is rebuilt as an argument and wrapped in the nesting adapter, so
        // the nested list holds NestedArgument views; the method returns null and so passes no
        // handler back.
        if (RoutineArgumentNestingAdapterElem.TAGNAME_nestedArgument.equals(elemName))
        {
            // create the source argument
            RoutineArgumentElem routineArgument = new RoutineArgumentElem(attributes);

            // create the nested argument from the source argument
            RoutineArgumentNestingAdapterElem nestedRoutineArgument = new RoutineArgumentNestingAdapterElem(routineArgument);

            // and add to the list. It is special that it is not added as
            // a child - as it is actually a nested argument.
            m_nestedArguments.add(nestedRoutineArgument);
        }
        return returnValue;
    }

}
