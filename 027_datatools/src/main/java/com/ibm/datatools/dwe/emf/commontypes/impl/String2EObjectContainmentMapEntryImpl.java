package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>String2 EObject Containment Map Entry</b></em>': a String key mapped to an owned object.
 */
public class String2EObjectContainmentMapEntryImpl extends ContainedValueMapEntryImpl {

	protected String2EObjectContainmentMapEntryImpl() {
		super();
	}

	/**
	 * Binds this entry to its package class. All containment behaviour comes from
	 * ContainedValueMapEntryImpl.
	 */
	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY;
	}

} //String2EObjectContainmentMapEntryImpl
