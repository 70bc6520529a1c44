/*
 * Presents an embedded module as a module built over its source module.
 * createEmbeddedModuleWrapper reads the source module id from the embedded module's single use
 * spec, opens a metadata connection to that source, then prepareOverride matches query subjects
 * and query items by name. A source item with a matching embedded item gets that embedded item
 * recorded as its override. Embedded-only query items and embedded filters are moved under the
 * source subject and kept as extras, which appendQueryItem and appendEmbeddedFilter return for
 * each source subject. Identity, cache key, locale, expression lookup, calculations and filters
 * come from the embedded module, and property and facet lookups check the overrides.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.NoMetadataReuseContext;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.Pair;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Wraps an embedded module on top of its source module.
// QueryItems may differ from the source in settings such as 'regular aggregate'.
// Where a mapped item differs, the override setting is used, otherwise the source value is kept.

public final class MoserEmbeddedModuleWrapper extends MoserModule {

	/**
	 * Marker object name: isSourceModule looks for it in a name set, and EMBEDDED_MODULE_SOURCE
	 * passes it as the object names when the source connection is requested.
	 */
	private static final String SOURCE_MODULE_EMBEDDED_MODULE = "source module of embedded module"; //$NON-NLS-1$
	private static final Set<String> EMBEDDED_MODULE_SOURCE = new HashSet<String>();
	
	/**
	 * Connection to the source module, set by createEmbeddedModuleWrapper; it must be set before
	 * the attach and detach methods run, because they read its module, passport and cookies.
	 */
	protected MoserMetadataConnection srcMetadataConnection;
	protected MoserModule embeddedModule;
	/**
	 * Keyed by source query subject: the Pair's first element is the list of embedded-only query
	 * items and its second is the embedded filters. Either may be null, but never both.
	 */
	protected HashMap< MoserQuerySubject, Pair > extraQueryItemsEmbeddedFilters = new HashMap<MoserQuerySubject, Pair>(); 
	/**
	 * Maps a source query item to the embedded item of the same name under a subject of the same
	 * name; getPropertyOverride and getFacetOverride read it.
	 */
	protected HashMap< MoserQueryItem, MoserQueryItem > queryItemsOverride = new HashMap<MoserQueryItem, MoserQueryItem>();
	/**
	 * Each matched subject's 1-based position in the source module's subject list, keyed by
	 * subject name.
	 */
	protected HashMap< String, Integer > srcQuerySubjectPos = new HashMap<String, Integer>();
	
	static {
		EMBEDDED_MODULE_SOURCE.add( SOURCE_MODULE_EMBEDDED_MODULE );
	}
	
	public MoserEmbeddedModuleWrapper(MoserMetadataConnection mdConn) {
		super(mdConn);
	}
	
	public MoserMetadataConnection getSourceMetadataConnection() {
		return srcMetadataConnection;
	}
	
	public void detachSourceMetadataConnection(IExecutionEnvironment execEnv) {
		srcMetadataConnection.module.clearRefWrappedMetadataConnection(execEnv,
				srcMetadataConnection.theConnectionPassport,
				srcMetadataConnection.cookies);
	}
	
	public void attachSourceMetadataConnection(MoserMetadataConnection mc, IExecutionEnvironment execEnv)
	{
		srcMetadataConnection.module.setRefWrappedMetadataConnection(mc, execEnv,
				srcMetadataConnection.theConnectionPassport,
				srcMetadataConnection.cookies);
	}
	
	protected void attachSourceMetadataConnectionIfRequired(MoserMetadataConnection mc, IExecutionEnvironment execEnv) {		
		// Attaches only when the source module holds no wrapped connection yet, so an existing one
		// is not replaced.
		if ( srcMetadataConnection.module.refWrappedMetadataConnection.get() == null) {
			attachSourceMetadataConnection(mc, execEnv);
		}
	}
	
	public static boolean isSourceModule(Set<String> objNames) {
		// A null set yields false.
		return objNames != null && objNames.contains(SOURCE_MODULE_EMBEDDED_MODULE);
	}
	
	public static MoserEmbeddedModuleWrapper createEmbeddedModuleWrapper(MoserMetadataConnection mc, 
			IExecutionEnvironment execEnv )
	{
		// Null means the module is not a flagged embedded module with a usable use spec, so no
		// wrapper is built.
		String srcModuleId = getSourceModuleIdForUnResolvedEmbeddedModule( mc.module );
		if ( srcModuleId == null ) {
			return null;
		}
		
		MoserMetadataConnection srcMC = null;
		boolean bExit = false;
		
		try {
			// When metadata reuse is blocked, the context is left for the lookup and re-entered in
			// the finally block, even if getConnectionForObjects throws.
			if (! NoMetadataReuseContext.canReuse() ) {
				bExit = true;
				NoMetadataReuseContext.exit();
			}
			srcMC = (MoserMetadataConnection) MetadataService.getInstance().
					 getConnectionForObjects("MOSER", srcModuleId, execEnv, true, EMBEDDED_MODULE_SOURCE); //$NON-NLS-1$				
		} finally {
			if ( bExit ) {
				NoMetadataReuseContext.enter();
			}
		}
		
		// A null or disconnected source connection gives null. embeddedModule must be assigned
		// before prepareOverride, which reads its subjects, and srcMetadataConnection must be
		// assigned before attachSourceMetadataConnection, which reads its module, passport and
		// cookies.
		if ( srcMC != null && srcMC.isConnected() ) {
			MoserEmbeddedModuleWrapper wrapper = new MoserEmbeddedModuleWrapper( mc );
			wrapper.embeddedModule = mc.module;
			wrapper.srcMetadataConnection = srcMC;
			wrapper.prepareOverride(srcMC.module);
			wrapper.attachSourceMetadataConnection(mc, execEnv);
			return wrapper;
		}
		
		return null;
	}
	
	protected static String getSourceModuleIdForUnResolvedEmbeddedModule(MoserModule module) {
		
		if (module == null) return null;
		
		Object o = module.properties.get("_XQE_embedded_Module");  //$NON-NLS-1$
		// The flag is accepted only as Boolean.TRUE or the string "true"; any other value,
		// including a missing property, rejects the module.
		if ( !Boolean.TRUE.equals(o) && !"true".equals(o) ) return null; //$NON-NLS-1$
		
		List<JSONObject> useSpec = module.mUseSpecs;
		// Exactly one use spec is required. It must import "*" from identifier "ES" and have one
		// of four store types, and its storeID becomes the source module id.
		if ( useSpec != null && useSpec.size() == 1 ) {
			JSONObject jObj = useSpec.get(0);
			if ( !"ES".equals( jObj.get("identifier")) ) return null; //$NON-NLS-1$ //$NON-NLS-2$
			if ( !"*".equals( jObj.get("imports")) ) return null; //$NON-NLS-1$ //$NON-NLS-2$
			String tp = (String)jObj.get("type"); //$NON-NLS-1$
			if ( !"database".equals(tp) && !"file".equals(tp) && !"module".equals(tp) && !"dataset".equals(tp)) return null;
			return (String) jObj.get("storeID"); //$NON-NLS-1$
		}
		return null;
	}
	
	protected void prepareOverride(MoserModule srcModule)
	{
		HashSet<String> allQSOverride = new HashSet<String>();
		for ( MoserQuerySubject q: embeddedModule.querySubjects ) {
			allQSOverride.add( q.getName() );
		}
		
		// With no embedded subjects there is nothing to override, so every map stays empty.
		if ( allQSOverride.isEmpty() ) return;
		
		HashMap<String, Pair> mapSrcQSs = new HashMap<String, Pair>();
		
		int pos = 0;
		for ( MoserQuerySubject srcQS: srcModule.querySubjects ) {
			String qID = srcQS.getName();
			// Incremented before the name check, so positions count every source subject from 1.
			// For example, with source subjects A, B and C and only B and C embedded, B maps to 2
			// and C maps to 3.
			++pos;
			if ( !allQSOverride.contains(qID) ) { continue; }
			srcQuerySubjectPos.put(qID, pos);
			HashMap<String, MoserQueryItem> mapSrcQIs = new HashMap<String, MoserQueryItem>();
			for (MoserQueryItem srcQI: srcQS.queryItems) {
				mapSrcQIs.put( srcQI.getName(), srcQI );
			}
			mapSrcQSs.put( qID, new Pair(srcQS, mapSrcQIs) );
		}
		
		HashMap<MoserQuerySubject, MoserQuerySubject> mapQSToSrcQS = 
				new HashMap<MoserQuerySubject, MoserQuerySubject>();
		
		for ( MoserQuerySubject qs: embeddedModule.querySubjects ) {
			
			// An embedded subject with no source subject of the same name is skipped and gets no
			// position, overrides or extras.
			Pair srcQSInfo = mapSrcQSs.get(qs.getName() );
			if ( srcQSInfo == null) {
				continue;
			}
			
			MoserQuerySubject srcQS = (MoserQuerySubject)srcQSInfo.getFirst();
			mapQSToSrcQS.put(qs, srcQS);
			
			@SuppressWarnings("unchecked")
			HashMap<String, MoserQueryItem> mapSrcQIs = (HashMap<String, MoserQueryItem>)srcQSInfo.getSecond();
			
			@SuppressWarnings("rawtypes")
			Pair newObjects = new Pair();
			
			if ( !qs.embeddedFilters.isEmpty() ) {
				// The list is copied, but the filter objects themselves are changed, so the
				// embedded module's own filters now point at the source subject.
				List<IEmbeddedFilter> toSrcFilters = 
					new ArrayList<IEmbeddedFilter>(qs.embeddedFilters);
				for ( IEmbeddedFilter aFlt: toSrcFilters ) {
					MoserEmbeddedFilter newFlt = (MoserEmbeddedFilter) aFlt;
					newFlt.parentQS = srcQS;
					newFlt.bFromEmbeddedModule = true;
				}
				newObjects.setSecond(toSrcFilters);
			}
			
			if ( !qs.queryItems.isEmpty() ) {
				List<MoserQueryItem> toSrcQueryItems = new ArrayList<MoserQueryItem>();
				for ( MoserQueryItem qi: qs.queryItems) {
					String qiId = qi.getName();
					MoserQueryItem srcQI = mapSrcQIs.get( qiId );
					// An item missing from the source is kept as an extra. An item present in the
					// source only records an override and is not added.
					if ( srcQI == null ) {
						toSrcQueryItems.add(qi);
						qi.bFromEmbeddedModule = true;
						continue;
					}
					queryItemsOverride.put(srcQI, qi);
				}
				if ( !toSrcQueryItems.isEmpty() ) {
					for ( MoserQueryItem theQI: toSrcQueryItems ) {
						theQI.parentQS = srcQS;
					}
					newObjects.setFirst(toSrcQueryItems);
				}
			}
			
			// A subject whose items all exist in the source and that has no filters is not added
			// to querySubjects, though its items may still have overrides.
			if ( newObjects.getFirst() == null && newObjects.getSecond() == null ) {
				continue;
			}
			
			extraQueryItemsEmbeddedFilters.put(srcQS, newObjects);
			querySubjects.add(srcQS);
		}

		// Calculations and filters whose parent was a matched embedded subject are moved under the
		// source subject; all others keep their parent.
		for ( MoserCalculation calc: embeddedModule.calculations ) {
			MoserQuerySubject srcQS = mapQSToSrcQS.get( calc.getParentObject() );
			if ( srcQS != null) {
				calc.setParent(srcQS);
			}
		}
		
		for ( MoserFilter flt: embeddedModule.filters ) {
			MoserQuerySubject srcQS = mapQSToSrcQS.get( flt.getParentObject() );
			if ( srcQS != null ) {
				flt.setParent(srcQS);
			}
		}

	}
	
	protected void appendEmbeddedFilter(MoserQuerySubject qs, List<IEmbeddedFilter> rt) {
		
		// Appends nothing when the subject has no entry or no embedded filters.
		Pair p = extraQueryItemsEmbeddedFilters.get(qs);
		
		if ( p == null || p.getSecond() == null ) {
			return;
		}
		
		@SuppressWarnings("unchecked")
		List<IEmbeddedFilter> flts = (List<IEmbeddedFilter>)p.getSecond();
		rt.addAll(flts);
	}
	
	protected void appendQueryItem(MoserQuerySubject qs, List<IMetadata> rt) {
		
		Pair p = extraQueryItemsEmbeddedFilters.get(qs);
		
		if ( p == null || p.getFirst() == null ) {
			return;
		}
		
		@SuppressWarnings("unchecked")
		List<IMetadata> qis = (List<IMetadata>)p.getFirst();
		rt.addAll(qis);
	}
	
	/**
	 * These delegate to the embedded module rather than the source. The wrapper therefore keeps
	 * the embedded module's identity, together with the calculations and filters that
	 * prepareOverride moved under source subjects.
	 */
	@Override
	public String getIdentifier() {
		return embeddedModule.getIdentifier();
	}

	@Override
	public String getCacheKey() {
		return embeddedModule.getCacheKey();
	}

	@Override
	public Locale getExpressionLocale() {
		return embeddedModule.getExpressionLocale();
	}

	@Override
	public IMetadata getExpressionObjectByUName(String uName, String userPassport, Map<String, String> cookiesToMoser,
            boolean bTryShortName, MoserEnv env)
    {
		return embeddedModule.getExpressionObjectByUName(uName, userPassport, cookiesToMoser, bTryShortName, env);
	}

	@Override
	public List<MoserCalculation> getCalculations() {
		return embeddedModule.getCalculations();
	}

	@Override
	public List<MoserFilter> getFilters() {
		return embeddedModule.getFilters();
	}
	
	protected String getPropertyOverride(String defaultV, MoserQueryItem qi, String propName) {
		MoserQueryItem qiOverride = queryItemsOverride.get(qi);
		// An item without an override keeps the default. The override wins only when it is
		// non-null and differs from the default: default "sum" with override "average" gives
		// "average", while a null override gives "sum". Unknown property names give the default,
		// and a null propName throws from the String switch.
		if ( qiOverride == null ) return defaultV;
		String overrideV = null;
		switch ( propName ) {
			case "regularAggregate":
				overrideV = qiOverride.regularAggrType;
				break;
			case "format":
				overrideV = qiOverride.format;
				break;
			case "usage":
				overrideV = qiOverride.usage;
			default:
				break;
		}
		
		if ( overrideV != null && !overrideV.equals(defaultV) ) {
			return overrideV;
		}
		return defaultV;
	}
	
	protected IFacet getFacetOverride(IFacet defaultFacet, MoserQueryItem qi) {
	
		MoserQueryItem qiOverride = queryItemsOverride.get(qi);
		
		// Without an override item or facet definition, the default facet is returned. Otherwise
		// resolveFacet is called while the override's facet is null, using the override's usage
		// (or the item's usage when that is null) and the item's datatype, and the override's
		// facet is returned.
		if ( qiOverride == null ||  qiOverride.facetDefinition == null ) {
			return defaultFacet;
		} 
		
		if ( qiOverride.facet == null ) {
			String usage = qiOverride.usage;
			if ( usage == null ) {
				usage = qi.usage;
			}
			MoserModuleUtil.resolveFacet(usage, qi.datatype, qiOverride,
					qiOverride.facetDefinition, null, null, null);
		}
		
		return qiOverride.facet;
	}
	
	public int getQuerySubjectPosition(MoserQuerySubject qs, int qsPos) {
		// A matched subject reports its 1-based source position; any other subject keeps the
		// caller's qsPos.
		Integer pos = srcQuerySubjectPos.get( qs.getName() );
		if ( pos != null ) {
			return pos;
		}
		return qsPos;
	}
}
