/*
 * An EcoreUtil copier that turns off notification delivery on each copy it creates; copy itself
 * only delegates to the base class.
 */
package com.ibm.datatools.dwe.emf.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class EObjectCopier extends EcoreUtil.Copier {

  public EObject copy(EObject eObject) {
    EObject copyEObject = null;
    copyEObject = super.copy(eObject);
    return copyEObject;
  }
  
  protected EObject createCopy(EObject eObject) {
      EObject eObjCopy = super.createCopy(eObject);
      eObjCopy.eSetDeliver(false);
      return eObjCopy;
  }
}
