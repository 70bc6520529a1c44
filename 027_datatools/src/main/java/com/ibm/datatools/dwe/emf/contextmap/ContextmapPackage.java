/*
 * Declares the metadata contract of an EMF package named contextmap. It gives integer IDs for
 * twenty model classes and their features, getters that return the matching EClass, EAttribute and
 * EReference objects, and a Literals holder that stores those objects as constants. One package
 * object comes from ContextmapPackageImpl.init() and is kept in eINSTANCE, and every getter call
 * and Literals field goes through that shared instance. The int constants are compile-time values
 * that can be read without loading the implementation, but touching any Literals field forces
 * eINSTANCE, and so init(), to run first. Many classes repeat another class's leading feature IDs,
 * because EMF numbers inherited features ahead of a class's own.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import com.ibm.datatools.dwe.emf.contextmap.impl.ContextmapPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Callers reach an implementation only through eINSTANCE; apart from constants the interface holds
 * no state. Because it extends EPackage, the ordinary EMF package operations, such as looking up a
 * classifier by name, are available on the same object that the typed getters below come from.
 */
public interface ContextmapPackage extends EPackage
{

  /**
   * Package name reported through EMF; here it equals eNS_PREFIX.
   */
  public static final String eNAME = "contextmap";

  /**
   * Namespace URI that identifies this package; EMF matches it against the namespace recorded in
   * serialized model documents, so documents saved under a different value will no longer match
   * this package.
   */
  public static final String eNS_URI = "com.ibm.datatools.dwe.emf.nsuri";

  /**
   * Prefix EMF writes for this package's namespace when it produces XML.
   */
  public static final String eNS_PREFIX = "contextmap";

  /**
   * Assigned once, when the interface itself is initialized, by calling
   * ContextmapPackageImpl.init(); every getter and every Literals field reads from this instance.
   * Reading one of the int constants below does not trigger that initialization, because Java
   * inlines compile-time constants into callers, so code that needs the model objects must touch
   * eINSTANCE or Literals.
   */
  public static final ContextmapPackage eINSTANCE = ContextmapPackageImpl.init();

  /**
   * Classifier ID of ContextEntity. In EMF a classifier ID is the classifier's index in its
   * package's classifier list; the twenty IDs here run from 0 to 19 with no gaps or repeats and
   * are declared out of numeric order, so check the whole set before adding one (the next free
   * value is 20).
   */
  public static final int CONTEXT_ENTITY = 1;

  /**
   * ContextEntity's feature IDs. The same four numbers with the same four names open the table of
   * every class here except Parameter, the four map-entry classes, FetchCriteria, ContextRegistry
   * and SortCriteria, matching how EMF numbers features a subtype inherits.
   */
  public final static int CONTEXT_ENTITY__HIDDEN = 0;
  public final static int CONTEXT_ENTITY__ENTITY_ID = 1;
  public final static int CONTEXT_ENTITY__PARAMETER_LIST = 2;
  public final static int CONTEXT_ENTITY__EDITABLE = 3;

  /**
   * One past the highest ContextEntity feature ID (3 + 1 = 4), and so the first ID free for a
   * class that builds on it, which is why subtype features below start at 4.
   */
  public static final int CONTEXT_ENTITY_FEATURE_COUNT = 4;

  /**
   * Classifier ID 0, the lowest in the package, although it is declared after CONTEXT_ENTITY (1).
   */
  public static final int SERIALIZATION_DEFINITION = 0;
  
  /**
   * Slots 0 to 3 repeat ContextEntity's layout value for value, so ID 1 names ENTITY_ID here just
   * as in CONTEXT_ENTITY.
   */
  public final static int SERIALIZATION_DEFINITION__HIDDEN = 0;
  public final static int SERIALIZATION_DEFINITION__ENTITY_ID = 1;
  public final static int SERIALIZATION_DEFINITION__PARAMETER_LIST = 2;
  public final static int SERIALIZATION_DEFINITION__EDITABLE = 3;


  /**
   * SerializationDefinition's own features occupy 4 through 13. Their getters further down are
   * split into two groups and do not follow these numbers: ECLASS_ID_DEFINITION_MAP, PARAM_MAP and
   * DATA_TYPE_CONTEXT_DEFINITION_LIST (7 to 9) are listed after the ContextEntity getters.
   */
  public final static int SERIALIZATION_DEFINITION__DEFAULT_PROPERTIES_FILE = 4;
  public final static int SERIALIZATION_DEFINITION__CONTEXT_DEFINITION_LIST = 5;
  public final static int SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_MAP = 6;
  public final static int SERIALIZATION_DEFINITION__ECLASS_ID_DEFINITION_MAP = 7;
  public final static int SERIALIZATION_DEFINITION__PARAM_MAP = 8;
  public final static int SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_LIST = 9;
  public final static int SERIALIZATION_DEFINITION__TYPE_CONTEXT_DEFINITION_MAP = 10;
  public final static int SERIALIZATION_DEFINITION__DATATYPE_CLASSIFIER_ID_DEFINITION_MAP = 11;
  public final static int SERIALIZATION_DEFINITION__PKG_CONTEXT_DEFINITION_LIST = 12;
  public final static int SERIALIZATION_DEFINITION__ID = 13;
  
  /**
   * Fourteen: the four ContextEntity slots plus ten own features, one past the last ID, 13.
   */
  public static final int SERIALIZATION_DEFINITION_FEATURE_COUNT = 14;

  /**
   * Classifier ID 4. EClassToContextDefinition (3) and EDataTypeToContextDefinition (14) copy this
   * class's 30-slot table exactly, so any change to its features has to be repeated in both of
   * those tables.
   */
  public static final int ECLASSIFIER_CONTEXT_DEFINITION = 4;


  /**
   * Classifier ID 3, one lower than EClassifierContextDefinition even though its feature table
   * extends that class's table.
   */
  public static final int ECLASS_TO_CONTEXT_DEFINITION = 3;

  /**
   * Classifier ID 6. DynamicEFeatureContext, IDFeatureContext, ChildFeatureMatch, ChildContext and
   * EmbeddedChildContext all begin with this class's 21 feature IDs.
   */
  public static final int EFEATURE_CONTEXT = 6;

  /**
   * Classifier ID 8; a two-slot key/value class, laid out at FEATURE_CONTEXT_MAP_ENTRY__KEY.
   */
  public static final int FEATURE_CONTEXT_MAP_ENTRY = 8;

  /**
   * Classifier ID 10; its table is EFeatureContext's plus one trailing feature at 21.
   */
  public static final int ID_FEATURE_CONTEXT = 10;


  /**
   * Classifier ID 5; its table is EFeatureContext's 21 slots followed by 16 of its own.
   */
  public static final int CHILD_CONTEXT = 5;


  /**
   * Classifier ID 7; like ID_FEATURE_CONTEXT it adds a single feature, at 21, after
   * EFeatureContext's slots.
   */
  public static final int CHILD_FEATURE_MATCH = 7;
  /**
   * Classifier ID 2. Parameter does not reuse ContextEntity's numbering: its first feature, KEY,
   * takes slot 0, which other classes give to HIDDEN.
   */
  public static final int PARAMETER = 2;
  
  /**
   * Parameter's five features, 0 to 4; by their getters each one is an EAttribute, so a Parameter
   * holds no references.
   */
  public final static int PARAMETER__KEY = 0;
  public final static int PARAMETER__NAME = 1;
  public final static int PARAMETER__VALUE = 2;
  public final static int PARAMETER__LABEL = 3;

  public final static int PARAMETER__COMMENTS = 4;
  
  /**
   * Five, one past COMMENTS (4).
   */
  public static final int PARAMETER_FEATURE_COUNT = 5;
  
  /**
   * EClassifierContextDefinition keeps ContextEntity's first four IDs. Feature IDs only have
   * meaning together with their class, so HIDDEN being 0 here and 0 in CONTEXT_ENTITY is not a
   * collision.
   */
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__HIDDEN = 0;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__ENTITY_ID = 1;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__PARAMETER_LIST = 2;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__EDITABLE = 3;


