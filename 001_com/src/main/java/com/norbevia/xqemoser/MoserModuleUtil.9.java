package com.norbevia.xqemoser;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

public final class MoserModuleUtil {

	private static final HashSet<String> FACET_DT;

	/**
	 * An object whose expression still has to be resolved, together with its parents.
	 */
	public static final class ExpressionResolveContext {
		private IMetadata objResolve;
		private ArrayList<IMetadata> parentChain; // parents of the object to resolve
		private MoserModule moserModule;
		
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		
		private JSONObject jsonDef;
		private String jsonType;
	}
	
	private static final class DeterminantDef {
		private boolean bStop;
		
		private IQuerySubject srcQS;
		private Set<String> srcKeys;
		private Set<String> srcAttrs;
		private TreeSet<IQueryItem> primaryKeyQIs;
		private TreeSet<IQueryItem> attributeQIs;
		private String detName;
		
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		private Set<String> calcUniqueIds = null;
		
	}

/**
     * RegularAggregate resolveEnabledByUsage
     *
     * @param usage
     * @return boolean true enabled, false disabled
     */
    protected static boolean resolveEnabledByUsage(String usage) {
        boolean b = "attribute".equals(usage) || "identifier".equals(usage);
        return b;
    }

    /**
     *
     * RegularAggregate resolveEnabledByDataType
     * @param dt
     * @return boolean true enabled, false disabled
     */
    protected static boolean resolveEnabledByDataType(IDataType dt) {
        if (dt == null) {
            return false;
        }
        String dtName = dt.getTypeName();
        return FACET_DT.contains(dtName);

    }

    /**
     * Whether facets are enabled for the object, by usage and data type.
     * @param mdObj
     * @param usage
     * @return Boolean TRUE if enabled, FALSE otherwise
     */
    public static Boolean isFacetEnabled(IMetadata mdObj, String usage) {
        if (!resolveEnabledByUsage(usage)) {
            return Boolean.FALSE;
        }
        return resolveEnabledByDataType(mdObj.getDataType());
    }
	
	
	/**
	 * process sort items in json
	 * @param jS
	 * @param qi
	 * @return
	 */
	protected static MoserSortItem processSortItem(JSONObject jS, MoserQueryItem qi, MoserQuerySubject qs, IMoserModule module, List<ExpressionResolveContext> c) {
		// A ref equal to the item's own name points at the item itself, so its unique ID is used
		// and no later resolution is queued.
		boolean bNeedResolve = true;
		String ref = null;
		String order = null;
		String nullPlace = null;
		
		for (Object k : jS.keySet()) {
			String kName = (String) k;
			Object v = jS.get(k);
			if (v == null)
				continue;
			
			if (kName.equals("ref")) {
				ref = (String) v;
				if (qi.getName().equals(ref)) {
					ref = qi.getUniqueID();
					bNeedResolve = false;
				}
			} else if (kName.equals("order")) {
				order = (String) v;
			}
			else if (kName.equals("nullPlacement")) {
				nullPlace = (String) v;
			}
		}
		
		// Unknown or absent order or null placement values stay null, so no default is chosen
		// here.
		ISortItem.SortType sortType = null;
		if ("ascending".equals(order)) {
			sortType = ISortItem.SortType.ASCENDING;
		}else if ("descending".equals(order)) {
			sortType = ISortItem.SortType.DESCENDING;
		}
		
		ISortItem.NullPlacementType nullPlacementEnum = null;
		if ("first".equals(nullPlace)) {
			nullPlacementEnum = ISortItem.NullPlacementType.NULL_FIRST;
		}else if ("last".equals(nullPlace)) {
			nullPlacementEnum = ISortItem.NullPlacementType.NULL_LAST;
		}

		
		MoserSortItem rt = new MoserSortItem(ref, sortType, nullPlacementEnum);
		// Sort items of embedded modules, or with no resolve list or module, are never queued.
		if (c != null && bNeedResolve && module != null && module.getModuleType() != IMoserModule.ModuleType.EMBEDDED) {
			ExpressionResolveContext o = new ExpressionResolveContext();
			o.objResolve = rt;
			o.parentChain  = new ArrayList<IMetadata>();
			o.parentChain.add(qi);
			o.parentChain.add(qs);
			o.moserModule = (MoserModule) module;			
			c.add(o);
		}
		return rt;
	}	
	
