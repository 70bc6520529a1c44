/*
 * Contract for the context of one structural feature. It holds the EMF feature name, the context
 * property name, and the type name and package. It also holds the default value literal,
 * multiplicity bounds, containment and transient flags, and the type label, image and description.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.ecore.EClassifier;

public interface EFeatureContext extends ContextEntity {
    String getEFeatureName();
    void setEFeatureName(String value);

    String getContextPropertyName();
    void setContextPropertyName(String value);

    boolean isEncrypted();
    void setEncrypted(boolean value);

    boolean isTreatTransient();
    void setTreatTransient(boolean value);

    String getEType();
    void setEType(String value);

    String getETypePkg();
    void setETypePkg(String value);

    String getDefaultValueLiteral();
    void setDefaultValueLiteral(String value);

    boolean isMultiple();
    void setMultiple(boolean value);

    boolean isContainment();
    void setContainment(boolean value);

    boolean isTransient();
    void setTransient(boolean value);

    /**
     * The bounds are plain ints with separate setters; nothing here ties lower to upper or to
     * isMultiple.
     */
    int getUpperBound();
    void setUpperBound(int value);

    int getLowerBound();
    void setLowerBound(int value);

    String getContextType();
    void setContextType(String value);

    String getTypeImage();
    void setTypeImage(String value);

    String getTypeLabel();
    void setTypeLabel(String value);

    String getTypeDescription();
    void setTypeDescription(String value);

    int getFeatureSequenceNumber();
    void setFeatureSequenceNumber(int value);

    /**
     * The classifier is the only value here without a setter.
     */
    EClassifier getClassifier();

}