  /**
   * Its 26 own features run from 4 to 29. By their getters, ChildContextList, ChildContextLookup,
   * DynamicFeatureList, FeatLookup, FeatureContextList, IdFeatLookup, IdFeatureContextList,
   * OrderedChildCtxHierarchyList and EmbeddedContainmentList are EReferences. AllFeatureNamesList
   * and ExtendsList are EAttributes despite their list names, so they hold data values rather than
   * model objects.
   */
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__TYPE_NAME = 4;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS = 5;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING = 6;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING = 7;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING = 8;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST = 9;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST = 10;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP = 11;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_NAME = 12;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST = 13;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__ECLASS_NAME = 14;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__EPKG_URI = 15;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__FEAT_LOOKUP = 16;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST = 17;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME = 18;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__ID_FEAT_LOOKUP = 19;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST = 20;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__LABEL_FEATURE_NAME = 21;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST = 22;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__RESOLVED = 23;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__TYPE_DESCRIPTION = 24;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__TYPE_IMAGE = 25;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__TYPE_LABEL = 26;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__EXTENDS_LIST = 27;
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS = 28;  
  public final static int ECLASSIFIER_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST = 29;
  
  /**
   * Thirty, that is 4 inherited plus 26 own; EDATA_TYPE_TO_CONTEXT_DEFINITION_FEATURE_COUNT has
   * the same value because that class adds nothing.
   */
  public final static int ECLASSIFIER_CONTEXT_DEFINITION_FEATURE_COUNT = 30;
  
  /**
   * Slots 0 to 29 mirror ECLASSIFIER_CONTEXT_DEFINITION exactly, so each number names the same
   * feature in both classes.
   */
  public final static int ECLASS_TO_CONTEXT_DEFINITION__HIDDEN = 0;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__ENTITY_ID = 1;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__PARAMETER_LIST = 2;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__EDITABLE = 3;


  public final static int ECLASS_TO_CONTEXT_DEFINITION__TYPE_NAME = 4;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS = 5;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING = 6;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING = 7;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING = 8;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST = 9;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST = 10;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP = 11;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__CONTEXT_NAME = 12;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST = 13;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__ECLASS_NAME = 14;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__EPKG_URI = 15;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__FEAT_LOOKUP = 16;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST = 17;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME = 18;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__ID_FEAT_LOOKUP = 19;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST = 20;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__LABEL_FEATURE_NAME = 21;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST = 22;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__RESOLVED = 23;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__TYPE_DESCRIPTION = 24;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__TYPE_IMAGE = 25;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__TYPE_LABEL = 26;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__EXTENDS_LIST = 27;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS = 28;
  public final static int ECLASS_TO_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST = 29;
  
  /**
   * First of the two features found only on EClassToContextDefinition; it takes 30, the first
   * number past the inherited block of 30.
   */
  public static final int ECLASS_TO_CONTEXT_DEFINITION__CTX_ITEM_PROVIDER_ADAPTER_CLASS = 30;

  /**
   * Second own feature, at 31.
   */
  public static final int ECLASS_TO_CONTEXT_DEFINITION__CTX_OBJECT_CHANGE_LISTENER_CLASS = 31;

  /**
   * Thirty-two: the 30 slots copied from EClassifierContextDefinition plus
   * CTX_ITEM_PROVIDER_ADAPTER_CLASS (30) and CTX_OBJECT_CHANGE_LISTENER_CLASS (31).
   */
  public static final int ECLASS_TO_CONTEXT_DEFINITION_FEATURE_COUNT = 32;
  
  /**
   * EFeatureContext begins with the same four ContextEntity slots.
   */
  public final static int EFEATURE_CONTEXT__HIDDEN = 0;
  public final static int EFEATURE_CONTEXT__ENTITY_ID = 1;
  public final static int EFEATURE_CONTEXT__PARAMETER_LIST = 2;
  public final static int EFEATURE_CONTEXT__EDITABLE = 3;
  
  /**
   * Its seventeen own features span 4 to 20, and all of them are EAttributes according to the
   * getters from getEFeatureContext_EFeatureName to getEFeatureContext_FeatureSequenceNumber, so
   * apart from the inherited ParameterList an EFeatureContext holds no references.
   */
  public final static int EFEATURE_CONTEXT__EFEATURE_NAME = 4;
  public final static int EFEATURE_CONTEXT__CONTEXT_PROPERTY_NAME = 5;
  public final static int EFEATURE_CONTEXT__ENCRYPTED = 6;
  public final static int EFEATURE_CONTEXT__TREAT_TRANSIENT = 7;
  public final static int EFEATURE_CONTEXT__ETYPE = 8;
  public final static int EFEATURE_CONTEXT__ETYPE_PKG = 9;
  public final static int EFEATURE_CONTEXT__DEFAULT_VALUE_LITERAL = 10;




  public final static int EFEATURE_CONTEXT__MULTIPLE = 11;




  public final static int EFEATURE_CONTEXT__CONTAINMENT = 12;




  public final static int EFEATURE_CONTEXT__TRANSIENT = 13;




  public final static int EFEATURE_CONTEXT__UPPER_BOUND = 14;




  public final static int EFEATURE_CONTEXT__LOWER_BOUND = 15;




  public final static int EFEATURE_CONTEXT__CONTEXT_TYPE = 16;




  public final static int EFEATURE_CONTEXT__TYPE_IMAGE = 17;




  public final static int EFEATURE_CONTEXT__TYPE_LABEL = 18;




  public final static int EFEATURE_CONTEXT__TYPE_DESCRIPTION = 19;




  public final static int EFEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER = 20;




  /**
   * Twenty-one, that is 4 inherited plus 17 own. DYNAMIC_EFEATURE_CONTEXT_FEATURE_COUNT is also
   * 21, and the counts for IDFeatureContext (22), ChildFeatureMatch (22) and ChildContext (37) all
   * build on this value.
   */
  public static final int EFEATURE_CONTEXT_FEATURE_COUNT = 21;

  /**
   * ChildContext repeats EFeatureContext's 21 slots (0 to 20) unchanged before adding its own.
   */
  public final static int CHILD_CONTEXT__HIDDEN = 0;
  public final static int CHILD_CONTEXT__ENTITY_ID = 1;
  public final static int CHILD_CONTEXT__PARAMETER_LIST = 2;
  public final static int CHILD_CONTEXT__EDITABLE = 3;


  public final static int CHILD_CONTEXT__EFEATURE_NAME = 4;
  public final static int CHILD_CONTEXT__CONTEXT_PROPERTY_NAME = 5;
  public final static int CHILD_CONTEXT__ENCRYPTED = 6;
  public final static int CHILD_CONTEXT__TREAT_TRANSIENT = 7;
  public final static int CHILD_CONTEXT__ETYPE = 8;
  public final static int CHILD_CONTEXT__ETYPE_PKG = 9;
  public final static int CHILD_CONTEXT__DEFAULT_VALUE_LITERAL = 10;
  public final static int CHILD_CONTEXT__MULTIPLE = 11;
  public final static int CHILD_CONTEXT__CONTAINMENT = 12;




  public final static int CHILD_CONTEXT__TRANSIENT = 13;




  public final static int CHILD_CONTEXT__UPPER_BOUND = 14;




  public final static int CHILD_CONTEXT__LOWER_BOUND = 15;




  public final static int CHILD_CONTEXT__CONTEXT_TYPE = 16;




  public final static int CHILD_CONTEXT__TYPE_IMAGE = 17;




  public final static int CHILD_CONTEXT__TYPE_LABEL = 18;




  public final static int CHILD_CONTEXT__TYPE_DESCRIPTION = 19;




  public final static int CHILD_CONTEXT__FEATURE_SEQUENCE_NUMBER = 20;




  /**
   * ChildContext's own features start here at 21 and end with DEFAULT_INSTANCE_CONTEXT_TYPE at 36.
   * Going by the getters, only CHILD_FEATURE_MATCH_LIST and CHILD_CONTEXT_DEFINITION are
   * EReferences; the other fourteen are EAttributes.
   */
  public final static int CHILD_CONTEXT__CHILD_TYPE_NAME = 21;




  public final static int CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST = 22;




  public final static int CHILD_CONTEXT__CHILD_CONTEXT_DEFINITION = 23;




  public final static int CHILD_CONTEXT__CASCADE_DELETE_BY_DEFAULT = 24;




