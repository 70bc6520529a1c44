package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>SNode Ref Map Entry</b></em>': a String key referring to an SNode held elsewhere.
 */
public class SNodeRefMapEntryImpl extends ReferencedValueMapEntryImpl {

	protected SNodeRefMapEntryImpl() {
		super();
	}

	/**
	 * Binds this entry to the SNODE_REF_MAP_ENTRY class. All behaviour comes from
	 * ReferencedValueMapEntryImpl.
	 */
	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SNODE_REF_MAP_ENTRY;
	}

} //SNodeRefMapEntryImpl