	/**
	 * The item goes on the resolve list only when a list is given, but determinant tracking stops
	 * in every case, since an unresolved item cannot be matched to a source key or attribute.
	 */
	protected static void registerUnresolvedExpression(IMoserModule module, MoserQueryItem qi, String expr, MoserQuerySubject qs, List<ExpressionResolveContext> c, DeterminantDef det) {
		if (c != null) {
			qi.setExpression(expr);
			registerQueryItemToResolve(c, qi, qs, module);
		}
		det.bStop = true;		
	}

	protected static void resolveExpressionFromSourceObject(MoserQueryItem qi, DeterminantDef det, IMetadata srcObj) {
		qi.setExpression(srcObj.getV5UniqueName());
		deriveFromSource(qi, srcObj);
		if (det != null)
			updateDeterminantDef(qi, srcObj, det);
	}

	/**
	 * Only a prefix followed by a dot is removed: prefix "a" turns "a.b" into "b" but leaves "ab"
	 * as it is.
	 */
	protected static String trimPrefix(String prefix, String str) {
		String p = prefix + ".";
		if (str.startsWith(p)) {
			return str.substring(p.length());
		}
		return str;
	}
	
	/**
	 * The query subject ref is split on dots to find an import alias; its prefix plus a dot is cut
	 * from the item ref. For example, refInQS "m1.qs" and refInQI "m1.qs.col" leave "col", which
	 * is then qualified by the submodule name and any name returned in rtRef.
	 */
	protected static void getSourceObjectFromSourceModule(IMoserModule module, String refInQS, String refInQI, HashSet<IMetadata> rt, String pass, Map<String, String> cookies, MoserEnv env) {
		refInQS = refInQS.trim();
		String[] nameParts = refInQS.split("\\.");
		String[] rtRef = new String[] {null};
		MoserModule subModule = (MoserModule) getImportModuleByAlias(module, nameParts, pass, cookies, rtRef, env);
		if (subModule != null) {
			String id = trimPrefix(refInQS, refInQI);
			if (rtRef[0] != null)
				id = subModule.getUniqueName() + '.' + rtRef[0] + "." + id;
			else
				id = subModule.getUniqueName() + '.' + id;
			IMetadata itm = subModule.getExpressionObjectByUNameThis(id);
			if (itm != null)
				rt.add(itm);
			return;
		}		
	}
	
	protected static boolean checkContext(String onePartnameParts, IMetadata ctx) {
		if (onePartnameParts == null)
			return true;
		if (ctx == null) {
			return true;
		}
		return onePartnameParts.equals(ctx.getName());
	}
	
	private static IMetadata findObjectFromSourceQuerySubjectsForBinding(MoserQuerySubject qs, String ref, IMetadata context) {
		if (qs.sourceQSforBinding == null)
			return null;
		
		String[] onePartnameParts = new String[1];
		IMetadata obj = null;
		
		// Each source query subject is searched; a match in two of them is treated as ambiguous
		// and gives null, so the caller defers the item.
		for (MoserQuerySubject sQS: qs.sourceQSforBinding) {
			IMetadata o = getSourceObjectFromSourceQuerySubject(sQS, ref, onePartnameParts);
			if (o != null) {
				if (obj == null) {
					obj = o;
				}else {
					return null; // ambiguous: found in more than one source
				}
			}
		}

		if (obj == null)
			return null;
		
		// When the ref carries a qualifier, it must equal the context name; a mismatch rejects the
		// match.
		if (onePartnameParts[0] != null && context != null && !onePartnameParts[0].equals(context.getName())) {
			return null;
		}
		
		return obj;
	}
	
