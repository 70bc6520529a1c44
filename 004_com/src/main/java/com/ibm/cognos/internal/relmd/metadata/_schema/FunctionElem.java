/*
 * Models a user-defined function or procedure under a tag name the caller picks, holding its
 * signatures in a list. The name and description come from a result-set row, from a caller's name
 * plus the row's description, from plain strings, or from XML attributes. createChild adds a
 * SignatureElem for each nested signature element while XML is read. childMetadataElements returns
 * the signatures as children and puts in one empty signature when there are none.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionsImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class FunctionElem extends ModelElement implements UserDefinedFunction
{

    /**
     * Created in every constructor, so routineSignaturesCollection never returns null; it returns
     * this live list.
     */
    private ArrayList<Signature> m_signatures;
	public static final String TAGNAME_userDefinedFunction = "userDefinedFunction";

	public FunctionElem(String tagName, FunctionsImportRules proceduresRules, VendorAccessResultSetValues resultSetValueRetrieval)
    {
        // Name and description both come from the row, at the positions FunctionsImportRules
        // gives; the next constructor takes the name from the caller instead.
        super(tagName, resultSetValueRetrieval.stringValue(proceduresRules.descriptionRecordIndex()),
        				resultSetValueRetrieval.stringValue(proceduresRules.nameRecordIndex()), true);
        m_signatures = new ArrayList<Signature>();
	}

    public FunctionElem(String tagName, String functionName, FunctionsImportRules proceduresRules, VendorAccessResultSetValues resultSetValueRetrieval)
    {
        super(tagName, resultSetValueRetrieval.stringValue(proceduresRules.descriptionRecordIndex()),
        				functionName, true);
        m_signatures = new ArrayList<Signature>();
    }

   public FunctionElem(String tagName, String desc, String functionName)
	{
		super(tagName, desc, functionName, true);
		m_signatures = new ArrayList<Signature>();
	}

	public FunctionElem(String tagName, XmlAttributeGroup attributes)
	{
		super(tagName, attributes);
		m_signatures = new ArrayList<Signature>();
	}

	@Override
	protected Collection<MetadataElement> childMetadataElements()
	{
    	final Collection<MetadataElement> childElems = new ArrayList<MetadataElement>();

    	Collection<Signature> routineSignatureCollection = this.routineSignaturesCollection();

		// put an empty signature in the content when the function has none
		if (0 == routineSignatureCollection.size())
		{
			// The placeholder goes into a new list, not into m_signatures, so the function itself
			// stays without signatures and each call makes a fresh SignatureElem.
			routineSignatureCollection = new ArrayList<Signature>();
			routineSignatureCollection.add(new SignatureElem());
		}
		childElems.addAll(routineSignatureCollection);

		return childElems;
	}

    protected XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
    {
        XmlElementHandler returnValue = null;

        // Any other element name adds nothing, and the handler returned is always null.
        if ("signature".equals(elemName))
        {
            final SignatureElem signature =  new SignatureElem();
            final Collection<Signature> routineSignatureCollection = routineSignaturesCollection();
            routineSignatureCollection.add(signature);
        }

        return returnValue;
    }

	public Collection<Signature> routineSignaturesCollection()
	{
		return m_signatures;
	}

}
