/*
 * Models a signature element whose arguments go into a SignatureArgumentsElem, so each argument
 * added through routineArgumentsCollection is placed by its data level. Top-level arguments land
 * in the backing list, and deeper ones are nested under the most recent argument with a smaller
 * level. childMetadataElements copies whatever that collection yields into a new list.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <b>'signature'</b>  element implementation.
 */
public class SignatureElem extends ModelElement implements Signature
{
	/** Implementation of the Signature->Argument parent->child relationship. */
	private Collection<Argument> m_parameters = new SignatureArgumentsElem( new ArrayList<Argument>() );

	public static final String TAGNAME = "signature";
	public SignatureElem()
	{
		super( TAGNAME);
	}

	
	@Override
	public Collection<Argument> routineArgumentsCollection()
	{
		return m_parameters;
	}


	@Override
    protected Collection<MetadataElement> childMetadataElements()
    {
		ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();
		Collection<Argument> argumentCollection = routineArgumentsCollection();
        childElems.addAll(argumentCollection);
        return childElems;
    }
}