	/**
	 * Order of attempts: binding source query subjects, then the subject's refs, then an import
	 * alias taken from the ref's own name parts, and finally the deferred list.
	 */
	protected static void processRefInQueryItem(IMoserModule module, MoserQueryItem qi, String ref, MoserQuerySubject qs, List<ExpressionResolveContext> c, DeterminantDef det, MoserEnv env) {
		if (qs.sourceQSforBinding != null) {
			IMetadata objProjectItem = findObjectFromSourceQuerySubjectsForBinding(qs, ref, qi);
			if (objProjectItem != null) {
				resolveExpressionFromSourceObject(qi, det, objProjectItem);
			}else {
				registerUnresolvedExpression(module, qi, ref, qs, c, det);
			}
			return;
		}
		
		Set<String> refs = qs.getRefs();
		if (refs != null && !refs.isEmpty()) {
			HashSet<IMetadata> srcObjs = new HashSet<IMetadata>();
			// With one ref, an empty result defers the item, one match resolves it, and several
			// matches make it invalid.
			if (refs.size() == 1) {
				String rf = refs.iterator().next();
				getSourceObjectFromSourceModule(module, rf, ref, srcObjs, det.userPassport, det.cookiesToMoser, env);
				if (srcObjs.isEmpty()) {
					registerUnresolvedExpression(module, qi, ref, qs, c, det);
				}else if (srcObjs.size() == 1) {
					resolveExpressionFromSourceObject(qi, det, srcObjs.iterator().next());
				}
				else {
					det.bStop = true;
					qi.setValid(false);
				}
				return;
			}
			
			// With several refs all matches go into one set; the same object found twice counts
			// once, since a HashSet is used.
			for (String r: refs) {
				getSourceObjectFromSourceModule(module, r, ref, srcObjs, det.userPassport, det.cookiesToMoser, env);
			}
			if (srcObjs.isEmpty()) {
				registerUnresolvedExpression(module, qi, ref, qs, c, det);
			}else if (srcObjs.size() == 1) {
				resolveExpressionFromSourceObject(qi, det, srcObjs.iterator().next());
			}
			else {
				det.bStop = true;
				qi.setValid(false);
			}
			return;
		}
		
		String[] qiNameParts = ref.split("\\.");
		String[] rtRef = new String[] {null};
		MoserModule subModule = (MoserModule) getImportModuleByAlias(module, qiNameParts, det.userPassport, det.cookiesToMoser, rtRef, env);
		// A source module reached by alias that lacks the object marks the item invalid instead of
		// deferring it.
		if (subModule != null) {
			IMetadata srcObj = subModule.getExpressionObjectByUNameThis(ref);
			if (srcObj != null) {
				resolveExpressionFromSourceObject(qi, det, srcObj);
			}
			else {
				det.bStop = true;
				qi.setValid(false);
			}
			return;
		}
		
		registerUnresolvedExpression(module, qi, ref, qs, c, det);
	}	
	
