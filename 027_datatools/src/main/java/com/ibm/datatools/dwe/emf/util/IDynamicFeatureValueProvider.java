/*
 * Declares one callback that returns a feature value for an object, given its classifier context
 * and its feature context.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;

import org.eclipse.emf.ecore.EObject;

public interface IDynamicFeatureValueProvider {
	
	/**
	 * The result is typed as plain Object, so callers must cast it to the type they expect.
	 */
	public Object getDynamicFeatureValue(EClassifierContextDefinition classifierCtx, EFeatureContext featureCtx,
			EObject currClassifier);
}
