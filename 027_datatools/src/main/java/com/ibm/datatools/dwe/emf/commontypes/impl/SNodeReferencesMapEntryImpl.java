package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SNode;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * An implementation of the model object '<em><b>SNode References Map Entry</b></em>': a String key
 * mapped to a list of SNodes held elsewhere.
 */
public class SNodeReferencesMapEntryImpl extends ListValueMapEntryImpl {

	protected SNodeReferencesMapEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SNODE_REFERENCES_MAP_ENTRY;
	}

	@Override
	protected EList createValueList() {
		return new EObjectResolvingEList(SNode.class, this, VALUE);
	}

} //SNodeReferencesMapEntryImpl
