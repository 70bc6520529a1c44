package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ContextEntity;
import com.ibm.datatools.dwe.emf.contextmap.ContextRegistry;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapFactory;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EDataTypeToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.node.ContentProvider;
import com.ibm.datatools.dwe.emf.node.EVirtualNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLInfoImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLMapImpl;

/**
 * utility class to provide classes and methods for automatic generation of serialization
 * versus manual generation should not be required in most circuments (as much as possible)
 *
 */
public class ContextMapUtil
{
    protected static Map serOptions = null;
    
    public static final String ENUM_LITERAL_PARAM_KEY = "enumLiteral";
    public static final String BUNDLE_NAME_PARAM_NAME = "bundleName";
    public static final String CLASS_NAME_PARAM_NAME = "className";
    
    //parameter key for the dynamic feature value provider to be used
    public static final String DYNAMIC_FEATURE_VALUE_PROVIDER = "DYNAMIC_FEATURE_VALUE_PROVIDER";
    
    public static final String DESCRIPTION_SUFFIX = ".desc";    
    public static final String TABLE_COLUMN_LABEL_SUFFIX = "_tc";

    //separates the levels of a context property hierarchy
    public static final String CONTEXT_PROPERTY_HIERARCHY_SEPARATOR = ",";    

    
    public static Map getSerOpts()
    {
        ContextmapPackage cmPkg = ContextmapPackage.eINSTANCE;
        
        // Registers the context map package on every call, not just the first one, so loading
        // works even when the registry has been reset.
        EPackage.Registry.INSTANCE.put("com.ibm.datatools.dwe.emf.nsuri", cmPkg);
        // The options are built once and shared by all callers, so callers must not change the
        // returned map.
        if (serOptions == null)
        {
            serOptions = new HashMap();
            XMLMapImpl xm = new XMLMapImpl();
            XMLInfoImpl info1 = new XMLInfoImpl();
            info1.setName("context");
            XMLInfoImpl info2 = new XMLInfoImpl();
            info2.setName("feature");

            XMLInfoImpl info3 = new XMLInfoImpl();
            info3.setName("id");

            XMLInfoImpl info4 = new XMLInfoImpl();
            info4.setName("childContext");

            XMLInfoImpl info5 = new XMLInfoImpl();
            info5.setName("dynamicFeature");

            XMLInfoImpl info6 = new XMLInfoImpl();
            info6.setName("dataTypeContext");

            XMLInfoImpl info7 = new XMLInfoImpl();
            info7.setName("packageContext");

            XMLInfoImpl info8 = new XMLInfoImpl();
            info8.setName("className");

            XMLInfoImpl info9 = new XMLInfoImpl();
            info9.setName("extends");

            XMLInfoImpl info10 = new XMLInfoImpl();
            info10.setName("param");

            XMLInfoImpl info11 = new XMLInfoImpl();
            info11.setName("embedContext");
            
            serOptions.put(XMLResource.OPTION_XML_MAP, xm);

            // Each feature is mapped to its XML element name. The two extends lists share the name
            // "extends", and info9 is reused for both.
            xm.add(cmPkg.getSerializationDefinition_ContextDefinitionList(), info1);
            xm.add(cmPkg.getEClassifierContextDefinition_FeatureContextList(), info2);
            xm.add(cmPkg.getEClassifierContextDefinition_IdFeatureContextList(), info3);
            xm.add(cmPkg.getEClassifierContextDefinition_ChildContextList(), info4);
            xm.add(cmPkg.getEClassifierContextDefinition_DynamicFeatureList(), info5);
            xm.add(cmPkg.getSerializationDefinition_DataTypeContextDefinitionList(), info6);
            xm.add(cmPkg.getContextEntity_ParameterList(), info10);
            xm.add(cmPkg.getSerializationDefinition_PkgContextDefinitionList(), info7);
            xm.add(cmPkg.getEPackageContextDefinition_ClassNameList(), info8);
            xm.add(cmPkg.getEPackageContextDefinition_ExtendsContextTypesList(), info9);
            xm.add(cmPkg.getEClassifierContextDefinition_ExtendsList(), info9);
            xm.add(cmPkg.getEClassifierContextDefinition_EmbeddedContainmentList(), info11);
            // Extended metadata is turned on, which makes the XML map names above take effect.
            serOptions.put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
            serOptions.put(XMLResource.OPTION_DISABLE_NOTIFY, Boolean.TRUE);
            serOptions.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
            serOptions.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
            serOptions.put(XMLResource.OPTION_ENCODING, "UTF-8");
        
        }
        return serOptions;
    }
    

    /** singleton registry for context definitions */
    private static ContextRegistry registry = null;
    
    /**
     * This method returns the singleton context registry instance for definitions each definition is registered based on unique persistance File name
     * the file name should be either true file name or a map key if the definition is not saved to a file
     * 
     * @return
     */
    public static ContextRegistry getRegistry()
    {
        // Lazily created and not synchronized, so concurrent first calls can create separate
        // registries.
        if (registry == null)
        {
            registry = ContextmapFactory.eINSTANCE.createContextRegistry();
        }
        return registry;
    }
    
    
    /**
     * save the definitions registry to persistable file should be called after new definition has been made
     * registries should be saved even if not necessary (initially it may be empty though), to make sure if/when needed, the registries are instantiated in a safe manner
     * @param absoluteFileName
     */
    public static void saveRegistry(String absoluteFileName)
    {
        ContextRegistry reg = getRegistry();
        EMFUtil.saveEObjectToAbsoluteFileLocation(absoluteFileName, reg, null);
    }

    /**
     * get the definition by id
     * it is usually a property file name, but can be any unique id string under the current root serialization definition can have child definitions also, all accessible from this registry
     * @param id
     *            unique identifier
     * @return the inital context map or null if not found
     */
    public static SerializationDefinition getDefinition(String id)
    {
        // Returns null when nothing is registered under the ID. The ID must be in the dotted form
        // from registerSerializationDefinition.
        return (SerializationDefinition) getRegistry().getDefinitionMap().get(id);
    }
    
    /**
     * Loads the context definition from the given absolute file location
     * 
     * @param xmiFileName
     * @return
     */
    public static SerializationDefinition loadContextMapFile(String xmiFileName)
    {
        SerializationDefinition sd = (SerializationDefinition) EMFUtil.loadEObjectFromAbsoluteFileLocation(xmiFileName, getSerOpts());
        return sd;
    }    

    /**
     * Loads the context definition from the given stream
     * 
     * @param resourceStream
     *            binary stream
     * @return
     */
    public static SerializationDefinition loadContextMapFileFromStream(InputStream resourceStream)
    {
        SerializationDefinition sd = (SerializationDefinition) EMFUtil.loadEObjectFromStream(resourceStream, getSerOpts());
        return sd;
    }
    
    /**
     * Loads the context definition from the given resource
     * 
     * @param cl ClassLoader to be used to load the definition
     * @param resourcePath
     * @return
     */
    public static SerializationDefinition loadContextMapFileFromResource(ClassLoader cl, String resourcePath)
    {
        SerializationDefinition sd = (SerializationDefinition)EMFUtil.loadEObjectFromResource(cl, resourcePath, getSerOpts());
        return sd;
    }    
    