  public final static int CHILD_CONTEXT__CASCADE_RETRIEVE_BY_DEFAULT = 25;




  public final static int CHILD_CONTEXT__CASCADE_SAVE_BY_DEFAULT = 26;




  public final static int CHILD_CONTEXT__CASCADE_UPDATE_BY_DEFAULT = 27;




  public final static int CHILD_CONTEXT__GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI = 28;




  public final static int CHILD_CONTEXT__GENERATED_SUB_TYPES = 29;




  public final static int CHILD_CONTEXT__CHILD_BY_REFERENCE = 30;




  public final static int CHILD_CONTEXT__CHILD_TYPE_LABEL = 31;




  public final static int CHILD_CONTEXT__CHILD_TYPE_IMAGE = 32;




  public final static int CHILD_CONTEXT__ADD_VIRTUAL_FOLDER = 33;




  public final static int CHILD_CONTEXT__ADD_CHILD_ENABLED = 34;




  public final static int CHILD_CONTEXT__DELETE_CHILD_ENABLED = 35;




  public final static int CHILD_CONTEXT__DEFAULT_INSTANCE_CONTEXT_TYPE = 36;




  /**
   * Thirty-seven, that is 4 + 17 + 16: ContextEntity's slots, then EFeatureContext's, then
   * ChildContext's own. EMBEDDED_CHILD_CONTEXT_FEATURE_COUNT equals it.
   */
  public static final int CHILD_CONTEXT_FEATURE_COUNT = 37;

  /**
   * ChildFeatureMatch opens with EFeatureContext's full 21-slot table.
   */
  public final static int CHILD_FEATURE_MATCH__HIDDEN = 0;
  public final static int CHILD_FEATURE_MATCH__ENTITY_ID = 1;
  public final static int CHILD_FEATURE_MATCH__PARAMETER_LIST = 2;
  public final static int CHILD_FEATURE_MATCH__EDITABLE = 3;


  public final static int CHILD_FEATURE_MATCH__EFEATURE_NAME = 4;
  public final static int CHILD_FEATURE_MATCH__CONTEXT_PROPERTY_NAME = 5;
  public final static int CHILD_FEATURE_MATCH__ENCRYPTED = 6;
  public final static int CHILD_FEATURE_MATCH__TREAT_TRANSIENT = 7;
  public final static int CHILD_FEATURE_MATCH__ETYPE = 8;
  public final static int CHILD_FEATURE_MATCH__ETYPE_PKG = 9;
  public final static int CHILD_FEATURE_MATCH__DEFAULT_VALUE_LITERAL = 10;
  public final static int CHILD_FEATURE_MATCH__MULTIPLE = 11;
  public final static int CHILD_FEATURE_MATCH__CONTAINMENT = 12;




  public final static int CHILD_FEATURE_MATCH__TRANSIENT = 13;




  public final static int CHILD_FEATURE_MATCH__UPPER_BOUND = 14;




  public final static int CHILD_FEATURE_MATCH__LOWER_BOUND = 15;




  public final static int CHILD_FEATURE_MATCH__CONTEXT_TYPE = 16;




  public final static int CHILD_FEATURE_MATCH__TYPE_IMAGE = 17;




  public final static int CHILD_FEATURE_MATCH__TYPE_LABEL = 18;




  public final static int CHILD_FEATURE_MATCH__TYPE_DESCRIPTION = 19;




  public final static int CHILD_FEATURE_MATCH__FEATURE_SEQUENCE_NUMBER = 20;




  /**
   * Its only own feature, at 21. ID_FEATURE_CONTEXT__PARENT_TYPE_NAME also uses 21; the two belong
   * to different classes, so they do not collide.
   */
  public final static int CHILD_FEATURE_MATCH__CHILD_FEATURE_NAME = 21;




  /**
   * Twenty-two: EFeatureContext's 21 plus CHILD_FEATURE_NAME.
   */
  public static final int CHILD_FEATURE_MATCH_FEATURE_COUNT = 22;

  /**
   * Key/value layout: key at 0, value at 1. The getters show the key is an EAttribute and the
   * value an EReference, the shape EMF uses for map-entry classes. ContextDefinitionMapEntry,
   * ParameterMapEntry and SerializationDefinitionMapEntry repeat the same two slots.
   */
  public final static int FEATURE_CONTEXT_MAP_ENTRY__KEY = 0;




  public final static int FEATURE_CONTEXT_MAP_ENTRY__VALUE = 1;




  /**
   * Two features, none inherited.
   */
  public static final int FEATURE_CONTEXT_MAP_ENTRY_FEATURE_COUNT = 2;

  /**
   * Classifier ID 9. It adds no features, so its table below is EFeatureContext's unchanged, and
   * only a class getter is declared for it.
   */
  public static final int DYNAMIC_EFEATURE_CONTEXT = 9;

  /**
   * Same 21 names and numbers as the EFEATURE_CONTEXT__ constants, value for value.
   */
  public final static int DYNAMIC_EFEATURE_CONTEXT__HIDDEN = 0;
  public final static int DYNAMIC_EFEATURE_CONTEXT__ENTITY_ID = 1;
  public final static int DYNAMIC_EFEATURE_CONTEXT__PARAMETER_LIST = 2;
  public final static int DYNAMIC_EFEATURE_CONTEXT__EDITABLE = 3;


  public final static int DYNAMIC_EFEATURE_CONTEXT__EFEATURE_NAME = 4;
  public final static int DYNAMIC_EFEATURE_CONTEXT__CONTEXT_PROPERTY_NAME = 5;
  public final static int DYNAMIC_EFEATURE_CONTEXT__ENCRYPTED = 6;
  public final static int DYNAMIC_EFEATURE_CONTEXT__TREAT_TRANSIENT = 7;
  public final static int DYNAMIC_EFEATURE_CONTEXT__ETYPE = 8;
  public final static int DYNAMIC_EFEATURE_CONTEXT__ETYPE_PKG = 9;
  public final static int DYNAMIC_EFEATURE_CONTEXT__DEFAULT_VALUE_LITERAL = 10;
  public final static int DYNAMIC_EFEATURE_CONTEXT__MULTIPLE = 11;
  public final static int DYNAMIC_EFEATURE_CONTEXT__CONTAINMENT = 12;




  public final static int DYNAMIC_EFEATURE_CONTEXT__TRANSIENT = 13;




  public final static int DYNAMIC_EFEATURE_CONTEXT__UPPER_BOUND = 14;




  public final static int DYNAMIC_EFEATURE_CONTEXT__LOWER_BOUND = 15;




  public final static int DYNAMIC_EFEATURE_CONTEXT__CONTEXT_TYPE = 16;




  public final static int DYNAMIC_EFEATURE_CONTEXT__TYPE_IMAGE = 17;




  public final static int DYNAMIC_EFEATURE_CONTEXT__TYPE_LABEL = 18;




  public final static int DYNAMIC_EFEATURE_CONTEXT__TYPE_DESCRIPTION = 19;




  public final static int DYNAMIC_EFEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER = 20;




  /**
   * Twenty-one, identical to EFEATURE_CONTEXT_FEATURE_COUNT because nothing is added.
   */
  public static final int DYNAMIC_EFEATURE_CONTEXT_FEATURE_COUNT = 21;

  /**
   * IDFeatureContext reuses EFeatureContext's table for 0 to 20.
   */
  public final static int ID_FEATURE_CONTEXT__HIDDEN = 0;
  public final static int ID_FEATURE_CONTEXT__ENTITY_ID = 1;
  public final static int ID_FEATURE_CONTEXT__PARAMETER_LIST = 2;
  public final static int ID_FEATURE_CONTEXT__EDITABLE = 3;


  public final static int ID_FEATURE_CONTEXT__EFEATURE_NAME = 4;
  public final static int ID_FEATURE_CONTEXT__CONTEXT_PROPERTY_NAME = 5;
  public final static int ID_FEATURE_CONTEXT__ENCRYPTED = 6;
  public final static int ID_FEATURE_CONTEXT__TREAT_TRANSIENT = 7;
  public final static int ID_FEATURE_CONTEXT__ETYPE = 8;
  public final static int ID_FEATURE_CONTEXT__ETYPE_PKG = 9;
  public final static int ID_FEATURE_CONTEXT__DEFAULT_VALUE_LITERAL = 10;
  public final static int ID_FEATURE_CONTEXT__MULTIPLE = 11;
  public final static int ID_FEATURE_CONTEXT__CONTAINMENT = 12;




