package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>String2 EObject Reference Map Entry</b></em>': a String key referring to an object held elsewhere.
 */
public class String2EObjectReferenceMapEntryImpl extends ReferencedValueMapEntryImpl {

	protected String2EObjectReferenceMapEntryImpl() {
		super();
	}

	/**
	 * Binds this entry to its package class. All reference and proxy behaviour comes from
	 * ReferencedValueMapEntryImpl.
	 */
	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.STRING2_EOBJECT_REFERENCE_MAP_ENTRY;
	}

} //String2EObjectReferenceMapEntryImpl