    public static void saveContextMapFile(SerializationDefinition sd, String xmiFileName)
    {
        EMFUtil.saveEObjectToAbsoluteFileLocation(xmiFileName, sd, getSerOpts());
    }  
    
    
    public static void registerSerializationDefinition(String xmiFileName, SerializationDefinition sd)
    {
        // The registry ID is the path with slashes turned into dots, for example "a/b/c.xmi"
        // becomes "a.b.c.xmi". Lookups through getDefinition must use this form.
        String sdID = xmiFileName.replace('/', '.');
        EMap regMap = getRegistry().getDefinitionMap();

        sd.setId(sdID);
        // Processing must come before resolving, because resolving reads the lookup maps that
        // processing fills in. The definition is put into the registry only after both steps.
        processContextMap(sd);
        resolveAllContextDefinitions(sd);
        regMap.put(sdID, sd);
    }

    /**
     * This method is responsible to register a definitions retrived from a resource file
     * the definitions can be loaded once and later retrived without reloading
     * the definitions ID will be derived from the resource path
     * the definition is still processed here to make it ready for consumption
     * 
     * @param cl
     *            ClassLoader used to load the resource
     * @param resourcePath
     *            resource path of the definition
     * @return
     */
    public static SerializationDefinition registerContextMapResource(ClassLoader cl, String resourcePath)
    {
        SerializationDefinition sd = loadContextMapFileFromResource(cl, resourcePath);
        // The class loader is set before registering, because later resource lookups and class
        // instantiation go through it.
        sd.setResourceClassLoader(cl);
        registerSerializationDefinition(resourcePath, sd);
        return sd;
    } 
   
    
    /**
     * Post process serialization definition
     *
     * @param sd Serialization Definition
     */
    public static void processContextMap(SerializationDefinition sd)
    {
        // Works on a copy, because processing a package definition appends generated definitions
        // to the live context list.
        List cmList = new Vector();
        cmList.addAll(sd.getContextDefinitionList());
        cmList.addAll(sd.getDataTypeContextDefinitionList());

        List pkgDefList = sd.getPkgContextDefinitionList();

        Iterator cmListIter = cmList.iterator(); // for each Context Definition

        while (cmListIter.hasNext())
        {
            EClassifierContextDefinition currCntxDef = (EClassifierContextDefinition) cmListIter.next();
            processEClassContextDefinition(sd, currCntxDef);
        }

        // Package definitions are handled after the explicit ones, so a class that already has an
        // explicit definition is not given a generated one.
        Iterator pkgDefListIter = pkgDefList.iterator();

        while (pkgDefListIter.hasNext())
        {
            EPackageContextDefinition currPkgDef = (EPackageContextDefinition) pkgDefListIter.next();
            postProcess(sd, currPkgDef);
        }
    }

    /**
     * Generate context definition from package definition
     *
     * @param sd SerializationDefinition
     * @param pkgDef PackageDefinition
     */
    public static void postProcess(SerializationDefinition sd, EPackageContextDefinition pkgDef)
    {
        String pkgUri = pkgDef.getEPkgUri();
        List cnList = pkgDef.getClassNameList();
        List ecList = new Vector();

        EPackage ePkg = EPackage.Registry.INSTANCE.getEPackage(pkgUri);

        // we have not specified one by one classes to be associated with the
        // context
        // its going to be all the classes in the package
        // must be used carefully
        if (cnList.isEmpty()) // just the whole package as is
        {
            // An empty class name list takes every classifier of the package. Data types among
            // them are skipped further below.
            ecList.addAll(ePkg.getEClassifiers());
        }

        Iterator cnListIter = cnList.iterator();

        while (cnListIter.hasNext())
        {
            String currCName = (String) cnListIter.next();
            EClass ec = (EClass) EMFUtil.getEClassfier(pkgUri, currCName);

            // Falls back to a search across all loaded packages when the class is not in the
            // package's URI.
            if (ec == null) // first look in the pkg URI to find, if not found
                // try to look into any loaded package
            {
                ec = (EClass) EMFUtil.getEClassifier(currCName);
            }

            if (pkgDef.isSubClassesIncluded()) // need to get a
                // list of
                // subclasses,
                // so just go through all
                // the eclass and pick the
                // ones that looks to be
                // extending it
            {
                ecList.addAll(EMFUtil.getExtendingEClasses(ec, pkgUri, true));
            } else
            {
                ecList.add(ec);
            }
        }

        Iterator ecIter = ecList.iterator(); // go through all the classes and
        // create/add context definitions
        // unless already added to context
        // (may be previously a subclass picked up)
        while (ecIter.hasNext())
        {
            Object currClassifier = ecIter.next();

            if (currClassifier instanceof EClass)
            {
                EClass currEClass = (EClass) currClassifier;
                EClassifierContextDefinition currCtxDef = getContextDefinitionByEClass(sd, currEClass);

                // Skips classes that already have a definition, for example a subclass picked up
                // earlier, so duplicates do not appear.
                if (currCtxDef == null)
                {
                    generateContextDefinitionForPkgContext(sd, currEClass, pkgDef);
                }
            }
        }

    }

 
    
    /**
     * Resolve all context definitions
     * 
     * @param sd SerializationDefinition
     */
    public static void resolveAllContextDefinitions(SerializationDefinition sd)
    {
        // Definitions are ordered only after all of them are resolved, because ordering follows
        // the child definitions set during resolving.
        List ctxDefList = new Vector();
        ctxDefList.addAll(sd.getContextDefinitionList());
        ctxDefList.addAll(sd.getDataTypeContextDefinitionList());

        Iterator ctxDefIter = ctxDefList.iterator();

        while (ctxDefIter.hasNext())
        {
            EClassifierContextDefinition ctxDef = (EClassifierContextDefinition) ctxDefIter.next();
            resolveEClassContextDefinition(sd, ctxDef);
        }
        
        // Ordering appends to each definition's ordered list. Running it twice on the same
        // definition, including through a recursive call, adds the entries again.
        Iterator ctxDefOrderIter = ctxDefList.iterator();
        
        while (ctxDefOrderIter.hasNext())
        {
            EClassifierContextDefinition ctxDef = (EClassifierContextDefinition) ctxDefOrderIter.next();
            getParentChildContextOrder(ctxDef);
        }
    }
    
    
    /**
     * This method will NOT look into any parent or child definitions
     *
     * @param ctxDef Context Definition
     * @param byFeatureName Feature name
     * @return
     */
    private static EFeatureContext getDefinedFeatureContext(EClassifierContextDefinition ctxDef, String byFeatureName)
    {
        
        // Search order is ID features, then regular features, then dynamic features. The first
        // match by name wins.
        List definedIDFeatList = ctxDef.getIdFeatureContextList();

        Iterator idFeatIter = definedIDFeatList.iterator();

        while (idFeatIter.hasNext())
        {
            EFeatureContext currIDFeatCtx = (EFeatureContext) idFeatIter.next();

            if (byFeatureName.equals(currIDFeatCtx.getEFeatureName()))
            {
                return currIDFeatCtx;
            }
        }
        
        List definedFeatList = ctxDef.getFeatureContextList();

        Iterator featIter = definedFeatList.iterator();

        while (featIter.hasNext())
        {
            EFeatureContext currFeatCtx = (EFeatureContext) featIter.next();
            if (byFeatureName.equals(currFeatCtx.getEFeatureName()))
            {
                return currFeatCtx;
            }
        }
        
        List dynamicFeatList = ctxDef.getDynamicFeatureList();

        Iterator dynamicFeatIter = dynamicFeatList.iterator();

        while (dynamicFeatIter.hasNext())
        {
            EFeatureContext currDynamicFeatCtx = (EFeatureContext) dynamicFeatIter.next();

            if (byFeatureName.equals(currDynamicFeatCtx.getEFeatureName()))
            {
                return currDynamicFeatCtx;
            }
        }

        return null;
    }
    
