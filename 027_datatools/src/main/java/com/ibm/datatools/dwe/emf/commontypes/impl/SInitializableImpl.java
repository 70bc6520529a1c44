/*
 * Base EMF object for the common types, offering no-op init and afterLoad hooks that subclasses
 * can override to run setup after creation or loading.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SInitializable;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class SInitializableImpl extends EObjectImpl implements SInitializable {
	protected SInitializableImpl() {
		super();
	}

	/**
	 * Reports the SINITIALIZABLE class to EMF reflection; SNodeImpl and SGraphNodeImpl override
	 * this with their own literals.
	 */
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SINITIALIZABLE;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SInitializable#init()
	 */
	public void init() {
		// empty method for extending classes

	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SInitializable#afterLoad()
	 */
	public void afterLoad() {

	}

}
