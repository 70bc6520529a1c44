/*
 * Converts EMF objects, JavaBeans and maps into generic SObject property lists and writes edited
 * values back, and saves and loads STree and SGraph models as XMI. For EObjects, addProperties
 * looks up or builds a context definition for the EClass. It then emits one SProperty per regular
 * feature and one SPropertyGroup per child or embedded feature. The set...FromSProperty methods
 * read those same names and group types back to update the EObject. The bean path uses
 * Introspector descriptors: getter results are read into SObjects, and loadObject sends string
 * values through setters. All XMI persistence shares the static rSet unless a caller asks for a
 * throwaway resource set.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.common.services.util.OSGiUtil;
import com.ibm.datatools.dwe.emf.commontypes.CommontypesFactory;
import com.ibm.datatools.dwe.emf.commontypes.SGraph;
import com.ibm.datatools.dwe.emf.commontypes.SObject;
import com.ibm.datatools.dwe.emf.commontypes.SParameter;
import com.ibm.datatools.dwe.emf.commontypes.SProperty;
import com.ibm.datatools.dwe.emf.commontypes.SPropertyGroup;
import com.ibm.datatools.dwe.emf.commontypes.STree;
import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapFactory;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.node.ContentProvider;

import java.beans.BeanInfo;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.eclipse.emf.common.util.AbstractEnumerator;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class CommonTypesUtil {

	/**
	 * Shared XMI resource set used for loading and saving.
	 */
	protected static ResourceSet rSet = EMFUtil.makeXMIResourceSet();

	/**
	 * Starts from a file URI built from the absolute name and replaces it with a platform resource
	 * URI when insideWorkspace is true, so location must be workspace-relative in that case.
	 */
	protected static URI createURI(String location, boolean insideWorkspace) {
		URI uri = EMFUtil.createURIFromAbsoluteFileName(location);
		if (insideWorkspace)
			uri = URI.createPlatformResourceURI(location);
		return uri;
	}

	/**
	 * Save the given STree.
	 * 
	 * Used when serialization output is state held in this STree.
	 * 
	 * @param toLocation
	 * @param insideWorkspace
	 * @param tree
	 * @param unloadAfterSave
	 */
	public static void saveSTree(String toLocation, boolean insideWorkspace,
		STree tree, boolean unloadAfterSave) {
		// The tree is saved through the shared rSet. Unloading afterwards, keyed by the same URI
		// string, keeps the resource from staying cached in rSet.
		URI uri = createURI(toLocation, insideWorkspace);
		EMFUtil.saveEObjectToXMIFile(rSet, uri, tree, null);
		if (unloadAfterSave)
			EMFUtil.unloadEObjectFromXMIFile(rSet, uri.toString());
	}

	/**
	 * Load an STree object stored as an XMI file.
	 * 
	 * @param fromLocation
	 * @param insideWorkspace
	 * @param doNotRetainInMemoryAfterLoad
	 * @return
	 */
	public static STree loadSTree(String fromLocation, boolean insideWorkspace,
		boolean doNotRetainInMemoryAfterLoad) {
		// When doNotRetainInMemoryAfterLoad is true, a new resource set is created just for this
		// load, so the loaded resource never enters the shared rSet.
		URI uri = createURI(fromLocation, insideWorkspace);
		ResourceSet rSetTemp = rSet;
		if (doNotRetainInMemoryAfterLoad)
			rSetTemp = EMFUtil.makeXMIResourceSet();
		STree tree = (STree) EMFUtil.loadEObjectFromXMIFile(rSetTemp, uri, null);
		if (doNotRetainInMemoryAfterLoad)
			rSetTemp = null;
		return tree;
	}

	/**
	 * The graph is initialised with init() before it is handed out, so callers receive it ready to
	 * fill.
	 */
	public static SGraph createSGraph() {
		SGraph graph = CommontypesFactory.eINSTANCE.createSGraph();
		graph.init();
		return graph;
	}

	/**
	 * Save the given SGraph.
	 * 
	 * Used when serialization output is state held in this SGraph.
	 * 
	 * @param toLocation
	 * @param insideWorkspace
	 * @param graph
	 * @param unloadAfterSave
	 */
	public static void saveSGraph(String toLocation, boolean insideWorkspace,
		SGraph graph, boolean unloadAfterSave) {
		URI uri = createURI(toLocation, insideWorkspace);
		EMFUtil.saveEObjectToXMIFile(rSet, uri, graph, null);
		if (unloadAfterSave)
			EMFUtil.unloadEObjectFromXMIFile(rSet, uri.toString());
	}

	/**
	 * Load an SGraph object stored as an XMI file.
	 * 
	 * @param fromLocation
	 * @param insideWorkspace
	 * @param doNotRetainInMemoryAfterLoad
	 * @return
	 */
	public static SGraph loadSGraph(String fromLocation,
		boolean insideWorkspace, boolean doNotRetainInMemoryAfterLoad) {
		// Like loadSTree, a private resource set is used when the result must not stay cached in
		// the shared rSet.
		URI uri = createURI(fromLocation, insideWorkspace);
		ResourceSet rSetTemp = rSet;
		if (doNotRetainInMemoryAfterLoad)
			rSetTemp = EMFUtil.makeXMIResourceSet();

		// These load options are passed by plain string keys to EMFUtil.loadEObjectFromXMIFile,
		// including UTF-8 as the encoding; loadSTree passes null options instead.
		Map options = new HashMap();
		options.put("SCHEMA_LOCATION", Boolean.TRUE);
		options.put("DISABLE_NOTIFY", Boolean.TRUE);
		options.put("RECORD_UNKNOWN_FEATURE", Boolean.TRUE);
		options.put("EXTENDED_META_DATA", Boolean.TRUE);
		options.put("ENCODING", "UTF-8");

		SGraph graph = (SGraph) EMFUtil.loadEObjectFromXMIFile(rSetTemp, uri,
			options);

		if (doNotRetainInMemoryAfterLoad)
			rSetTemp = null;
		return graph;
	}

	/**
	 * Shared serialization definition used by the one-argument createSObject. addProperties also
	 * registers and resolves every context definition it generates on the fly in this definition,
	 * even when a different sd was passed.
	 */
	protected static SerializationDefinition sObjsSD = ContextmapFactory.eINSTANCE
		.createSerializationDefinition();

	/**
	 * Create an SObject given an EObject.
	 * 
	 * @param eObj
	 * @return
	 */
	public static SObject createSObject(EObject eObj) {
		// Passes a null context definition so that addProperties looks it up by EClass in sObjsSD,
		// or generates it.
		return createSObject(sObjsSD, null, eObj);
	}

	/**
	 * Create an SObject possibly using a context definition that would be
	 * cached ahead of time. If a null ctxDef is passed, default context
	 * generation will be attempted.
	 * 
	 * @param sd
	 * @param ctxDef
	 * @param eObj
	 * @return
	 */
	public static SObject createSObject(SerializationDefinition sd,
		EClassToContextDefinition ctxDef, EObject eObj) {
		SObject sObj = createSObject();
		// no content provider and no property descriptor map are passed
		addProperties(sObj, sd, ctxDef, eObj, null, null);
		return sObj;
	}

	/**
	 * Group type strings written by createSPropertyForChildContext and compared again in
	 * setEPropertyFromSPropertyGroup; changing one side alone breaks the round trip.
	 */
	public static final String PROP_GROUP_TYPE_EMBEDDED = "embedded";
	public static final String PROP_GROUP_TYPE_REFERENCED = "referenced";
	public static final String PARAM_DYNAMIC_ENUMKEY = "dynamicEnum";
	public static final String EENUM_LITERALS_SELECTOR = "EENUM_LITERALS_SELECTOR";
	/**
	 * Feature read from each referenced object to build the refLabel parameter; a missing or null
	 * value contributes an empty label.
	 */
	public static final String LABEL_FEATURE_NAME = "name";

	/**
	 * Builds the property list in a fixed order: regular features from the feature lookup map
	 * first, then child contexts, then embedded containments. When childByRefFilter is true, only
	 * child contexts marked child-by-reference are kept. Child contexts become SPropertyGroups
	 * through createSPropertyForChildContext, and all others become plain SProperties through
	 * createSProperty.
	 */
	public static void addProperties(SObject toSObj,
		SerializationDefinition sd, EClassToContextDefinition ctxDef,
		EObject eObj, ContentProvider ctxMapContentProvider,
		EMap propDescriptorMap, boolean childByRefFilter) {
		EClass ec = eObj.eClass();

		if (ctxDef == null) {
			// A caller-supplied ctxDef skips this lookup entirely; otherwise the definition is
			// found by the object's EClass in sd.
			ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd, ec);

			if (ctxDef == null) {
				// the context definition doesn't exist, so let's create one and
				// process it fully
				// to build the full context definition
				ctxDef = ContextmapFactory.eINSTANCE
					.createEClassToContextDefinition();

				// The generated definition uses the EClass name as both its EClass name and type
				// name. It is added to sObjsSD before processing and resolving, so later lookups
				// by EClass can find it.
				String cName = ec.getName();
				ctxDef.setEClassName(cName);
				sObjsSD.getContextDefinitionList().add(ctxDef);
				ctxDef.setTypeName(cName);
				ContextMapUtil.processEClassContextDefinition(sObjsSD, ctxDef);
				ContextMapUtil.resolveEClassContextDefinition(sObjsSD, ctxDef);
			}
		}

		// The SObject's type is always the EClass name, whatever type name the context definition
		// carries.
		toSObj.setType(eObj.eClass().getName());

		// Only the values of the lookup map are collected; the order follows the EMap's entry
		// order.
		EMap regularFeats = ctxDef.getFeatLookup();
		List regularFeatList = new Vector();
		// "regularFeats" maps to the EFeatureContexts describing features
		// that get serialized regularly.
		Iterator featsIiter = regularFeats.iterator();
		while (featsIiter.hasNext()) {
			BasicEMap.Entry currEntry = (BasicEMap.Entry) featsIiter.next();
			String key = (String) currEntry.getKey();
			EFeatureContext currFeatContext = (EFeatureContext) currEntry
				.getValue();
			regularFeatList.add(currFeatContext);
		}

		List allFeats = new Vector();
		List childContextList = ctxDef.getChildContextList();
		List embeddedFeatList = ctxDef.getEmbeddedContainmentList();
		allFeats.addAll(regularFeatList);
		// With the filter on, a child context that is not by reference is dropped. For example, a
		// definition with two child contexts, one marked by reference, contributes only that one
		// group.
		if (childByRefFilter) {
			List childByReferenceList = new Vector();
			Iterator iterator = childContextList.iterator();
			while (iterator.hasNext()) {
				ChildContext featContext = (ChildContext) iterator.next();
				if (featContext.isChildByReference()) {
					childByReferenceList.add(featContext);
				}
			}
			allFeats.addAll(childByReferenceList);
		} else {
			allFeats.addAll(childContextList);
		}
		// Embedded containments are appended after the child contexts whatever the filter setting.
		allFeats.addAll(embeddedFeatList);

		Iterator featsIiter1 = allFeats.iterator();
		while (featsIiter1.hasNext()) {
			EFeatureContext currFeatContext = (EFeatureContext) featsIiter1
				.next();
			SProperty currProp = null;

			if (currFeatContext instanceof ChildContext) {
				currProp = createSPropertyForChildContext(sd, ctxDef, eObj,
					(ChildContext) currFeatContext, ctxMapContentProvider,
					propDescriptorMap);
			} else {
				currProp = createSProperty(sd, ctxDef, eObj, currFeatContext,
					propDescriptorMap);
			}
			toSObj.getPropertyList().add(currProp);
		}
	}

	/**
	 * Add properties from the EObject to the destination SObject container.
	 * 
	 * @param toSObj
	 * @param sd
	 * @param ctxDef
	 * @param eObj
	 */
	public static void addProperties(SObject toSObj,
		SerializationDefinition sd, EClassToContextDefinition ctxDef,
		EObject eObj, ContentProvider ctxMapContentProvider,
		EMap propDescriptorMap) {
		// The short overload always applies the child-by-reference filter.
		addProperties(toSObj, sd, ctxDef, eObj, ctxMapContentProvider,
			propDescriptorMap, true);
	}

	/**
	 * Construct a property group for an embedded or a child by reference
	 * feature(s).
	 */
	public static SPropertyGroup createSPropertyForChildContext(
		SerializationDefinition sd, EClassToContextDefinition ctxDef,
		EObject eObj, ChildContext featCtx,
		ContentProvider ctxMapContentProvider, EMap propDescriptorMap) {
		String featName = featCtx.getEFeatureName();
		// The feature value is read through the context map rather than directly from eObj, so it
		// is whatever ContextMapUtil resolves for featName under this definition.
		Object currPropValue = ContextMapUtil.getCtxEFeatureValue(sd, ctxDef,
			eObj, featName);
		SPropertyGroup currProp = null;

		// EmbeddedChildContext is tested first because it is checked as a ChildContext kind here;
		// the else branch handles the remaining child contexts as references.
		if (featCtx instanceof EmbeddedChildContext) {
			// embedded
			currProp = CommontypesFactory.eINSTANCE.createSPropertyGroup();
			currProp.setGroupType(PROP_GROUP_TYPE_EMBEDDED);
			if (currPropValue != null) {

				// The embedded object's definition is looked up by its own EClass; if none exists,
				// the nested addProperties call generates one. A null embedded value leaves the
				// group with no properties.
				EClassToContextDefinition embeddedCtxDef = ContextMapUtil
					.getContextDefinitionByEClass(sd,
						((EObject) currPropValue).eClass());

				// The recursion uses the filtering overload, so nested child contexts are also
				// limited to by-reference ones.
				addProperties(currProp, sd, embeddedCtxDef,
					((EObject) currPropValue), ctxMapContentProvider,
					propDescriptorMap);
			}
		} else {
			// child by reference
			currProp = CommontypesFactory.eINSTANCE.createSPropertyGroup();
			currProp.setGroupType(PROP_GROUP_TYPE_REFERENCED);
			if (currPropValue != null) {
				// A list reference is flattened into parallel comma-joined strings. For example,
				// two objects with IDs "a1" and "b2" named "x" and null give current value "a1,b2"
				// and refLabel "x,". An empty list gives "" for both.
				if (currPropValue instanceof EList) {
					StringBuffer idStrBuffer = new StringBuffer();
					StringBuffer labelStrBuffer = new StringBuffer();
					List referencedList = (List) currPropValue;
					Iterator iterator = referencedList.iterator();
					while (iterator.hasNext()) {
						EObject object = (EObject) iterator.next();
						String refObjectID = ContextMapUtil
							.findObjectIDByEObject(ctxMapContentProvider,
								object);
						// The ID comes from the content provider; whatever it returns, including
						// null, is appended as text.
						idStrBuffer.append(refObjectID);

						Object labelValue = EMFUtil.getEFeatureValue(object,
							LABEL_FEATURE_NAME);
						String refLabel = labelValue != null ? labelValue.toString() : "";
						labelStrBuffer.append(refLabel);
						if (iterator.hasNext()) {
							idStrBuffer.append(",");
							labelStrBuffer.append(",");
						}
					}

					String strRep = idStrBuffer.toString();
					currProp.setCurrentValue(strRep);
					String refLabel = labelStrBuffer.toString();
					setRefLabelForReferencedPropertyGroup(currProp, refLabel);
				} else if (currPropValue instanceof EObject) {
					String refObjectID = ContextMapUtil.findObjectIDByEObject(
						ctxMapContentProvider, (EObject) currPropValue);
					currProp.setCurrentValue(refObjectID);
					Object labelValue = EMFUtil.getEFeatureValue(
						(EObject) currPropValue, LABEL_FEATURE_NAME);
					String refLabel = labelValue != null ? labelValue.toString() : "";
					setRefLabelForReferencedPropertyGroup(currProp, refLabel);
				}
			}
		}

		// Name, hidden, editable and encrypted are set the same way as for plain properties. The
		// type is then set to the context type, not a string from getPropertyTypeStrRep.
		setContextAttributesForCurrentSProperty(eObj, featCtx, propDescriptorMap, featName, currProp);
		currProp.setType(featCtx.getContextType());
		return currProp;
	}

	/**
	 * The label travels as an SParameter named "refLabel" on the group, not as the group's value,
	 * so the comma-joined IDs stay separate from display text.
	 */
	private static void setRefLabelForReferencedPropertyGroup(
		SPropertyGroup currProp, String refLabel) {
		SParameter param = CommontypesFactory.eINSTANCE.createSParameter();
		param.setName("refLabel");
		param.setValue(refLabel);
		currProp.getParameterList().add(param);
	}

	/**
	 * Construct a parameterized property for a regular feature or an
	 * attribute(s).
	 */
	public static SProperty createSProperty(SerializationDefinition sd,
		EClassToContextDefinition ctxDef, EObject eObj,
		EFeatureContext featCtx, EMap propDescriptorMap) {
		String featName = featCtx.getEFeatureName();

		Object currPropValue = ContextMapUtil.getCtxEFeatureValue(sd, ctxDef,
			eObj, featName);
		SProperty currProp = CommontypesFactory.eINSTANCE.createSProperty();

		// Computed before the enum check below, which only adds literal parameters when this
		// string is "enumerator" or "dynamicEnumerator".
		String propTypeStrRep = getPropertyTypeStrRep(ctxDef, featCtx,
			currPropValue, featName);
		currProp.setType(propTypeStrRep);

		setContextAttributesForCurrentSProperty(eObj, featCtx, propDescriptorMap,
				featName, currProp);

		if (propTypeStrRep.equals("enumerator")
			|| propTypeStrRep.equals("dynamicEnumerator")) {
			// Literal parameters are emitted only when a property descriptor map is given. Without
			// one, an enum property carries its type string and current value but no choices.
			if (propDescriptorMap != null) {

				CtxEItemPropertyDescriptor currPD = (CtxEItemPropertyDescriptor) propDescriptorMap
					.get(featName);

				// The descriptor may be null if the map has no entry for featName; it is handed to
				// the selector unchanged.
				List<String> enumList = getEnumLits(featCtx, sd, currPD);
				Iterator iterator = enumList.iterator();
				while (iterator.hasNext()) {
					String enumStringVal = (String) iterator.next();
					SParameter param = CommontypesFactory.eINSTANCE
						.createSParameter();
					// Each literal becomes its own "enumLiteral" parameter, in the order returned
					// by getEnumLits.
					param.setName("enumLiteral");
					param.setValue(enumStringVal);
					currProp.getParameterList().add(param);
				}
			}
		}

		// A null value leaves currentValue unset rather than storing the text "null". Enumerators
		// and Booleans are stored via toString.
		if (currPropValue != null)
			currProp.setCurrentValue(currPropValue.toString());

		return currProp;
	}

	/**
	 * Shared by plain properties and property groups so both take their name from the feature name
	 * and get their flags by the same rule.
	 */
	private static void setContextAttributesForCurrentSProperty(
			EObject eObj, EFeatureContext featCtx, EMap propDescriptorMap,
			String featName, SProperty currProp) {
		currProp.setName(featName);

		// load hidden/editable context info from propDescriptorMap if it exists
		CtxEItemPropertyDescriptor propDesc = findCtxPropertyDescriptorFromPropID(
			propDescriptorMap, eObj, featName);
		if (propDesc != null) {
			currProp.setHidden(propDesc.isHidden());
			currProp.setEditable(propDesc.isEditable());
		} else {
			currProp.setHidden(featCtx.isHidden());
			currProp.setEditable(featCtx.isEditable());
		}

		currProp.setEncrypted(featCtx.isEncrypted());
	}

    /**
     * Returns the literal strings (EEnumLiteral.getLiteral) for an enum feature. If the
     * EENUM_LITERALS_SELECTOR parameters instantiate an IEnumeratorSelector, that selector chooses
     * the literals using the descriptor. Otherwise all literals of the feature's EEnum classifier
     * are used.
     */
    protected static List<String> getEnumLits (EFeatureContext featCtx, SerializationDefinition sd, CtxEItemPropertyDescriptor propDesc) {

        List enList = new Vector();
        List<String> litNames = new Vector<String>();
        
        EMap paramValMap = ContextMapUtil.getNameValueParametersMap(featCtx, EENUM_LITERALS_SELECTOR);
        // the param value map stores a map of name,value String pairs of parameters
        Object litSelector = ContextMapUtil.instantiateObjectFromParam(sd, paramValMap);
    	List literalList = null;
    	// Any object that is not an IEnumeratorSelector, including null, falls back to the static
    	// EEnum literals, which requires the classifier to be an EEnum.
    	if (litSelector instanceof IEnumeratorSelector)
    		literalList = ((IEnumeratorSelector) litSelector).getELiterals(propDesc);
    	else
    		literalList = ((EEnum)featCtx.getClassifier()).getELiterals();

        // A selector may return null, which yields an empty list; every element returned must be
        // an EEnumLiteral for the cast below.
        if (literalList != null) enList.addAll(literalList);

        Iterator enListIter = enList.iterator();
        while(enListIter.hasNext()) {
            EEnumLiteral currLit = (EEnumLiteral)enListIter.next();
            litNames.add(currLit.getLiteral());
        }
        return litNames;
	}
	
	
    /**
     * Chooses the type string from the feature context first and the runtime value second,
     * defaulting to "string". For example, with a dynamicEnum parameter valued "mode", an
     * enumerator-valued "mode" gives "dynamicEnumerator", while an enumerator-valued "level" gives
     * "enumerator". A null value gives "string".
     */
    public static String getPropertyTypeStrRep(
		EClassToContextDefinition ctxDef, EFeatureContext featureCtx,
		Object currPropValue, String featName) {

		String propTypeRep = "string";
		String dynEnumFeatName = null;

		// The parameter is looked up with PARAM_DYNAMIC_ENUMKEY as both arguments, and its second
		// value holds the name of the dynamic feature.
		Parameter dynParam = ContextMapUtil.getParameter(ctxDef,
			PARAM_DYNAMIC_ENUMKEY, PARAM_DYNAMIC_ENUMKEY);
		if (dynParam != null)
			dynEnumFeatName = dynParam.getValue_2();

		// it is an embedded composite
		if (featureCtx instanceof EmbeddedChildContext) {
			propTypeRep = PROP_GROUP_TYPE_EMBEDDED;
		} else if (featureCtx instanceof ChildContext) {
			propTypeRep = PROP_GROUP_TYPE_REFERENCED;
		} else if (currPropValue instanceof AbstractEnumerator) {
			// a dynamicEnum parameter in the context definition names the
			// feature whose enum is dynamic.
			if (dynEnumFeatName != null) {
				if (featName.equals(dynEnumFeatName))
					propTypeRep = "dynamicEnumerator";
				else
					propTypeRep = "enumerator";
			} else {
				propTypeRep = "enumerator";
			}
		} else if (currPropValue instanceof Boolean) {
			// Only Boolean values are typed "boolean"; numbers and other objects stay "string".
			propTypeRep = "boolean";
		}
		return propTypeRep;
	}

	/**
	 * Given certain EObject, featureName, and SPropertyGroup/SProperty, find
	 * corresponding EFeature and make change based on user's updated value.
	 * 
	 * @param ctxMapContentProvider
	 * @param eObj
	 * @param featureName
	 * @param sProperty
	 * @param forceUpdate
	 */
	public static void setEPropertyFromSProperty(
		ContentProvider ctxMapContentProvider, EObject eObj,
		String featureName, SProperty sProperty, boolean forceUpdate) {
		// Property groups are delegated so embedded and referenced groups get their own handling.
		// Plain properties write the updated string directly to the feature.
		if (!(sProperty instanceof SPropertyGroup)) {
			String currSPropValue = sProperty.getCurrentValue();
			String updatedSPropValue = sProperty.getUpdatedValue();

			if (shouldUpdateProperty(currSPropValue, updatedSPropValue,
				forceUpdate)) {
				// The updated value is passed as a String; any conversion to the feature's type is
				// left to EMFUtil.setEFeatureValue.
				EMFUtil.setEFeatureValue(eObj, featureName, updatedSPropValue);

			}
		} else {
			setEPropertyFromSPropertyGroup(ctxMapContentProvider, eObj,
				featureName, (SPropertyGroup) sProperty, forceUpdate);
		}

	}

	/**
	 * Given certain EObject, featureName, and SPropertyGroup, find
	 * corresponding EFeature and make change based on user's updated value.
	 * 
	 * @param ctxMapContentProvider
	 * @param eObj
	 * @param featName
	 * @param sPropertyGroup
	 * @param forceUpdate
	 */
	public static void setEPropertyFromSPropertyGroup(
		ContentProvider ctxMapContentProvider, EObject eObj, String featName,
		SPropertyGroup sPropertyGroup, boolean forceUpdate) {
		// An unrecognised group type is ignored and changes nothing.
		String groupType = sPropertyGroup.getGroupType();
		if (PROP_GROUP_TYPE_EMBEDDED.equals(groupType)) {
			// Each nested property is applied to the embedded object currently held in featName,
			// so the embedded object must already exist.
			EObject embeddedEObject = (EObject) EMFUtil.getEFeatureValue(eObj,
				featName);
			List embeddedSPropertyList = sPropertyGroup.getPropertyList();
			Iterator iterator = embeddedSPropertyList.iterator();
			while (iterator.hasNext()) {
				SProperty embeddedSProperty = (SProperty) iterator.next();
				String embeddedFeatName = embeddedSProperty.getName();
				setEPropertyFromSProperty(ctxMapContentProvider,
					embeddedEObject, embeddedFeatName, embeddedSProperty,
					forceUpdate);
			}
		} else if (PROP_GROUP_TYPE_REFERENCED.equals(groupType)) {
			String currSPropValue = sPropertyGroup.getCurrentValue();
			String updatedSPropValue = sPropertyGroup.getUpdatedValue();

			// A referenced group's value is an object ID, or comma-separated IDs for a list
			// reference; each is resolved through the content provider and the feature is set to
			// the resolved object or objects.
			if (shouldUpdateProperty(currSPropValue, updatedSPropValue,
				forceUpdate)) {
				// A list reference is cleared before being refilled, so the IDs in the updated
				// value replace the whole list. IDs that the provider cannot resolve are skipped.
				// An empty or null updated value leaves the list empty.
				Object currRefValue = EMFUtil.getEFeatureValue(eObj, featName);
				if (currRefValue instanceof EList) {
					EList refList = (EList) currRefValue;
					refList.clear();
					if (updatedSPropValue != null && updatedSPropValue.length() > 0) {
						String[] refIDs = updatedSPropValue.split(",");
						for (int i = 0; i < refIDs.length; i++) {
							EObject refEObject = ContextMapUtil
								.findEObjectByObjectID(ctxMapContentProvider,
									refIDs[i]);
							if (refEObject != null)
								refList.add(refEObject);
						}
					}
				} else {
					// For a single reference, an ID the provider cannot resolve sets the feature
					// to whatever the lookup returns, possibly null.
					EObject updatedRefEObject = ContextMapUtil
						.findEObjectByObjectID(ctxMapContentProvider,
							updatedSPropValue);

					EMFUtil.setEFeatureValue(eObj, featName, updatedRefEObject);
				}

			}
		}

	}

	/**
	 * Forced updates always apply. Otherwise an update needs a non-null updated value that differs
	 * from the current one: current "a" and updated "b" updates, updated "a" or null does not.
	 */
	private static boolean shouldUpdateProperty(String currSPropValue,
		String updatedSPropValue, boolean forceUpdate) {
		if (forceUpdate)
			return true;

		if (updatedSPropValue != null
			&& !updatedSPropValue.equals(currSPropValue))
			return true;

		return false;
	}

	/**
	 * @param ctxMapContentProvider
	 * @param eObj
	 * @param sObject
	 */
	public static void setEObjectPropertiesFromSObject(
		ContentProvider ctxMapContentProvider, EObject eObj, SObject sObject) {
		// The short form never forces, so unchanged and null updated values are skipped.
		setEObjectPropertiesFromSObject(ctxMapContentProvider, eObj, sObject,
			false);
	}

	public static void setEObjectPropertiesFromSObject(
		ContentProvider ctxMapContentProvider, EObject eObj, SObject sObject,
		boolean forceUpdate) {
		// Each property's name is taken as the feature name on eObj, so names must match the
		// EObject's features exactly.
		List sPropertyList = sObject.getPropertyList();

		Iterator iterator = sPropertyList.iterator();
		while (iterator.hasNext()) {
			SProperty sProperty = (SProperty) iterator.next();
			String name = sProperty.getName();
			if (!(sProperty instanceof SPropertyGroup)) {
				setEPropertyFromSProperty(ctxMapContentProvider, eObj, name,
					sProperty, forceUpdate);
			} else {
				setEPropertyFromSPropertyGroup(ctxMapContentProvider, eObj,
					name, (SPropertyGroup) sProperty, forceUpdate);
			}
		}
	}

	/**
	 * Create an SObject given a properties Map.
	 * 
	 * @param fromProperties
	 * @return
	 */
	public static SObject createSObject(Map<String, Object> fromProperties) {
		// Nested maps become property groups, and no include or skip lists are applied.
		SObject sObj = createSObject();
		addProperties(sObj, fromProperties, true, null, null);
		return sObj;
	}

    /**
     * Add properties to a map from this object.
     * @param fromContainer
     * @param toProps
     */
    public static void addPropertiesToMap(SObject fromContainer, Properties toProps) {
    	// Null include and skip lists mean every property is considered.
    	addPropertiesToMap(fromContainer, toProps, null, null);
    }
    
    /**
     * Include only properties in "includeProperties" and not in "skipProperties"
     * when adding to the map.
     * 
     * @param fromContainer
     * @param toProps
     * @param includeProperties
     * @param skipProperties
     */
    public static void addPropertiesToMap(SObject fromContainer, Properties toProps, List<String> includeProperties, List<String> skipProperties) {
    	// Properties are taken in list order. A name already present in toProps is never
    	// overwritten, so the first occurrence wins and existing entries survive.
    	List fromPropList = fromContainer.getPropertyList();
    	Iterator fromPropIter = fromPropList.iterator();

    	while (fromPropIter.hasNext()) {
    		SProperty currFromProp = (SProperty)fromPropIter.next();
    		String name = currFromProp.getName();
    		if (includeProperties != null && !includeProperties.contains(name))
    			continue;
    		if (skipProperties != null && skipProperties.contains(name))
    			continue;
    		// The updated value wins over the current value; a property with neither is skipped.
    		String value = currFromProp.getUpdatedValue();
    		if (value == null)
    			value = currFromProp.getCurrentValue();
    		if (value != null) {
    			if (!toProps.containsKey(name))
    				toProps.put(name, value);
    		}
    	}
    }

	/**
	 * Add properties from the Map to the destination SObject container.
	 * 
	 * @param toContainer
	 * @param fromProperties
	 * @param recurseThruSubProperties
	 * @param includeProperties
	 * @param skipProperties
	 */
	public static void addProperties(SObject toContainer, Map fromProperties,
		boolean recurseThruSubProperties, List<String> includeProperties,
		List<String> skipProperties) {
		// The include list is checked before the skip list, and both are passed into nested maps,
		// so they also filter keys inside sub-maps.
		Set<String> propKeys = fromProperties.keySet();

		Iterator propKeysIter = propKeys.iterator();
		while (propKeysIter.hasNext()) {
			String currPropKey = (String) propKeysIter.next();
			if (includeProperties != null
				&& !includeProperties.contains(currPropKey))
				continue;
			if (skipProperties != null && skipProperties.contains(currPropKey))
				continue;
			Object currPropValue = fromProperties.get(currPropKey);
			boolean addToProp = true;

			// With recursion on, a Map value becomes a named SPropertyGroup in the group list
			// instead of a property. With recursion off, the map's toString text is stored as a
			// plain property.
			if (recurseThruSubProperties && currPropValue instanceof Map) {
				Map subProps = (Map) currPropValue;
				SPropertyGroup propGroup = CommontypesFactory.eINSTANCE
					.createSPropertyGroup();
				propGroup.setName(currPropKey);
				addProperties(propGroup, subProps, true, includeProperties,
					skipProperties);
				toContainer.getGroupList().add(propGroup);
				addToProp = false;
			}

			if (addToProp) {
				SProperty currProp = CommontypesFactory.eINSTANCE
					.createSProperty();
				currProp.setName(currPropKey);
				// A null map value still yields a property, but one without a current value.
				if (currPropValue != null)
					currProp.setCurrentValue(currPropValue.toString());
				toContainer.getPropertyList().add(currProp);
			}
		}
	}

	/**
	 * Add properties from the obj object to the destination SObject container.
	 * 
	 * @param toContainer
	 * @param obj
	 */
	public static void addPropertiesByIntrospection(SObject toContainer,
		Object obj) {
		addPropertiesByIntrospection(toContainer, obj, null);
	}

	/**
	 * Add properties from the obj object to the destination SObject container.
	 * 
	 * @param toContainer
	 * @param obj
	 * @param stopAtForBeanInfo
	 */
	public static void addPropertiesByIntrospection(SObject toContainer,
		Object obj, Class stopAtForBeanInfo) {
		// Descriptors come from classes below Object, since a null stop class is replaced by
		// Object.class in getPropertiesDescriptors.
		PropertyDescriptor[] pdescs = getPropertiesDescriptors(obj,
			stopAtForBeanInfo);
		addPropertiesViaPropDescriptors(toContainer, obj, pdescs, null);
	}

	/**
	 * Return property names for the given Bean class.
	 * 
	 * @param beanClass
	 * @param stopAtForBeanInfo
	 * @return
	 */
	public static List<String> getPropertyNamesForBeanClass(Class beanClass,
		Class stopAtForBeanInfo) {
		// Names follow the descriptor order returned by the Introspector.
		List<String> propertyNames = new Vector<String>();
		PropertyDescriptor[] descs = getPropertiesDescriptors(beanClass,
			stopAtForBeanInfo);
		for (int i = 0; i < descs.length; i++) {
			PropertyDescriptor currDesc = descs[i];
			String pName = currDesc.getName();
			propertyNames.add(pName);
		}
		return propertyNames;
	}

	public static PropertyDescriptor[] getPropertiesDescriptors(Object obj,
		Class stopAtForBeanInfo) {
		return getPropertiesDescriptors(obj.getClass(), stopAtForBeanInfo);
	}

	/**
	 * Introspection failures are printed and produce a null result instead of an exception, so
	 * callers get null rather than an empty array.
	 */
	public static PropertyDescriptor[] getPropertiesDescriptors(
		Class beanClass, Class stopAtForBeanInfo) {
		BeanInfo bi = null;
		if (stopAtForBeanInfo == null)
			stopAtForBeanInfo = Object.class;
		try {
			bi = Introspector.getBeanInfo(beanClass, stopAtForBeanInfo);
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
		PropertyDescriptor[] pdescs = null;
		if (bi != null)
			pdescs = bi.getPropertyDescriptors();
		return pdescs;
	}

	public static void addPropertiesViaPropDescriptors(SObject toSObj,
		Object obj, PropertyDescriptor[] pdescs, List<String> skipProperties) {
		addPropertiesViaPropDescriptors(toSObj, obj, pdescs, skipProperties,
			null, null);
	}

	/**
	 * One SProperty is made per descriptor not skipped. When propertiesToLocalizeMap maps a
	 * property name to a second name, an extra localized property follows it directly in the list.
	 */
	public static void addPropertiesViaPropDescriptors(SObject toSObj,
		Object obj, PropertyDescriptor[] pdescs, List<String> skipProperties,
		Map propertiesToLocalizeMap, String currLocaleString) {
		for (int pdIdx = 0; pdIdx < pdescs.length; pdIdx++) {
			PropertyDescriptor currPD = pdescs[pdIdx];
			String name = currPD.getName();

			if (skipProperties != null && skipProperties.contains(name))
				continue;

			SProperty currProp = CommontypesFactory.eINSTANCE
				.createSProperty();
			currProp.setName(name);
			currProp.setHidden(currPD.isHidden());

			// The type is the Java class name of the property, for example "java.lang.String" or
			// "int", so primitive booleans arrive as "boolean".
			String type = currPD.getPropertyType().getName();
			currProp.setType(type);

			// The descriptor's read method is used when there is one; otherwise Boolean and
			// boolean properties are read through an "is" getter and all others through "get",
			// the name derived from the property name, so "enabled" gives "isEnabled".
			String methPrefix = "get";
			if (Boolean.class.getName().equals(type)
				|| "boolean".equals(type))
				methPrefix = "is";
			String getMethName = methPrefix + name.substring(0, 1).toUpperCase()
				+ name.substring(1);
			if (currPD.getReadMethod() != null)
				getMethName = currPD.getReadMethod().getName();

			// The getter is called reflectively through java.beans.Expression with no arguments.
			// Any exception is printed and leaves the value null, so that property is still added
			// but without a current value.
			Expression expr = new Expression(obj, getMethName, null);
			Object currPropValue = null;
			try {
				currPropValue = expr.getValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (currPropValue != null)
				currProp.setCurrentValue(currPropValue.toString());

			toSObj.getPropertyList().add(currProp);

			if (propertiesToLocalizeMap != null) {
				// The localized text is resolved by using the original property's current value as
				// a label key for the given locale. The localized property keeps the original's
				// hidden flag and type.
				String locPropName = (String) propertiesToLocalizeMap.get(name);
				if (locPropName != null) {
					SProperty currLocalizedProp = CommontypesFactory.eINSTANCE
						.createSProperty();
					String locText = OSGiUtil.getResourceStringByLabelKeyURL(
						currProp.getCurrentValue(), currLocaleString);
					currLocalizedProp.setName(locPropName);
					currLocalizedProp.setHidden(currPD.isHidden());
			
					currLocalizedProp.setType(type);
					currLocalizedProp.setCurrentValue(locText);
					toSObj.getPropertyList().add(currLocalizedProp);
				}

			}
		}
	}

	/**
	 * Create an SObject.
	 * 
	 * The use-case for this method is to pass its return value to the
	 * {@link #addProperties} method on this class.
	 * 
	 * @return
	 */
	public static SObject createSObject() {
		SObject sObj = CommontypesFactory.eINSTANCE.createSObject();
		return sObj;
	}

	/**
	 * Returns the first property whose name matches, or null when none does; groups in the group
	 * list are not searched.
	 */
	public static SProperty getSPropertyByName(SObject sObject, String featName) {
		SProperty sProp = null;
		boolean found = false;

		List propList = sObject.getPropertyList();
		Iterator iterator = propList.iterator();
		while (iterator.hasNext() && !found) {
			SProperty sPropElem = (SProperty) iterator.next();
			if (featName.equals(sPropElem.getName())) {
				found = true;
				sProp = sPropElem;
			}
		}

		return sProp;
	}

	/**
	 * @param propDescriptorMap
	 * @param referencedEObj
	 * @param propID
	 * @return
	 */
	public static CtxEItemPropertyDescriptor findCtxPropertyDescriptorFromPropID(
		EMap propDescriptorMap, EObject referencedEObj, String propID) {
		// Matches on each descriptor's own feature name rather than the map key and returns the
		// first match; a null map returns null.
		if (propDescriptorMap != null) {
			Iterator pDIter = propDescriptorMap.listIterator();
			while (pDIter.hasNext()) {
				BasicEMap.Entry currEntry = (BasicEMap.Entry) pDIter.next();
				CtxEItemPropertyDescriptor currPD = (CtxEItemPropertyDescriptor) currEntry
					.getValue();
				String currFeatureName = currPD.getFeatureName();
				if (currFeatureName.equals(propID)) {
					return currPD;
				}
			}
		}
		return null;
	}

	/**
	 * @param obj
	 * @return
	 */
	public static PropertyDescriptor[] getPropertyDescriptors(Object obj,
		Class stopAtForBeanInfo) {
		// Same introspection as getPropertiesDescriptors but always starts from the object's
		// runtime class.
		BeanInfo bi = null;
		if (stopAtForBeanInfo == null)
			stopAtForBeanInfo = Object.class;
		try {
			bi = Introspector.getBeanInfo(obj.getClass(), stopAtForBeanInfo);
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
		PropertyDescriptor[] pdescs = null;
		if (bi != null)
			pdescs = bi.getPropertyDescriptors();
		return pdescs;
	}

    /**
     * @param obj
     * @param sObj
     * @return Error Methods
     * @throws Exception
     */
	public static Map<String, Method> loadObject(Object obj, SObject sObj)
			throws Exception {

		return loadObject(obj, sObj, null);
	}
	
	/**
	 * Copies SProperty string values into a bean through its setters. It returns a map of setter
	 * name to Method for every setter that threw. Properties without a matching setter are skipped
	 * silently. A null obj or sObj returns null instead of an empty map.
	 */
	public static Map<String, Method> loadObject(Object obj, SObject sObj, List<String> skipProperties)
			throws Exception {

		if (obj == null || sObj == null) {
			return null;
		}
		
		EList sObjPropsList = sObj.getPropertyList();
		PropertyDescriptor[] allPropDescs = getPropertyDescriptors(obj, null);

		HashMap<String, Method> setMethods = new HashMap<String, Method>();
		HashMap<String, Method> errorMethods = new HashMap<String, Method>();

		String methPrefix = "set";
		for (int i = 0; i < allPropDescs.length; i++) {
			PropertyDescriptor pd = allPropDescs[i];
			// Only write methods whose names begin with "set" are indexed, keyed by method name
			// for lookup from property names below.
			if (pd.getWriteMethod() != null) {
				if (pd.getWriteMethod().getName().startsWith(methPrefix)) {
					setMethods.put(pd.getWriteMethod().getName(), pd
							.getWriteMethod());
				}
			}
		}

		Iterator sPropsItr = sObjPropsList.iterator();
		while (sPropsItr.hasNext()) {
			SProperty sProp = (SProperty) sPropsItr.next();
			String propKey = sProp.getName();
			
			if (skipProperties != null && skipProperties.contains(propKey))
				continue;
			
			// As in addPropertiesToMap, the updated value is preferred and the current value is
			// the fallback.
			String propVal = sProp.getUpdatedValue();
			if (sProp.getUpdatedValue() == null) {
				propVal = sProp.getCurrentValue();
			}
			// The setter name capitalises only the first letter, so "timeout" looks up
			// "setTimeout". An empty name throws from substring outside the try, so it reaches the
			// caller.
			String setMethName = methPrefix
					+ propKey.substring(0, 1).toUpperCase()
					+ propKey.substring(1);
			Method setMethod = setMethods.get(setMethName);
			
			if (setMethod == null)
				continue;

			try {
				// Conversion or invocation failures are collected rather than thrown, so one bad
				// value does not stop the remaining properties.
				setObjectMember(obj, setMethod, propKey, propVal);
			} catch (Exception e) {
				errorMethods.put(setMethName, setMethod);
			}
		}
		return errorMethods;
	}

	/**
	 * Dispatches on the first parameter type's name and converts the string to match. For example,
	 * "42" for an int parameter becomes 42. A setter with no parameters is ignored, and other
	 * parameter types throw.
	 */
	private static void setObjectMember(Object obj, Method setObjMethod,
			String memberName, String memberValue) throws Exception {

		Class[] cArray = setObjMethod.getParameterTypes();
		if (cArray.length == 0) return;
		Class clazz = cArray[0];
		
		if (clazz.getName().equals("java.lang.String")) {
			// A String parameter receives the value unchanged, null included.
			setObjMethod.invoke(obj, returnJavaString(memberValue));
		} else if (clazz.getName().equals("int")) {
			setObjMethod.invoke(obj, returnPrimitiveInteger(memberValue));
		} else if (clazz.getName().equals("long")) {
			setObjMethod.invoke(obj, returnPrimitiveLong(memberValue));
		} else if (clazz.getName().equals("boolean")) {
			setObjMethod.invoke(obj, returnPrimitiveBoolean(memberValue));
		} else if (clazz.getName().equals("byte")) {
			setObjMethod.invoke(obj, returnPrimitiveByte(memberValue));
		} else if (clazz.getName().equals("char")) {
			setObjMethod.invoke(obj, returnPrimitiveChar(memberValue));
		} else if (clazz.getName().equals("double")) {
			setObjMethod.invoke(obj, returnPrimitiveDouble(memberValue));
		} else if (clazz.getName().equals("float")) {
			setObjMethod.invoke(obj, returnPrimitiveFloat(memberValue));
		} else if (clazz.getName().equals("short")) {
			setObjMethod.invoke(obj, returnPrimitiveShort(memberValue));
		} else if (clazz.getName().equals("void")) {
			// void parameter types are ignored
		} else {
			throw new Exception("Unsupported data type...");
		}
	}

	private static boolean returnPrimitiveBoolean(String val) throws Exception {
		// parseBoolean never throws: only a case-insensitive "true" gives true, and every other
		// value, including null, gives false.
		boolean b = Boolean.parseBoolean(val);
		return b;
	}

	private static int returnPrimitiveInteger(String val) throws Exception {
		// Non-numeric text or null throws NumberFormatException, which loadObject records as a
		// failed setter. The other numeric parsers below behave the same way.
		int i = Integer.parseInt(val);
		return i;
	}

	private static long returnPrimitiveLong(String val) throws Exception {
		long ll = Long.parseLong(val);
		return ll;
	}

	private static String returnJavaString(String val) throws Exception {
		return val;
	}
	
	private static short returnPrimitiveShort (String val) throws Exception {
		short sh = Short.parseShort(val);
		return sh;
	}
	
	private static float returnPrimitiveFloat (String val) throws Exception {
		float ft = Float.parseFloat(val);
		return ft;
	}
	
	private static byte returnPrimitiveByte (String val) throws Exception {
		byte byt = Byte.parseByte(val);
		return byt;
	}
	
	private static char returnPrimitiveChar (String val) throws Exception {
		// Takes the first character only. An empty string throws StringIndexOutOfBoundsException
		// and a null value throws NullPointerException, and loadObject records either as a failed
		// setter.
		char ch = val.charAt(0);
		return ch;
	}
	
	private static double returnPrimitiveDouble (String val) throws Exception {
		double db = Double.parseDouble (val);
		return db;
	}
	
	/**
	 * A null map yields an empty Properties. Because Properties is a Hashtable, a null key or
	 * value in the map throws NullPointerException.
	 */
	public static Properties convertMapToProperties (Map<String, String> propMap) {
		Properties props = new Properties();
		if (propMap == null) return props;
		Set keySet = propMap.keySet();
		Iterator itr = keySet.iterator();
		while (itr.hasNext()) {
			String key = (String)itr.next();
			String value = propMap.get(key);
			props.put(key, value);
		}
		return props;
	}
	
	/**
	 * Every key and value is cast to String, so a Properties holding non-String entries throws
	 * ClassCastException. Defaults chained behind the Properties are not copied, since only its
	 * own keySet is read.
	 */
	public static Map<String, String> convertPropertiesToMap (Properties props) {
		Map<String, String> propsMap = new HashMap<String, String>();
		Set keySet = props.keySet();
		Iterator itr = keySet.iterator();
		while (itr.hasNext()) {
			String key = (String)itr.next();
			String value = (String)props.get(key);
			propsMap.put(key, value);
		}
		return propsMap;
	}

}