    /**
     * This method will NOT look into any parent or child definitions
     * Fills in the default type and context names and registers the definition
     * in the lookup maps of the serialization definition
     *
     * @param sd Serialization Definition
     * @param ctxDef Context Definition
     */
    protected static void processEClassContextDefinition(SerializationDefinition sd, EClassifierContextDefinition ctxDef)
    {
        EClassifier ec = ctxDef.getOriginalEClass();
        
        if (ctxDef instanceof EClassToContextDefinition)
        {
            ec = ((EClassToContextDefinition) ctxDef).getGeneratedEClass();

        }
        String typeName = ctxDef.getTypeName();
        String cID = EMFUtil.getEClassID(ec);

        // Default names are filled in only when unset, so names given in the file are kept.
        if (typeName == null)
        {
            ctxDef.setTypeName(cID);
        }
        
        String cntxName = ctxDef.getContextName();

        if (cntxName == null)
        {
            ctxDef.setContextName(ec.getName());
        }

        if (!(ctxDef instanceof EDataTypeToContextDefinition))
        {
            List childCtxRefList = new Vector();
            childCtxRefList.addAll(ctxDef.getChildContextList());

            EMap childCtxRefLookup = ctxDef.getChildContextLookup();

            Iterator childCtxListIter = childCtxRefList.iterator();

            while (childCtxListIter.hasNext())
            {
                ChildContext currChildCtx = (ChildContext) childCtxListIter.next();

                if (currChildCtx.isTreatTransient())
                {
                    // Removes the child context from the live list while iterating a copy, so the
                    // removal does not break the iteration. A transient child then gets no lookup
                    // entry and no hierarchy order.
                    ctxDef.getChildContextList().remove(currChildCtx);//treat this as if it never existed in definition
                    continue;
                }

                String childFeatName = currChildCtx.getEFeatureName();
               
                if (childFeatName != null)
                {
                    childCtxRefLookup.put(childFeatName, currChildCtx);
                }
                else
                {
                    System.err.println("ASSERT: missing feature name: for " + currChildCtx);
                }
            }

            // The type name is read again after the default was applied, so a definition without a
            // type name is registered under the generated ID.
            EMap typeNameLookup = sd.getTypeContextDefinitionMap();
            typeNameLookup.put(ctxDef.getTypeName(), ctxDef);

            EMap eClassIDLookup = sd.getEClassIDDefinitionMap();

            EClassifier origClass = ctxDef.getOriginalEClass();
            String origCID = EMFUtil.getEClassID(origClass);    
            
            // Registers the definition under both the original and the generated classifier ID, so
            // lookups by either class resolve to it. If the two IDs are equal, the second put just
            // overwrites the first.
            eClassIDLookup.put(origCID, ctxDef);
            eClassIDLookup.put(cID, ctxDef);

            return;
        }

        // Data type definitions go into separate maps keyed by type name and by classifier ID.
        // These are the maps getDataTypeDefinition reads.
        EMap typeNameLookup = sd.getDataTypeContextDefinitionMap();
        typeNameLookup.put(typeName, ctxDef);
        
        EMap datatypeClassifierIDLookup = sd.getDatatypeClassifierIDDefinitionMap();
        datatypeClassifierIDLookup.put(cID,ctxDef);    
    }

    
    /**
     * Builds the data structures for search and exposure to external parties Builds look up for search features was post-processed, otherwise, if already has features etc
     * 
     * @param sd Serialization Definition
     * @param ctxDef Context Definition
     */
    protected static void resolveEClassContextDefinition(SerializationDefinition sd, EClassifierContextDefinition ctxDef)
    {
        // A definition is resolved only once. Lookups and name lists are appended to, so resolving
        // again would add duplicate feature names.
        if (ctxDef.isResolved())
        {
            return;
        }
        if (!(ctxDef instanceof EDataTypeToContextDefinition))
        {
            // Every non-data-type definition is cast to EClassToContextDefinition, so any other
            // subtype fails here.
            EClass ec = ((EClassToContextDefinition) ctxDef).getGeneratedEClass();            
            EMap childCtxRefLookup = ctxDef.getChildContextLookup();
            List idfeatList = ctxDef.getIdFeatureContextList();
            Iterator idFeatIter = idfeatList.iterator();
            while (idFeatIter.hasNext())
            {
                IDFeatureContext currIDFeat = (IDFeatureContext) idFeatIter.next();
                String currIDFeatName = currIDFeat.getEFeatureName();
                if (currIDFeat.getContextPropertyName() == null)
                {
                    currIDFeat.setContextPropertyName(currIDFeatName);
                }
                // ID features also go into the general feature lookup and the name list first,
                // which puts them ahead of the regular features in the ordered names.
                ctxDef.getIdFeatLookup().put(currIDFeatName, currIDFeat);
                ctxDef.getFeatLookup().put(currIDFeatName, currIDFeat);
                ctxDef.getAllFeatureNamesList().add(currIDFeatName);                
            }


            List allFeats = ec.getEAllStructuralFeatures();
            Iterator featIter = allFeats.iterator();

            while (featIter.hasNext())
            {
                EStructuralFeature currFeat = (EStructuralFeature) featIter.next();
                String featName = currFeat.getName();
                // Transient and volatile features are never exposed as context properties.
                if (currFeat.isTransient())
                {
                    continue;
                }
                if (currFeat.isVolatile())
                {
                    continue;
                }
                ChildContext childCtx = (ChildContext) childCtxRefLookup.get(featName);
                // A many-valued feature without a child context is skipped here. It is expected to
                // be declared as a dynamic feature instead.
                if (currFeat.isMany() && (childCtx == null))
                {
                    continue; //for this feature there will be a dynamic property support, has to be treated as explicitly defined dynamic property
                                   
                }
                if (currFeat instanceof EReference)
                {
                    EReference currRef = (EReference) currFeat;

                    if (childCtx != null)
                    {
                        EClass otherEC = (EClass) currRef.getEType();
                        EClassifierContextDefinition ecSpecificCtxDef = getContextDefinitionByEClass(sd, otherEC);
                        EClassifierContextDefinition otherCtxDef = ecSpecificCtxDef;
                        // If no definition exists for the referenced class, the child's declared
                        // type name is tried. If that also fails, an extended context is generated
                        // from the (null) type match and the child type name is rewritten to the
                        // result.
                        if (ecSpecificCtxDef == null) // if no specific for this Class then go look for
                        // the types
                        {
                            EClassToContextDefinition typeMatchingCtxDef = getContextDefinitionByType(sd, childCtx.getChildTypeName());

                            if (typeMatchingCtxDef != null)
                            {
                                otherCtxDef = typeMatchingCtxDef;
                            }
                            else
                            {
                                otherCtxDef = generateExtendedContext(sd, typeMatchingCtxDef, otherEC, otherEC.getEPackage().getNsURI());
                            }
                            childCtx.setChildTypeName(otherCtxDef.getTypeName());
                        }

                        childCtx.setChildContextDefinition((EClassToContextDefinition) otherCtxDef);
                    }
                    //references are never "contained" as a feature in the context 
                    continue;
                }
                

                EFeatureContext featCtx = getDefinedFeatureContext(ctxDef, featName);
                if (featCtx == null)
                {
                    featCtx = ContextmapFactory.eINSTANCE.createEFeatureContext();
                    featCtx.setEFeatureName(featName);
                    ctxDef.getFeatureContextList().add(featCtx);
                }
                if (featCtx.getContextPropertyName() == null)
                {
                    featCtx.setContextPropertyName(featName);
                }
                EClassifier featType = currFeat.getEType();
                featCtx.setEType(featType.getName());
                featCtx.setETypePkg(featType.getEPackage().getNsURI());
                if (featCtx.getContextType() == null)
                {
                    String featTypeID = EMFUtil.getEClassID(featType);
                    featCtx.setContextType(featTypeID);
                }

                // A transient feature context still gets its type information filled in, but it is
                // left out of the lookup and the name list.
                if (featCtx.isTreatTransient())
                {
                    continue;
                }
                ctxDef.getFeatLookup().put(featName, featCtx);
                ctxDef.getAllFeatureNamesList().add(featName);

            }

        } else // its a data type; nothing to resolve
        {
            EClassifier edt = ctxDef.getOriginalEClass();
            boolean isEnum = edt instanceof EEnum;

        }

        // This flag is set even for data types, which need no resolution.
        ctxDef.setResolved(true);
    }
    

    
    //*************************************************************************
    //*************************************************************************
    //                          NLS Support
    //*************************************************************************
    //*************************************************************************
    
    
    /**
     * Resolves the label and description keys of the context entity from the default properties file
     * of its serialization definition and marks the entity as I18ned.
     * Nothing is done if the entity is already I18ned or has no serialization definition container.
     * A description whose key has no translation is set to null.
     */
    public static void doi18n(ContextEntity ctxEntity)
    {
        SerializationDefinition sd = getRootSerializationDefinition(ctxEntity);
        
        if (null != sd)
        {
            // The result is computed once per entity. Later changes to the properties file are not
            // seen after I18ned is set.
            if( ctxEntity.isI18ned() == false )
            {
                String label = ctxEntity.getLabelKey();
                if( label != null )
                {
                    label =  EclipseUtil.getResourceString( sd.getResourceClassLoader(), sd.getDefaultPropertiesFile(), label);    
                }
                
                String description = ctxEntity.getDescriptionKey();
                if( description != null )
                {
                    String resVal = EclipseUtil.getResourceString( sd.getResourceClassLoader(), sd.getDefaultPropertiesFile(), description);
                    // A lookup that returns the key itself is treated as "no translation", so the
                    // description is cleared. The label keeps the raw key in that case.
                    if(description.equals(resVal))
                    {
                        description = null;
                    }else
                    {
                        description = resVal;
                    }
                    
                }
                
                ctxEntity.setI18nLabel(label);
                ctxEntity.setI18nDesc(description);
                ctxEntity.setI18ned(true);
            }
        }
    }
    
