/*
 * Builds a JSON description of a metadata package and returns it as the text of an XML response
 * element. generateResponse drives one new instance through a fixed order of calls.
 * setCommandParameters reads the command's name/value children and opens a metadata connection.
 * collectMetadataObjects walks the namespace tree, or only the requested item IDs, and records
 * each object it publishes as its chain of ancestors. createMDTV turns each chain into a query
 * subject, calculation, named set or filter entry plus a folder tree of links.
 * createMetadataResponse then copies every collected array into mdResponse, and the join graph
 * gathered along the way is cached before serialization.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.data.model.ModelNotFoundException;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.UnknownType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMeasureDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProject;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.moser.util.JoinGraphCache;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.bi.platform.moser.common.utils.MoserException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * Each instance keeps the state of a single request in its fields and never resets it, so
 * generateResponse creates a fresh instance on every call.
 */
public class GenerateModuleMetadataForPackage {
	/**
	 * The same text serves as the calculation type that marks a named set, as a JSON key and as a
	 * source category value.
	 */
	private static final String NAMED_SET = "namedSet";

	/**
	 * Element names of the XML wrapper that generateMetadataResponse builds around the JSON text.
	 */
	public static final String RESPONSE = "packageMetadataResponse";
	public static final String RESULT= "packageMetadataResult";
	
	private static final String REUSE = "reUse";
	
	private static final String FM= "FM_Package";
	
	private static final String MDTV = "metadataTreeView";
	private static final String FOLDERITEM = "folderItem";
	
	public static final String PACKAGENAME = "packageName";
	
	/**
	 * Marker id that getReferencedObjectInternalId returns when an object yields no entry;
	 * createMDTV skips any chain that produces it.
	 */
	private static final String EMPTY_QS = "emptyQuerySubject";	
	private static final String FOLDER= "folder";
	private static final String DEFLINK = "defLink";
	
	/**
	 * Command parameter whose value, with a dot appended, is put in front of every published
	 * identifier.
	 */
	private static final String ID_PREFIX = "idPrefix";
	
	public static final String JSONPRETTY = "jsonPrettyPrint";
	public static final String VERSION = "version";
	
	/**
	 * Only a version parameter of exactly 3 selects the 3.0 layout; any other integer selects the
	 * richer layout that includes OLAP objects.
	 */
	private static final int VERSION3 = 3;
	
	public static final String CM_DATA_SOURCE = "cmDataSource";	
	
	public static final String CUBE = "cube";
    private static final String DOT_OPEN_SQUARE_BRACKET = ".[";
    private static final String ITEMIDS = "itemIDs";
    	
	/**
	 * Object types that isVisible accepts when the 3.0 layout is off, covering relational and OLAP
	 * objects.
	 */
	private static final HashSet<MetadataType> SUPPORTED_TYPES_RELATIONAL_AND_OLAP;
	
