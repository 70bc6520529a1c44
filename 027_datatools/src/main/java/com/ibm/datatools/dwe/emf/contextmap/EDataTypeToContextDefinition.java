/*
 * Classifier context definition for data types; it adds no members of its own.
 */
package com.ibm.datatools.dwe.emf.contextmap;

public interface EDataTypeToContextDefinition extends EClassifierContextDefinition {
}