  public final static int ID_FEATURE_CONTEXT__TRANSIENT = 13;




  public final static int ID_FEATURE_CONTEXT__UPPER_BOUND = 14;




  public final static int ID_FEATURE_CONTEXT__LOWER_BOUND = 15;




  public final static int ID_FEATURE_CONTEXT__CONTEXT_TYPE = 16;




  public final static int ID_FEATURE_CONTEXT__TYPE_IMAGE = 17;




  public final static int ID_FEATURE_CONTEXT__TYPE_LABEL = 18;




  public final static int ID_FEATURE_CONTEXT__TYPE_DESCRIPTION = 19;




  public final static int ID_FEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER = 20;




  /**
   * The one feature IDFeatureContext adds, numbered 21 right after the inherited block;
   * getIDFeatureContext_ParentTypeName returns it as an EAttribute.
   */
  public final static int ID_FEATURE_CONTEXT__PARENT_TYPE_NAME = 21;




  /**
   * Twenty-two: the 21 inherited slots plus PARENT_TYPE_NAME.
   */
  public static final int ID_FEATURE_CONTEXT_FEATURE_COUNT = 22;

  /**
   * Classifier ID 11. It has no features of its own and its table copies ChildContext's 37 slots,
   * so only getEmbeddedChildContext exists for it. Its features are reached through the
   * ChildContext, EFeatureContext and ContextEntity getters.
   */
  public static final int EMBEDDED_CHILD_CONTEXT = 11;

  /**
   * Values 0 to 36 equal the CHILD_CONTEXT__ constants with the same suffix; keep the two tables
   * in step whenever ChildContext changes.
   */
  public final static int EMBEDDED_CHILD_CONTEXT__HIDDEN = 0;
  public final static int EMBEDDED_CHILD_CONTEXT__ENTITY_ID = 1;
  public final static int EMBEDDED_CHILD_CONTEXT__PARAMETER_LIST = 2;
  public final static int EMBEDDED_CHILD_CONTEXT__EDITABLE = 3;


  public final static int EMBEDDED_CHILD_CONTEXT__EFEATURE_NAME = 4;
  public final static int EMBEDDED_CHILD_CONTEXT__CONTEXT_PROPERTY_NAME = 5;
  public final static int EMBEDDED_CHILD_CONTEXT__ENCRYPTED = 6;
  public final static int EMBEDDED_CHILD_CONTEXT__TREAT_TRANSIENT = 7;
  public final static int EMBEDDED_CHILD_CONTEXT__ETYPE = 8;
  public final static int EMBEDDED_CHILD_CONTEXT__ETYPE_PKG = 9;
  public final static int EMBEDDED_CHILD_CONTEXT__DEFAULT_VALUE_LITERAL = 10;
  public final static int EMBEDDED_CHILD_CONTEXT__MULTIPLE = 11;
  public final static int EMBEDDED_CHILD_CONTEXT__CONTAINMENT = 12;




  public final static int EMBEDDED_CHILD_CONTEXT__TRANSIENT = 13;




  public final static int EMBEDDED_CHILD_CONTEXT__UPPER_BOUND = 14;




  public final static int EMBEDDED_CHILD_CONTEXT__LOWER_BOUND = 15;




  public final static int EMBEDDED_CHILD_CONTEXT__CONTEXT_TYPE = 16;




  public final static int EMBEDDED_CHILD_CONTEXT__TYPE_IMAGE = 17;




  public final static int EMBEDDED_CHILD_CONTEXT__TYPE_LABEL = 18;




  public final static int EMBEDDED_CHILD_CONTEXT__TYPE_DESCRIPTION = 19;




  public final static int EMBEDDED_CHILD_CONTEXT__FEATURE_SEQUENCE_NUMBER = 20;




  public final static int EMBEDDED_CHILD_CONTEXT__CHILD_TYPE_NAME = 21;




  public final static int EMBEDDED_CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST = 22;




  public final static int EMBEDDED_CHILD_CONTEXT__CHILD_CONTEXT_DEFINITION = 23;




  public final static int EMBEDDED_CHILD_CONTEXT__CASCADE_DELETE_BY_DEFAULT = 24;




  public final static int EMBEDDED_CHILD_CONTEXT__CASCADE_RETRIEVE_BY_DEFAULT = 25;




  public final static int EMBEDDED_CHILD_CONTEXT__CASCADE_SAVE_BY_DEFAULT = 26;




  public final static int EMBEDDED_CHILD_CONTEXT__CASCADE_UPDATE_BY_DEFAULT = 27;




  public final static int EMBEDDED_CHILD_CONTEXT__GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI = 28;




  public final static int EMBEDDED_CHILD_CONTEXT__GENERATED_SUB_TYPES = 29;




  public final static int EMBEDDED_CHILD_CONTEXT__CHILD_BY_REFERENCE = 30;




  public final static int EMBEDDED_CHILD_CONTEXT__CHILD_TYPE_LABEL = 31;




  public final static int EMBEDDED_CHILD_CONTEXT__CHILD_TYPE_IMAGE = 32;




  public final static int EMBEDDED_CHILD_CONTEXT__ADD_VIRTUAL_FOLDER = 33;




  public final static int EMBEDDED_CHILD_CONTEXT__ADD_CHILD_ENABLED = 34;




  public final static int EMBEDDED_CHILD_CONTEXT__DELETE_CHILD_ENABLED = 35;




  public final static int EMBEDDED_CHILD_CONTEXT__DEFAULT_INSTANCE_CONTEXT_TYPE = 36;




  /**
   * Thirty-seven, equal to CHILD_CONTEXT_FEATURE_COUNT.
   */
  public static final int EMBEDDED_CHILD_CONTEXT_FEATURE_COUNT = 37;

  /**
   * Classifier ID 12; another two-slot key/value class.
   */
  public static final int CONTEXT_DEFINITION_MAP_ENTRY = 12;

  /**
   * The key at 0 is an EAttribute and the value at 1 is an EReference, as
   * getContextDefinitionMapEntry_Key and getContextDefinitionMapEntry_Value declare.
   */
  public final static int CONTEXT_DEFINITION_MAP_ENTRY__KEY = 0;




  public final static int CONTEXT_DEFINITION_MAP_ENTRY__VALUE = 1;




  /**
   * Two: key and value.
   */
  public static final int CONTEXT_DEFINITION_MAP_ENTRY_FEATURE_COUNT = 2;

  /**
   * Classifier ID 13. It is a separate class from Parameter (ID 2), even though both put a KEY
   * feature at 0.
   */
  public static final int PARAMETER_MAP_ENTRY = 13;

  public final static int PARAMETER_MAP_ENTRY__KEY = 0;




  public final static int PARAMETER_MAP_ENTRY__VALUE = 1;




  /**
   * Two: key and value.
   */
  public static final int PARAMETER_MAP_ENTRY_FEATURE_COUNT = 2;

  /**
   * Classifier ID 14. It adds nothing, so its 30 slots below copy EClassifierContextDefinition's
   * and only a class getter is declared for it.
   */
  public static final int EDATA_TYPE_TO_CONTEXT_DEFINITION = 14;

  /**
   * The numbers equal the ECLASSIFIER_CONTEXT_DEFINITION__ constants with the same suffix; unlike
   * ECLASS_TO_CONTEXT_DEFINITION, nothing is appended after 29.
   */
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__HIDDEN = 0;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__ENTITY_ID = 1;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__PARAMETER_LIST = 2;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__EDITABLE = 3;


  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__TYPE_NAME = 4;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS = 5;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING = 6;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING = 7;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING = 8;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST = 9;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST = 10;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP = 11;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__CONTEXT_NAME = 12;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST = 13;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__ECLASS_NAME = 14;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__EPKG_URI = 15;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__FEAT_LOOKUP = 16;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST = 17;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME = 18;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__ID_FEAT_LOOKUP = 19;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST = 20;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__LABEL_FEATURE_NAME = 21;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST = 22;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__RESOLVED = 23;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__TYPE_DESCRIPTION = 24;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__TYPE_IMAGE = 25;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__TYPE_LABEL = 26;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__EXTENDS_LIST = 27;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS = 28;
  public final static int EDATA_TYPE_TO_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST = 29;
  