    /** 
     * Chase up from ctxEntity itself through its containers till the SerializationDefinition.
     * NULL will be returned, if there are no SerializationDefinition container.
     */
    public static SerializationDefinition getRootSerializationDefinition( ContextEntity ctxEntity )
    {
        EObject parent = ctxEntity;
        
        // Walks up the containers. The result is null when there is no SerializationDefinition
        // among them.
        while( parent != null && parent instanceof SerializationDefinition == false )
        {
            parent = parent.eContainer();
        }
        
        return (SerializationDefinition)parent;
        
    }
    

    /**
     * Creates a new class context for a package context
     * @param sd
     * @param ec
     * @param pkgCtxDef
     * @return
     */
    protected static EClassToContextDefinition generateContextDefinitionForPkgContext(SerializationDefinition sd, EClass ec, EPackageContextDefinition pkgCtxDef)
    {
        EClassToContextDefinition ctxDef = ContextmapFactory.eINSTANCE.createEClassToContextDefinition();
        String cName = ec.getName();
        ctxDef.setResolved(false);
        ctxDef.setContextName(cName);
        ctxDef.setEClassName(cName);

        String typePrefix = pkgCtxDef.getTypeNamePrefix();
        // With a prefix, the type name is the prefix plus the simple class name. For example "db."
        // and "Table" give "db.Table".
        if (typePrefix != null)
        {
            ctxDef.setTypeName(typePrefix + cName);

        } else
        {
            ctxDef.setTypeName(EMFUtil.getEClassID(ec));
        }
        ctxDef.setEPkgUri(ec.getEPackage().getNsURI());

        // The generated definition is added to the serialization definition before it is
        // processed, so the lookup maps point to a contained object.
        sd.getContextDefinitionList().add(ctxDef);
        
        EMFUtil.copyEList(pkgCtxDef.getParameterList(), ctxDef.getParameterList(), false);
        EMFUtil.copyEList(pkgCtxDef.getExtendsContextTypesList(), ctxDef.getExtendsList(), false);

        processEClassContextDefinition(sd, ctxDef);
        return ctxDef;
    }
  
    
    public static EClassToContextDefinition getContextDefinitionByType(SerializationDefinition sd, String byTypeName)
    {
        return (EClassToContextDefinition) sd.getTypeContextDefinitionMap().get(byTypeName);
    }
    
    public static EClassToContextDefinition getContextDefinitionByEClassID(SerializationDefinition sd, String ecID)
    {
        EClass ec = (EClass) EMFUtil.getEClassifier(ecID);
        return ContextMapUtil.getContextDefinitionByEClass(sd, ec);
    }
    
    public static EClassToContextDefinition getContextDefinition(SerializationDefinition sd, String eNS_URI, String cName)
    {
        EClass ec = (EClass) EMFUtil.getEClassfier(eNS_URI, cName);
        return ContextMapUtil.getContextDefinitionByEClass(sd, ec);
    }

