package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.util.ContextMapUtil;
import com.ibm.datatools.dwe.emf.util.EMFUtil;
import com.ibm.datatools.dwe.emf.util.EclipseUtil;
import com.ibm.datatools.dwe.emf.util.ICtxObjectChangeListener;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '
 * <em><b>EClass To Context Definition</b></em>'. <!-- end-user-doc --> <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassToContextDefinitionImpl#getCtxItemProviderAdapterClass <em>Ctx Item Provider Adapter Class</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassToContextDefinitionImpl#getCtxObjectChangeListenerClass <em>Ctx Object Change Listener Class</em>}</li>
 * </ul>
 * </p>
 * 
 * @generated
 */
public class EClassToContextDefinitionImpl extends EClassifierContextDefinitionImpl
		implements EClassToContextDefinition {

	/**
	 * The default value of the '{@link #getCtxItemProviderAdapterClass() <em>Ctx Item Provider Adapter Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getCtxItemProviderAdapterClass()
	 * @generated
	 * @ordered
	 */
	protected static final String CTX_ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT = "com.ibm.datatools.dwe.emf.util.CtxEItemProviderAdapter";

	/**
	 * The cached value of the '{@link #getCtxItemProviderAdapterClass() <em>Ctx Item Provider Adapter Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getCtxItemProviderAdapterClass()
	 * @generated
	 * @ordered
	 */
	protected String ctxItemProviderAdapterClass = CTX_ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT;

	/**
	 * The default value of the '{@link #getCtxObjectChangeListenerClass() <em>Ctx Object Change Listener Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getCtxObjectChangeListenerClass()
	 * @generated
	 * @ordered
	 */
	protected static final String CTX_OBJECT_CHANGE_LISTENER_CLASS_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCtxObjectChangeListenerClass() <em>Ctx Object Change Listener Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getCtxObjectChangeListenerClass()
	 * @generated
	 * @ordered
	 */
	protected String ctxObjectChangeListenerClass = CTX_OBJECT_CHANGE_LISTENER_CLASS_EDEFAULT;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected EClassToContextDefinitionImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.ECLASS_TO_CONTEXT_DEFINITION;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getCtxItemProviderAdapterClass() {
		return ctxItemProviderAdapterClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setCtxItemProviderAdapterClass(String newCtxItemProviderAdapterClass) {
		String oldCtxItemProviderAdapterClass = ctxItemProviderAdapterClass;
		ctxItemProviderAdapterClass = newCtxItemProviderAdapterClass;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 30, oldCtxItemProviderAdapterClass, ctxItemProviderAdapterClass));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getCtxObjectChangeListenerClass() {
		return ctxObjectChangeListenerClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setCtxObjectChangeListenerClass(String newCtxObjectChangeListenerClass) {
		String oldCtxObjectChangeListenerClass = ctxObjectChangeListenerClass;
		ctxObjectChangeListenerClass = newCtxObjectChangeListenerClass;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 31, oldCtxObjectChangeListenerClass, ctxObjectChangeListenerClass));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_ITEM_PROVIDER_ADAPTER_CLASS:
				return getCtxItemProviderAdapterClass();
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_OBJECT_CHANGE_LISTENER_CLASS:
				return getCtxObjectChangeListenerClass();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_ITEM_PROVIDER_ADAPTER_CLASS:
				setCtxItemProviderAdapterClass((String)newValue);
				return;
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_OBJECT_CHANGE_LISTENER_CLASS:
				setCtxObjectChangeListenerClass((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_ITEM_PROVIDER_ADAPTER_CLASS:
				setCtxItemProviderAdapterClass(CTX_ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT);
				return;
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_OBJECT_CHANGE_LISTENER_CLASS:
				setCtxObjectChangeListenerClass(CTX_OBJECT_CHANGE_LISTENER_CLASS_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_ITEM_PROVIDER_ADAPTER_CLASS:
				return CTX_ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT == null ? ctxItemProviderAdapterClass != null : !CTX_ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT.equals(ctxItemProviderAdapterClass);
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION__CTX_OBJECT_CHANGE_LISTENER_CLASS:
				return CTX_OBJECT_CHANGE_LISTENER_CLASS_EDEFAULT == null ? ctxObjectChangeListenerClass != null : !CTX_OBJECT_CHANGE_LISTENER_CLASS_EDEFAULT.equals(ctxObjectChangeListenerClass);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (ctxItemProviderAdapterClass: ");
		result.append(ctxItemProviderAdapterClass);
		result.append(", ctxObjectChangeListenerClass: ");
		result.append(ctxObjectChangeListenerClass);
		result.append(')');
		return result.toString();
	}

	/*
	 * The corresponding EMF EClass object per dynamic object
	 */
	protected EClass generatedEClass = null;

	public EClass getGeneratedEClass() {
		
		if(generatedEClass == null){
			EClass baseClass = (EClass) getOriginalEClass();
			SerializationDefinition sd = getContainingDefinition() ;

			sd.getPackageRegistry();
			// prepare the feature lists for further use
			List extendsTypeList = new Vector();
			
			// copy the list as it can be changed during the iteration
			extendsTypeList.addAll(getExtendsList());
			
			// merge the contexts of the extended types into this one
			for (Iterator extTypesIter = extendsTypeList.iterator(); extTypesIter.hasNext();) {
				String currExtType = (String) extTypesIter.next();
				EClassToContextDefinition extCtxDef = ContextMapUtil.getContextDefinitionByType(sd, currExtType);
				
				if (extCtxDef != null) {
					extCtxDef.getGeneratedEClass();
					ContextMapUtil.mergeContexts(sd, extCtxDef, this);
					
				}
			}
			// populate the features for the dynamic EClass
			List dynList = getDynamicFeatureList();
			generatedEClass = EMFUtil.generateDynamicEClass(sd.getId(), getTypeName(), baseClass);
			for (Iterator dynFeaturesIter = dynList.iterator(); dynFeaturesIter.hasNext();) {
				EFeatureContext currDynFeat = (EFeatureContext) dynFeaturesIter.next();
				EMFUtil.genFeatureForEMFClass(generatedEClass,
						currDynFeat.getEFeatureName(), currDynFeat.getEType(),
						currDynFeat.getETypePkg(), currDynFeat
								.getDefaultValueLiteral(), currDynFeat
								.isMultiple(), currDynFeat.isContainment(),
						currDynFeat.isTransient(), currDynFeat.getUpperBound(),
						currDynFeat.getLowerBound());
			}
			EMFUtil.commitGeneratedDynamicEClass(generatedEClass);
			getFeatureContextList().addAll(dynList);
			originalEClass = baseClass; // keep the reference of the base class
			if(baseClass == null){
				originalEClass = generatedEClass;
				setEPkgUri(sd.getId());
				setEClassName(getTypeName());
			}
		}

		 
		return generatedEClass;
	}

	public void setGeneratedEClass(EClass dynClass) {
		generatedEClass = dynClass;
	}

        
        protected ICtxObjectChangeListener ctxObjectChangeListener = null;
	public ICtxObjectChangeListener getChangeListener(){
		
		if(ctxObjectChangeListener == null){
			String listenerClassName = getCtxObjectChangeListenerClass();
			if(listenerClassName != null){
				SerializationDefinition sd = getContainingDefinition();
				ClassLoader classLoader = sd.getResourceClassLoader();
				ctxObjectChangeListener = (ICtxObjectChangeListener) EclipseUtil
						.instantiateObject(classLoader, listenerClassName);
			}
		}
		return ctxObjectChangeListener;
		
	}
} //EClassToContextDefinitionImpl