  /**
   * Thirty, equal to ECLASSIFIER_CONTEXT_DEFINITION_FEATURE_COUNT.
   */
  public static final int EDATA_TYPE_TO_CONTEXT_DEFINITION_FEATURE_COUNT = 30;

  /**
   * Classifier ID 15; its table is ContextEntity's four slots plus five of its own.
   */
  public static final int EPACKAGE_CONTEXT_DEFINITION = 15;

  public final static int EPACKAGE_CONTEXT_DEFINITION__HIDDEN = 0;
  public final static int EPACKAGE_CONTEXT_DEFINITION__ENTITY_ID = 1;
  public final static int EPACKAGE_CONTEXT_DEFINITION__PARAMETER_LIST = 2;
  public final static int EPACKAGE_CONTEXT_DEFINITION__EDITABLE = 3;


  /**
   * Own features 4 to 8. Each is an EAttribute by its getter, including the list-named
   * CLASS_NAME_LIST and EXTENDS_CONTEXT_TYPES_LIST, which therefore hold data values rather than
   * references.
   */
  public final static int EPACKAGE_CONTEXT_DEFINITION__EPKG_URI = 4;
  public final static int EPACKAGE_CONTEXT_DEFINITION__CLASS_NAME_LIST = 5;
  public final static int EPACKAGE_CONTEXT_DEFINITION__SUB_CLASSES_INCLUDED = 6;
  public final static int EPACKAGE_CONTEXT_DEFINITION__EXTENDS_CONTEXT_TYPES_LIST = 7;
  public final static int EPACKAGE_CONTEXT_DEFINITION__TYPE_NAME_PREFIX = 8;




  /**
   * Nine: 4 inherited plus EPKG_URI through TYPE_NAME_PREFIX (4 to 8).
   */
  public static final int EPACKAGE_CONTEXT_DEFINITION_FEATURE_COUNT = 9;
  
  /**
   * Classifier ID 16. FetchCriteria, like ContextRegistry and SortCriteria, has no ContextEntity
   * slots, so its numbering starts at 0 with its own features.
   */
  public static final int FETCH_CRITERIA = 16;
  
  public static final int FETCH_CRITERIA__FEATURE_NAME = 0;
  public static final int FETCH_CRITERIA__OPERATOR = 1;
  
  /**
   * Two, FEATURE_NAME (0) and OPERATOR (1), both EAttributes by their getters.
   */
  public static final int FETCH_CRITERIA_FEATURE_COUNT = 2;
  
  /**
   * Classifier ID 17; its single feature is the reference DEFINITION_MAP at 0.
   */
  public static final int CONTEXT_REGISTRY = 17;
  
  public static final int CONTEXT_REGISTRY__DEFINITION_MAP = 0;
  
  /**
   * One, for DEFINITION_MAP.
   */
  public static final int CONTEXT_REGISTRY_FEATURE_COUNT = 1;
  
  /**
   * Classifier ID 18; a key/value class with the same two-slot layout as the other entry classes.
   */
  public static final int SERIALIZATION_DEFINITION_MAP_ENTRY = 18;
  
  public static final int SERIALIZATION_DEFINITION_MAP_ENTRY__KEY = 0;
  
  public static final int SERIALIZATION_DEFINITION_MAP_ENTRY__VALUE = 1;
  
  /**
   * Two: key and value.
   */
  public static final int SERIALIZATION_DEFINITION_MAP_ENTRY_FEATURE_COUNT = 2;

  /**
   * Classifier ID 19, the highest in the package; both of its features are EAttributes.
   */
  public static final int SORT_CRITERIA = 19;
  
  public static final int SORT_CRITERIA__FEATURE_NAME = 0;
  
  public static final int SORT_CRITERIA__ORDER_OPTION = 1;
  
  public static final int SORT_CRITERIA_FEATURE_COUNT = 2;


  /**
   * Each accessor returns the package's EClass, EAttribute or EReference for one class or feature,
   * and the return type shows whether a feature holds data values or model objects. Inherited
   * features have no getter under the subtype's name: for example, EClassToContextDefinition's
   * TYPE_NAME is reached through getEClassifierContextDefinition_TypeName, and its HIDDEN through
   * getContextEntity_Hidden.
   */
  public EClass getSerializationDefinition();

  public EAttribute getSerializationDefinition_DefaultPropertiesFile();

  public EReference getSerializationDefinition_ContextDefinitionList();

  public EReference getSerializationDefinition_DataTypeContextDefinitionMap();

  public EReference getSerializationDefinition_TypeContextDefinitionMap();

  public EReference getSerializationDefinition_DatatypeClassifierIDDefinitionMap();

  public EReference getSerializationDefinition_PkgContextDefinitionList();

  public EAttribute getSerializationDefinition_Id();

  /**
   * ContextEntity's class and its four shared features; ParameterList is the only reference among
   * them.
   */
  public EClass getContextEntity();

  public EAttribute getContextEntity_Hidden();

  public EAttribute getContextEntity_EntityID();

  public EReference getContextEntity_ParameterList();

  public EAttribute getContextEntity_Editable();

  /**
   * The rest of SerializationDefinition's features, listed apart from the first group; their IDs,
   * 7 to 9, fall between DATA_TYPE_CONTEXT_DEFINITION_MAP (6) and TYPE_CONTEXT_DEFINITION_MAP
   * (10).
   */
  public EReference getSerializationDefinition_EClassIDDefinitionMap();

  public EReference getSerializationDefinition_ParamMap();

  public EReference getSerializationDefinition_DataTypeContextDefinitionList();

  /**
   * Getters exist only for the two features EClassToContextDefinition adds; its other 30 come from
   * the EClassifierContextDefinition and ContextEntity getters.
   */
  public EClass getEClassToContextDefinition();

  public EAttribute getEClassToContextDefinition_CtxItemProviderAdapterClass();

  public EAttribute getEClassToContextDefinition_CtxObjectChangeListenerClass();

  /**
   * EClassifierContextDefinition's 26 own features. The getters are not in ID order: TypeName (ID
   * 4), for example, comes after DefaultSortCriteriaString (ID 8).
   */
  public EClass getEClassifierContextDefinition();

  public EAttribute getEClassifierContextDefinition_ContextAdapterClass();

  public EAttribute getEClassifierContextDefinition_DefaultCriteriaString();

  public EAttribute getEClassifierContextDefinition_DefaultSelectCriteriaString();

  public EAttribute getEClassifierContextDefinition_DefaultSortCriteriaString();

  public EAttribute getEClassifierContextDefinition_TypeName();

  public EAttribute getEClassifierContextDefinition_AllFeatureNamesList();

  public EReference getEClassifierContextDefinition_ChildContextList();

  public EReference getEClassifierContextDefinition_ChildContextLookup();

  public EAttribute getEClassifierContextDefinition_ContextName();

  public EReference getEClassifierContextDefinition_DynamicFeatureList();

  public EAttribute getEClassifierContextDefinition_EClassName();

  public EAttribute getEClassifierContextDefinition_EPkgUri();

  public EReference getEClassifierContextDefinition_FeatLookup();

  public EReference getEClassifierContextDefinition_FeatureContextList();

  public EAttribute getEClassifierContextDefinition_GeneratedIDFeatureName();

  public EReference getEClassifierContextDefinition_IdFeatLookup();

  public EReference getEClassifierContextDefinition_IdFeatureContextList();

  public EAttribute getEClassifierContextDefinition_LabelFeatureName();

  public EReference getEClassifierContextDefinition_OrderedChildCtxHierarchyList();

  public EAttribute getEClassifierContextDefinition_Resolved();

  public EAttribute getEClassifierContextDefinition_TypeDescription();

  public EAttribute getEClassifierContextDefinition_TypeImage();

  public EAttribute getEClassifierContextDefinition_TypeLabel();

  public EAttribute getEClassifierContextDefinition_ExtendsList();

