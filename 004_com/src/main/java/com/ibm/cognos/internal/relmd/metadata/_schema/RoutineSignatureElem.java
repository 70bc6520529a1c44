/*
 * Models a routine signature element whose arguments live in a RoutineSignatureArgumentsElem
 * wrapped around an empty ArrayList. Callers add arguments through routineArgumentsCollection, and
 * childMetadataElements hands the same arguments back as child metadata elements.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <b>'signature'</b>  element implementation.
 */
public class RoutineSignatureElem extends ModelElement implements Signature
{
	/** Implementation of the Signature->Argument parent->child relationship. */
	private Collection<Argument> m_parameters = new RoutineSignatureArgumentsElem( new ArrayList<Argument>() );

	public static final String TAGNAME = "signature";
	public RoutineSignatureElem()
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
		// Copies the argument references into a fresh list on each call, so changes to the
		// returned list do not reach m_parameters.
		ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();
		Collection<Argument> routineArgumentCollection = routineArgumentsCollection();
        childElems .addAll(routineArgumentCollection);
        return childElems ;
    }
}
