/*
 * EMF object that exposes a single map of context definitions.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

public interface ContextRegistry extends EObject {
    EMap getDefinitionMap();

}
