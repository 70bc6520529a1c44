/*
 * Builds the module definitions and the required query-subject names that a query needs, reading
 * them through the module reader in the environment. collectRequiredObjects takes one of two
 * paths. When both the metadata service and the reader allow it, a single read returns every
 * module keyed by id, and getModuleJSON then answers from that map. Otherwise the legacy path
 * fetches the top module and each referenced "module" use spec one by one, pushes every dotted
 * "ref" down to the module it names, and trims the fetched definitions. The legacy results live in
 * the two Pair maps, which getRequiredObjectNames reads and setBaseModuleJSON fills, but only
 * while bStatus is true.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.Pair;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public class MoserCollectRequiredObjects {		
	private static final String STR_DOT_TOPMODULE = ".topmodule";//$NON-NLS-1$
	/**
	 * Per-name overhead in the legacy size estimate; it equals the length of the "&qs=" prefix
	 * that getModuleJSONLegacy writes before each name.
	 */
	private static final int FOUR = 4;
	/**
	 * Byte limit for one base module's estimated query string; when it is exceeded, the legacy
	 * path sets bStatus false and filtered fetching is abandoned.
	 */
	private static final int MAX_URI_THRESHOLD = 8000;
	

	/**
	 * Referenced "module" use specs keyed by storeID; each Pair holds a TreeSet of required
	 * query-subject identifiers first and the fetched module JSON second. An entry is added before
	 * its own use specs are loaded, so a storeID met again is not fetched twice.
	 */
	protected HashMap<String, Pair> businessModules = new HashMap<String, Pair>();
	protected String topModuleId;
	protected JSONObject topModule;
	protected String theUserPassport;
	protected Map<String,String> theCookiesToMoser;
	
	/**
	 * Use specs that are neither "module" nor "package", keyed by storeID with the same Pair
	 * layout; the JSON half starts null and is filled once by setBaseModuleJSON.
	 */
	protected HashMap<String, Pair> requiredQuerySubjectsBaseModule = new HashMap<String, Pair>();
	
	/**
	 * True only after the legacy path has loaded, distributed and size-checked everything; nothing
	 * else in this class sets it, so after the single-read path it stays false.
	 */
	protected boolean bStatus = false;
	
	/**
	 * Non-null only after the single-read path; its presence is what makes getModuleJSON skip the
	 * legacy fetch.
	 */
	protected HashMap<String, JSONObject> allModulesForXQE;
	

    protected String etag;

    protected String lastModified;

	protected LoopDetectionChain ldc = new LoopDetectionChain();

	/**
	 * Store ids on the current recursion path of distributeReferencedObjects, used to stop when
	 * modules form a cycle.
	 */
	private final Set<String> modulesOnPath = new TreeSet<String>();
	
	

	public String getEtag() {
		return etag;
	}



	public String getLastModified() {
		return lastModified;
	}



	/**
	 * Does nothing unless the legacy path succeeded; the first JSON stored for an id wins, because
	 * setJSON never overwrites a saved one.
	 */
	public void setBaseModuleJSON(JSONObject moduleJSON, String moduleId) {
		if (!bStatus) {
			return;
		}
		Pair p = requiredQuerySubjectsBaseModule.get(moduleId);
		if (p != null) {
			setJSON(p, moduleJSON);			
		}
	}
	
	protected Set<String> getRequiredObjects(Pair p) {
		return (Set<String>) p.getFirst();
	}


	
	protected JSONObject getJSON(Pair p) {
		return (JSONObject) p.getSecond();
	}

	
	protected void setJSON(Pair p, JSONObject moduleJSON) {
		JSONObject saved = (JSONObject) p.getSecond();
		if (saved == null) {
			p.setSecond(moduleJSON);
		}
	}

	/**
	 * Both flags must be true for the single-read path; if either is false, collectRequiredObjects
	 * falls back to the legacy path.
	 */
	protected static boolean getDefinitionForAllRequiredModules(MoserEnv env){
		return MetadataService.getInstance().getMoserAllModules() && env.getModuleReader().isXQEMoserWhole();
	}

	public MoserCollectRequiredObjects(String userPassport, Map<String,String> cookiesToMoser) {
		this.theUserPassport = userPassport;
		this.theCookiesToMoser = cookiesToMoser;
	}
	
	
	public void collectRequiredObjects(ModuleIdPair topModuleIdPair, MoserEnv env) {
		IMoserModuleReader theMoserModuleReader = env.getModuleReader();
		if (getDefinitionForAllRequiredModules(env)) {
			allModulesForXQE = new HashMap<String, JSONObject>();
			String orgModuleId = topModuleIdPair.getModuleId();
			HttpServletRequest servletRequest = null;
			if (env.getExecutionEnvironment() != null) {
				RequestEnvironment reqEnv = (RequestEnvironment) env.getExecutionEnvironment().getRequestEnvironment();
				if (reqEnv != null) {
					servletRequest = reqEnv.getHttpServletRequest();
				}
			}
			// No query parameter is passed, so the whole definition comes back; cacheKey and
			// lastModified are kept for getEtag and getLastModified.
			JSONObject response = theMoserModuleReader.read(orgModuleId, theUserPassport, theCookiesToMoser, null, null, servletRequest);
            etag = (String) response.get("cacheKey");
            lastModified = (String) response.get("lastModified");
            String modulesDef = (String) response.get("moduleDef");
			if (MoserModuleManager.loggingEnabled()) {
				MoserModuleManager.log(LogLevel.INFO, "start parsing modules " + orgModuleId);
			}
			try {
				JSONObject jObj = OrderedJSONObject.parse(modulesDef);
				// The parsed object maps module ids to definitions, plus the reserved keys "type"
				// and "lifeTime"; keys whose value is null are skipped.
				for (Object k : jObj.keySet()) {
					String kName = (String) k;
					Object v = jObj.get(k);
					if (v == null) {
						continue;
					}
					if (kName.equals("type")) { //$NON-NLS-1$
						topModuleType = (String) v;
					} else if (kName.equals("lifeTime") && v instanceof Number) { //$NON-NLS-1$
						// A lifeTime given in seconds is stored in milliseconds, so 30 becomes
						// 30000; a negative value keeps the default of -1.
						long tm = ((Number) v).longValue();
						if (tm >= 0) {
							lifetime = tm * 1000; // Seconds to milliseconds
						}
					} else {
						// A key such as "abc.topmodule" is stored as "abc" and also written into
						// the second half of the caller's id pair, marking which entry is the top
						// module.
						if (kName.endsWith(STR_DOT_TOPMODULE)) {
							kName = kName.substring(0, kName.length()-STR_DOT_TOPMODULE.length());
							topModuleIdPair.setSecond(kName);
							allModulesForXQE.put(kName, (JSONObject) v);
						} else {
							allModulesForXQE.put(kName, (JSONObject) v);
						}
					}
				}
			} catch (Exception e) {
				XQERuntimeException exception = new XQERuntimeException(XQEMessageKeys.MSR_InvalidModuleDefinition, e);				
				if (MoserModuleManager.loggingEnabled()) {
					MoserModuleManager.log(LogLevel.ERROR, exception.getLocalizedMessage() + System.lineSeparator() + modulesDef);
				}
				throw exception;
			}
            if (MoserModuleManager.loggingEnabled()) {
                MoserModuleManager.log(LogLevel.INFO, "end parsing modules " + orgModuleId);
            }
		} else {
			collectRequiredObjectsLegacy(topModuleIdPair, env);
		}
	}
	
	
	@Deprecated
	void collectRequiredObjectsLegacy(ModuleIdPair topModuleIdPair, MoserEnv env) {
		// topModuleId must be set before getModuleJSON, because getExistingModuleJSON compares
		// against it; topModule is still null at that point, so the top module is fetched.
		topModuleId = topModuleIdPair.getModuleId();
		topModule = getModuleJSON(topModuleId, env);
		if (topModule != null) {
            lastModified = (String) topModule.get("lastModified");
        }
		// Fails when the top module is not a business module, or when any use spec is incomplete,
		// is a package, or cannot be reached.
		bStatus = loadReferencedBusinessModule(topModule, env);
		if (!bStatus) {
			return;
		}
		// Passing null as the required set makes every top-level query subject contribute its
		// refs.
		boolean b = distributeReferencedObjects(topModuleId, topModule, null);
		if (!b) {
			bStatus = false;
			return;
		}
		// Each base module's required names are sized like the query string the legacy fetch would
		// build: 4 bytes plus the UTF-8 length of each name. For example, the names "A" and
		// "Orders" give (4+1)+(4+6)=15; any module over 8000 turns bStatus off.
		for (Pair p :requiredQuerySubjectsBaseModule.values()) {
			Set<String> requiredObjects = getRequiredObjects(p);
			if (requiredObjects != null && !requiredObjects.isEmpty()) {					
				int byteSize = 0;
				for (String s : requiredObjects) {
					byteSize += FOUR;
					try {
						byteSize += s.getBytes("UTF-8").length; //$NON-NLS-1$
					} catch (Exception e) {
						bStatus = false;						
						break;
					}	
				}
				if (byteSize > MAX_URI_THRESHOLD) {
					bStatus = false;
				}
			}
		}		
		if (!bStatus) {			
			return;
		}
		//cleanup sub Business module
		for (Pair p : businessModules.values()) {
			cleanUpSubBusinessModule(getJSON(p), getRequiredObjects(p));				
		}
	}


	/**
	 * Drops relationships and calculations, then keeps only the query subjects whose identifier is
	 * in required; when nothing is required, the whole querySubject array is removed. toDelete is
	 * collected first so the array is not changed while it is being indexed.
	 */
	protected void cleanUpSubBusinessModule(JSONObject moduleJSON, Set<String> required) {
		if (moduleJSON == null) {
			return;
		}
		moduleJSON.remove("relationship"); //$NON-NLS-1$
		moduleJSON.remove("calculation"); //$NON-NLS-1$
		if (required != null && ! required.isEmpty()) {
			JSONArray querySubjects = (JSONArray) moduleJSON.get("querySubject"); //$NON-NLS-1$
			List<JSONObject> toDelete = new ArrayList<JSONObject>();
			for (int i = 0; i <querySubjects.size(); i++) {
				JSONObject aQS = (JSONObject) querySubjects.get(i);
				String name = (String) aQS.get("identifier"); //$NON-NLS-1$
				if (!required.contains(name)) {
					toDelete.add(aQS);				
				}
			}
			querySubjects.removeAll(toDelete);
		} else {
			moduleJSON.remove("querySubject"); //$NON-NLS-1$
		}
	}

	
	/**
	 * Pushes each dotted ref of the required query subjects to the module it names, then recurses
	 * into each "module" use spec of a business module with that module's own required set as it
	 * stands at that moment. Returns false as soon as a ref cannot be placed or a store id
	 * reappears on the current path.
	 */
	protected boolean distributeReferencedObjects(String moduleId, JSONObject moduleJSON, Set<String> required) {
		if (moduleJSON == null) {
			return false;
		}
		TreeSet<String> refObjects = getReferencedObjectnames(moduleJSON, required);
		for (String ref : refObjects) {
			String[] parts = ref.split("\\."); //$NON-NLS-1$
			boolean b = distributeToSubModule(moduleId, moduleJSON, parts);
			if (!b) {
				return false;
			}
		}

		JSONArray uses = (JSONArray) moduleJSON.get("use"); //$NON-NLS-1$
		JSONArray useSpecs = (JSONArray) moduleJSON.get("useSpec"); //$NON-NLS-1$
		if (isBusinessModule(useSpecs, uses)) {
			for (int i = 0; i < useSpecs.size(); i++) {
				JSONObject useSpec = (JSONObject) useSpecs.get(i);
				String storeId = (String) useSpec.get("storeID"); //$NON-NLS-1$
				String type = (String) useSpec.get("type"); //$NON-NLS-1$

				if ("module".equals(type)){ //$NON-NLS-1$
					Pair p = businessModules.get(storeId);
					Set<String> subRequired = getRequiredObjects(p);
					if (subRequired != null) {
						// A store id already on the path means a cycle; it is removed after the
						// recursive call, so sibling specs that share a module are still visited.
						if (!modulesOnPath.add(storeId)) {
							return false;
						}
						boolean b = this.distributeReferencedObjects(storeId, getJSON(p), subRequired);
						modulesOnPath.remove(storeId);
						if (!b) {
							return false;
						}
					}
				}
			}
		}		
		return true;
	}
	
	/**
	 * Business modules are looked up before base modules; the result is null when the id is in
	 * neither map.
	 */
	protected Pair getModuleDefinition(String moduleId) {
		Pair p = businessModules.get(moduleId);
		if (p  != null) {
			return p;
		}
		p = requiredQuerySubjectsBaseModule.get(moduleId);		
		return p;
	}

	
	/**
	 * Walks a ref split on dots: each leading part is an alias resolved through the current
	 * module's useSpec identifiers, and the last part is added to the required set of the module
	 * reached. For example, "s.o.Q" from the top resolves alias s to store S, then alias o to
	 * store O, then adds "Q" to O's set. A one-part ref succeeds only if moduleId itself is in one
	 * of the maps.
	 */
	protected boolean distributeToSubModule(String moduleId, JSONObject moduleJSON, String[] parts) {		
		if (parts.length == 0) {
			return false;
		}
		if (parts.length == 1) {
			Pair p = getModuleDefinition(moduleId);
			if (p != null) {
				Set<String> required = getRequiredObjects(p);
				required.add(parts[0]);
				return true;
			}
			return false;
		}
		String alias = parts[0];
		String subModuleId = getSubModuleIdByAlias(moduleJSON, alias);
		if (subModuleId == null) {
			return false;
		}
		Pair p = getModuleDefinition(subModuleId);
		if (p != null) {
			String[] subParts = new String[parts.length - 1];
			System.arraycopy(parts, 1, subParts, 0, subParts.length);
			return this.distributeToSubModule(subModuleId, getJSON(p), subParts);
		}
		return false;
	}

	
	/**
	 * The first useSpec whose identifier equals alias supplies the storeID; the result is null
	 * when there is no useSpec array or no match.
	 */
	protected String getSubModuleIdByAlias(JSONObject jObj, String alias) {
		JSONArray useSpecs = (JSONArray) jObj.get("useSpec"); //$NON-NLS-1$
		if (useSpecs == null) {
			return null;
		}
		for (int i = 0; i < useSpecs.size(); i++) {
			JSONObject spec = (JSONObject) useSpecs.get(i);
			String useSpecAlias = (String) spec.get("identifier"); //$NON-NLS-1$
			String storeId = (String) spec.get("storeID"); //$NON-NLS-1$
			if (alias.equals(useSpecAlias)) {
				return storeId;
			}
		}
		return null;
	}
	
	/**
	 * A business module has at least one useSpec and no use entries.
	 */
	protected boolean isBusinessModule(JSONArray useSpecs, JSONArray uses) {
		if (useSpecs == null || useSpecs.isEmpty()) {
			return false;
		}
		return (uses == null || uses.isEmpty());
	}
	
	/**
	 * Registers every use spec of a business module and fetches referenced "module" specs
	 * depth-first. Base entries get an empty set and no JSON. A metadata connection failure yields
	 * false; any other XQERuntimeException propagates.
	 */
	protected boolean loadReferencedBusinessModule(JSONObject moduleJSON, MoserEnv env) {
		JSONArray uses = (JSONArray) moduleJSON.get("use"); //$NON-NLS-1$
		JSONArray useSpecs = (JSONArray) moduleJSON.get("useSpec"); //$NON-NLS-1$
		if (!isBusinessModule(useSpecs, uses)) {
			return false;
		}
		for (int i = 0; i < useSpecs.size(); i++) {
			JSONObject spec = (JSONObject) useSpecs.get(i);
			String alias = (String) spec.get("identifier"); //$NON-NLS-1$
			String storeId = (String) spec.get("storeID"); //$NON-NLS-1$
			String type = (String) spec.get("type"); //$NON-NLS-1$
			if (alias == null || storeId == null || type == null) {
				return false;
			}
			// A single "package" use spec makes the whole legacy collection fail.
			if ("package".equals(type)) { //$NON-NLS-1$
				return false;
			} else if (!"module".equals(type)) { //$NON-NLS-1$
				Pair p = requiredQuerySubjectsBaseModule.get(storeId);
				if (p == null) {
					p = new Pair(new TreeSet<String>(), null);
					requiredQuerySubjectsBaseModule.put(storeId, p);
				}
			} else {
				JSONObject jObj = null;
				Pair p = businessModules.get(storeId);
				if (p == null) {
					try {
						jObj = getModuleJSON(storeId, env);
					} catch (XQERuntimeException e) {
						if (XQEMessageKeys.MD_MetadataConnectionFailed.equals(e.getMessageKey())) {
							return false;
						} else {
							throw e;
						}
					}					
					p = new Pair(new TreeSet<String>(), jObj);
					businessModules.put(storeId, p);
					boolean b = loadReferencedBusinessModule(jObj, env);
					if (!b) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the module definition from the collected modules when they are available,
	 * otherwise loads it through the legacy path.
	 * 
	 * @param moduleId
	 * @return Module definition
	 */
	public JSONObject getModuleJSON(String moduleId, MoserEnv env) {
		// An id missing from the map yields null here, with no fallback to the legacy fetch.
		if (allModulesForXQE != null) {
			return allModulesForXQE.get(moduleId);
		}
		return getModuleJSONLegacy(moduleId, false, env);
	}

	
	/**
	 * Returns an already loaded definition when there is one; otherwise, with filter set, asks
	 * only for the required query subjects. An empty required list returns null without any
	 * request, while a null list fetches the full module; two names give
	 * "xqemoser=true&qs=A&qs=B".
	 */
	@Deprecated
	protected JSONObject getModuleJSONLegacy(String moduleId, boolean filter, MoserEnv env) {
		JSONObject jObj = getExistingModuleJSON(moduleId);
		if (jObj != null) {
			return jObj;
		}
		List<String> required = null;
		if (filter) {
			required = getRequiredObjectNames(moduleId);			
		}
		if (required != null && required.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("xqemoser=true"); //$NON-NLS-1$
		if (required != null) {
			for (String nm : required) {
				sb.append("&qs="); //$NON-NLS-1$				
				// Names go unencoded when a default data file path is configured and are
				// URI-encoded otherwise.
				if (MoserModuleManager.getDefaultDataFilePath() != null) {
					sb.append(nm);
				} else {
					sb.append(BaseHTTPClient.encodeURIComponent(nm));
				}
			}
		}
		return getModuleJSONWithQueryParam(moduleId, sb.toString(), env);
		
	}
	
	/**
	 * Reads one module with the given query string, parses moduleDef and rejects an empty object
	 * as invalid. A non-empty cacheKey and lastModified from the response are copied into the
	 * parsed object, which is where the legacy path later reads lastModified for the top module.
	 */
	public JSONObject getModuleJSONWithQueryParam(String moduleId, String queryParam, MoserEnv env) {
		HttpServletRequest r = null;
		IMoserModuleReader theMoserModuleReader = env.getModuleReader();
		if (env.getExecutionEnvironment() != null) {
			RequestEnvironment reqEnv = (RequestEnvironment) env.getExecutionEnvironment().getRequestEnvironment();
			if (reqEnv != null) {
				r = reqEnv.getHttpServletRequest();
			}
		}
		JSONObject response = theMoserModuleReader.read(moduleId, theUserPassport, theCookiesToMoser, queryParam, null, r);
		String moduleDef = (String) response.get("moduleDef");
		if (MoserModuleManager.loggingEnabled()) {
			MoserModuleManager.log(LogLevel.INFO, "start parsing module " + moduleId);
		}
		JSONObject jObj = null;
		try {
			jObj = OrderedJSONObject.parse(moduleDef); 
		} catch (Exception e) {
			XQERuntimeException exception = new XQERuntimeException(XQEMessageKeys.MSR_InvalidModuleDefinition, e);			
			if (MoserModuleManager.loggingEnabled()) {
				MoserModuleManager.log(LogLevel.ERROR, exception.getLocalizedMessage() + System.lineSeparator() + moduleDef);
			}
			throw exception;
		}
		if (MoserModuleManager.loggingEnabled()) {
			MoserModuleManager.log(LogLevel.INFO, "end parsing module " + moduleId);
		}
		if (jObj.isEmpty()) {
			XQERuntimeException exception =  new XQERuntimeException(XQEMessageKeys.MSR_InvalidModuleDefinition);			
			if (MoserModuleManager.loggingEnabled()) {
				MoserModuleManager.log(LogLevel.ERROR, exception.getLocalizedMessage() + System.lineSeparator() + jObj);
			}
			throw exception;
		}
        String etagStr = (String) response.get("cacheKey");
        if (etagStr != null && !etagStr.isEmpty()) {
            jObj.put("cacheKey", etagStr);
        }
        String last = (String) response.get("lastModified");
        if (last != null && !last.isEmpty()) {
            jObj.put("lastModified", last);
        }
		return jObj;
	}
	
	/**
	 * Checks the top module first, then business modules, then base modules; a pair that exists
	 * but has no JSON yet still returns null.
	 */
	private JSONObject getExistingModuleJSON(String moduleId) {
		if (topModuleId.equals(moduleId)) {
			return topModule;
		}
		Pair p = businessModules.get(moduleId);
		if (p != null) {
			return getJSON(p);
		}
		p = requiredQuerySubjectsBaseModule.get(moduleId);
		if (p != null) {
			return getJSON(p);
		}
		return null;
	}
	
	/**
	 * Returns null unless the legacy path succeeded. An id ending in ".physicalmodule" is answered
	 * with the table refs of the base module's required query subjects instead of the
	 * query-subject names. The list is a copy in TreeSet order.
	 */
	public List<String> getRequiredObjectNames(String moduleId) {
		if (!bStatus) {
			return null;
		}
		if (moduleId.endsWith(".physicalmodule")) { //$NON-NLS-1$
			return getRequiredObjectNamesForPhysicalModule(moduleId.substring(0, moduleId.length()-".physicalmodule".length())); //$NON-NLS-1$
		}
		Pair p = requiredQuerySubjectsBaseModule.get(moduleId);
		if (p == null) {
			return null;
		}
		Set<String> requiredQuerySubjects = getRequiredObjects(p);
		if (requiredQuerySubjects == null) {
			return null;
		}
		return new ArrayList<String>(requiredQuerySubjects);
	}

	/**
	 * Needs both the required set and the JSON saved by setBaseModuleJSON; otherwise the result is
	 * null.
	 */
	protected List<String> getRequiredObjectNamesForPhysicalModule(String baseModuleId) {
		Pair p = requiredQuerySubjectsBaseModule.get(baseModuleId);
		if (p == null) {
			return null;
		}
		JSONObject jObj = getJSON(p);
		
		Set<String> requiredQuerySubjects = getRequiredObjects(p);
		if (requiredQuerySubjects == null || jObj == null) {
			return null;
		}
		TreeSet<String> requiredTables = getReferencedObjectnames(jObj, requiredQuerySubjects);
		return new ArrayList<String>(requiredTables);
	}
	
	
	
	/**
	 * Collects the "ref" strings of query subjects (all of them when required is null, otherwise
	 * only those whose identifier is in required) into a sorted set without duplicates; a missing
	 * querySubject array gives an empty set.
	 */
	protected TreeSet<String> getReferencedObjectnames(JSONObject jObj, Set<String> required) {
		TreeSet<String> rt = new TreeSet<String>();
		JSONArray allQSs = (JSONArray) jObj.get("querySubject"); //$NON-NLS-1$
		if (allQSs == null) {
			return rt;
		}
		for (int i = 0; i <allQSs.size(); i++) {
			JSONObject aQS = (JSONObject) allQSs.get(i);
			if (required != null) {				
				String name = (String) aQS.get("identifier"); //$NON-NLS-1$
				if (!required.contains(name)) {
					continue;
				}
			}
			
			JSONArray refs = (JSONArray) aQS.get("ref"); //$NON-NLS-1$
			if (refs != null) {
				for (int j = 0; j < refs.size(); j++) {
					String ref = (String) refs.get(j);
					rt.add(ref);
				}
			}
		}
		return rt;		
	}
	
	private String topModuleType;

	public String getTopModuleType() {
		return topModuleType;
	}
	
	
	



	/**
	 * -1 means the single read supplied no usable lifeTime.
	 */
	private long lifetime = -1;
	

	public long getLifeTime() {
		return lifetime;
	}
	
}
