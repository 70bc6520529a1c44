/*
 * Creates instances of the context-map model classes, either directly through the typed create
 * methods or by metaclass through create, which switches on the classifier ID and calls the
 * matching typed method. init is the way to obtain a factory. It prefers one already registered in
 * the global EMF package registry under the package namespace URI and builds a new one otherwise.
 * Each typed creator only calls its implementation class's constructor, so new objects start with
 * the defaults those classes declare.
 */
package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch;
import com.ibm.datatools.dwe.emf.contextmap.ContextEntity;
import com.ibm.datatools.dwe.emf.contextmap.ContextRegistry;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapFactory;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EDataTypeToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext;
import com.ibm.datatools.dwe.emf.contextmap.FetchCriteria;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SortCriteria;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * 
 */
public class ContextmapFactoryImpl extends EFactoryImpl implements ContextmapFactory {

	/**
	 * Creates the default factory implementation.
	 */
	public static ContextmapFactory init() {
		// A factory already registered under this namespace URI is returned as is. If none is
		// registered, or the lookup throws, a new factory is built instead, and any exception is
		// logged through EcorePlugin rather than passed to the caller.
		try {
			ContextmapFactory theContextmapFactory = (ContextmapFactory) EPackage.Registry.INSTANCE.getEFactory("com.ibm.datatools.dwe.emf.nsuri"); //$NON-NLS-1$
			if (theContextmapFactory != null) {
				return theContextmapFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new ContextmapFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 */
	public ContextmapFactoryImpl() {
		super();
	}

	public EObject create(EClass eClass) {
		// Dispatch uses only the classifier ID. An ID with no case throws IllegalArgumentException
		// naming the class, for example "The class 'Foo' is not a valid classifier".
		switch (eClass.getClassifierID()) {
			case ContextmapPackage.SERIALIZATION_DEFINITION: return createSerializationDefinition();
			case ContextmapPackage.CONTEXT_ENTITY: return createContextEntity();
			case ContextmapPackage.PARAMETER: return createParameter();
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION: return createEClassToContextDefinition();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION: return createEClassifierContextDefinition();
			case ContextmapPackage.CHILD_CONTEXT: return createChildContext();
			case ContextmapPackage.EFEATURE_CONTEXT: return createEFeatureContext();
			case ContextmapPackage.CHILD_FEATURE_MATCH: return createChildFeatureMatch();
			// The map-entry creators are declared to return Map.Entry, so their results are cast
			// to EObject to fit this method's return type.
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY: return (EObject) createFeatureContextMapEntry();
			case ContextmapPackage.DYNAMIC_EFEATURE_CONTEXT: return createDynamicEFeatureContext();
			case ContextmapPackage.ID_FEATURE_CONTEXT: return createIDFeatureContext();
			case ContextmapPackage.EMBEDDED_CHILD_CONTEXT: return createEmbeddedChildContext();
			case ContextmapPackage.CONTEXT_DEFINITION_MAP_ENTRY: return (EObject) createContextDefinitionMapEntry();
			case ContextmapPackage.PARAMETER_MAP_ENTRY: return (EObject) createParameterMapEntry();
			case ContextmapPackage.EDATA_TYPE_TO_CONTEXT_DEFINITION: return createEDataTypeToContextDefinition();
			case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION: return createEPackageContextDefinition();
			case ContextmapPackage.FETCH_CRITERIA: return createFetchCriteria();
			case ContextmapPackage.CONTEXT_REGISTRY: return createContextRegistry();
			case ContextmapPackage.SERIALIZATION_DEFINITION_MAP_ENTRY: return (EObject) createSerializationDefinitionMapEntry();
			case ContextmapPackage.SORT_CRITERIA: return createSortCriteria();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public SerializationDefinition createSerializationDefinition() {
		// Each creator below calls the implementation's protected constructor, which the factory
		// can reach because it shares that package, and returns the object through its interface
		// type.
		SerializationDefinitionImpl serializationDefinition = new SerializationDefinitionImpl();
		return serializationDefinition;
	}

	public ContextEntity createContextEntity() {
		// The returned entity has no parameter list yet. Its flags hold their declared defaults
		// until a setter runs.
		ContextEntityImpl contextEntity = new ContextEntityImpl();
		return contextEntity;
	}

	public EClassToContextDefinition createEClassToContextDefinition() {
		EClassToContextDefinitionImpl eClassToContextDefinition = new EClassToContextDefinitionImpl();
		return eClassToContextDefinition;
	}

	public EClassifierContextDefinition createEClassifierContextDefinition() {
		EClassifierContextDefinitionImpl eClassifierContextDefinition = new EClassifierContextDefinitionImpl();
		return eClassifierContextDefinition;
	}

	public EFeatureContext createEFeatureContext() {
		EFeatureContextImpl eFeatureContext = new EFeatureContextImpl();
		return eFeatureContext;
	}

	public Map.Entry createFeatureContextMapEntry() {
		FeatureContextMapEntryImpl featureContextMapEntry = new FeatureContextMapEntryImpl();
		return featureContextMapEntry;
	}

	public DynamicEFeatureContext createDynamicEFeatureContext() {
		// The result inherits every EFeatureContextImpl feature but reports its own metaclass from
		// eStaticClass.
		DynamicEFeatureContextImpl dynamicEFeatureContext = new DynamicEFeatureContextImpl();
		return dynamicEFeatureContext;
	}

	public ChildContext createChildContext() {
		ChildContextImpl childContext = new ChildContextImpl();
		return childContext;
	}

	public ChildFeatureMatch createChildFeatureMatch() {
		ChildFeatureMatchImpl childFeatureMatch = new ChildFeatureMatchImpl();
		return childFeatureMatch;
	}

	public Parameter createParameter() {
		ParameterImpl parameter = new ParameterImpl();
		return parameter;
	}

	public IDFeatureContext createIDFeatureContext() {
		IDFeatureContextImpl idFeatureContext = new IDFeatureContextImpl();
		return idFeatureContext;
	}

	public EmbeddedChildContext createEmbeddedChildContext() {
		EmbeddedChildContextImpl embeddedChildContext = new EmbeddedChildContextImpl();
		return embeddedChildContext;
	}

	public Map.Entry createContextDefinitionMapEntry() {
		ContextDefinitionMapEntryImpl contextDefinitionMapEntry = new ContextDefinitionMapEntryImpl();
		return contextDefinitionMapEntry;
	}

	public Map.Entry createParameterMapEntry() {
		ParameterMapEntryImpl parameterMapEntry = new ParameterMapEntryImpl();
		return parameterMapEntry;
	}

	public EDataTypeToContextDefinition createEDataTypeToContextDefinition() {
		EDataTypeToContextDefinitionImpl eDataTypeToContextDefinition = new EDataTypeToContextDefinitionImpl();
		return eDataTypeToContextDefinition;
	}

	public EPackageContextDefinition createEPackageContextDefinition() {
		EPackageContextDefinitionImpl ePackageContextDefinition = new EPackageContextDefinitionImpl();
		return ePackageContextDefinition;
	}

	public FetchCriteria createFetchCriteria() {
		FetchCriteriaImpl fetchCriteria = new FetchCriteriaImpl();
		return fetchCriteria;
	}

	public ContextRegistry createContextRegistry() {
		// The new registry does not build its definition map until that map is first accessed.
		ContextRegistryImpl contextRegistry = new ContextRegistryImpl();
		return contextRegistry;
	}

	public Map.Entry createSerializationDefinitionMapEntry() {
		// Objects of this type are the entries a ContextRegistry's definition map stores.
		SerializationDefinitionMapEntryImpl serializationDefinitionMapEntry = new SerializationDefinitionMapEntryImpl();
		return serializationDefinitionMapEntry;
	}

	public SortCriteria createSortCriteria() {
		SortCriteriaImpl sortCriteria = new SortCriteriaImpl();
		return sortCriteria;
	}

	public ContextmapPackage getContextmapPackage() {
		// This reads the package this factory instance is attached to and casts it to
		// ContextmapPackage. getPackage below returns the static singleton instead.
		return (ContextmapPackage) getEPackage();
	}

	public static ContextmapPackage getPackage() {
		// This is static, so callers can reach the package singleton without any factory instance.
		return ContextmapPackage.eINSTANCE;
	}

} //ContextmapFactoryImpl