  public EAttribute getEClassifierContextDefinition_ItemProviderAdapterClass();

  public EReference getEClassifierContextDefinition_EmbeddedContainmentList();

  /**
   * EFeatureContext's 17 own attributes; ChildContext, IDFeatureContext and the other classes
   * built on this table use these same getters for slots 4 to 20.
   */
  public EClass getEFeatureContext();

  public EAttribute getEFeatureContext_EFeatureName();

  public EAttribute getEFeatureContext_ContextPropertyName();

  public EAttribute getEFeatureContext_Encrypted();

  public EAttribute getEFeatureContext_TreatTransient();

  public EAttribute getEFeatureContext_EType();

  public EAttribute getEFeatureContext_ETypePkg();

  public EAttribute getEFeatureContext_DefaultValueLiteral();

  public EAttribute getEFeatureContext_Multiple();

  public EAttribute getEFeatureContext_Containment();

  public EAttribute getEFeatureContext_Transient();

  public EAttribute getEFeatureContext_UpperBound();

  public EAttribute getEFeatureContext_LowerBound();

  public EAttribute getEFeatureContext_ContextType();

  public EAttribute getEFeatureContext_TypeImage();

  public EAttribute getEFeatureContext_TypeLabel();

  public EAttribute getEFeatureContext_TypeDescription();

  public EAttribute getEFeatureContext_FeatureSequenceNumber();

  /**
   * FeatureContextMapEntry's key attribute and value reference.
   */
  public EClass getFeatureContextMapEntry();

  public EAttribute getFeatureContextMapEntry_Key();

  public EReference getFeatureContextMapEntry_Value();

  /**
   * DynamicEFeatureContext has only a class getter, matching a table that adds no features;
   * EmbeddedChildContext and EDataTypeToContextDefinition are handled the same way further down.
   */
  public EClass getDynamicEFeatureContext();

  /**
   * ChildContext's 16 own features, IDs 21 to 36, listed in the same order as their ID constants.
   */
  public EClass getChildContext();

  public EAttribute getChildContext_ChildTypeName();

  public EReference getChildContext_ChildFeatureMatchList();

  public EReference getChildContext_ChildContextDefinition();

  public EAttribute getChildContext_CascadeDeleteByDefault();

  public EAttribute getChildContext_CascadeRetrieveByDefault();

  public EAttribute getChildContext_CascadeSaveByDefault();

  public EAttribute getChildContext_CascadeUpdateByDefault();

  public EAttribute getChildContext_GenerateSubTypesContextsFromPkgURI();

  public EAttribute getChildContext_GeneratedSubTypes();

  public EAttribute getChildContext_ChildByReference();

  public EAttribute getChildContext_ChildTypeLabel();

  public EAttribute getChildContext_ChildTypeImage();

  public EAttribute getChildContext_AddVirtualFolder();

  public EAttribute getChildContext_AddChildEnabled();

  public EAttribute getChildContext_DeleteChildEnabled();

  public EAttribute getChildContext_DefaultInstanceContextType();

  /**
   * ChildFeatureMatch adds one attribute, ChildFeatureName (ID 21).
   */
  public EClass getChildFeatureMatch();

  public EAttribute getChildFeatureMatch_ChildFeatureName();
  

  /**
   * Parameter's class and its five attributes, in ID order 0 to 4.
   */
  public EClass getParameter();
  
  public EAttribute getParameter_Key();
  
  public EAttribute getParameter_Name();
  
  public EAttribute getParameter_Value();
  
  public EAttribute getParameter_Label();
  
  public EAttribute getParameter_Comments();


  /**
   * IDFeatureContext adds one attribute, ParentTypeName (ID 21).
   */
  public EClass getIDFeatureContext();

  public EAttribute getIDFeatureContext_ParentTypeName();

  public EClass getEmbeddedChildContext();

  /**
   * ContextDefinitionMapEntry, ParameterMapEntry and, further down,
   * SerializationDefinitionMapEntry each expose a key EAttribute and a value EReference.
   */
  public EClass getContextDefinitionMapEntry();

  public EAttribute getContextDefinitionMapEntry_Key();

  public EReference getContextDefinitionMapEntry_Value();

  public EClass getParameterMapEntry();

  public EAttribute getParameterMapEntry_Key();

  public EReference getParameterMapEntry_Value();

  public EClass getEDataTypeToContextDefinition();

  /**
   * EPackageContextDefinition's class and its five own attributes, IDs 4 to 8.
   */
  public EClass getEPackageContextDefinition();

  public EAttribute getEPackageContextDefinition_EPkgUri();

  public EAttribute getEPackageContextDefinition_ClassNameList();

  public EAttribute getEPackageContextDefinition_SubClassesIncluded();

  public EAttribute getEPackageContextDefinition_ExtendsContextTypesList();

  public EAttribute getEPackageContextDefinition_TypeNamePrefix();
  
  /**
   * FetchCriteria, ContextRegistry and SortCriteria carry no ContextEntity features, so these
   * getters cover their whole tables.
   */
  public EClass getFetchCriteria();
  
  public EAttribute getFetchCriteria_FeatureName();
  
  public EAttribute getFetchCriteria_Operator();
  
  public EClass getContextRegistry();
  
  public EReference getContextRegistry_DefinitionMap();
  
  public EClass getSerializationDefinitionMapEntry();
  
  public EAttribute getSerializationDefinitionMapEntry_Key();
  
  public EReference getSerializationDefinitionMapEntry_Value();
  
  public EClass getSortCriteria();

  public EAttribute getSortCriteria_FeatureName();
  
  public EAttribute getSortCriteria_OrderOption();

  /**
   * Returns the package's ContextmapFactory from the same instance as the metadata getters, so
   * code holding eINSTANCE needs no separate lookup to reach it.
   */
  public ContextmapFactory getContextmapFactory();

  /**
   * Holds each class and feature object as a constant, read once from eINSTANCE through the
   * matching getter. Field names repeat the outer int names: ContextmapPackage.CHILD_CONTEXT is
   * classifier ID 5, while ContextmapPackage.Literals.CHILD_CONTEXT is the EClass, and inside
   * Literals an unqualified name means the object. The first access to any field initializes every
   * field here in declaration order, which reads eINSTANCE and so requires
   * ContextmapPackageImpl.init() to have completed.
   */
  public interface Literals
  {

    /**
     * Each literal stores the object its getter returned when Literals was initialized; eINSTANCE
     * is final, so every field is read from the same package object.
     */
    public static final EClass SERIALIZATION_DEFINITION = ContextmapPackage.eINSTANCE
      .getSerializationDefinition();

    public static final EAttribute SERIALIZATION_DEFINITION__DEFAULT_PROPERTIES_FILE = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_DefaultPropertiesFile();

    public static final EReference SERIALIZATION_DEFINITION__CONTEXT_DEFINITION_LIST = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_ContextDefinitionList();

    public static final EReference SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_MAP = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_DataTypeContextDefinitionMap();

    public static final EReference SERIALIZATION_DEFINITION__TYPE_CONTEXT_DEFINITION_MAP = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_TypeContextDefinitionMap();

    public static final EReference SERIALIZATION_DEFINITION__DATATYPE_CLASSIFIER_ID_DEFINITION_MAP = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_DatatypeClassifierIDDefinitionMap();

    public static final EReference SERIALIZATION_DEFINITION__PKG_CONTEXT_DEFINITION_LIST = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_PkgContextDefinitionList();

    public static final EAttribute SERIALIZATION_DEFINITION__ID = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_Id();

    /**
     * The ContextEntity literals sit between the two SerializationDefinition groups, following the
     * getter order above rather than ID order.
     */
    public static final EClass CONTEXT_ENTITY = ContextmapPackage.eINSTANCE.getContextEntity();

    public static final EAttribute CONTEXT_ENTITY__HIDDEN = ContextmapPackage.eINSTANCE
      .getContextEntity_Hidden(); 

    public static final EAttribute CONTEXT_ENTITY__ENTITY_ID = ContextmapPackage.eINSTANCE
      .getContextEntity_EntityID();

    public static final EReference CONTEXT_ENTITY__PARAMETER_LIST = ContextmapPackage.eINSTANCE
      .getContextEntity_ParameterList();