    /**
     * Fills the ordered child context hierarchy list of the provided definition with the definitions
     * of its non-reference child contexts, followed by their own ordered hierarchies (recursively)
     *
     * @param startFromCtxDef EClassifierContextDefinition
     */
    public static void getParentChildContextOrder(EClassifierContextDefinition startFromCtxDef)    
    {
        List orderedList = startFromCtxDef.getOrderedChildCtxHierarchyList();
        List ctxsToProcess = new Vector();
        
        List childCtxList = startFromCtxDef.getChildContextList();
        Iterator childCtxIter = childCtxList.iterator();
        while (childCtxIter.hasNext())
        {
            ChildContext currChildCtx = (ChildContext) childCtxIter.next();
            if (currChildCtx.isChildByReference())
                continue;
            EClassifierContextDefinition childCtxDef = currChildCtx.getChildContextDefinition();
            ctxsToProcess.add(childCtxDef);
            orderedList.add(childCtxDef);
            
        }
        
        Iterator ctxsToProcessIter = ctxsToProcess.iterator();
        while (ctxsToProcessIter.hasNext())
        {
            EClassifierContextDefinition currChildCtx =  (EClassifierContextDefinition) ctxsToProcessIter.next();
            getParentChildContextOrder(currChildCtx);
            orderedList.addAll(currChildCtx.getOrderedChildCtxHierarchyList());
        }    
        
    }       
    
    public static EClassToContextDefinition getContextDefinitionByEClass(SerializationDefinition sd, EClass ec)
    {
        String ecID = EMFUtil.getEClassID(ec);
        // Returns null when there is no definition for the class. Several callers dereference the
        // result without checking.
        EClassToContextDefinition ctxDef = (EClassToContextDefinition) sd.getEClassIDDefinitionMap().get(ecID);
        return ctxDef;
    }
    
    /**
     * Get's the parent EObject reference for the provided child
     * the ID features with a parent type are used to build the parent ID, which is looked up by the traverser
     *
     * @param traverser EObjectTraverser
     * @param child EObject
     * @return
     */
    public static EObject getParentRef(SerializationDefinition sd, EObjectTraverser traverser, EObject child)
    {
        EObject parentRef = child.eContainer();
        EClass ec = child.eClass();
        EClassifierContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd, ec);
        EMap idFeatLookup = ctxDef.getIdFeatLookup();

        String id = "";

        Iterator featKeysiter = idFeatLookup.listIterator();

        while (featKeysiter.hasNext())
        {
            BasicEMap.Entry entry = (BasicEMap.Entry) featKeysiter.next();
            String currFeatName = (String) entry.getKey();
            IDFeatureContext currIDFeat = (IDFeatureContext) entry.getValue();
            String parentTypeName = currIDFeat.getParentTypeName();
            
            if (parentTypeName != null)
            {
              // Builds the key the traverser looks up, one "/type::value" segment per ID feature
              // that names a parent type. With a parent type "Schema" and a value "S1" the key is
              // "/Schema::S1". Segments follow the order of the lookup map, and the result must
              // match the IDs the traverser registered. The container found by eContainer() above
              // is discarded in every case.
              id += ContextMapUtil.TYPE_SEPARATOR + parentTypeName + ContextMapUtil.ID_SEPARATOR;
              Object idfeatVal = EMFUtil.getEFeatureValue(child, currFeatName);
              id += idfeatVal;
            }    
        }

        // With no ID feature naming a parent type, the key stays empty, so the traverser is asked
        // for "" rather than the real container.
        parentRef = traverser.lookupEObject(id);

