/*
 * A resource factory whose createResource returns an EMFUtilXMIResourceImpl, so every resource it
 * makes loads through EMFUtilXMIHelperImpl.
 */
package com.ibm.datatools.dwe.emf.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class EMFUtilXMIResourceFactoryImpl extends XMIResourceFactoryImpl {

  public EMFUtilXMIResourceFactoryImpl() {
    super();
  }

  public Resource createResource(URI uri) {
    return new EMFUtilXMIResourceImpl(uri);
  }
}