    public static final EAttribute CONTEXT_ENTITY__EDITABLE = ContextmapPackage.eINSTANCE
      .getContextEntity_Editable();

    public static final EReference SERIALIZATION_DEFINITION__ECLASS_ID_DEFINITION_MAP = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_EClassIDDefinitionMap();

    public static final EReference SERIALIZATION_DEFINITION__PARAM_MAP = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_ParamMap();

    public static final EReference SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_LIST = ContextmapPackage.eINSTANCE
      .getSerializationDefinition_DataTypeContextDefinitionList();

    /**
     * Only EClassToContextDefinition's two own attributes get literals; its inherited features are
     * the ECLASSIFIER_CONTEXT_DEFINITION__ and CONTEXT_ENTITY__ literals.
     */
    public static final EClass ECLASS_TO_CONTEXT_DEFINITION = ContextmapPackage.eINSTANCE
      .getEClassToContextDefinition();

    public static final EAttribute ECLASS_TO_CONTEXT_DEFINITION__CTX_ITEM_PROVIDER_ADAPTER_CLASS = ContextmapPackage.eINSTANCE
      .getEClassToContextDefinition_CtxItemProviderAdapterClass();

    public static final EAttribute ECLASS_TO_CONTEXT_DEFINITION__CTX_OBJECT_CHANGE_LISTENER_CLASS = ContextmapPackage.eINSTANCE
      .getEClassToContextDefinition_CtxObjectChangeListenerClass();

    /**
     * EClassifierContextDefinition's 26 own features follow, with no entries repeating the four
     * ContextEntity slots.
     */
    public static final EClass ECLASSIFIER_CONTEXT_DEFINITION = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_ContextAdapterClass();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_DefaultCriteriaString();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_DefaultSelectCriteriaString();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_DefaultSortCriteriaString();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__TYPE_NAME = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_TypeName();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_AllFeatureNamesList();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_ChildContextList();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_ChildContextLookup();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_NAME = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_ContextName();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_DynamicFeatureList();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__ECLASS_NAME = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_EClassName();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__EPKG_URI = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_EPkgUri();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__FEAT_LOOKUP = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_FeatLookup();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_FeatureContextList();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_GeneratedIDFeatureName();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__ID_FEAT_LOOKUP = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_IdFeatLookup();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_IdFeatureContextList();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__LABEL_FEATURE_NAME = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_LabelFeatureName();

    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_OrderedChildCtxHierarchyList();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__RESOLVED = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_Resolved();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__TYPE_DESCRIPTION = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_TypeDescription();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__TYPE_IMAGE = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_TypeImage();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__TYPE_LABEL = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_TypeLabel();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__EXTENDS_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_ExtendsList();

    public static final EAttribute ECLASSIFIER_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_ItemProviderAdapterClass();
    
    public static final EReference ECLASSIFIER_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST = ContextmapPackage.eINSTANCE
      .getEClassifierContextDefinition_EmbeddedContainmentList();
    
    /**
     * EFeatureContext's literals, which also stand for slots 4 to 20 of every class that reuses
     * its table.
     */
    public static final EClass EFEATURE_CONTEXT = ContextmapPackage.eINSTANCE.getEFeatureContext();

    public static final EAttribute EFEATURE_CONTEXT__EFEATURE_NAME = ContextmapPackage.eINSTANCE
      .getEFeatureContext_EFeatureName();

    public static final EAttribute EFEATURE_CONTEXT__CONTEXT_PROPERTY_NAME = ContextmapPackage.eINSTANCE
      .getEFeatureContext_ContextPropertyName();

    public static final EAttribute EFEATURE_CONTEXT__ENCRYPTED = ContextmapPackage.eINSTANCE
      .getEFeatureContext_Encrypted();

    public static final EAttribute EFEATURE_CONTEXT__TREAT_TRANSIENT = ContextmapPackage.eINSTANCE
      .getEFeatureContext_TreatTransient();

    public static final EAttribute EFEATURE_CONTEXT__ETYPE = ContextmapPackage.eINSTANCE
      .getEFeatureContext_EType();

    public static final EAttribute EFEATURE_CONTEXT__ETYPE_PKG = ContextmapPackage.eINSTANCE
      .getEFeatureContext_ETypePkg();

    public static final EAttribute EFEATURE_CONTEXT__DEFAULT_VALUE_LITERAL = ContextmapPackage.eINSTANCE
      .getEFeatureContext_DefaultValueLiteral();

    public static final EAttribute EFEATURE_CONTEXT__MULTIPLE = ContextmapPackage.eINSTANCE
      .getEFeatureContext_Multiple();

    public static final EAttribute EFEATURE_CONTEXT__CONTAINMENT = ContextmapPackage.eINSTANCE
      .getEFeatureContext_Containment();

    public static final EAttribute EFEATURE_CONTEXT__TRANSIENT = ContextmapPackage.eINSTANCE
      .getEFeatureContext_Transient();

    public static final EAttribute EFEATURE_CONTEXT__UPPER_BOUND = ContextmapPackage.eINSTANCE
      .getEFeatureContext_UpperBound();

    public static final EAttribute EFEATURE_CONTEXT__LOWER_BOUND = ContextmapPackage.eINSTANCE
      .getEFeatureContext_LowerBound();

    public static final EAttribute EFEATURE_CONTEXT__CONTEXT_TYPE = ContextmapPackage.eINSTANCE
      .getEFeatureContext_ContextType();

    public static final EAttribute EFEATURE_CONTEXT__TYPE_IMAGE = ContextmapPackage.eINSTANCE
      .getEFeatureContext_TypeImage();

    public static final EAttribute EFEATURE_CONTEXT__TYPE_LABEL = ContextmapPackage.eINSTANCE
      .getEFeatureContext_TypeLabel();

    public static final EAttribute EFEATURE_CONTEXT__TYPE_DESCRIPTION = ContextmapPackage.eINSTANCE
      .getEFeatureContext_TypeDescription();

    public static final EAttribute EFEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER = ContextmapPackage.eINSTANCE
      .getEFeatureContext_FeatureSequenceNumber();

    public static final EClass FEATURE_CONTEXT_MAP_ENTRY = ContextmapPackage.eINSTANCE
      .getFeatureContextMapEntry();

    public static final EAttribute FEATURE_CONTEXT_MAP_ENTRY__KEY = ContextmapPackage.eINSTANCE
      .getFeatureContextMapEntry_Key();

    public static final EReference FEATURE_CONTEXT_MAP_ENTRY__VALUE = ContextmapPackage.eINSTANCE
      .getFeatureContextMapEntry_Value();

    /**
     * DynamicEFeatureContext has only a class literal, as it adds no features.
     */
    public static final EClass DYNAMIC_EFEATURE_CONTEXT = ContextmapPackage.eINSTANCE
      .getDynamicEFeatureContext();

    /**
     * ChildContext's own 16 features; EmbeddedChildContext has no literals of its own for them and
     * uses these.
     */
    public static final EClass CHILD_CONTEXT = ContextmapPackage.eINSTANCE.getChildContext();

    public static final EAttribute CHILD_CONTEXT__CHILD_TYPE_NAME = ContextmapPackage.eINSTANCE
      .getChildContext_ChildTypeName();

    public static final EReference CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST = ContextmapPackage.eINSTANCE
      .getChildContext_ChildFeatureMatchList();

    public static final EReference CHILD_CONTEXT__CHILD_CONTEXT_DEFINITION = ContextmapPackage.eINSTANCE
      .getChildContext_ChildContextDefinition();

    public static final EAttribute CHILD_CONTEXT__CASCADE_DELETE_BY_DEFAULT = ContextmapPackage.eINSTANCE
      .getChildContext_CascadeDeleteByDefault();

    public static final EAttribute CHILD_CONTEXT__CASCADE_RETRIEVE_BY_DEFAULT = ContextmapPackage.eINSTANCE
      .getChildContext_CascadeRetrieveByDefault();

    public static final EAttribute CHILD_CONTEXT__CASCADE_SAVE_BY_DEFAULT = ContextmapPackage.eINSTANCE
      .getChildContext_CascadeSaveByDefault();

    public static final EAttribute CHILD_CONTEXT__CASCADE_UPDATE_BY_DEFAULT = ContextmapPackage.eINSTANCE
      .getChildContext_CascadeUpdateByDefault();

