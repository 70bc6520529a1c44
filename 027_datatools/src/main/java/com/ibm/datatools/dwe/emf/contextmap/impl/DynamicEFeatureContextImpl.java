/*
 * Defines a feature-context variant that adds no fields or behavior to EFeatureContextImpl. It
 * differs only in the metaclass eStaticClass reports, so reflective access sees the
 * DYNAMIC_EFEATURE_CONTEXT type.
 */
package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '
 * <em><b>Dynamic EFeature Context</b></em>'.
 * 
 */
public class DynamicEFeatureContextImpl extends EFeatureContextImpl implements DynamicEFeatureContext {

	protected DynamicEFeatureContextImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.DYNAMIC_EFEATURE_CONTEXT;
	}

} //DynamicEFeatureContextImpl
