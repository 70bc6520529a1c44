package com.ibm.datatools.dwe.emf.commontypes;

import com.ibm.datatools.dwe.emf.commontypes.impl.CommontypesFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory for the commontypes model: creates each model class by its interface.
 */
public interface CommontypesFactory extends EFactory {
    /**
     * The shared factory, taken from the package registry when one is registered there.
     */
    CommontypesFactory eINSTANCE = CommontypesFactoryImpl.init();

    /**
     * Each create method returns a new instance of its model class.
     */
    SNode createSNode();
    SEdge createSEdge();
    STreeNode createSTreeNode();
    STree createSTree();
    SGraphNode createSGraphNode();
    SGraph createSGraph();
    SObject createSObject();
    SProperty createSProperty();
    SParameter createSParameter();
    SPropertyGroup createSPropertyGroup();
    /**
     * The package whose classes this factory creates.
     */
    CommontypesPackage getCommontypesPackage();

} // CommontypesFactory
