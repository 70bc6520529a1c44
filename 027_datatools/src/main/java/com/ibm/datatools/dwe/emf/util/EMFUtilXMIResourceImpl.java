/*
 * An XMI resource that supplies EMFUtilXMIHelperImpl as its XML helper, so objects it loads are
 * created with notification delivery turned off.
 */
package com.ibm.datatools.dwe.emf.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class EMFUtilXMIResourceImpl extends XMIResourceImpl {

  public EMFUtilXMIResourceImpl() {
    super();
  }

  public EMFUtilXMIResourceImpl(URI uri) {
    super(uri);
  }
  
  protected XMLHelper createXMLHelper() {
    return new EMFUtilXMIHelperImpl(this);
  }
}