        return parentRef;
    }
    
    /**
     * Get the internal model that's generated (EClass) for the provided type name
     *
     * @param sd Seritalization Definition
     * @param byTypeName Type Name
     * @return the generate metamodel EClass
     * @see getOriginalEClass(SerializationDefinition sd, String byTypeName)
     */
    public static EClass getGeneratedEClass(SerializationDefinition sd, String byTypeName)
    {
        EClassToContextDefinition ctxDef = getContextDefinitionByType(sd, byTypeName);
        return ctxDef.getGeneratedEClass();
    }    
    
    /**
     * Get's the imported original metadata EClass (if)
     *
     * @param sd Serialization Definition
     * @param byTypeName Type Name
     * @return the Class or datat clssifer that provides the model to be serialized
     */
    public static EClassifier getOriginalEClass(SerializationDefinition sd, String byTypeName)
    {
        EClassifierContextDefinition ctxDef = getContextDefinitionByType(sd, byTypeName);
        return ctxDef.getOriginalEClass();
    }    
    
    
    /**
     * Merge contexts into same Context Definition
     *
     * @param fromContext EClassToContextDefinition
     * @param toContextDef EClassToContextDefinition
     */
    public static void mergeContexts(SerializationDefinition sd, EClassToContextDefinition fromContext, EClassToContextDefinition toContextDef)
    {       
        EMFUtil.copyEObjectFeatures(fromContext, toContextDef, true, true, true, true, true);
    }
    
    
    protected static EClassToContextDefinition generateExtendedContext(SerializationDefinition sd, EClassToContextDefinition ctxDef, EClass forExtnClass, String fromPkgURI)
    {
        EClassToContextDefinition extnChildCtx = ContextmapFactory.eINSTANCE.createEClassToContextDefinition();
                
        mergeContexts(sd, ctxDef, extnChildCtx);
        
        String cName = forExtnClass.getName();

        // Extended types are named after the base type. For example "db.Table" and "ViewTable"
        // give "db.Table.ViewTable". A null base definition makes this fail.
        String typeName = ctxDef.getTypeName()+ "." + cName;
                
         extnChildCtx.setEClassName(cName);
         extnChildCtx.setEPkgUri(fromPkgURI);   
         sd.getContextDefinitionList().add(extnChildCtx);
         extnChildCtx.setTypeName(typeName);
         // A generated definition is processed, resolved and ordered at once, because it is
         // created after the bulk passes have finished.
         processEClassContextDefinition(sd, extnChildCtx);
         
         resolveEClassContextDefinition(sd, extnChildCtx);
         getParentChildContextOrder(extnChildCtx);
         return extnChildCtx;
    }    
    
    /**
     * Get generated context for the provided Child Context that contains the generated sub-types
     * if not generated yet, will do so
     * Generation may be for all sub types of a given type in a particular package
     * Has to be used carefully
     *
     * @param sd Serialization Definition
     * @param childCtx Child Context
     * @param includeAbstract Include Abstract
     * @return the List of generated contexts
     */
    public static List getGeneratedSubTypeContexts(SerializationDefinition sd, ChildContext childCtx, boolean includeAbstract)
    {
        List generatedSubTypeNames = childCtx.getGeneratedSubTypes();
        String fromPkgURI = childCtx.getGenerateSubTypesContextsFromPkgURI();
        
        List generatedSubTypeContexts = new Vector();

        // Subtypes are generated only on the first call. Later calls return the cached names, and
        // a missing package URI means only the cached names are used.
        if ((fromPkgURI == null) || (!generatedSubTypeNames.isEmpty()))
        {
            Iterator genTypeNamesIter = generatedSubTypeNames.iterator();
            while (genTypeNamesIter.hasNext())
            {
                String typeName = (String) genTypeNamesIter.next();
                generatedSubTypeContexts.add(getContextDefinitionByType(sd, typeName));
            }
            return generatedSubTypeContexts;
        }

        String type = childCtx.getChildTypeName();

        EClassToContextDefinition ctxDef = getContextDefinitionByType(sd, type);

        EClass forClass = (EClass) getOriginalEClass(sd, type);

        
        
        List extnClasses = EMFUtil.getExtendingEClasses(forClass, fromPkgURI, includeAbstract);

        Iterator extnClassesIiter = extnClasses.iterator();

        while (extnClassesIiter.hasNext())
        {
            EClass currExtnClass = (EClass) extnClassesIiter.next();
            EClassToContextDefinition extnChildCtx = getContextDefinitionByEClass(sd, currExtnClass);

            if (extnChildCtx == null)
            {                
                extnChildCtx = generateExtendedContext(sd, ctxDef, currExtnClass, fromPkgURI);
            }
            // Records the generated type names on the child context, which makes it take the
            // cached branch on later calls.
            generatedSubTypeNames.add(extnChildCtx.getTypeName());
            generatedSubTypeContexts.add(extnChildCtx);
        }

        return generatedSubTypeContexts;
    }
    
    /**
     * Get's the ID for the provided EObject based on the current context (or context copy)
     *
     * @param sd Serialization Definition
     * @param obj EObject
     * @return ID
     */
    public static String getEObjectID(SerializationDefinition sd, EObject obj)
    {
        String id = null;
        boolean idFeature = false;

        EClass ec = obj.eClass();
        EClassifierContextDefinition ctxDef = getContextDefinitionByEClass(sd, ec);

        String generatedIDFeature = ctxDef.getGeneratedIDFeatureName(); 
        if (generatedIDFeature != null)
        {
           id = (String)EMFUtil.getEFeatureValue(obj, generatedIDFeature);
           idFeature = true;
        }
        
        if (id == null)
        {
            id = "";
            
            List idFeatList = ctxDef.getIdFeatureContextList();
            Iterator idFeatListIter = idFeatList.iterator();
            while (idFeatListIter.hasNext())
            {
                IDFeatureContext currIDFeatCtx = (IDFeatureContext) idFeatListIter.next();
                String parentType = currIDFeatCtx.getParentTypeName();
                
                if (parentType == null)
                {
                    parentType = ctxDef.getTypeName();
                }
                // Each ID feature adds "/type::value", so two ID features give for example
                // "/Table::T1/Table::schema1". The parent type is used when one is set; otherwise
                // the context's own type name is used.
                id += ContextMapUtil.TYPE_SEPARATOR + parentType + ContextMapUtil.ID_SEPARATOR;
                
                Object idfeatVal = EMFUtil.getEFeatureValue(obj, currIDFeatCtx.getEFeatureName());
                id += idfeatVal;
                idFeature = true;
            }    
        }
        
        // Uses the identity hash as a fallback ID only when no generated ID feature and no ID
        // feature contexts exist. A generated ID feature counts as found even when its value is
        // null, so in that case the composed ID is "".
        if (!idFeature)
        {
            // A hash code is not unique across objects and changes between runs, so this ID must
            // not be persisted or relied on to be unique.
            id = obj.hashCode()+"";
        }   
        return id;
    }
    
    /**
     * Resolve the data type model that for the provided context type for given containing feature
     *
     * @param sd Serialization Definition
     * @param ctxDef EClassToContextDefinition
     * @param featureName Feature Name
     * @return the data type model defintion
     */
    public static EClassifierContextDefinition getDataTypeDefinition(SerializationDefinition sd, EClassToContextDefinition ctxDef, String featureName)
    {
        EFeatureContext featCtx = (EFeatureContext) ctxDef.getFeatLookup().get(featureName);
        String featType = featCtx.getContextType();
        EClassifierContextDefinition dtDef = null;
        
        // Prefers the declared context type. Otherwise the data type is found by the classifier ID
        // of the feature's type.
        if( featType != null )
        {
            dtDef = (EClassifierContextDefinition) sd.getDataTypeContextDefinitionMap().get(featType);
        }else
        {
            EClass ec = ctxDef.getGeneratedEClass();        
            EStructuralFeature feat = ec.getEStructuralFeature(featureName);
            dtDef = (EClassifierContextDefinition) sd.getDatatypeClassifierIDDefinitionMap().get(EMFUtil.getEClassID(feat.getEType()));
        }

        return dtDef;
    }
    
    /**
     * Get's the matching parameter for the provided contet by it's key and name
     *
     * @param ctxDef EClassifierContextDefinition
     * @param paramKey Parameter Key
     * @param paramName Parameter Name
     * @return the parameter if matched
     * @see getParameters(ContextEntity ctxDef, String paramKey, String paramName)
     */
    public static Parameter getParameter(ContextEntity ctxDef, String paramKey, String paramName)
    {
        List paramList = ctxDef.getParameterList();

        Iterator parIter = paramList.iterator();

        while (parIter.hasNext())
        {
            Parameter currParameter = (Parameter) parIter.next();

            // The key and the name must both match. The first match is returned, and a parameter
            // with a null key or name makes this throw.
            if (currParameter.getKey_2().equals(paramKey))
            {
                if (currParameter.getName().equals(paramName))
                {
                    return currParameter;
                }
            }
        }

        return null;
    }
    
    /**
     * Get the parameters matching the provided key and name
     *
     * @param ctxDef Context Definition
     * @param paramKey Parameter Key
     * @param paramName Parameter Name
     * @return parameter List
     */
    public static List getParameters(ContextEntity ctxDef, String paramKey, String paramName)
    {
        List matchList = new ArrayList();
        List paramList = ctxDef.getParameterList();

        Iterator parIter = paramList.iterator();

        while (parIter.hasNext())
        {
            Parameter currParameter = (Parameter) parIter.next();

            if (currParameter.getKey_2().equals(paramKey))
            {
                if (currParameter.getName().equals(paramName))
                {
                    matchList.add(currParameter);
                }
            }
        }
        return matchList;
    }
    
    /**
     * key is the 'paramName' of parameter, value is the 'value' of parameter
     * @param ctxDef
     * @param paramKey
     * @return
     */
    public static EMap getNameValueParametersMap(ContextEntity ctxDef, String paramKey)
    {
        

        EMap matchList = new BasicEMap();
        List paramList = ctxDef.getParameterList();

        Iterator parIter = paramList.iterator();
        
        while (parIter.hasNext())
        {
            Parameter currParameter = (Parameter) parIter.next();

            if (currParameter.getKey_2().equals(paramKey))
            {
                String paramName = currParameter.getName();
                // A repeated name keeps only the last value.
                matchList.put(paramName, currParameter.getValue_2());
            }
        }            
        return matchList;
    }    
            
    /**
     * Default dynamic feature value provider...
     */
    protected static IDynamicFeatureValueProvider defaultFeatValProvider = new DefaultDynamicFeatureValueProvider();
    
    
    
    /**
     * Gets the Feature value provider for the context definition, 
     * The one that provides the value for the referenced dynamic feature of the context
     * Providers are registered as ContextDefinition parameters under the key DYNAMIC_FEATURE_VALUE_PROVIDER 
     * (parameter names BUNDLE_NAME_PARAM_NAME and CLASS_NAME_PARAM_NAME give the bundle ID and class name).
     * 
     * The current implementation look for one provider for all dynamic features
     * 
     * @param sd Serialization Defintiion of the context
     * @param ctxDef Context Definition within the context
     * @return IDynamicFeatureValueProvider if exists, the default provider
     */
    public static IDynamicFeatureValueProvider getDynamicFeatureValueProvider(SerializationDefinition sd, EClassifierContextDefinition ctxDef)
    {
        IDynamicFeatureValueProvider provider = defaultFeatValProvider;
        EMap paramValMap = getNameValueParametersMap(ctxDef, DYNAMIC_FEATURE_VALUE_PROVIDER);
        if (!paramValMap.isEmpty())
        {
            Object paramProv = instantiateObjectFromParam(sd, paramValMap);
            if (paramProv instanceof IDynamicFeatureValueProvider)
            {
                provider = (IDynamicFeatureValueProvider)paramProv;
            }
        }
        return provider;
    }
    
    protected static IDynamicFeatureValueProvider lastUsed = null;
    protected static EClassifierContextDefinition lastCtxDefForProvider = null;

    /**
     * Get's the value of the provided feature for the context object instance, 
     * it completely abstracts away the difference between regular and dynamic features of the context
     * by using the provider (and provider will return regular feature of regular feature of non context object)
     * 
     * @param sd that includes the defintion
     * @param ctxDef EClass to context defintion corresponding to the context object
     * @param ctxEObject the context object instance
     * @param featName the feature name of the context (can be dynamic (will query the feature value provider)
     * @return the feature value
     */
    public static Object getCtxEFeatureValue(SerializationDefinition sd, EClassifierContextDefinition ctxDef, EObject ctxEObject, String featName)
    {
        IDynamicFeatureValueProvider provider = null;
        
        // check if provider is cached
        if( lastCtxDefForProvider== ctxDef)
        {
            provider = lastUsed;
        }else
        {
            provider = getDynamicFeatureValueProvider(sd, ctxDef);     
            lastUsed = provider;
            lastCtxDefForProvider = ctxDef;
        }
                
        EFeatureContext featCtx = (EFeatureContext) ctxDef.getFeatLookup().get(featName); //try searching the regular or dynamic...

        //otherwise search hte child contexts...
        if (featCtx == null)
        {
            featCtx = (EFeatureContext) ctxDef.getChildContextLookup().get(featName);
        }
        //if nothing found, search the embedded list
        if (featCtx == null)
        {
            boolean found = false;
            List embeddedCtxList = ctxDef.getEmbeddedContainmentList();
            Iterator iterator = embeddedCtxList.iterator();
            while (iterator.hasNext() && found == false)
            {
                EFeatureContext childFeatCtx = (EFeatureContext) iterator.next();
                if (childFeatCtx.getEFeatureName().equals(featName))
                {
                    featCtx = childFeatCtx;
                    found = true;
                }
            }                
        }     
        
        //finally, if nothing found, look into the defined features
        if (featCtx == null)
        {
            featCtx =  getDefinedFeatureContext(ctxDef, featName); //try searching the regular or dynamic...
        }

        // featCtx can still be null here when no list matches, and the provider receives that
        // null.
        return provider.getDynamicFeatureValue(ctxDef, featCtx, ctxEObject);
    }
    
    
    
    public static  Object instantiateObjectFromParam(SerializationDefinition sd, EMap paramNameValueMap)
    {
        Object obj = null;
        String bdlName = (String) paramNameValueMap.get(BUNDLE_NAME_PARAM_NAME);
        String className = (String) paramNameValueMap.get(CLASS_NAME_PARAM_NAME);
        
        if (className != null)
        {
            // When a bundle is named, the class is loaded from that bundle. Otherwise the
            // definition's resource class loader is used. With no class name the result is null.
            if (bdlName != null)
            {
                obj = EclipseUtil.instantiateObjectFromBundle(bdlName, className);
            }
            else
            {
                obj = EclipseUtil.instantiateObject(sd.getResourceClassLoader(), className);
            }
        }
        return obj;        
    }
  
    
    public static Parameter getParameterByValue(ContextEntity ctxDef, String paramKey, String paramValue)
    {
        Parameter matchingParam = null;
        List paramList = ctxDef.getParameterList();

        Iterator parIter = paramList.iterator();
        
        while (parIter.hasNext())
        {
            Parameter currParameter = (Parameter) parIter.next();

            if (currParameter.getKey_2().equals(paramKey))
            {
                // The last matching parameter wins, unlike getParameter, which returns the first.
                if (currParameter.getValue_2().equals(paramValue))
                {   
                    matchingParam = currParameter;
                }
            }
            
        }            
        
        return matchingParam;        
    }
            
    public static EMap getAddableChildTypes(SerializationDefinition sd, EObject refObj, EClassToContextDefinition ctxDef, List restrictToChildCtxList)
    {
        EMap childTypeFeatNameMap = new BasicEMap();
        
        List childCtxList = restrictToChildCtxList;

        Iterator childCtxListIter = childCtxList.iterator();

        while (childCtxListIter.hasNext())
        {
            ChildContext currChildCtx = (ChildContext) childCtxListIter.next();
            String currFeatName = currChildCtx.getEFeatureName();
            List currChildTypes = null;
            
            if (!currChildCtx.isChildByReference())
            {
                String featName = currChildCtx.getEFeatureName();
                boolean addable = true;
                EStructuralFeature feat = EMFUtil.getFeature(refObj, featName);
                // A single-valued feature that already has a value cannot take another child, so
                // it is left out.
                if (!feat.isMany())
                {
                    Object val = EMFUtil.getEFeatureValue(refObj, feat);
                    if (val != null)
                    {
                        addable = false;
                    
                    }
                }
                if (addable)
                {
                    currChildTypes = new Vector();
                    if (currChildCtx.getGenerateSubTypesContextsFromPkgURI() != null)
                    {
                        currChildTypes = getGeneratedSubTypeContexts(sd, currChildCtx, false);
                        
                    }
                    else
                    {
                        currChildTypes.add(ContextMapUtil.getContextDefinitionByType(sd, currChildCtx.getChildTypeName()));
                    }
    
                }
            }
            
            // Reference children and full single-valued features get no entry in the map.
            if (currChildTypes != null)
            {
                childTypeFeatNameMap.put(currFeatName, currChildTypes);
            }
        }
        return childTypeFeatNameMap;
    }   
    
    
    /**
     * Instanciate feature value of the provided parent EObject for on the provided feature name
     * for features whose upper bound is not 1 an empty List will be returned
     * for single valued features, if the default value format is available from the context, the instance is created from the default format and returned
     * if no default format available, an instance of the given feature type is returned (the instance can be either EObject which is EMF representation of the Class
     * or the Java primitive object instance for data type (primitive) types
     * 
     * @param sd Serialization Defintiion
     * @param parentEObjectRef the parent EObject ref for which the feature value is to be returned
     * @param featureName the feature name
     * @param defaultValueLiteral if not null then, will be used instead of the default value context
     * @return created default value
     */
    public static Object instantiateFeatureValue(SerializationDefinition sd, EObject parentEObjectRef, String featureName, String defaultValueLiteral)
    {
        Object featVal = null;
        EClass ec = parentEObjectRef.eClass();
        EClassToContextDefinition ctxDef = getContextDefinitionByEClass(sd, ec);
        EFeatureContext featCtx = (EFeatureContext) ctxDef.getFeatLookup().get(featureName);

        if (featCtx == null)
        {   
            //check if it is child context
            featCtx = (EFeatureContext) ctxDef.getChildContextLookup().get(featureName);
        }
        
        // Only an upper bound of exactly 1 creates an instance. Any other bound, including -1 for
        // unbounded, gives an empty list.
        if (1 == featCtx.getUpperBound())
        {
            EClassifier featType = featCtx.getClassifier();
            
            if (featType instanceof EClass)
            {
                featVal = ContextMapUtil.instantiateCtxEObject(sd, parentEObjectRef, featureName, null, false, null); //whatever is defined in the context
                
            }
            else if (featType instanceof EDataType)
            {
                if (defaultValueLiteral == null)
                {
                    defaultValueLiteral = featCtx.getDefaultValueLiteral();
                }
                featVal = EMFUtil.instantiateEObject(featType, defaultValueLiteral); //whatever is defined in the context
            }  
        }
        else
        {
            featVal = new BasicEList();
        }
        
        return featVal;
    }    
    

    /**
     * Instantiates a new EObject for the given structural features (EReference child feature of the context object specified with type and id)
     * to the parent object specified by the containing context object
     *
     * @param sd Serialization Definition
     * @param parentEObjectRef Parent EObject Reference
     * @param featureName Feature Name
     * @param identifier Identifier
     * @param makeIDUnique Make ID Unique
     * @param childEClass Child EClass
     * @return
     */
    public static EObject instantiateCtxEObject(SerializationDefinition sd, EObject parentEObjectRef, String featureName, String identifier, boolean makeIDUnique, EClass childEClass)
    {
        return instantiateCtxEObject(sd, parentEObjectRef, featureName, identifier, makeIDUnique, null, childEClass);
    } 
    
    /**
     * Instanitaite context EObject
     *
     * @param sd Serialization Definition
     * @param parentEObjectRef Parent EObject Reference
     * @param featureName Feature Name
     * @param identifier Identifier
     * @param makeIDUnique Make ID Unique
     * @param idFeatureName ID Feature name
     * @param childEClass Child EClass
     * @return EObject that has been instantiated and initialized
     */
    public static EObject instantiateCtxEObject(SerializationDefinition sd, EObject parentEObjectRef, String featureName, String identifier, boolean makeIDUnique, String idFeatureName, EClass childEClass)
    {
        EObject newChild = EMFUtil.createNewChildEObject(parentEObjectRef, featureName, identifier, makeIDUnique, idFeatureName, childEClass);
        return initializeCtxEObject(sd, parentEObjectRef, featureName, identifier, makeIDUnique, newChild);
    }    
    
    /**
     * Initialize Context EObject
     *
     * @param sd Serialization Definition
     * @param parentEObjectRef Parent EObject Reference
     * @param featureName Feature Name
     * @param identifier Identifier
     * @param makeIDUnique Make ID Unique
     * @param newChild EObject that is new
     * @return initialized EObject
     */
    public static EObject initializeCtxEObject(SerializationDefinition sd, EObject parentEObjectRef, String featureName, String identifier, boolean makeIDUnique, EObject newChild)
    {
        EClass ec = newChild.eClass();
        EClassToContextDefinition ctxDef = getContextDefinitionByEClass(sd, ec);
        
        
        //the EObject add to the list will be instantiated according to the type(if specified), otherwise, the default type defined in context
        
        if (ctxDef != null)
        {
            List embList = ctxDef.getEmbeddedContainmentList();
            Iterator embListIter = embList.iterator();
            while (embListIter.hasNext())
            {
                EmbeddedChildContext currEmbCtx = (EmbeddedChildContext) embListIter.next();
                String currEmbFeatName = currEmbCtx.getEFeatureName();
                EStructuralFeature currEmbFeature = ec.getEStructuralFeature(currEmbFeatName);
                
                if (currEmbFeature == null)
                {
                    continue;
                }
                
                // Only single-valued embedded features are pre-filled. Many-valued ones start
                // empty.
                if (currEmbFeature.isMany())
                    continue;
                
                String defInstCtxType = currEmbCtx.getDefaultInstanceContextType(); 
                EClass defInstEC = null;
                if (defInstCtxType == null)
                {
                    defInstEC = (EClass) currEmbFeature.getEType(); //whatever is defined in the context
                }
                else
                {
                    EClassToContextDefinition defTypeCtxDef = getContextDefinitionByType(sd, defInstCtxType);
                    if (defTypeCtxDef != null)
                    {
                        defInstEC = (EClass) defTypeCtxDef.getOriginalEClass();
                    }
                }                
                
                                
                if (defInstEC != null)
                {
                    instantiateCtxEObject(sd, newChild, currEmbFeatName, null, false, defInstEC);
                }
            }          
            
        }
        
        //instantiate DEFINED instance for CONTAINED feature, if that feature has no value, AND IF IT IS contrained
        //for those containments that should be instantiated by other means, most probably by initial constructor, we must treat the feature as tranisent in context
        
        List contList = ec.getEAllContainments(); 
        Iterator contIter = contList.iterator();
        while (contIter.hasNext()) {
            EReference currRef = (EReference)contIter.next();
            if (currRef.isMany())
                continue;
            
            Object currContVal = EMFUtil.getEFeatureValue(newChild, currRef);
                
            // An empty single containment is filled only when the context declares it as a child,
            // so containments that are not in the context are left as they are.
            if (currContVal == null && ctxDef != null && ctxDef.getChildContextLookup().containsKey(currRef.getName()))
            {
                EClass defInstEC = (EClass) currRef.getEType(); //whatever is defined in the context
                // These calls recurse through initializeCtxEObject, so a cycle of required single
                // containments would not terminate.
                instantiateCtxEObject(sd, newChild, currRef.getName(), null, false, defInstEC);                            
            }
        }          
        
        return newChild;
    }

    /**
     * Given ctxMapContentProvider and objectID, find the EObject
     *
     * @param ctxMapContentProvider ContextMapContentProvider
     * @param objectID Object ID
     * @return EObject
     */
    public static EObject findEObjectByObjectID(ContentProvider ctxMapContentProvider, String objectID)
    {
        EObject eObj = null;
        EVirtualNode virtualNode = ctxMapContentProvider.getVirtualNode(objectID);
        if (virtualNode != null)
        {
            eObj = virtualNode.retrieveCtxEObject();         
        }
        return eObj;
    }

    /**
     * Given ctxMapContentProvider and eObject, find the ObjectID
     *
     * @param ctxMapContentProvider ContextMapContentProvider
     * @param eObject EObject
     * @return Object ID
     */
    public static String findObjectIDByEObject(ContentProvider ctxMapContentProvider, EObject eObject)
    {
        String objectID = null;
        EVirtualNode virtualNode = ctxMapContentProvider.getVirtualNode(eObject);
        if (virtualNode != null)
        {
            objectID = virtualNode.getNodeID();
        }
        return objectID;
    }

    public final static String ID_SEPARATOR = "::";

    public final static String TYPE_SEPARATOR = "/";

}
