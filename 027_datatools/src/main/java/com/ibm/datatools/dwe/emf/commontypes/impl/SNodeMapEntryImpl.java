package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>SNode Map Entry</b></em>': a String key mapped to an owned SNode.
 */
public class SNodeMapEntryImpl extends ContainedValueMapEntryImpl {

	protected SNodeMapEntryImpl() {
		super();
	}

	/**
	 * Binds this entry to the SNODE_MAP_ENTRY class. All behaviour comes from
	 * ContainedValueMapEntryImpl.
	 */
	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SNODE_MAP_ENTRY;
	}

} //SNodeMapEntryImpl
