/*
 * Provides a pass-through implementation of IContextAdapter. Each pre-hook returns the object or
 * criteria collection it was given, each post-hook returns without doing anything, and both value
 * conversions hand back the value unchanged. A subclass can override only the hooks it needs and
 * inherit this identity behaviour for the rest.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

public class DefaultContextAdapter implements IContextAdapter {

  public EObject preTraverse(EClassToContextDefinition ctxDef, 
      EObject instanceBeingTraversed) {
    return instanceBeingTraversed;
  }
  
  public void postDeleteByCriteria(EClassToContextDefinition ctxDef,
      Collection matchCriteria) throws EMFUtilException {
    return;
  }

  public Collection preDeleteByCriteria(EClassToContextDefinition ctxDef,
      Collection matchCriteria) throws EMFUtilException {
    // Returns the same collection instance, not a copy, so the caller keeps working with its own
    // criteria.
    return matchCriteria;
  }

  public Collection preSelect(EClassToContextDefinition ctxDef,
      Collection matchCriteria) throws EMFUtilException {
    return matchCriteria;
  }

  public void postDelete(EClassToContextDefinition ctxDef, EObject instanceToDelete)
    throws EMFUtilException {
    return; 
  }

  public EObject postSelect(EClassToContextDefinition ctxDef, EObject instanceSelected)
    throws EMFUtilException {
    return instanceSelected;
  }

  public EObject preDelete(EClassToContextDefinition ctxDef, EObject instanceToDelete)
    throws EMFUtilException {
    return instanceToDelete;
  }

  public EObject preInsert(EClassToContextDefinition ctxDef, EObject instanceToInsert)
    throws EMFUtilException {
    return instanceToInsert;
  }

  public EObject preUpdate(EClassToContextDefinition ctxDef, EObject instanceToUpdate)
    throws EMFUtilException {
    return instanceToUpdate;
  }
  
  public void postInsert(EClassToContextDefinition ctxDef, EObject instanceToInsert)
    throws EMFUtilException {
    return;
  }

  public void postUpdate(EClassToContextDefinition ctxDef, EObject instanceToUpdate)
    throws EMFUtilException { 
    return;
  }

  public Object convertFeatureValueToContextPropertyValue(SerializationDefinition sd,
    EClassToContextDefinition ctxDef, String featureName, Object val) {
      // Feature values and context property values are treated as the same representation, so val
      // passes through unchanged in both directions.
      return val;
  }

  public Object convertContextPropertyValueToFeatureValue(SerializationDefinition sd,
      EClassToContextDefinition ctxDef, String featureName, Object val) {
      return val;
  }
}
