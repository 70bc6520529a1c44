package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SNode;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;

/**
 * An implementation of the model object '<em><b>SNodes Map Entry</b></em>': a String key mapped to
 * a list of owned SNodes.
 */
public class SNodesMapEntryImpl extends ListValueMapEntryImpl {

	protected SNodesMapEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SNODES_MAP_ENTRY;
	}

	/**
	 * Containment list. Adding a node moves it out of its former container, and removing the entry
	 * takes its nodes with it.
	 */
	@Override
	protected EList createValueList() {
		return new EObjectContainmentEList(SNode.class, this, VALUE);
	}

} //SNodesMapEntryImpl
