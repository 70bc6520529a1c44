/*
 * Package-level context definition: a package URI, the class names it covers, a subclass flag,
 * extended context types and a type name prefix.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.common.util.EList;

public interface EPackageContextDefinition extends ContextEntity {
    String getEPkgUri();
    void setEPkgUri(String value);

    EList getClassNameList();

    boolean isSubClassesIncluded();
    void setSubClassesIncluded(boolean value);

    EList getExtendsContextTypesList();

    String getTypeNamePrefix();
    void setTypeNamePrefix(String value);

}
