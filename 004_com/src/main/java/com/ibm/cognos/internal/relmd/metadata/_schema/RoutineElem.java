/*
 * Models a routine that can serve as both a stored procedure and a user-defined function, with the
 * XML tag name deciding which, and holds a name, a description and a list of call signatures. The
 * import constructor reads the name and description from a vendor result set row through the
 * record indexes of the routine import rules, and always treats the name as mandatory. Signature
 * tags found while parsing add a RoutineSignatureElem to m_signatures via createChild(), and
 * childMetadataElements() serializes them, falling back to one default signature when the list is
 * empty.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutinesImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class RoutineElem extends ModelElement implements StoredProcedure, UserDefinedFunction
{
    private ArrayList<Signature> m_signatures = new ArrayList<Signature>();

    public static final String TAGNAME_userDefinedFunction = "userDefinedFunction";
    public static final String TAGNAME_storedProcedure = "storedProcedure";

    public RoutineElem(String tagName, RoutinesImportRules proceduresRules,
            VendorAccessResultSetValues resultSetValueRetrieval)
    {
        super(tagName, resultSetValueRetrieval.stringValue(proceduresRules.descriptionRecordIndex()), resultSetValueRetrieval
                .stringValue(proceduresRules.nameRecordIndex()), true);
    }

    public RoutineElem(String tagName, XmlAttributeGroup attributes)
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

    protected XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
    {
        XmlElementHandler returnValue = null;

        // The method returns null, passing no handler back, so the signature's attributes are not
        // recorded here.
        if ("signature".equals(elemName))
        {
            RoutineSignatureElem signature = new RoutineSignatureElem();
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