	public static final XQELogger INFO_LOGGER =  XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"MoserFMConvertion", LogLevel.INFO);

	static {
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP = new HashSet<MetadataType>();
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.QUERY_SUBJECT);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.CALCULATION);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.FILTER);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.FOLDER);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.SHORTCUT);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.NAMESPACE);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.QUERY_ITEM);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.DIMENSION);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.HIERARCHY);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.LEVEL);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.MEASURE);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.MEMBER);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.NAMED_SET);
		SUPPORTED_TYPES_RELATIONAL_AND_OLAP.add(MetadataType.DATASOURCE);
	}
	
	/**
	 * Relational-only types, used in the 3.0 layout; here named-set calculations, hierarchies,
	 * levels and members are all rejected by isVisible.
	 */
	private final static HashSet<MetadataType> SUPPORTED_TYPES_RELATIONAL_ONLY;
	static {
		SUPPORTED_TYPES_RELATIONAL_ONLY = new HashSet<MetadataType>();
		SUPPORTED_TYPES_RELATIONAL_ONLY.add(MetadataType.QUERY_SUBJECT);
		SUPPORTED_TYPES_RELATIONAL_ONLY.add(MetadataType.CALCULATION);
		SUPPORTED_TYPES_RELATIONAL_ONLY.add(MetadataType.FILTER);
		SUPPORTED_TYPES_RELATIONAL_ONLY.add(MetadataType.FOLDER);
		SUPPORTED_TYPES_RELATIONAL_ONLY.add(MetadataType.SHORTCUT);
		SUPPORTED_TYPES_RELATIONAL_ONLY.add(MetadataType.NAMESPACE);
		SUPPORTED_TYPES_RELATIONAL_ONLY.add(MetadataType.QUERY_ITEM);
	}
	
	/**
	 * Stays the relational-only set until collectMetadataObjects picks a set from version30, so
	 * isVisible must not run before that call.
	 */
	private HashSet<MetadataType> supportedTypes = SUPPORTED_TYPES_RELATIONAL_ONLY;

	/**
	 * Each step reads fields set by the one before, so the order must be kept. The join graph is
	 * cached after createMDTV because getReferencedObjectInternalId adds dimensions and relation
	 * objects to the collector during that step. When item IDs are given the collector is never
	 * created, and cacheJoinGraph receives null.
	 */
	static public Element generateResponse(ExecutionEnvironment env, Element moduleCommandE) {
		GenerateModuleMetadataForPackage requestCommand = new GenerateModuleMetadataForPackage();
		requestCommand.setCommandParameters(env, moduleCommandE);
		requestCommand.collectMetadataObjects();
		requestCommand.createMDTV();
		requestCommand.createMetadataResponse();
		JoinGraphCache.getInstance().cacheJoinGraph(env, requestCommand.joinGraphCollector);
		return requestCommand.generateMetadataResponse();
	}

	protected GenerateModuleMetadataForPackage() {
		
	}

	/**
	 * Reads the recognised name/value pairs and ignores any other child. A version value that is
	 * not an integer makes Integer.valueOf throw NumberFormatException.
	 */
	protected void setCommandParameters(ExecutionEnvironment env, Element function) {
		// Cached connections are reused unless the command sets reUse to something other than
		// "true".
		Boolean reUse = Boolean.TRUE;
		
		List<Element> children = function.elements();
		int size = children.size();
		
		for (int i = 0; i < size; i++) {
			Element child = children.get(i);
			Pair keyValue = MoserCommandUtil.getNameAndValueMap(child);
			
			if (keyValue != null) {
				if ("modelPath".equals(keyValue.getFirst())) {
					modelPath = (String) keyValue.getSecond();
				} else if (REUSE.equals(keyValue.getFirst())) {
					reUse = Boolean.valueOf((String) keyValue.getSecond());
				} else if (PACKAGENAME.equals(keyValue.getFirst())) {
					packageName = (String) keyValue.getSecond();
				} else if (ID_PREFIX.equals(keyValue.getFirst())) {
					idPrefix = (String) keyValue.getSecond();
				} else if (JSONPRETTY.equals(keyValue.getFirst())) {
					String booleanValue = (String) keyValue.getSecond();
					prettyPrint = Boolean.valueOf(booleanValue);
				} else if (VERSION.equals(keyValue.getFirst())) {
					String intValue = (String) keyValue.getSecond();
					int version = Integer.valueOf(intValue);
					version30 = (version == VERSION3);
				} else if (CM_DATA_SOURCE.equals(keyValue.getFirst())) {
					cmDataSource = (String) keyValue.getSecond();
				} else if (ITEMIDS.equals(keyValue.getFirst())) {
					itemIDs = MoserCommandUtil.parseJsonArrayString((String) keyValue.getSecond());
				}
			}
		}
	
		// At least one source is required: a model path or a content-store data source.
		if (modelPath == null && cmDataSource == null) {
			throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidMoserCommandSpec, "getPackageMetadata", "1", 0);
		}
		
		
		// A model path takes precedence. If both are given, the "MFW4J" service opens modelPath
		// and cmDataSource is ignored; the "JSON" service is used only when modelPath is absent.
		String connectionString = modelPath;
		String metadataService = "MFW4J";
		if (modelPath == null) {
			metadataService = "JSON";
			connectionString = cmDataSource;
		}

		
		boolean metadataRequest = true;
		boolean forceMetadataRefresh = true;
		boolean reuseCachedConnection = reUse.booleanValue();
		boolean forceCMTrusted = false;
		
		boolean[] connectionOptions = MetadataService.getConnectionOptions(forceCMTrusted, forceMetadataRefresh,
				    																			metadataRequest);
		
		// A missing model is not an error. The connection stays null and collectMetadataObjects
		// later writes only a label. Any other runtime failure clears the connection and is
		// rethrown.
		try {
			connection = MetadataService.getInstance().getConnection(metadataService, connectionString, env,
				    																reuseCachedConnection, connectionOptions);			
		} catch (ModelNotFoundException e) {
			// a missing model yields a response with only basic information
			connection = null;
			
		} catch (RuntimeException t) {
			connection = null;
			throw t;
		}
		
		// Appending the dot lets callers build ids by plain concatenation: a prefix of "pkg"
		// becomes "pkg.", and an item id X is published as "pkg.X".
		if(idPrefix != null)
		{
			idPrefix = idPrefix + ".";
		}
		
		// Created here because collectMetadataObjects and createMetadataResponse write into it
		// without a null check.
		mdResponse = new JSONObject();
	}

	/**
	 * Fills the top-level attributes of mdResponse and then records publishable objects, either
	 * for the whole package or only for the requested item IDs. Cubes are added in both cases.
	 */
	protected void collectMetadataObjects() {
		// Without a connection, allObjects stays empty, so createMDTV returns at once and the
		// response carries only the label and the "use" entry.
		if (connection == null) {
			mdResponse.put("label", packageName);
			return;
		}
		
		// version30 defaults to true, so a request with no version parameter gets the
		// relational-only type set.
		if (version30) {
			supportedTypes = SUPPORTED_TYPES_RELATIONAL_ONLY;
		} else {
			supportedTypes = SUPPORTED_TYPES_RELATIONAL_AND_OLAP;
		}

		INamespace rootNS = connection.getRootNamespace();

		// The identifier is the last name part of the root namespace's id, not its caption.
		mdResponse.put("identifier", getLastNamePart(rootNS));
		
		if (packageName != null) {
			mdResponse.put("label", packageName);
		} else {
			mdResponse.put("label", rootNS.getCaption());
		}
		
		mdResponse.put("expressionLocale", connection.getExpressionLocale().toString());
		mdResponse.put("container", FM);
		// A non-empty itemIDs list restricts collection to the containers of those items.
		// Otherwise the whole tree under the root namespace is walked.
		if (itemIDs != null && !itemIDs.isEmpty()) {
			collectSpecifiedMetadataObjects();
		} else {
			// The join graph collector exists only for the full walk; every later use checks it
			// for null.
			joinGraphCollector = new GenerateJoinGraph.InfoClass();
			joinGraphCollector.mc = connection;
			joinGraphCollector.bOlap = true;
			if (idPrefix != null) {
				// prefixTrim includes the appended dot: the prefix "pkg." gives 4.
				joinGraphCollector.prefixTrim = idPrefix.length();
			}
			LinkedList<IMetadata> stack = new LinkedList<IMetadata>();
			// The walk starts at the root with inShortcut false and an empty ancestor stack;
			// visitMetadataObject pushes the root itself if it is included.
			visitMetadataObject(rootNS, false, stack);
		}

		visitCubes(connection.getCubes());

	}

	// This function is used to collect the metadata items which are specified by
	// the itemIDs.
	private void collectSpecifiedMetadataObjects() {
		// From here on, isVisible, setIdentifier and the hidden check on folders use the relaxed
		// accessibility test for every object.
		this.onlyCheckIfAccessible = true;
		// Stops a container from being walked twice when several requested items live in the same
		// query subject or dimension.
		HashSet<IMetadata> visited = new HashSet<IMetadata>();
		for (String itemID : itemIDs) {
			try {
				IMetadata md = connection.bindMetadataReference(itemID);
				addRequestedItemAndParents(visited, md);
				// A named set is only usable together with its hierarchy, so the container of that
				// hierarchy is collected as well.
				if (md instanceof ICalculation && NAMED_SET.equals(((ICalculation) md).getCalcType())) {
					INamedSet ns = (INamedSet) md;
					if (ns.getHierarchy() != null) {
						addRequestedItemAndParents(visited, ns.getHierarchy());
					}
				}
			} catch (MetadataBindingException e) {
				// An id that cannot be bound is logged and skipped, and the remaining ids are
				// still processed.
				INFO_LOGGER.log("Metadata item " + itemID + " is not found in the package");
			}
		}
	}

	/**
	 * Walks the container of md (its query subject, dimension or shortcut) rather than md itself,
	 * so a requested item is published together with its sibling items. The ancestor stack from
	 * getParentStack gives the recorded chain the same shape a full walk would give. The
	 * accessibility flag is passed in the inShortcut position.
	 */
	public void addRequestedItemAndParents(HashSet<IMetadata> visited, IMetadata md) {
		IMetadata parentQS = getParentQSOrDim(md);
		IMetadata mdToVisit = parentQS != null ? parentQS : md;
		if (!visited.contains(mdToVisit)) {
			visitMetadataObject(mdToVisit, this.onlyCheckIfAccessible, this.getParentStack(mdToVisit));
			visited.add(mdToVisit);
		}
	}
	
	@SuppressWarnings("deprecation")
	private IMetadata getParentQSOrDim(IMetadata md) {
		IMetadata parent = md;
		while (parent != null) {
			if (parent instanceof IQuerySubject || parent instanceof IDimension || parent instanceof IShortcut) {
				if (parent instanceof IAccessedViaShortcut && ((IAccessedViaShortcut) parent).isAccessedViaShortcut()) {
					return ((IAccessedViaShortcut) parent).getShortcut();
				}
				return parent;
			} else {
				parent = parent.getParentObject();
			}
		}
		return null;
	}

	/**
	 * Returns the ancestors of md from the outermost down to its direct parent, excluding md and
	 * stopping below the first project. For project > namespace A > folder B > query subject Q,
	 * getParentStack(Q) gives [A, B].
	 */
	private LinkedList<IMetadata> getParentStack(IMetadata md) {
		LinkedList<IMetadata> stack = new LinkedList<IMetadata>();
		IMetadata parent = md.getParentObject();
		while (parent != null && !(parent instanceof IProject)) {
			// addFirst keeps the outermost ancestor at the head of the list, matching the push
			// order of visitMetadataObject.
			stack.addFirst(parent);
			parent = parent.getParentObject();
		}
		return stack;
	}

	/**
	 * Builds one data-source entry per cube. A null array leaves jCubes null, and
	 * createMetadataResponse then omits "dataSource".
	 */
	private void visitCubes(ICube[] cubes) {
		if (null == cubes) {
			return;
		}
		jCubes = new JSONArray();
		for (ICube cube : cubes) {
			JSONObject jCube = new JSONObject();
			// getIdPrefix yields "" when no prefix is set, so the name is never preceded by
			// "null".
			jCube.put("name", getIdPrefix() + cube.getUniqueName());
			jCube.put(MoserModuleUtil.MOSER_CUBE, cube.getCaption());
			jCube.put("description", cube.getDescription());
			IMeasure measure = cube.getDefaultMeasure();
			if (null != measure) {
				String measureId = (null == idPrefix) ? measure.getID() : (idPrefix + measure.getID());
				jCube.put(MoserModuleUtil.MOSER_DEFAULT_MEASURE, measureId);
			}

			// A missing date is written as an empty string, not omitted, so each cube entry always
			// has all three date keys and the current period key.
			String schemaUpdatedDate = "";
			if (null != cube.getSchemaUpdatedDate()) {
				schemaUpdatedDate = cube.getSchemaUpdatedDate().toString();
			}
			jCube.put(MoserModuleUtil.MOSER_SCHEMA_UPDATED_DATE, schemaUpdatedDate);

			String updatedDate = "";
			if (null != cube.getUpdatedDate()) {
				updatedDate = cube.getUpdatedDate().toString();
			}
			jCube.put(MoserModuleUtil.MOSER_UPDATED_DATE, updatedDate);

			String createdDate = "";
			if (null != cube.getCreatedDate()) {
				createdDate = cube.getCreatedDate().toString();
			}
			jCube.put(MoserModuleUtil.MOSER_CREATED_DATE, createdDate);

			String currentPeriod = "";
			if (null != cube.getCubeCurrentPeriod()) {
				currentPeriod = cube.getCubeCurrentPeriod();
			}
			jCube.put(MoserModuleUtil.MOSER_CURRENT_PERIOD, currentPeriod);

			jCubes.add(jCube);
		}
	}

	/**
	 * Decides whether an object is published. Types outside supportedTypes are rejected. Plain
	 * namespaces and folders always pass so their children can be examined, while a namespace that
	 * is a cube asks the object. Named-set calculations are rejected when named sets are
	 * unsupported. Everything else defers to the object's own visibility. An object that throws
	 * UnsupportedOperationException for any of these calls counts as invisible.
	 */
	protected boolean isVisible(IMetadata obj, boolean inShortcut) {
		try {
			MetadataType tp = obj.getObjectType();

			if (!supportedTypes.contains(tp)) {
				return false;
			}

			if (MetadataType.NAMESPACE.equals(tp) || MetadataType.FOLDER.equals(tp)) {
				// what if it is a namespace shortcut ? do we have to care ?
				if (MetadataType.NAMESPACE.equals(tp) && ((INamespace) obj).isCube()) {
					return obj.isVisible(onlyCheckIfAccessible);
				}

				return true;
			}
			if (MetadataType.CALCULATION.equals(tp)) {
				ICalculation calc = (ICalculation) obj;
				if (NAMED_SET.equals(calc.getCalcType()) && !supportedTypes.contains(MetadataType.NAMED_SET)) {
					return false;
				}
			}

			// Inside a shortcut, or in item-ID mode, the relaxed test is used instead of the
			// strict one.
			return obj.isVisible(inShortcut || onlyCheckIfAccessible);
		}

		catch (UnsupportedOperationException e) {
			return false;
		}
	}

	/**
	 * Depth-first walk. stack holds the included ancestors of obj, and leaf objects are recorded
	 * by copying the stack, so each push must be matched by the pop at the end.
	 */
	protected void visitMetadataObject(IMetadata obj, boolean inShortcut, LinkedList<IMetadata> stack) {
		if (!isVisible(obj, inShortcut)) {
			return;
		}

		boolean included = true;

		MetadataType tp = obj.getObjectType();

		// in 3.0 format we don't filter folders and namespaces
		if (!version30) {
			if (MetadataType.NAMESPACE.equals(tp) || MetadataType.FOLDER.equals(tp)) {
				included = obj.isVisible(inShortcut);
			}
		}

		if (included) {
			stack.addLast(obj);
		}

		// Query subjects, dimensions, calculations, filters and named sets are leaves that get
		// recorded. Namespaces and folders recurse. Shortcuts are resolved by visitShortcut. Every
		// other type is ignored.
		switch (tp) {
		case CALCULATION:
		case FILTER:
		case QUERY_SUBJECT:
		case DIMENSION:
		case NAMED_SET:
			registerObject(obj, stack);
			break;

		case NAMESPACE:
		case FOLDER:
			List<IMetadata> children = obj.getChildMetadataObjects();

			for (IMetadata child : children) {
				visitMetadataObject(child, inShortcut, stack);
			}
			break;
		case SHORTCUT:
			visitShortcut(obj, stack);
			break;

		default:
			break;
		}

		// pop latest obj from stack
		if (included) {
			stack.removeLast();
		}
	}

	/**
	 * The copy keeps the current path, with obj as its last element, fixed even though the live
	 * stack keeps changing. Only namespaces and folders are ever left off the stack, and they are
	 * never recorded.
	 */
	protected void registerObject(IMetadata obj, LinkedList<IMetadata> stack) {
		// store these object to published vector
		ArrayList<IMetadata> objs = new ArrayList<IMetadata>(stack);
		allObjects.add(objs);
	}

	/**
	 * A shortcut is followed only when its target exists and is accessible. A leaf target records
	 * the shortcut itself, so the chain ends at the shortcut. A namespace or folder target has its
	 * children walked in shortcut mode under the shortcut already on the stack. A shortcut to a
	 * named set records nothing.
	 */
	protected void visitShortcut(IMetadata shortcut, LinkedList<IMetadata> stack) {
		boolean inShortcut = true;
		IShortcut sc = (IShortcut) shortcut;

		IMetadata obj = sc.getTarget();

		/*
		 * this check may not be good enough. You can have a model that fully refers to
		 * other dense models and yet some intermediate project itself forms a valid
		 * model
		 */
		if (!(obj != null && obj.isAccessible())) {
			return;
		}

		MetadataType targetType = obj.getObjectType();

		switch (targetType) {
		case CALCULATION:
		case FILTER:
		case QUERY_SUBJECT:
		case DIMENSION:
			registerObject(shortcut, stack);
			break;

		case NAMESPACE:
		case FOLDER:
			List<IMetadata> children = obj.getChildMetadataObjects();

			for (IMetadata child : children) {
				visitMetadataObject(child, inShortcut, stack);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Turns one recorded chain into a response entry and returns the id that folder links refer
	 * to. The last element of the chain is the recorded object, and a shortcut anywhere in the
	 * chain switches item collection to shortcut mode. Query subjects and dimensions with no
	 * published items, and any other target type, yield EMPTY_QS.
	 */
	protected String getReferencedObjectInternalId(ArrayList<IMetadata> objChain) {
		boolean bInShortcut = false;
		for (IMetadata obj : objChain) {
			if (obj.getObjectType() == MetadataType.SHORTCUT) {
				bInShortcut = true;
				break;
			}
		}

		IMetadata origObj = objChain.get(objChain.size() - 1);

		// The id comes from the recorded object, so a shortcut publishes under its own id, with
		// the prefix, while its contents are read from the target.
		String id = getIdentifier(origObj);
		IMetadata obj;

		if (origObj.getObjectType() == MetadataType.SHORTCUT) {
			obj = ((IShortcut) origObj).getTarget();
		} else {
			obj = origObj;
		}

		MetadataType tp = obj.getObjectType();

		switch (tp) {
		case QUERY_SUBJECT:
		case DIMENSION:

			// save the dimensions into the joingraph
			if (null != joinGraphCollector && MetadataType.DIMENSION == tp) {
				joinGraphCollector.addOLAPObject(obj, origObj, bInShortcut);
			}

			JSONArray jQueryItems = new JSONArray();
			// create an json array to collect the query items
			List<IMetadata> children = obj.getChildMetadataObjects();
			for (IMetadata child : children) {
				collectItems(id, child, jQueryItems, bInShortcut);
			}

			// A container whose children were all filtered out produces no query subject entry and
			// no folder link.
			if (jQueryItems.isEmpty()) {
				id = EMPTY_QS;
				break;
			}
			id = addQuerySubject(origObj, jQueryItems);
			break;
		case CALCULATION:
			addCalculationOrNamedSet(origObj, id, bInShortcut);
			break;
		case FILTER:
			addFilter(origObj, id);
			break;
		default:
			id = EMPTY_QS;
			break;
		}

		return id;
	}

	protected String getIdentifier(IMetadata mdObj) {
		if (idPrefix != null) {
			return idPrefix + mdObj.getID();
		}
		return mdObj.getID();
	}

	/**
	 * Recursively adds obj and its visible descendants to jQueryItems. parentId grows by one name
	 * part for each named level, so with parentId P, hierarchy part H and level part L, the
	 * level's idForExpression is "P.H.L". Folders add no part, because they are transparent in
	 * expression ids.
	 */
	protected void collectItems(String parentId, IMetadata obj, JSONArray jQueryItems, boolean inShortcut) {
		if (!isVisible(obj, inShortcut)) {
			return;
		}

		MetadataType tp = obj.getObjectType();
		JSONObject jObj = null;

		switch (tp) {
		// also for namedsets
		case CALCULATION:
		case NAMED_SET:
			jObj = addNamedSet(parentId, obj, jQueryItems);
			parentId += ("." + getLastNamePart(obj));
			break;

		case QUERY_ITEM:
			jObj = addQueryItem(parentId, obj, jQueryItems, inShortcut);
			parentId += ("." + getLastNamePart(obj));

			// properties are not registered as relation objects
			if (null != joinGraphCollector && !(obj instanceof IProperty)) {
				joinGraphCollector.addRelationObject(parentId, obj);
			}
			break;

		case FOLDER:
			jObj = addFolder(obj, jQueryItems);
			break;

		case HIERARCHY:
			jObj = addHierarchy(parentId, obj, jQueryItems);
			parentId += ("." + getLastNamePart(obj));
			break;

		case LEVEL:
			jObj = addLevel(parentId, obj, jQueryItems);
			parentId += ("." + getLastNamePart(obj));
			break;

		case MEMBER:
			jObj = addMember(parentId, obj, jQueryItems);
			parentId += ("." + getLastNamePart(obj));
			break;

		default:
			break;
		}

		// collect children
		List<IMetadata> children = obj.getChildMetadataObjects();

		// Decides where the children go. In the 3.0 layout, a folder's children go straight into
		// the same array, because addFolder returns null there. Otherwise they nest under jObj as
		// "queryItem" (3.0) or "item". When jObj is null, as for a non-measure member or an
		// unhandled type, the children are dropped.
		if (null != children && (!children.isEmpty())) {
			JSONArray jChildren = null;

			if (version30 && MetadataType.FOLDER.equals(tp)) {
				jChildren = jQueryItems;
			} else {
				if (jObj != null) {
					jChildren = new JSONArray();
					if (version30) {
						jObj.put("queryItem", jChildren);
					} else {
						jObj.put("item", jChildren);
					}

				}
			}

			if (jChildren != null) {
				for (IMetadata child : children) {
					// A property whose listed roles are all invisible is skipped together with its
					// subtree; an item with no roles is kept.
					if (isPropertyWithVisibleRoles(child)) {
						collectItems(parentId, child, jChildren, inShortcut);
					}
				}

				// if all children were filtered set the hidden boolean for folders
				if (jObj != null && tp.equals(MetadataType.FOLDER) && jChildren.isEmpty()) {
					if (!obj.isVisible(inShortcut || onlyCheckIfAccessible)) {
						jObj.put("hidden", true);
					}
				}
			}
		}
	}

	/**
	 * Handles calculations and named sets found inside a query subject or dimension. Outside the
	 * 3.0 layout the entry is wrapped under a "namedSet" key. The inner object is returned so that
	 * collectItems attaches children to it. Objects implementing ICalculation take their
	 * properties from addCalcProperties, and anything else is treated as an INamedSet.
	 */
	private JSONObject addNamedSet(String parentId, IMetadata obj, JSONArray jQueryItems) {
		JSONObject namedSet = new JSONObject();

		setIdForExpression(namedSet, getIdForExpression(parentId, obj));
		namedSet.put("identifier", getLastNamePart(obj));
		
		JSONObject jItem = null;
		
		if (version30) {
			jItem = namedSet;
		} else {
			jItem = new JSONObject();
			jItem.put("namedSet", namedSet);
		}

		setGenericAttributes(namedSet, obj);

		if (obj instanceof ICalculation) {
			addCalcProperties((ICalculation) obj, namedSet);
		} else {
			addNamedSetProperties((INamedSet) obj, namedSet);
		}

		jQueryItems.add(jItem);
		return namedSet;
	}

	/**
	 * Only the non-3.0 layout publishes folders as entries; in 3.0 the null result makes
	 * collectItems flatten the folder's children into the parent array.
	 */
	public JSONObject addFolder(IMetadata obj, JSONArray jQueryItems) {
		if (version30)
			return null;

		JSONObject jItem = null;
		JSONObject jFolder = new JSONObject();
		jItem = new JSONObject();
		jItem.put(FOLDER, jFolder);

		setGenericAttributes(jFolder, obj);

		IDataType dt = getDataType(obj);
		if (dt != null)
			jFolder.put("identifier", getLastNamePart(obj));

		if ((obj instanceof IQueryItemFolder) && ((IQueryItemFolder) obj).isHidden()) {
			jFolder.put("hidden", true);
		}

		jQueryItems.add(jItem);
		return jFolder;
	}

	/**
	 * Any failure while reading the data type, including errors, is reported as the unknown type,
	 * so callers never see an exception from this lookup.
	 */
	private IDataType getDataType(IMetadata obj) {
		IDataType dt = UnknownType.UNKNOWNTYPE;
		try {
			dt = obj.getDataType();
		} catch (Throwable t) {
			dt = UnknownType.UNKNOWNTYPE;
		}

		return dt;
	}

	/**
	 * Null or empty caption, description and screen tip are omitted, and "hidden" is only written
	 * when it is true.
	 */
	private void setGenericAttributes(JSONObject jObj, IMetadata mdObj) {
		String value = mdObj.getCaption();
		if (value != null && !value.isEmpty()) {
			jObj.put("label", value);
		}

		value = mdObj.getDescription();
		if (value != null && !value.isEmpty()) {
			jObj.put("description", value);
		}

		value = mdObj.getScreenTip();
		if (value != null && !value.isEmpty()) {
			jObj.put("screenTip", value);
		}

		if (mdObj.isHidden()) {
			jObj.put("hidden", true);
		}
	}

	public static String getLastNamePart(IMetadata obj) {
		String id = obj.getID();
		return getLastNamePart(id);
	}

	/**
	 * Returns the last part of a parsed unique name, rebuilt as a single name part. The result is
	 * null when the id cannot be parsed or has no parts, and callers then write a null identifier.
	 */
	public static String getLastNamePart(String id) {
		String[] nameParts = UniqueNameParser.parseNoThrow(id);
		if ((nameParts != null) && (nameParts.length > 0)) {
			return UniqueNameGenerator.createSingleNamePart(nameParts[nameParts.length - 1]);
		}

		return null;
	}

	/**
	 * Only measures produce an entry. Any other member returns null, so collectItems also discards
	 * its children.
	 */
	private JSONObject addMember(String parentId, IMetadata obj, JSONArray jQueryItems) {
		if (obj instanceof IMeasure) {
			IMeasure measure = (IMeasure) obj;

			JSONObject jMember = new JSONObject();

			JSONObject jItem = null;

			if (version30) {
				jItem = jMember;
			} else {
				jItem = new JSONObject();
				jItem.put("queryItem", jMember);
				jMember.put("sourceCategory", "measure");
			}
			
			jMember.put("identifier", getLastNamePart(measure));
			setIdForExpression(jMember, getIdForExpression(parentId, obj));
			setGenericAttributes(jMember, measure);

			String dt = getDataType(measure).toString();

			setDataType(jMember, dt);

			jMember.put("usage", "fact");

			// The aggregate is first converted with toV5Type and then mapped by
			// convertFMAggregate, so "sum" becomes "total".
			jMember.put("regularAggregate", convertFMAggregate(measure.getRegularAggregate().toV5Type()));
			setHighLevelDataType(jMember, dt);

			// Measures that report isDMR aggregate dynamically; all others are written as static.
			if (measure.isDMR()) {
				jMember.put("aggregateMode", "dynamic");

			} else {
				jMember.put("aggregateMode", "static");
			}
			setFormat(jMember, measure.getFormat());

			jQueryItems.add(jItem);

			return jMember;
		}

		return null;
	}

	/**
	 * Both a null type and the unknown type leave "datatype" out.
	 */
	public void setDataType(JSONObject jObj, String dt) {
		if (dt != null && !UnknownType.UNKNOWNTYPE.toString().equals(dt)) {
			jObj.put("datatype", dt);
		}
	}

	/**
	 * Levels are always written as static, with a "count" aggregate.
	 */
	private JSONObject addLevel(String parentId, IMetadata obj, JSONArray jQueryItems) {
		ILevel level = (ILevel) obj;

		JSONObject jLevel = new JSONObject();

		JSONObject jItem = null;

		if (version30) {
			jItem = jLevel;
		} else {
			jItem = new JSONObject();
			jItem.put("queryItem", jLevel);
			jLevel.put("sourceCategory", "level");
		}
		
		setIdForExpression(jLevel, getIdForExpression(parentId, obj));
		jLevel.put("identifier", getLastNamePart(level));

		setGenericAttributes(jLevel, level);

		jLevel.put("aggregateMode", "static");
		jLevel.put("regularAggregate", "count");
		jQueryItems.add(jItem);
		return jLevel;
	}

	/**
	 * Anything that is not a property passes. A property passes when it has no roles or when at
	 * least one of its roles is visible per MetadataUtil.
	 */
	protected boolean isPropertyWithVisibleRoles(IMetadata md) {
		if (md instanceof IProperty) {
			IProperty property = (IProperty) md;
			return anyRolesVisible(property.getRoles());
		}
		return true;
	}

	private boolean anyRolesVisible(List<String> roles) {
		if ((roles != null) && (!roles.isEmpty())) {
			for (String roleName : roles) {
				if (MetadataUtil.isVisibleRole(roleName)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Outside the 3.0 layout, single-root hierarchies also carry a "rootMember" reference. For DMR
	 * hierarchies it is rebuilt by getV5MUNForDMR; otherwise the member's own V5 name is used. A
	 * multi-root hierarchy or a missing root member leaves it out.
	 */
	private JSONObject addHierarchy(String parentId, IMetadata obj, JSONArray jQueryItems) {
		IHierarchy hierarchy = (IHierarchy) obj;

		JSONObject jHierarchy = new JSONObject();

		JSONObject jItem = null;
		if (version30) {
			jItem = jHierarchy;
		} else {
			jItem = new JSONObject();
			jItem.put("queryItem", jHierarchy);
			if (hierarchy.isParentChild()) {
				jHierarchy.put("sourceCategory", "hierarchy/parent-child");
			} else {
				jHierarchy.put("sourceCategory", "hierarchy/level");
			}
			
			// add root member

			if (!hierarchy.isMultiRoot()) {
				IMember rootMember = hierarchy.getRootMember();
				if (rootMember != null) {
					if (hierarchy.isDMR()) {
						jHierarchy.put("rootMember", getV5MUNForDMR(hierarchy, rootMember));
					} else {
						jHierarchy.put("rootMember", rootMember.getV5MUN()); // TODO need to be adjusted for hidden?

					}
				}
			}
		}

		setIdForExpression(jHierarchy, getIdForExpression(parentId, obj));
		jHierarchy.put("identifier", getLastNamePart(hierarchy));
		setGenericAttributes(jHierarchy, hierarchy);

		// multi root
		jHierarchy.put("hierarchyHasMultipleRoots", hierarchy.isMultiRoot());

		jHierarchy.put("aggregateMode", "static");
		jHierarchy.put("regularAggregate", "count");

		jQueryItems.add(jItem);
		return jHierarchy;
	}

	/**
	 * Returns the prefix with its trailing dot, or "" when none was given, for safe concatenation.
	 */
	private String getIdPrefix() {
		if (idPrefix == null) {
			return "";
		}
		return idPrefix;
	}

	/**
	 * Rebuilds a root member reference from two pieces: the first level's V5 unique name cut to
	 * its last two name parts, and the member's last name part. For a level name that parses to
	 * [a, b, c], createUniqueName receives b and c. The two pieces are then joined by
	 * joinModelLogicalPhysicalParts.
	 */
	public String getV5MUNForDMR(IHierarchy hierarchy, IMember rootMember) {
		String lastPart = getLastNamePart(rootMember.getUniqueName());
		// if the member name can't be parsed, take everything after the last "->"
		if (lastPart == null) {
			lastPart = rootMember.getUniqueName().substring(rootMember.getUniqueName().lastIndexOf("->") + 2);
		}
		String firstPart = hierarchy.getLevel(0).getV5UniqueName();
		String[] nameParts = UniqueNameParser.parseNoThrow(firstPart);
		if ((nameParts != null) && (nameParts.length > 1)) {
			firstPart = UniqueNameGenerator.createUniqueName(nameParts[nameParts.length - 2], nameParts[nameParts.length - 1]);
		}

		String rootMemberName = UniqueNameGenerator.joinModelLogicalPhysicalParts(firstPart, lastPart, null);

		return rootMemberName;
	}

	/**
	 * Builds a query item entry. The aggregate set here stays for columns, but outside the 3.0
	 * layout it is replaced by "doNotUse" for non-DMR properties. Facet definitions are written
	 * only for items that are not properties.
	 */
	protected JSONObject addQueryItem(String parentId, IMetadata obj, JSONArray jQueryItems, boolean inShortcut) {
		JSONObject jQI = new JSONObject();

		JSONObject jItem = null;

		IQueryItem qi = (IQueryItem) obj;
		setUsage(jQI, qi.getUsage());
		setFormat(jQI, qi.getFormat());

		jQI.put("regularAggregate", convertFMAggregate(qi.getRegularAggregate()));

		if (version30) {
			jItem = jQI;
		} else {

			jItem = new JSONObject();
			jItem.put("queryItem", jQI);

			if (obj instanceof IProperty) {
				jQI.put("sourceCategory", "property");
				jQI.put("aggregateMode", "static");

				if (!obj.isDMR()) {
					jQI.put("regularAggregate", "doNotUse");
				}

			} else {
				jQI.put("sourceCategory", "column");
				jQI.put("aggregateMode", "dynamic");

			}
		}
		setIdForExpression(jQI, getIdForExpression(parentId, obj));
		jQI.put("identifier", getLastNamePart(qi));
		jQI.put("nullable", qi.isNullable());
		setGenericAttributes(jQI, qi);

		IDataType dt = getDataType(qi);
		if (null != dt) {
			setDataType(jQI, dt.toString());
			setHighLevelDataType(jQI, dt.toString());
		}

		if (!(obj instanceof IProperty)) {
			jQI.put("facetDefinition", getFacetDefinition(qi, qi.getUsage()));
		}

		if (qi.isHidden()) {
			jQI.put("hidden", true);
		}

		// Prompt information is written only when the item has a prompt type. The type is copied
		// unchanged, while the four reference properties are rewritten by adjustPromptRefValue so
		// they point into the published ids.
		if (obj.getAvailableProperties().contains(MoserModuleUtil.PROMPT_TYPE)) {
			JSONObject jPromptInfo = new JSONObject();
			jQI.put(MoserModuleUtil.PROMPT_INFO, jPromptInfo);
			for (String prop : obj.getAvailableProperties()) {
				String value = (String) obj.getProperty(prop);
				if (MoserModuleUtil.PROMPT_TYPE.equals(prop)) {
					jPromptInfo.put(MoserModuleUtil.PROMPT_TYPE, obj.getProperty(prop));
				} else if (MoserModuleUtil.PROMPT_CASCADE_ON_REF.equals(prop)
						|| MoserModuleUtil.PROMPT_FILTER_ITEM_REF.equals(prop)
						|| MoserModuleUtil.PROMPT_DISPLAY_ITEM_REF.equals(prop)
						|| MoserModuleUtil.PROMPT_USE_ITEM_REF.equals(prop)) {
					value = adjustPromptRefValue(value, parentId, obj.getID(), inShortcut);
					jPromptInfo.put(prop, value);
				}
			}
		}
		
		jQueryItems.add(jItem);

		return jQI;
	}

	/**
	 * Rewrites a prompt reference. Inside a shortcut, when the reference and the item share the
	 * same container path (the text before their last ".["), the reference is moved onto parentId:
	 * value "[N].[Q].[Other]", item "[N].[Q].[Item]" and parentId "pkg.[N].[S]" give
	 * "pkg.[N].[S].[Other]". parentId already carries the prefix. In every other case only the
	 * prefix is added.
	 */
	private String adjustPromptRefValue(String value, String parentId, String itemId, boolean inShortcut) {
		if (inShortcut) {
			int valueIndex = value.lastIndexOf(DOT_OPEN_SQUARE_BRACKET);
			String leftValueParts = value.substring(0, valueIndex);
			int idIndex = itemId.lastIndexOf(DOT_OPEN_SQUARE_BRACKET);
			String leftIdParts = itemId.substring(0, idIndex);
			
			if (leftValueParts.equals(leftIdParts)) {
				String rightValueParts = value.substring(valueIndex);
				return parentId + rightValueParts;
			}
		}
		return (idPrefix == null) ? value : idPrefix + value;
	}
	
	protected String getIdForExpression(String parentId, IMetadata obj) {
		return parentId + "." + getLastNamePart(obj);
	}

	/**
	 * A format the converter cannot parse, signalled by a SAXException cause, is logged and left
	 * out. Any other conversion failure is rethrown, which compiles without a throws clause only
	 * because MoserException is unchecked.
	 */
	private void setFormat(JSONObject jObj, String format) {
		String fromatString;
		if (format != null && !format.isEmpty()) {
			try {
				fromatString = fc.convert(format);
				jObj.put("format", fromatString);
			} catch (MoserException e) {
				Throwable cause = e.getCause();
				if ((cause != null) && (cause instanceof SAXException))
				{
					if (INFO_LOGGER.isOn()) {
						INFO_LOGGER.log("Invalid format string: " + format);
					}
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * A null usage, or "unknown" in any case, leaves "usage" out.
	 */
	private void setUsage(JSONObject jObj, String usage) {
		if (usage != null && !"unknown".equalsIgnoreCase(usage)) {
			jObj.put("usage", usage);
		}
	}

	/**
	 * Facets are disabled only when MoserModuleUtil returns Boolean.FALSE; null or TRUE gives
	 * "automatic".
	 */
	public JSONObject getFacetDefinition(IMetadata mdObj, String usage) {
		String facetEnabled = "automatic";

		if (MoserModuleUtil.isFacetEnabled(mdObj, usage) == Boolean.FALSE) {
			facetEnabled = "false";
		}

		JSONObject jEnabled = new JSONObject();
		jEnabled.put("enabled", facetEnabled);
		return jEnabled;
	}

	/**
	 * Maps aggregate names: "sum" becomes "total", "unsupported" becomes "none", null and
	 * "unknown" in either case become "automatic", and any other name passes through unchanged.
	 */
	protected static String convertFMAggregate(String fmAggr) {
		String rt = "automatic";

		if (fmAggr != null) {
			if ("sum".equals(fmAggr)) {
				rt = "total";
			} else if ("unsupported".equals(fmAggr)) {
				rt = "none";
			} else if ("UNKNOWN".equals(fmAggr) || "unknown".equals(fmAggr)) {
				rt = "automatic";
			} else {
				rt = fmAggr;
			}
		}

		return rt;
	}

	/**
	 * Publishes each query subject or dimension once. When a second chain reaches the same object,
	 * only its identifier is returned and the item array built for it is not used. A shortcut
	 * entry also records the prefixed id of its target.
	 */
	protected String addQuerySubject(IMetadata mdObj, JSONArray jQueryItems) {
		String identifier = getIdentifier(mdObj);

		// have been published
		if (allQuerySubjects.contains(mdObj)) {
			return identifier;
		}

		allQuerySubjects.add(mdObj);
		mdObj.getCaption();

		if (jQuerySubjects == null) {
			jQuerySubjects = new JSONArray();
		}

		JSONObject jQS = new JSONObject();
		jQS.put("identifier", identifier);
		setIdForExpression(jQS, identifier);
		
		if (mdObj instanceof IShortcut) {
			String shortcutId = getIdentifier(((IShortcut) mdObj).getTarget());
			jQS.put("shortcutTargetQuerySubjectRef", shortcutId);
		}
		setGenericAttributes(jQS, mdObj);

		if (version30) {
			jQS.put("queryItem", jQueryItems);
		} else {
			jQS.put("item", jQueryItems);
			setSourceCategory(mdObj, jQS);
		}

		jQuerySubjects.add(jQS);

		return identifier;
	}

	/**
	 * Shortcuts are followed to their target, so a shortcut to a measure dimension is categorised
	 * as "dimension/measure".
	 */
	public void setSourceCategory(IMetadata mdObj, JSONObject jQS) {
		if (MetadataType.SHORTCUT.equals(mdObj.getObjectType())) {
			setSourceCategory(((IShortcut) mdObj).getTarget(), jQS);
			return;
		}

		if (MetadataType.DIMENSION.equals(mdObj.getObjectType())) {
			IDimension dim = (IDimension) mdObj;
			if (dim.isMeasuresDimension()) {
				jQS.put("sourceCategory", "dimension/measure");
			} else {
				jQS.put("sourceCategory", "dimension/regular");
			}
		} else {
			jQS.put("sourceCategory", "table");
		}
	}

	/**
	 * Publishes each calculation or named set once, into the named-set array or the calculation
	 * array depending on the calculation type. Named sets are added to the join graph as OLAP
	 * objects, while calculations are added as relation objects under internalId. A shortcut is
	 * resolved to its target for the properties but keeps its own id and captions.
	 */
	protected void addCalculationOrNamedSet(IMetadata obj, String internalId, boolean bInShortcut) {
		if (allCalculationsNamedSet.contains(obj)) {
			return;
		}

		allCalculationsNamedSet.add(obj);

		ICalculation cal = null;
		if (obj instanceof IShortcut) {
			cal = (ICalculation) ((IShortcut) obj).getTarget();
		} else {
			cal = (ICalculation) obj;
		}

		JSONArray container = null;

		if (NAMED_SET.equals(cal.getCalcType())) {
			if (jNamedSets == null) {
				jNamedSets = new JSONArray();
			}

			container = jNamedSets;

			// save the namedsets into the joingraph as OLAP objects
			if (null != joinGraphCollector) {
				joinGraphCollector.addOLAPObject(cal, obj, bInShortcut);
			}
		} else {

			if (jCalculations == null) {
				jCalculations = new JSONArray();
			}

			container = jCalculations;

			// save the calculations into the joingraph
			if (null != joinGraphCollector) {
				joinGraphCollector.addRelationObject(internalId, cal);
			}
		}

		JSONObject jCal = new JSONObject();

		jCal.put("identifier", internalId);

		setIdForExpression(jCal, internalId);
		setGenericAttributes(jCal, obj);
		addCalcProperties(cal, jCal);

		container.add(jCal);
	}

	/**
	 * Named sets get fixed static "count" properties and a reference to their hierarchy. Other
	 * calculations get data type, usage and aggregate, and "macros" calculations are static while
	 * all others are dynamic. Outside the 3.0 layout a source category is always added, and
	 * calculations also get a format.
	 */
	private void addCalcProperties(ICalculation cal, JSONObject jCal) {
		
		if (NAMED_SET.equals(cal.getCalcType())) {
			jCal.put("usage", "attribute");
			
			INamedSet ns = (INamedSet) cal;
			
			if (ns.getHierarchy() != null) {
				jCal.put("refToHierarchy", getIdPrefix() + ns.getHierarchy().getV5UniqueName());
			}
			jCal.put("usage", "attribute");
			jCal.put("aggregateMode", "static");
			jCal.put("regularAggregate", "count");
			
		} else {
			String dt = null;
			IDataType datatype = getDataType(cal);
			if (datatype != null) {
				dt = datatype.toString();
			}
			
			setDataType(jCal, dt);

			setUsage(jCal, cal.getUsage());

			if ("macros".equals(cal.getCalcType())) {
				jCal.put("aggregateMode", "static");
			} else {
				jCal.put("aggregateMode", "dynamic");
			}

			jCal.put("regularAggregate", convertFMAggregate(cal.getRegularAggregate()));

			setHighLevelDataType(jCal, dt);

			if (!version30) {
				setFormat(jCal, cal.getFormat());
			}

		}
		
		if (!version30) {
			String srcCategory = "calculation";

			if (NAMED_SET.equals(cal.getCalcType())) {
				srcCategory = NAMED_SET;
			}
			jCal.put("sourceCategory", srcCategory);
		}
	}

	/**
	 * The high-level type is derived by ReferenceResolver and written only when the type is known
	 * and the derivation is not null.
	 */
	public void setHighLevelDataType(JSONObject jObj, String dt) {
		String hlDT = null;
		if (dt != null && !UnknownType.UNKNOWNTYPE.toString().equals(dt)) {
			hlDT = ReferenceResolver.generateHighLevelDatatype(dt);
		}
		if (hlDT != null) {
			jObj.put("highlevelDatatype", ReferenceResolver.generateHighLevelDatatype(dt));
		}
	}

	/**
	 * Sets the same fixed named-set properties as addCalcProperties, for named sets that are not
	 * calculations.
	 */
	public void addNamedSetProperties(INamedSet namedSet, JSONObject jNamedSet) {
		jNamedSet.put("usage", "attribute");
		if (namedSet.getHierarchy() != null) {
			jNamedSet.put("refToHierarchy", getIdPrefix() + namedSet.getHierarchy().getV5UniqueName());
		}
		jNamedSet.put("usage", "attribute");
		jNamedSet.put("aggregateMode", "static");
		jNamedSet.put("regularAggregate", "count");
		if (!version30) {
			String srcCategory = NAMED_SET;
			jNamedSet.put("sourceCategory", srcCategory);
		}	
	}
	
	/**
	 * Publishes each filter once under the given id; filters carry only identifiers and generic
	 * attributes.
	 */
	protected void addFilter(IMetadata obj, String internalId) {
		if (allFilters.contains(obj)) {
			return;
		}

		allFilters.add(obj);

		if (jFilters == null) {
			jFilters = new JSONArray();
		}

		JSONObject jFilter = new JSONObject();
		jFilter.put("identifier", internalId);
		setIdForExpression(jFilter, internalId);
		setGenericAttributes(jFilter, obj);

		jFilters.add(jFilter);
	}

	public void setIdForExpression(JSONObject jObj, String idForExpression) {
		jObj.put("idForExpression", idForExpression);
	}
	
	/**
	 * Builds the folder tree and, as a side effect of getReferencedObjectInternalId, every query
	 * subject, calculation, named set and filter entry. Chains are handled in recording order.
	 * Each one that yields an id gets a link in the folder of its ancestors and, for dimensions,
	 * drill groups.
	 */
	protected void createMDTV() {
		if (allObjects.isEmpty()) {
			return;
		}

		HashMap<List<IMetadata>, JSONObject> seenFolders = new HashMap<List<IMetadata>, JSONObject>();

		jMDTV = new JSONArray();
		INamespace root = connection.getRootNamespace();
		JSONObject jRootFolder = createFolder(root);

		jMDTV.add(jRootFolder);

		for (int objPos = 0; objPos < allObjects.size(); objPos++) {
			ArrayList<IMetadata> objChain = allObjects.get(objPos);

			String interalRefId = getReferencedObjectInternalId(objChain);

			if (EMPTY_QS.equals(interalRefId)) {
				continue;
			}

			ArrayList<IMetadata> ancestors = new ArrayList<IMetadata>();
			// The 3.0 layout always drops the first element, which is taken as the root,
			// represented by jRootFolder. Outside 3.0 the first element is kept when it is not the
			// root, which happens when a hidden root was never pushed or when item-ID mode starts
			// the chain below it. Chain [root, A, Q] gives ancestors [A].
			int start = 1;
			if (!version30 && 0 < objChain.size() && objChain.get(0) != root) {
				start = 0;
			}
			int pos = objChain.size() - 1;
			for (int i = start; i < pos; i++) {
				ancestors.add(objChain.get(i));
			}

			IMetadata obj = objChain.get(pos);

			// assign the referenced object to corresponding folder
			JSONObject jFolder = createFolders(ancestors, jRootFolder, seenFolders);

			JSONArray folderItems = (JSONArray) jFolder.get(FOLDERITEM);

			if (folderItems == null) {
				folderItems = new JSONArray();
				jFolder.put(FOLDERITEM, folderItems);
			}

			JSONObject aRefItem = createDefLink(obj, interalRefId);

			folderItems.add(aRefItem);

			// generate drill groups for dimensions and hierarchies

			createDrillGroupForOLAP(obj);
		}
	}

	/**
	 * Adds one hidden drill group for each visible hierarchy of a non-measure dimension, reached
	 * directly or through a shortcut. The group id is the published dimension id plus the
	 * hierarchy part, and each level becomes a segment whose ref is that id plus the level part. A
	 * hierarchy without levels adds nothing.
	 */
	private void createDrillGroupForOLAP(IMetadata obj) {
		IMetadata localObj = obj;
		boolean inShortcut = false;
		if (localObj instanceof IShortcut) {
			localObj = ((IShortcut) localObj).getTarget();
			inShortcut = true;
		}
		if (!(localObj instanceof IDimension) || (localObj instanceof IMeasureDimension)) {
			return;
		}
		if (!isVisible(obj, inShortcut)) {
			return;
		}
		IDimension dim = (IDimension) localObj;
		for (IHierarchy hierarchy: dim.getHierarchies()) {
			if (!isVisible(hierarchy, inShortcut)) {
				continue;
			}
			String hierarchyID = getIdentifier(obj) + "." + getLastNamePart(hierarchy.getID());
			JSONObject drillGroup = null;
			JSONArray segments = null;
			for (IMetadata hierarchyChild: hierarchy.getChildMetadataObjects()) {
				if (!(hierarchyChild instanceof ILevel)) {
					continue;
				}
				ILevel level = (ILevel)hierarchyChild;
				if (drillGroup == null) {
					drillGroup = new JSONObject();
					drillGroup.put("identifier", hierarchyID);
					setGenericAttributes(drillGroup, hierarchy); //Caption<->label, description also description
					drillGroup.put("hidden", true);
					segments = new JSONArray();
					drillGroup.put("segment", segments);
					if (jDrillGroups == null) {
						jDrillGroups = new JSONArray();
					}
					jDrillGroups.add(drillGroup);
				}
				JSONObject segmentForLevel = new JSONObject();
				String levelName = getLastNamePart(level.getID());
				String levelID = hierarchyID + "." + levelName;
				segmentForLevel.put("identifier", levelName);
				setGenericAttributes(segmentForLevel, level);
				segmentForLevel.put("ref", levelID);
				segments.add(segmentForLevel);
			}
		}
	}

	private boolean isNamespaceOrShortcutToNamespace(IMetadata obj) {
		MetadataType tp = obj.getObjectType();
		if (MetadataType.NAMESPACE.equals(tp)) {
			return true;
		}
		if (MetadataType.SHORTCUT.equals(tp)) {
			IMetadata target = ((IShortcut) obj).getTarget();
			return MetadataType.NAMESPACE.equals(target.getObjectType());
		}
		return false;
	}

	protected JSONObject createDefLink(IMetadata obj, String interalRefId) {
		JSONObject rt = new JSONObject();
		JSONObject def = new JSONObject();
		
		setIdentifier(obj, def);
		setGenericAttributes(def, obj);
		def.put("ref", interalRefId);
		rt.put(DEFLINK, def);
		return rt;
	}

	/**
	 * Writes the raw id, without the prefix, as the link identifier. A namespace, or a shortcut to
	 * one, that fails the visibility test gets no identifier.
	 */
	public void setIdentifier(IMetadata obj, JSONObject md) {
		
		// don't identify namespaces (i.e. subprojects) or shortcuts to them
		// if they are invisible
		if (isNamespaceOrShortcutToNamespace(obj) && !obj.isVisible(onlyCheckIfAccessible)) {
			return;
		}
		
		String identifier = null;
		identifier = obj.getID();
		
		if (identifier != null) {
			md.put("identifier", identifier);
		}
	}

	/**
	 * Walks down the folder tree one ancestor at a time and creates each missing folder. Folders
	 * are keyed by the full ancestor prefix, so ancestors [A, B] use the keys [A] and [A, B]. A
	 * folder with the same object under a different path gets its own node. An empty list returns
	 * the root folder.
	 */
	protected JSONObject createFolders(ArrayList<IMetadata> ancestors, JSONObject jRootFolder, HashMap<List<IMetadata>, JSONObject> seen) {

		if (ancestors.isEmpty()) {
			return jRootFolder;
		}

		JSONObject parent = jRootFolder;

		for (int i = 0; i < ancestors.size(); i++) {
			List<IMetadata> folders = new ArrayList<IMetadata>(i + 1);

			for (int j = 0; j <= i; j++) {
				folders.add(ancestors.get(j));
			}

			JSONObject current = seen.get(folders);

			if (current != null) {
				parent = current;
			} else {
				IMetadata aFolder = ancestors.get(i);

				current = createFolder(aFolder);

				// add to parent
				JSONArray folderItems = (JSONArray) parent.get("folderItem");

				if (folderItems == null) {
					folderItems = new JSONArray();
					parent.put("folderItem", folderItems);
				}

				JSONObject folderItem = new JSONObject();
				folderItem.put("folder", current);

				folderItems.add(folderItem);

				parent = current;

				// record
				seen.put(folders, parent);
			}
		}

		return parent;
	}

	protected JSONObject createFolder(IMetadata folder) {
		JSONObject rt = new JSONObject();
		setGenericAttributes(rt, folder);
		return rt;
	}

	/**
	 * "use" holds the package name when the model path ends in "model.xml", and otherwise the
	 * model path itself, which is null for a content-store source. Each section appears only if
	 * its array was created, and cubes only when there is at least one.
	 */
	protected void createMetadataResponse() {
		JSONArray use = new JSONArray();

		if (modelPath != null && modelPath.endsWith("model.xml")) {
			use.add(packageName);
		} else {
			use.add(modelPath);
		}
		mdResponse.put("use", use);

		if (jQuerySubjects != null) {
			mdResponse.put("querySubject", jQuerySubjects);
		}

		if (jCalculations != null) {
			mdResponse.put("calculation", jCalculations);
		}
		if (jNamedSets != null) {
			mdResponse.put("namedSet", jNamedSets);
		}
		if (jFilters != null) {
			mdResponse.put("filter", jFilters);
		}

		if (jDrillGroups != null) {
			mdResponse.put("drillGroup", jDrillGroups);
		}

		if (jMDTV != null) {
			mdResponse.put("metadataTreeView", jMDTV);
		}

		if (null != jCubes && !jCubes.isEmpty()) {
			mdResponse.put("dataSource", jCubes);
		}
	}

	private Element generateMetadataResponse() {	
		return generateMetadataResponse(mdResponse.toString());
	}

	/**
	 * The JSON text becomes the content of RESPONSE > RESULT > item, reformatted by JSONUtil when
	 * pretty printing was requested.
	 */
	protected Element generateMetadataResponse(String response) {
		Element elemResponse = DocumentHelper.createElement(RESPONSE);
		Element result = DocumentHelper.createElement(RESULT);
		elemResponse.add(result);
		Element itemEle = DocumentHelper.createElement("item");
		result.add(itemEle);
		
		if (getPrettyPrint()) {
			itemEle.setText(JSONUtil.prettyPrint(response));
		} else {
			itemEle.setText(response);
		}
		 
		return elemResponse;
	}

	protected boolean getPrettyPrint() {
		return prettyPrint;
	}

	protected void setPrettyPrint(boolean v) {
		prettyPrint = v;
	}

	/**
	 * Stays null when the model was not found, which makes collectMetadataObjects publish only a
	 * label.
	 */
	protected MetadataConnection connection = null;
	protected String modelPath = null;
	protected String packageName = null;
	protected String cmDataSource = null;
	/**
	 * After setCommandParameters this ends with a dot, or is null when no prefix was requested.
	 */
	protected String idPrefix = null;
	private boolean prettyPrint;
	protected JSONObject mdResponse = null;
	protected JSONArray jCubes = null;
	protected JSONArray jQuerySubjects = null;
	private JSONArray jNamedSets;
	protected JSONArray jCalculations = null;
	protected JSONArray jFilters = null;
	
	protected JSONArray jMDTV = null;
	
	/**
	 * Converts format strings for setFormat; this instance is shared by all items of the request.
	 */
	protected FormatConverter fc = new FormatConverter();
	
	/**
	 * One entry per recorded object: its included ancestors followed by the object itself, in walk
	 * order.
	 */
	protected ArrayList<ArrayList<IMetadata>> allObjects = new ArrayList<ArrayList<IMetadata>>();
	/**
	 * True unless a version parameter other than 3 is supplied.
	 */
	protected boolean version30 = true;
	
	private JSONArray jDrillGroups = null;
	
	/**
	 * These sets ensure that each object is published only once, even when several chains reach
	 * it.
	 */
	private Set<IMetadata> allQuerySubjects = new LinkedHashSet<IMetadata>();
	private Set<IMetadata> allCalculationsNamedSet = new LinkedHashSet<IMetadata>();
	private Set<IMetadata> allFilters = new LinkedHashSet<IMetadata>();
	private List<String> itemIDs = null;
	/**
	 * Set to true only in item-ID mode, where visibility checks use the relaxed test.
	 */
	private boolean onlyCheckIfAccessible = false;
	/**
	 * Created only for a full walk; stays null in item-ID mode.
	 */
	private GenerateJoinGraph.InfoClass joinGraphCollector = null;
	
}