    public static final EAttribute CHILD_CONTEXT__GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI = ContextmapPackage.eINSTANCE
      .getChildContext_GenerateSubTypesContextsFromPkgURI();

    public static final EAttribute CHILD_CONTEXT__GENERATED_SUB_TYPES = ContextmapPackage.eINSTANCE
      .getChildContext_GeneratedSubTypes();

    public static final EAttribute CHILD_CONTEXT__CHILD_BY_REFERENCE = ContextmapPackage.eINSTANCE
      .getChildContext_ChildByReference();

    public static final EAttribute CHILD_CONTEXT__CHILD_TYPE_LABEL = ContextmapPackage.eINSTANCE
      .getChildContext_ChildTypeLabel();

    public static final EAttribute CHILD_CONTEXT__CHILD_TYPE_IMAGE = ContextmapPackage.eINSTANCE
      .getChildContext_ChildTypeImage();

    public static final EAttribute CHILD_CONTEXT__ADD_VIRTUAL_FOLDER = ContextmapPackage.eINSTANCE
      .getChildContext_AddVirtualFolder();

    public static final EAttribute CHILD_CONTEXT__ADD_CHILD_ENABLED = ContextmapPackage.eINSTANCE
      .getChildContext_AddChildEnabled();

    public static final EAttribute CHILD_CONTEXT__DELETE_CHILD_ENABLED = ContextmapPackage.eINSTANCE
      .getChildContext_DeleteChildEnabled();

    public static final EAttribute CHILD_CONTEXT__DEFAULT_INSTANCE_CONTEXT_TYPE = ContextmapPackage.eINSTANCE
      .getChildContext_DefaultInstanceContextType();

    public static final EClass CHILD_FEATURE_MATCH = ContextmapPackage.eINSTANCE
      .getChildFeatureMatch();

    public static final EAttribute CHILD_FEATURE_MATCH__CHILD_FEATURE_NAME = ContextmapPackage.eINSTANCE
      .getChildFeatureMatch_ChildFeatureName();
    
    
    /**
     * Parameter's class and five attribute literals; the fields that follow are still members of
     * Literals despite their shallower indentation.
     */
    public static final EClass PARAMETER = ContextmapPackage.eINSTANCE
    .getParameter();

  public static final EAttribute PARAMETER__KEY = ContextmapPackage.eINSTANCE
    .getParameter_Key();

  public static final EAttribute PARAMETER__NAME = ContextmapPackage.eINSTANCE
    .getParameter_Name();

  public static final EAttribute PARAMETER__VALUE = ContextmapPackage.eINSTANCE
    .getParameter_Value();

  public static final EAttribute PARAMETER__LABEL = ContextmapPackage.eINSTANCE
    .getParameter_Label();

  public static final EAttribute PARAMETER__COMMENTS = ContextmapPackage.eINSTANCE
    .getParameter_Comments();

    public static final EClass ID_FEATURE_CONTEXT = ContextmapPackage.eINSTANCE
      .getIDFeatureContext();

    public static final EAttribute ID_FEATURE_CONTEXT__PARENT_TYPE_NAME = ContextmapPackage.eINSTANCE
      .getIDFeatureContext_ParentTypeName();

    /**
     * EmbeddedChildContext has only its class literal.
     */
    public static final EClass EMBEDDED_CHILD_CONTEXT = ContextmapPackage.eINSTANCE
      .getEmbeddedChildContext();

    /**
     * ContextDefinitionMapEntry and ParameterMapEntry: class, key attribute and value reference
     * for each.
     */
    public static final EClass CONTEXT_DEFINITION_MAP_ENTRY = ContextmapPackage.eINSTANCE
      .getContextDefinitionMapEntry();

    public static final EAttribute CONTEXT_DEFINITION_MAP_ENTRY__KEY = ContextmapPackage.eINSTANCE
      .getContextDefinitionMapEntry_Key();

    public static final EReference CONTEXT_DEFINITION_MAP_ENTRY__VALUE = ContextmapPackage.eINSTANCE
      .getContextDefinitionMapEntry_Value();

    public static final EClass PARAMETER_MAP_ENTRY = ContextmapPackage.eINSTANCE
      .getParameterMapEntry();

    public static final EAttribute PARAMETER_MAP_ENTRY__KEY = ContextmapPackage.eINSTANCE
      .getParameterMapEntry_Key();

    public static final EReference PARAMETER_MAP_ENTRY__VALUE = ContextmapPackage.eINSTANCE
      .getParameterMapEntry_Value();

    /**
     * EDataTypeToContextDefinition gets only a class literal, since its features are
     * EClassifierContextDefinition's.
     */
    public static final EClass EDATA_TYPE_TO_CONTEXT_DEFINITION = ContextmapPackage.eINSTANCE
      .getEDataTypeToContextDefinition();

    public static final EClass EPACKAGE_CONTEXT_DEFINITION = ContextmapPackage.eINSTANCE
      .getEPackageContextDefinition();

    public static final EAttribute EPACKAGE_CONTEXT_DEFINITION__EPKG_URI = ContextmapPackage.eINSTANCE
      .getEPackageContextDefinition_EPkgUri();

    public static final EAttribute EPACKAGE_CONTEXT_DEFINITION__CLASS_NAME_LIST = ContextmapPackage.eINSTANCE
      .getEPackageContextDefinition_ClassNameList();

    public static final EAttribute EPACKAGE_CONTEXT_DEFINITION__SUB_CLASSES_INCLUDED = ContextmapPackage.eINSTANCE
      .getEPackageContextDefinition_SubClassesIncluded();

    public static final EAttribute EPACKAGE_CONTEXT_DEFINITION__EXTENDS_CONTEXT_TYPES_LIST = ContextmapPackage.eINSTANCE
      .getEPackageContextDefinition_ExtendsContextTypesList();

    public static final EAttribute EPACKAGE_CONTEXT_DEFINITION__TYPE_NAME_PREFIX = ContextmapPackage.eINSTANCE
      .getEPackageContextDefinition_TypeNamePrefix();
    
    /**
     * FetchCriteria, ContextRegistry and SerializationDefinitionMapEntry literals come near the
     * end of the holder and, like every field above, are read from eINSTANCE when Literals
     * initializes.
     */
    public static final EClass FETCH_CRITERIA = ContextmapPackage.eINSTANCE
      .getFetchCriteria();
    
    public static final EAttribute FETCH_CRITERIA__FEATURE_NAME = ContextmapPackage.eINSTANCE
      .getFetchCriteria_FeatureName();
    
    public static final EAttribute FETCH_CRITERIA__OPERATOR = ContextmapPackage.eINSTANCE
      .getFetchCriteria_Operator();
    
    public static final EClass CONTEXT_REGISTRY = ContextmapPackage.eINSTANCE
      .getContextRegistry();
    
    public static final EReference CONTEXT_REGISTRY__DEFINITION_MAP = ContextmapPackage.eINSTANCE
      .getContextRegistry_DefinitionMap();
    
    public static final EClass SERIALIZATION_DEFINITION_MAP_ENTRY = ContextmapPackage.eINSTANCE
    .getSerializationDefinitionMapEntry();
    
    public static final EAttribute SERIALIZATION_DEFINITION_MAP_ENTRY__KEY = ContextmapPackage.eINSTANCE
    .getSerializationDefinitionMapEntry_Key();
    
    public static final EReference SERIALIZATION_DEFINITION_MAP_ENTRY__VALUE = ContextmapPackage.eINSTANCE
    .getSerializationDefinitionMapEntry_Value();
    
    /**
     * The last literals: SortCriteria's class (ID 19) and its FEATURE_NAME and ORDER_OPTION
     * attributes, IDs 0 and 1.
     */
    public static final EClass SORT_CRITERIA = ContextmapPackage.eINSTANCE
    .getSortCriteria();
    
    public static final EAttribute SORT_CRITERIA__FEATURE_NAME = ContextmapPackage.eINSTANCE
    .getSortCriteria_FeatureName();
    
    public static final EAttribute SORT_CRITERIA__ORDER_OPTION = ContextmapPackage.eINSTANCE
    .getSortCriteria_OrderOption();

  }

}
