package com.ibm.datatools.dwe.emf.util;

import java.util.List;

import org.eclipse.emf.ecore.EEnumLiteral;

/**
 * Lets the literal list offered for a descriptor be chosen per descriptor rather than taken from
 * the whole enum.
 */
public interface IEnumeratorSelector {
	/**
	 * This API returns a list of enumerator literals for the passed in descriptor.
	 * @param desc The descriptor being passed in as a parameter.
	 * @return A list of EEnumLiteral instances for the descriptor being acted upon.
	 */
	List<EEnumLiteral> getELiterals(CtxEItemPropertyDescriptor desc);
}
