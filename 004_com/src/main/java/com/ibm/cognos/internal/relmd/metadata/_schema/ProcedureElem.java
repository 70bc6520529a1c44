/*
 * Models a stored procedure or user-defined function, selected by the tag name, as an XML element
 * holding a name, a description and a list of call signatures. The import constructor takes the
 * name and description from a vendor result set row using the column indexes of the import rules,
 * and always treats the name as mandatory. Signatures accumulate in m_signatures, filled by
 * createChild() when a signature element is parsed, and childMetadataElements() turns them into
 * XML children.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProceduresImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class ProcedureElem extends ModelElement implements StoredProcedure
{
    private ArrayList<Signature> m_signatures = new ArrayList<Signature>();

    public static final String TAGNAME_userDefinedFunction = "userDefinedFunction";
    public static final String TAGNAME_storedProcedure = "storedProcedure";

    public ProcedureElem(String tagName, ProceduresImportRules proceduresRules,
            VendorAccessResultSetValues resultSetValueRetrieval)
    {
        super(tagName, resultSetValueRetrieval.stringValue(proceduresRules.descriptionRecordIndex()), resultSetValueRetrieval
                .stringValue(proceduresRules.nameRecordIndex()), true);
    }

    public ProcedureElem(String tagName, String description, String procedureName)
    {
        super(tagName, description, procedureName, true);
    }

    public ProcedureElem(String tagName, XmlAttributeGroup attributes)
    {
        super(tagName, attributes);
    }

    protected Collection<MetadataElement> childMetadataElements()
    {
        ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();

        Collection<Signature> routineSignatureCollection = routineSignaturesCollection();
        // if we have not been told  about the signatures yet, pretend we have
        // a default signature
        if (routineSignatureCollection.size() == 0)
        {
            routineSignatureCollection = new ArrayList<Signature>();
            routineSignatureCollection.add(new RoutineSignatureElem());
        }
        childElems.addAll(routineSignatureCollection);

        return childElems;
    }

    /**
     * Each signature tag adds a new SignatureElem to the shared list; the method returns null and
     * so passes no handler back for the element.
     */
    protected XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
    {
        XmlElementHandler returnValue = null;

        if ("signature".equals(elemName))
        {
            SignatureElem signature = new SignatureElem();
            Collection<Signature> routineSignatureCollection = routineSignaturesCollection();
            routineSignatureCollection.add(signature);
        }

        return returnValue;
    }

    public Collection<Signature> routineSignaturesCollection()
    {
        return m_signatures;
    }

}
