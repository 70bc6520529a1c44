package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;

/**
 * 
 * An adapter instance is written in order to provide additional processing logic for a given EClass.
 * For instance, there might be logic required in order to convert an instance of a concrete EObject type
 * into another EObject. In this case, the logic for doing the conversion can be written using an 
 * adapter ... this logic can be executed during the pre-traverse stage so that the anticipated concrete
 * EObject is available to the rest of the traverser engine.
 *
 */
public class Generated2OriginalContextAdapter extends DefaultContextAdapter {

	/**
	 * The conversion happens only when the class differs, so an instance already of the generated
	 * class is returned as it is.
	 */
	protected EObject convertToGenerated(EClassToContextDefinition ctxDef, EObject instance) {
		EObject convertedInstance = instance;
		
		if (instance.eClass() != ctxDef.getGeneratedEClass()) {
			// The flags passed to castCreateEObject are the same in both directions, so the two
			// conversions mirror each other.
			convertedInstance = EMFUtil.castCreateEObject(instance, ctxDef.getGeneratedEClass(), true, true, true);
		}
		
		return convertedInstance;
	}
	protected EObject convertToOriginal(EClassToContextDefinition ctxDef, EObject instance) {
		EObject convertedInstance = instance;
		
		if (instance.eClass() != ctxDef.getOriginalEClass()) {
			convertedInstance = EMFUtil.castCreateEObject(instance, (EClass) ctxDef.getOriginalEClass(), true, true, true);
		}
		
		return convertedInstance;
	}
	
	/** preTraverse() step is particularly intended for use in traversal processors (ie. EObjectTraverser)
	 * and generally used as a general purpose logic hook for purposes of performing operations on the
	 * EObject hierarchy. (see {@link EObjectTraverser})
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */
	@Override
	public EObject preTraverse(EClassToContextDefinition ctxDef, EObject instanceBeingTraversed) {
		// The default adapter's processing runs first, and the conversion is applied to whatever
		// it returns.
		instanceBeingTraversed = super.preTraverse(ctxDef, instanceBeingTraversed);
		
		return convertToGenerated(ctxDef, instanceBeingTraversed);
	}
	/** preInsert() step provides an opporunity to hook in some logic that would occur before the 
	 * row insertion. (see {@link EMFPersistenceService}
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */	
	@Override
	public EObject preInsert(EClassToContextDefinition ctxDef, EObject instanceToInsert) throws EMFUtilException {
		instanceToInsert = super.preInsert(ctxDef, instanceToInsert);
		
		// Instances are converted to the generated class before they are written, the reverse of
		// what postSelect does.
		return convertToGenerated(ctxDef, instanceToInsert);
	}
	
	/** preUpdate() step provides an opporunity to hook in some logic that would occur before the 
	 * row update. Note that classes that do not use the update feature context will never
	 * actually attempt an update, unless of course they provide custom data access operations
	 * that specifically do an update. (see {@link EMFPersistenceService}
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */		
	@Override
	public EObject preUpdate(EClassToContextDefinition ctxDef, EObject instanceToUpdate) throws EMFUtilException {
		instanceToUpdate = super.preUpdate(ctxDef, instanceToUpdate);
		return convertToGenerated(ctxDef, instanceToUpdate);
	}
	/**
	 * The postSelect step provides the opportunity to do post processing immediately following
	 * a populate. This is particularly useful for deferred population, because the raw {@link EObject}
	 * is dereferenced from its associated entry on the {@link MemberContextList},
	 * and any logic here will not be stored on the {@link MemberContextList}. 
	 */	
	@Override
	public EObject postSelect(EClassToContextDefinition ctxDef, EObject instanceSelected) throws EMFUtilException {
		instanceSelected = super.postSelect(ctxDef, instanceSelected);
		// Selected rows come back as generated instances and are converted back to the original
		// class for callers.
		return convertToOriginal(ctxDef, instanceSelected);
	}
	
	/**
	 * This method is used to convert incoming {@link EObject} feature values to the appropriate values for
	 * the given {@link EClassToContextDefinition}, {@link SerializationDefinition} documents, etc.
	 * @param sd - the current {@link SerializationDefinition}
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 * @param featureName - Name of the {@link EStructuralFeature} that is being processed.
	 * @return The value that is passed in the val parameter, but correctly translated for the given
	 * context document instance. 
	 */
	@Override
	public Object convertContextPropertyValueToFeatureValue(SerializationDefinition sd, EClassToContextDefinition ctxDef,
			String featureName, Object val) {
		// Convert the value using the logic in the Default adapter
		Object convertedVal = super.convertContextPropertyValueToFeatureValue(sd, ctxDef, featureName, val);
		
		// Here we can override some features for specific behavior... first we get the data type, so we can be sure
		// that the current feature matches a certain expectation
		EClassifierContextDefinition dtCtx = ContextMapUtil.getDataTypeDefinition(sd, ctxDef, featureName);
		// A value without a data type definition, or a null value, is returned as the default
		// adapter converted it.
		if ((dtCtx != null) && (convertedVal != null)) {
			EClassifier ec = dtCtx.getOriginalEClass();
			if (ec instanceof EEnum) {
				String currVal = convertedVal.toString();
				// The enum's XML value is looked up among the parameters, and the parameter's name
				// becomes the feature value; unmatched values pass through unchanged.
				Parameter param = ContextMapUtil.getParameterByValue(dtCtx, "enumLiteral", currVal);
				if (param != null) {
					// Here we provide customized handling so that the XML enum rep can be converted back into
					// the typesafe enum of the given concrete type.
					convertedVal = param.getName();
				}
			}
		}
		
		// This direction converts through the default adapter's property-to-feature method.
		return convertedVal;
	}
	
	@Override
	public Object convertFeatureValueToContextPropertyValue(SerializationDefinition sd, EClassToContextDefinition ctxDef,
			String featureName, Object val) {
		
		// Convert the value using the logic in the Default Adapter first, so that we don't miss
		// handling of special cases that it was developed to handle.
		Object convertedVal = super.convertFeatureValueToContextPropertyValue(sd, ctxDef, featureName, val);
		
		// Here we can override some features for specific behavior
		if (convertedVal instanceof Enumerator) {
			// An enumerator is reduced to its name first, so without an enumLiteral parameter the
			// name itself is written out.
			String currName = ((Enumerator) convertedVal).getName();
			convertedVal = currName;
			// Test if there is a parameter defined in the context definition. The name of the parameter may relate to specific
			// behavior that we require to hook in here. Currently we apply customized handling of ENum based XMI values into
			// their XML representation
			EClassifierContextDefinition dtCtx = ContextMapUtil.getDataTypeDefinition(sd, ctxDef, featureName);
			if (dtCtx != null) {
				Parameter param = ContextMapUtil.getParameter(dtCtx, "enumLiteral", currName);
				if (param != null) {
					// The matching parameter's value replaces the literal name; this is the
					// opposite mapping to the one in convertContextPropertyValueToFeatureValue.
					convertedVal = param.getValue_2();
				}
			}
		} else if (convertedVal instanceof EObject) {
			// Ensures that EObject values are converted to a string
			return convertedVal.toString();
		}
		
		return convertedVal;
	}	
	
	
}
