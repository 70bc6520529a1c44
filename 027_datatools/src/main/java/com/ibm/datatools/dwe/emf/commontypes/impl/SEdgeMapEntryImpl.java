package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>SEdge Map Entry</b></em>': a String key mapped to an owned SEdge.
 */
public class SEdgeMapEntryImpl extends ContainedValueMapEntryImpl {

	protected SEdgeMapEntryImpl() {
		super();
	}

	/**
	 * Binds this entry to the SEDGE_MAP_ENTRY class. All behaviour comes from
	 * ContainedValueMapEntryImpl.
	 */
	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SEDGE_MAP_ENTRY;
	}

} //SEdgeMapEntryImpl
