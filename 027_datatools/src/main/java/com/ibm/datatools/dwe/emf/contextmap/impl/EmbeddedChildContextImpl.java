package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Embedded Child Context</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * </p>
 *
 * @generated
 */
public class EmbeddedChildContextImpl extends ChildContextImpl implements EmbeddedChildContext {
    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected EmbeddedChildContextImpl() {
        super();
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected EClass eStaticClass() {
        return ContextmapPackage.Literals.EMBEDDED_CHILD_CONTEXT;
    }

} // EmbeddedChildContextImpl
