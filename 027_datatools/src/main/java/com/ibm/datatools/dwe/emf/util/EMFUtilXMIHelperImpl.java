/*
 * An XMI helper that creates loaded objects with notification delivery switched off. The
 * classifier variant also calls afterLoad on SInitializable objects as soon as they are created,
 * while the XMI-name variant does neither the null check nor the afterLoad call.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.commontypes.SInitializable;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;

public class EMFUtilXMIHelperImpl extends XMIHelperImpl {

  public EMFUtilXMIHelperImpl() {
    super();
  }

  public EMFUtilXMIHelperImpl(XMLResource resource) {
    super(resource);
  }

  public EObject createObject(EFactory eFactory, EClassifier type) {
    EObject eObj = super.createObject(eFactory, type);
    if (eObj != null) {
      // eSetDeliver(false) stops the new object from sending notifications to its adapters.
      eObj.eSetDeliver(false);
    }
       
    if (eObj instanceof SInitializable) {
      SInitializable sinit = (SInitializable)eObj;
      sinit.afterLoad();
    }
    
    return eObj;    
  }

  public EObject createObject(EFactory eFactory, String classXMIName) {
    EObject eObj = super.createObject(eFactory, classXMIName);
    eObj.eSetDeliver(false);
    return eObj;
  }
  
  protected URI handleDanglingHREF(EObject object) {    
    return super.handleDanglingHREF(object);
  }
}