	/**
	 * A valid identifier must start with a letter (or underscore) and followed
     * by zero or more letter, digit, 
     * or underscore. Note that in this case, any non-ascii Unicode alphanumeric 
     * character is allowed in an identifier.
	 * @param identifier
	 * @return
	 */
	public static boolean isValidIdentifier(String identifier) {
		if (identifier == null || identifier.isEmpty())
			return false;
		
		IntStream characters = identifier.codePoints();
		PrimitiveIterator.OfInt it = characters.iterator();
		int c = it.nextInt();
		if (!(Character.isLetter(c) || c  == '_')) {
			return false;
		}
		while (it.hasNext()){
			c = it.nextInt();
			if (!(Character.isLetterOrDigit(c) || c  == '_')){
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * Each dot-separated part must be an identifier, so "a..b" or a trailing dot fails.
	 */
	protected static boolean isSimpleReferenceString(String expr) {
		String[] nameParts = expr.split("\\.");
		for (String str : nameParts) {
    		if (!isValidIdentifier(str)) {
    			return false;
    		}
		}
		return true;
	}
	
	/**
	 * A calculation is an original expression that is not a plain dotted name and was never
	 * replaced by a resolved unique name.
	 */
	public static boolean isMoserCalculation(MoserQueryItem moserQueryItem) {
		return !isSimpleReferenceString(moserQueryItem.getOriginalExpression()) && moserQueryItem.getOriginalExpression().equals(moserQueryItem.getExpression());
	}
	
	
	
	/**
	 * this method will process ref or expression of a query item.
	 */
	protected static void processRefOrExpressionInQueryItem(IMoserModule module, MoserQueryItem qi, String ref, String expr, MoserQuerySubject qs, List<ExpressionResolveContext> c, DeterminantDef det, MoserEnv env) {
		// In a base module a quoted literal expression is kept as is; anything else must resolve
		// to a physical item, and an unresolved ref throws instead of being deferred.
		if (isBaseModule(module, det.userPassport, det.cookiesToMoser, env)) {
			String quot = "'";
			if (expr != null && expr.startsWith(quot) && expr.endsWith(quot)) {
				qi.setExpression(expr);
				return;
			}
			resolveToPhysical(module, qi, expr, qs, det, c, ref, env);
			return;
		}	
			
			
		// A non-blank ref wins over expr; when ref is blank, expr must not be null here.
		boolean bIsRef = false;
		String str;
		if (ref != null && !ref.trim().isEmpty()) {
			str = ref.trim();
			bIsRef = true;
		}else {
			str = expr.trim();
		}

		List<ModuleIdPair> imports = ((MoserModule)module).getImports();
		
		// With neither imports nor binding sources there is nothing to look up, so the item is
		// deferred.
		if (imports.isEmpty() && qs.sourceQSforBinding == null) {
			// not have module imports or source QS for binding
			registerUnresolvedExpression(module, qi, str, qs, c, det);
			return;
		}

		// An expression is looked up directly only if it is a plain dotted name; anything else,
		// such as a calculation, is deferred with its untrimmed text.
		if (!bIsRef) {
			if (!isSimpleReferenceString(str)) {
				registerUnresolvedExpression(module, qi, expr, qs, c, det);
				return;
			}
		}
		
		processRefInQueryItem(module, qi, str, qs, c, det, env);
	}
	
	/**
	 * Only fields still null on the item are copied from the source; usage, nullability and
	 * aggregate are copied only from query items.
	 */
	private static void deriveFromSource(MoserQueryItem qi, IMetadata src) {
		if (qi.getDataType() == null) {
			IDataType srcDT = src.getDataType();
			if (srcDT != null)	
				qi.setDataType(srcDT);
		}
		if (qi.getUsage() == null && src instanceof MoserQueryItem) {
			String srcUsage = ((MoserQueryItem) src).getUsage();
			if (srcUsage != null)	
				qi.setUsage(srcUsage);
		}
		Boolean isN = qi.getIsNullable();
		if (isN == null && src instanceof MoserQueryItem) {
			Boolean srcIsN = ((MoserQueryItem) src).getIsNullable();
			if (srcIsN != null)	
				qi.setIsNullable(srcIsN);
		}
		String agg = qi.getRegularAggregate();
		if (agg == null && src instanceof MoserQueryItem) {
			String srcAgg = ((MoserQueryItem) src).getRegularAggregate();
			if (srcAgg != null)	
				qi.setRegularAggregate(srcAgg);
		}
	}

	/**
	 * Only a query subject with exactly one ref is searched: each import's data sources are tried
	 * in order and the first match wins, forming "module.dataSource.ref.item".
	 */
	private static void resolveToPhysical(IMoserModule module, MoserQueryItem qi, String expr, MoserQuerySubject qs, DeterminantDef det, List<ExpressionResolveContext> c, String ref, MoserEnv env) {
		Set<String> refs = qs.getRefs();
		
		if (refs != null && refs.size() == 1) {
			String refToSrc = ref;
			if (refToSrc == null)
				refToSrc = expr;
			String rf = refs.iterator().next();//get the only element
			List<ModuleIdPair> imports = ((MoserModule)module).getImports();
			for (ModuleIdPair md: imports) {
				MoserModule subModule = (MoserModule) module.getMetadataConnection().getModule(md, det.userPassport, det.cookiesToMoser, env);
				List<MoserDataSource> dss = subModule.getDataSourcesInThis();
				if (dss.isEmpty()){
					continue;
				}
				for (MoserDataSource ds: dss) {
					String id = subModule.getUniqueName() + '.' + ds.getName() + "." + rf + "." +  refToSrc;
					IMetadata src = subModule.getExpressionObjectByUNameThis(id);
					if (src != null) {
						qi.setExpression(src.getV5UniqueName());
						deriveFromSource(qi, src);
						updateDeterminantDef(qi, src, det);
						return;
					}
				}
			}
		}
		
		// a reference that could not be resolved is an error; an expression is resolved later
		if (ref != null) {
			throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, expr);
		}
		if (expr != null)
			registerUnresolvedExpression(module, qi, expr, qs, c, det);
	}
	
	/**
	 * Determinant tracking goes on only while every resolved item comes from the same source query
	 * subject with exactly one determinant and maps to one of its keys or attributes; any other
	 * case sets bStop, and bStop is never cleared here.
	 */
	private static void updateDeterminantDef(MoserQueryItem qi, IMetadata src, DeterminantDef det) {
		if (det.bStop)
			return;
		if (!(src instanceof MoserQueryItem)) {
			det.bStop = true;
			return;
		}
		MoserQueryItem srcQI = (MoserQueryItem) src;
		IQuerySubject parentQS = srcQI.getQuerySubject();
		if (parentQS != null && parentQS.getDeterminants().size() == 1) {
			// The first qualifying source fixes srcQS; a later item from a different query subject
			// stops tracking rather than mixing determinants.
			if (det.srcQS == null || det.srcQS == parentQS) {
				det.srcQS = parentQS;
				IDeterminant srcDet = parentQS.getDeterminants().get(0);
				det.detName = srcDet.getName();
				// Key and attribute names are read once, from the first source; later calls reuse
				// these sets.
				if (det.srcKeys == null) {
					det.srcKeys = new HashSet<String>();
					det.srcAttrs = new HashSet<String>();
					for (IQueryItem srcKeyQI: srcDet.getKeys()) {
						det.srcKeys.add(srcKeyQI.getName());
					}
					for (IQueryItem srcAttrQI: srcDet.getAttributes()) {
						det.srcAttrs.add(srcAttrQI.getName());
					}
				}
				String srcName=src.getName();
				// A name that is both key and attribute counts only as a key.
				if (det.srcKeys.contains(srcName)) {
					if (det.primaryKeyQIs == null)
						det.primaryKeyQIs = new TreeSet<IQueryItem>();
					det.primaryKeyQIs.add(qi);
				}
				else if (det.srcAttrs.contains(srcName)) {
					if (det.attributeQIs == null)
						det.attributeQIs = new TreeSet<IQueryItem>();
					det.attributeQIs.add(qi);
				}
				else {
					det.bStop = true;
				}
			}
			else {
				det.bStop = true;
			}
		}
		else {
			det.bStop = true;
		}
	}
	
	private static ExpressionResolveContext registerQueryItemToResolve(List<ExpressionResolveContext> c, MoserQueryItem qi, MoserQuerySubject qs, IMoserModule module) {
		ExpressionResolveContext o = new ExpressionResolveContext();
		o.objResolve = qi;
		o.parentChain  = new ArrayList<IMetadata>();
		o.parentChain.add(qs);
		o.moserModule = (MoserModule) module;			
		c.add(o);
		return o;		
	}
	
	protected static void processParameterMaps(MoserModule module, JSONArray parameterMaps) {
		if(MoserModuleManager.loggingEnabled()) {
			MoserModuleManager.log(LogLevel.TRACE, "processParameterMaps of moduleId=" + module.getIdentifier());
		}
		module.getParameterMaps().loadFromModule(parameterMaps);
	}
	
	protected static void processRelationship(MoserModule module, JSONArray relationships) {
		if(MoserModuleManager.loggingEnabled()) {
			MoserModuleManager.log(LogLevel.TRACE, "processRelationship of moduleId=" + module.getIdentifier());
		}
		
		for (int i = 0; i < relationships.size(); i++) {
			JSONObject jR = (JSONObject) relationships.get(i);

			String name = (String) jR.get("identifier");

			MoserRelationship r = createRelationshipWithCheck(module, jR, name);
			if (r != null) {
				r.setParentModule(module);
				module.addRelationship(r);
			}
		}
		
	}
	
	/**
	 * Relationships whose sides are missing or do not name query subjects of this module are
	 * skipped rather than raising an error.
	 */
	protected static MoserRelationship createRelationshipWithCheck(MoserModule module, JSONObject jR, String name ) {
		JSONObject jLeft = (JSONObject) jR.get("left");
		JSONObject jRight = (JSONObject) jR.get("right");
		
		if (jLeft == null || jRight == null) {
			return null;
		}
		
		IMetadata leftQS = module.getQuerySubjectByUName((String) jLeft.get("ref"));
		IMetadata rightQS = module.getQuerySubjectByUName((String) jRight.get("ref"));
		
		if (leftQS == null || rightQS == null) {
			return null;
		}
		
		MoserRelationship r = createRelationship(module, jR);
		
		r.setUniqueID(module.getUniqueName() + "." + name);
		
		r.setDefaultLocale(module.getExpressionLocale());
		
		//mark query subject as involved in joins
		if(leftQS instanceof MoserQuerySubject)
		{
			((MoserQuerySubject)leftQS).setInvolvedInJoins(true);
		}
		if(rightQS instanceof MoserQuerySubject)
		{
			((MoserQuerySubject)rightQS).setInvolvedInJoins(true);
		}
		
		return r;
	}
	
	/**
	 * Package IDs are bound through the metadata connection, and other IDs through this module;
	 * initializeRelationship reads IDs from both sides, so each side must be found.
	 */
	public static MoserRelationship createRelationship(MoserModule module, JSONObject jR) {
		JSONObject jLeft = (JSONObject) jR.get("left");
		String leftId = (String) jLeft.get("ref");

		IMetadata leftQS; 
		if (MetadataUtil.isIdForPackage(leftId)) {
			leftQS = module.getMetadataConnection().bindMetadataFromPackages(leftId, null);
		}else {		
			leftQS = module.getQuerySubjectByUName(leftId);
		}	
		
		JSONObject jRight = (JSONObject) jR.get("right");
		String rightId = (String) jRight.get("ref");

		IMetadata rightQS; 
		if (MetadataUtil.isIdForPackage(rightId)) {
			rightQS = module.getMetadataConnection().bindMetadataFromPackages(rightId, null);
		}else {		
			rightQS = module.getQuerySubjectByUName(rightId);
		}

		String name = (String) jR.get("identifier");

		MoserRelationship r = new MoserRelationship(module.getMetadataConnection().getNextId(), name);
		
		initializeRelationship(module, r, jR, leftQS, rightQS);
		
		r.leftOrgId = leftId;
		r.rightOrgId = rightId;
		
		return r;
	}
	
	protected static void initializeRelationship(MoserModule module, MoserRelationship r, JSONObject jR, IMetadata leftQS, IMetadata rightQS) {
		JSONObject jLeft = (JSONObject) jR.get("left");
		r.setLeftRefObject(leftQS);
		r.setLeftRefObjectId(leftQS.getID());
		r.setLeftCardinality(convertToCardinalityEnum((String)jLeft.get("mincard"), (String)jLeft.get("maxcard")));

		JSONObject jRight = (JSONObject) jR.get("right");

		r.setRightRefObject(rightQS);
		r.setRightRefObjectId(rightQS.getID());
		r.setRightCardinality(convertToCardinalityEnum((String)jRight.get("mincard"), (String)jRight.get("maxcard")));

		JSONArray link = (JSONArray) jR.get("link");
		if (link != null && link.size() > 0) {
			createJoinExpressionForLink(module, r, leftQS, rightQS, link);
		}
		String joinFilterType = (String) jR.get("joinFilterType");
		if (joinFilterType != null) {
			r.setJoinFilterType(IRelationship.JoinFilterType.toJoinFilterType(joinFilterType));
		}
	}
	
	//compose comparison expression from link with unique id
	protected static void createJoinExpressionForLink(MoserModule module, MoserRelationship r, IMetadata leftQS, IMetadata rightQS, JSONArray link) {
		StringBuilder sb = new StringBuilder();
		
		boolean bLeftMoser = leftQS instanceof MoserBaseMetadata;
		boolean bRightMoser = rightQS instanceof MoserBaseMetadata;
				
		// Link conditions are joined with AND. Moser sides use a generated unique name; other
		// sides are prefixed with their connection alias, as "alias.qsName.item".
		for (int i = 0; i < link.size(); i++) {
			if (i > 0) {
				sb.append(" AND ");
			}

			JSONObject jn = (JSONObject) link.get(i);

			String leftItem = (String) jn.get("leftRef");
			String leftId;
			if (bLeftMoser) {
				leftId = UniqueNameGenerator.appendUniqueName(leftQS.getV5UniqueName(), leftItem);
			}else {
				String alias = module.getMetadataConnection().getAliasMFWMetadataConnection(leftQS.getConnection());
				leftId = alias + "." + leftQS.getV5UniqueName() + "." + leftItem;
			}
			
			String rightItem = (String) jn.get("rightRef");
			String rightId;
			if (bRightMoser) {
				rightId = UniqueNameGenerator.appendUniqueName(rightQS.getV5UniqueName(), rightItem);
			}else {
				String alias = module.getMetadataConnection().getAliasMFWMetadataConnection(rightQS.getConnection());
				rightId = alias + "." + rightQS.getV5UniqueName() + "." + rightItem;
			}
		
			
			sb.append(generateComparisonExpression(jn, leftId, rightId));

			if (r.links == null) {
				r.links = new ArrayList<MoserRelationship.MoserLink>();
			}			
			r.links.add(new MoserRelationship.MoserLink(leftItem, rightItem,
			                                         (String)jn.get("comparisonOperator")));

		}
		r.setExpression(sb.toString());
	}
	
}
