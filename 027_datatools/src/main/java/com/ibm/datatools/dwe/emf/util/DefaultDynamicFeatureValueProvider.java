/*
 * Supplies a dynamic feature value by reading the feature named in featCtx straight from the given
 * object through EMFUtil.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;

import org.eclipse.emf.ecore.EObject;

public class DefaultDynamicFeatureValueProvider implements
    IDynamicFeatureValueProvider {

  
  public Object getDynamicFeatureValue(
      EClassifierContextDefinition ctxDef,
      EFeatureContext featCtx,
      EObject eObjRef) {
    
    // If any argument is null the result is null; ctxDef is only checked here, and the lookup
    // itself uses featCtx and eObjRef.
    if ((eObjRef != null) && 
        (ctxDef != null) &&
        (featCtx != null)) {
      
      Object val =  EMFUtil.getEFeatureValue(eObjRef, featCtx.getEFeatureName());
      return val;      
    }
    
    return null;
  }

}
