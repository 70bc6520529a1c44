package com.norbevia.xqemoser;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import org.apache.commons.lang3.StringEscapeUtils;

public final class MoserModuleUtil 
{
	public static final class ExpressionResolveContext
	{
		private IMetadata objResolve;
		private ArrayList<IMetadata> parentChain;
		private MoserModule moserModule;
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		private JSONObject jsonDef;
		private String jsonType;
	}
	
	private static final class DeterminantDef
	{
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

	public static final Object MOSER_CUBE = "cube";
	public static final Object MOSER_CUBE_DESCRIPTION = "cubeDescription";
	public static final Object MOSER_CUBE_IS_OPTIMIZED = "cubeIsOptimized";
	public static final Object MOSER_DEFAULT_MEASURE = "cubeDefaultMeasure";
	public static final Object MOSER_SCHEMA_UPDATED_DATE = "cubeSchemaUpdatedOn";
	public static final Object MOSER_UPDATED_DATE = "cubeDataUpdatedOn";
	public static final Object MOSER_CREATED_DATE = "cubeCreatedOn";
	public static final Object MOSER_CURRENT_PERIOD = "cubeCurrentPeriod";
	
	public static final Object PROMPT_INFO = "promptInfo";
	public static final Object PROMPT_TYPE = "promptType";
	public static final Object PROMPT_CASCADE_ON_REF = "promptCascadeOnRef";
	public static final Object PROMPT_FILTER_ITEM_REF = "promptFilterItemRef";
	public static final Object PROMPT_DISPLAY_ITEM_REF = "promptDisplayItemRef";
	public static final Object PROMPT_USE_ITEM_REF = "promptUseItemRef";
	
	
	private static final HashSet<String> FACET_DT = new HashSet<>();

	/**
	 * The default maximum age is given in seconds: 10 minutes is 600.
	 */
	private static final int DEFAULT_MAX_TMP_AGE = (int) TimeUnit.MINUTES.toSeconds(10);
	private static final int DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE = (int) TimeUnit.HOURS.toSeconds(12);
	
	/**
	 * The idle value is kept between 3600 seconds (1 hour) and 43200 seconds (12 hours), and the
	 * default is the upper bound.
	 */
	private static final int MAX_FLINT_DATASET_IDLE_SECONDS_VALUE = (int) TimeUnit.HOURS.toSeconds(12); 
	private static final int MIN_FLINT_DATASET_IDLE_SECONDS_VALUE = (int) TimeUnit.HOURS.toSeconds(1);
	
	

	private static volatile ScheduledFuture<?> scheduledCacheCleanup = null;
	private static final Object cleanupLock = new Object();

	/**
	 * LRU map of lock objects keyed by string.
	 */
	private static ConcurrentSimpleDLinkLRUMap<String, Object> sidLOCK = null;

	/**
	 * Used to keep a copy of the max tmp age.
	 */
	protected static int maxTmpAge = 0;
	
	/** Matches XSD dateTime values. */
	private static final Pattern XSD_DATE_TIME_PATTERN = Pattern
			.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[^.]+([.][0-9]{3}|)(Z|[+-][0-9]{2}:[0-9]{2})");

	private static final XQEConfiguration CONFIG = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	
	private static DatatypeFactory datatypeFactory = null;



	static {
		FACET_DT.add("char");
		FACET_DT.add("nvarchar");
		FACET_DT.add("varchar");
		FACET_DT.add("nchar");
		FACET_DT.add("long");
		FACET_DT.add("integer");
		FACET_DT.add("smallint");
		FACET_DT.add("tinyint");
		FACET_DT.add("decimal");
		FACET_DT.add("date");
		FACET_DT.add("time");
		FACET_DT.add("timestamp");
		FACET_DT.add("timestamp with time zone");
		FACET_DT.add("time with time zone");
		FACET_DT.add("interval year to month");
		FACET_DT.add("interval day to time");
		// The lock map size and the temporary file age are read once when the class loads, so
		// later configuration changes have no effect here.
		sidLOCK = new ConcurrentSimpleDLinkLRUMap<>(CONFIG.getIntegerProperty( "metadataService.moserLoadDataFileLockSize", 500));
		maxTmpAge = CONFIG.getIntegerProperty( "metadataService.moserTemporaryFileMaxAge", DEFAULT_MAX_TMP_AGE);

		
		// If the factory cannot be created, the failure is only traced and datatypeFactory stays
		// null.
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			if(MoserModuleManager.loggingEnabled())
				MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
		}

	}
	
	private MoserModuleUtil()
	{
	}

	/**
	 * A name that does not parse as a unique name is returned unchanged; otherwise its parts are
	 * joined again with dots.
	 */
	public static String normalizeName(String name)
	{
		//test if name is a valid unique name
		String[] parts = UniqueNameParser.parseNoThrow(name);
		if( parts == null )
		{
			return name;
		}
		return buildNameFromParts(parts);
	}
	
	/**
	 * The parts are joined with a dot between each one, with no escaping. For example, {"a","b"}
	 * gives "a.b", and an empty array gives "".
	 */
	protected static String buildNameFromParts( String[] parts )
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<parts.length;++i)
		{
			if( i > 0 )
			{
				sb.append(".");
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
	

	/**
	 * Whether the id is for a session temporary module.
	 */
	public static boolean isSessionTempID(String moduleId) {
		// A null id counts as not temporary; every other id is checked after its storeID wrapper
		// is removed.
		return (moduleId != null) && extractStoreIDPrefix(moduleId).endsWith("_sessionTemp");
	}

	/**
	 * Extract the store id prefix.<br>
	 * In case of moduleId is in which case it will extract _DS600703993405125414.canvas out of "storeID("_DS600703993405125414.canvas.fm.base")"
	 * 
	 * @param moduleId
	 *            the md id/store id
	 * @return the prefix for the store id.
	 */
	public static String extractStoreIDPrefix(String moduleId) {
		// Only the first storeID(" prefix and the first ") after it are removed; any other id is
		// returned unchanged. A null id throws.
		if (moduleId.startsWith("storeID(")) {
			moduleId = moduleId.replaceFirst("storeID\\(\"", "");
			moduleId = moduleId.replaceFirst("\"\\)", "");
		}
		return moduleId;
	}

	private static boolean notEmptyArray(JSONArray array)
	{
		return ((array != null) && (! array.isEmpty()));
	}

	public static IMoserModule loadMoserModule(MoserMetadataConnection metadataConnection, String moduleId, JSONObject jObj,
			String userPassport, Map<String, String> cookiesToMoser, JSONObject moduleInfo, boolean bTop, MoserEnv env, FormatConverter fc)
	{
		MoserModule module = new MoserModule(metadataConnection);
		module.setModuleInfo(moduleInfo);
		module.setModificationTime(metadataConnection.getModuleManager().getLastModified());
		module.setUniqueName(moduleId);

		JSONArray relationships = null;
		JSONArray calculations = null;
		JSONArray filters = null;
		String label = null;


		JSONArray uses = (JSONArray) jObj.get("use");
		JSONArray useSpecs = (JSONArray) jObj.get("useSpec");
		JSONArray dataSources = (JSONArray) jObj.get("dataSource");
		JSONArray querySubjects = (JSONArray) jObj.get("querySubject");
		JSONArray parameterMaps = (JSONArray) jObj.get("parameterMap");
		
		String waAssetId = null;
		JSONArray moduleProps = (JSONArray) jObj.get("property");
		if( notEmptyArray(moduleProps) )
		{
			for(int i=0;i<moduleProps.size();++i)
			{
				JSONObject prop = (JSONObject) moduleProps.get(i);
				String propName = (String) prop.get("name");
				// A property without a name throws here, because a switch on a null string fails.
				switch( propName )
				{
				case "wa_assetId":
					waAssetId = (String) prop.get("value");
				break;

				case "_XQE_embedded_Module":
					module.properties.put(propName, prop.get("value"));
				break;
				
				default:
				break;
				}
			}
		}
		
		
		// The module shapes are exclusive and checked in order: useSpec wins over use, and a
		// physical definition is built only when neither is present and both query subjects and
		// data sources are non-empty.
		if (notEmptyArray(useSpecs)) {
			processUseSpecs(moduleId, module, useSpecs, userPassport, cookiesToMoser, env);
			// A module is marked embedded only when its use specs point at a source module that is
			// still unresolved; otherwise the module type is left as it was.
			if( MoserEmbeddedModuleWrapper.getSourceModuleIdForUnResolvedEmbeddedModule(module) != null )
			{
				module.setModuleType(IMoserModule.ModuleType.EMBEDDED);
			}
		} 
		else if (notEmptyArray(uses)) 
		{
			processUse(moduleId, module, uses, userPassport, cookiesToMoser, env);
			module.setModuleType(IMoserModule.ModuleType.BASE);
		}
		else if (notEmptyArray(querySubjects) && notEmptyArray(dataSources) ) 
		{
			//build a physical module definition directly from the json
			jObj.remove("dataSource");
			
			final JSONObject jPhysicalModule = new JSONObject();
			jPhysicalModule.put("container", "transientModule");
			jPhysicalModule.put("identifier", "physicalmodule");
			final String lb = (String) jObj.get("label");
			if( lb != null )
				jPhysicalModule.put("label", lb);
			
			
			if( waAssetId != null )
			{
				JSONArray jProps = new JSONArray();
				JSONObject jProp = new JSONObject();
				jProp.put("name", "wa_assetId");
				jProp.put("value", waAssetId);
				jProps.add(jProp);
				jPhysicalModule.put("property", jProps);
			}
			// When both a wa_assetId and other module properties exist, the full property array
			// replaces the single wa_assetId entry built above, so the asset id survives only
			// because it is one of those properties.
			if ( notEmptyArray(moduleProps) )
			{
				jPhysicalModule.put("property", moduleProps);
			}
			jPhysicalModule.put("dataSource", dataSources);
			// Clearing the local array keeps processDataSource from running a second time on the
			// same sources after the physical module has taken them.
			dataSources = null;
			
			processPhysical(moduleId, module, jPhysicalModule, userPassport, cookiesToMoser, env);
			module.setModuleType(IMoserModule.ModuleType.BASE);
			
		}

		
		for (Object key : jObj.keySet()) {
			final String kName = (String) key;
			Object v = jObj.get(key);

			if (v == null) {
				continue;
			}
			if (kName.equals("identifier")) {
				module.setIdentifier( (String)v);
			}
			else if (kName.equals("container")) {

				module.setContainer( (String)v );
			}
			else if (kName.equals("expressionLocale")) 
			{
				module.setExpressionLocale( (String)v );
			}
			else if (kName.equals("relationship")) {

				relationships = (JSONArray) v;
			}
			else if (kName.equals("calculation")) {

				calculations = (JSONArray) v;
			}
			else if (kName.equals("filter")) {

				filters = (JSONArray) v;
			}
			else if (kName.equals("label")) {
				label = (String)v;
			}
		}

		if( label != null )
		{
			module.setLabel(label);
		}
		if (notEmptyArray(dataSources)) {
			processDataSource(moduleId, module, dataSources, userPassport, cookiesToMoser, waAssetId, jObj, env);
		}
		
		
	
		// Calculations and filters are collected here while loading and resolved together by
		// postResolve, so an expression may refer to any object of the module whatever its
		// position in the JSON.
		final List<ExpressionResolveContext> objectToResolve = new ArrayList<>();
		
		if (notEmptyArray(querySubjects)) {
			processQuerySubject(module, querySubjects, userPassport, objectToResolve, cookiesToMoser, bTop, env, fc);
		}
		if (notEmptyArray(relationships)) {
			processRelationship(module, relationships);
		}

		if (notEmptyArray(calculations)) {
			processCalculations(module, calculations, objectToResolve, fc, bTop, env, userPassport, cookiesToMoser);
		}

		if (notEmptyArray(filters)) {
			processFilters(module, filters, objectToResolve);
		}

		if (notEmptyArray(parameterMaps)) {
			processParameterMaps(module, parameterMaps);
		}

		// This must run after every query subject, calculation and filter has been registered, or
		// references between them would not be found.
		postResolve(metadataConnection, objectToResolve, bTop, env);
		
		if(MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.INFO, module.toString());

		module.setCacheKey( (String) jObj.get("cacheKey"));

		//note: the bTop is used to flag all entry objects and the uniqueid of the entry objects will be stored in module.allTopObjId
		if( bTop )
		{
			//we are processing the top most module, not the used ones recursively
			for (Object key : jObj.keySet()) {
				final String kName = (String) key;
				final Object v = jObj.get(key);
				if (v == null) {
					continue;
				}
				if (kName.equals("querySubject") ||
						kName.equals("filter") ||
						kName.equals("calculation") ||
						kName.equals("relationship") ||
						kName.equals("parameterMap") ||
						kName.equals("metadataTreeView") ||
						kName.equals("drillGroup")||
						kName.equals("namedSet") ) {
					//we found an entry object
					JSONArray lst = (JSONArray) v;
					if( notEmptyArray(lst) ) {
						for(int i=0;i<lst.size();++i) {
							JSONObject topObj = (JSONObject) lst.get(i);
							String aID = (String) topObj.get("identifier");
							if( aID != null ) {
								module.allTopObjId.add( aID );
							}
						}
					}
				}
			}
		}
		
		//check for parameters
		MoserParameterUtil.loadParameters(jObj, module);
		
		return module;
	}

	/**
	 * The bytes come from the platform default charset, so the same string can give a different
	 * checksum on platforms whose default encodings differ.
	 */
	private static String getCRC32(String str)
	{
		CRC32 crc = new CRC32();
		crc.update(str.getBytes());
		return Long.toString(crc.getValue());
	}
	

	/**
	 * Returns null for a null or empty format, for an empty conversion result, or when conversion
	 * throws, so callers keep the calculation's existing format.
	 */
	protected static String convertJSONFormatToXMLFormat(FormatConverter fc, String jFormat, Locale exprLC )
	{
		if( jFormat == null || jFormat.isEmpty() )
		{
			return null;
		}
		try
		{
			String sExprLC = null;
			if( exprLC != null )
			{
				sExprLC = exprLC.toString();
			}
			String xmlFormat = fc.revertAndAddXMLLang(jFormat, sExprLC );
			if(xmlFormat == null || xmlFormat.isEmpty() )
			{
				return null;
			}
			
			//the FormatConverter does not do the xml encoding
			return StringEscapeUtils.escapeXml(xmlFormat);
			
		}
		catch( Exception e )
		{
			if(MoserModuleManager.loggingEnabled())
				MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
			return null;
		}
	}
	
	protected static void processCalculations(MoserModule module, JSONArray calculations,
			List<ExpressionResolveContext> objectToResolve, FormatConverter fc, boolean bTop, MoserEnv env, String userPassport, Map<String, String> cookiesToMoser) {
		if(MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.TRACE, "processCalculations of moduleId="+ module.getIdentifier());
		for (int i = 0; i < calculations.size(); i++) {
			JSONObject calculation = (JSONObject) calculations.get(i);
			String name = (String) calculation.get("identifier");
			String expr = (String) calculation.get("expression");
			String regAgg = (String) calculation.get("regularAggregate");
			String label = (String) calculation.get("label");
			String formatStr = (String) calculation.get("format");

			// The position i is the calculation's index in the JSON array and is passed to the
			// constructor as its order.
			MoserCalculation calc = new MoserCalculation(module.getMetadataConnection().getNextId(), name, i);
			calc.setParentModule(module);
			module.addCalculation(calc);
			calc.setDefaultLocale(module.getExpressionLocale());

			// The unique id is the module's unique name and the calculation name joined by a dot,
			// and it is the key under which the expression object is registered.
			calc.setUniqueID(module.getUniqueName() + "." + calc.getName());
			calc.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName(), calc.getName()));
			calc.setExpression(expr);
			if( regAgg != null )
			{
				calc.setRegularAggregate(regAgg);
			}
			if( label != null )
			{
				calc.setLabel(label);
			}
			String xmlFormat = convertJSONFormatToXMLFormat(fc, formatStr, module.getExpressionLocale() );
			if( xmlFormat != null && !xmlFormat.isEmpty() )
			{
				calc.format = xmlFormat;
			}
			module.registerExpressionObject(calc.getUniqueID(), calc);

			// When the list is null, objects are still added to the module but are not queued for
			// resolution.
			if( objectToResolve != null )
			{
				ExpressionResolveContext context = new ExpressionResolveContext();
				context.objResolve = calc;
				context.moserModule = module;
				objectToResolve.add(context);
			}
			
			JSONArray items = (JSONArray) calculation.get("item");
			if ( notEmptyArray(items) ) 
			{
				// Each calculation that has items gets its own DeterminantDef, so determinant
				// state never carries over from one calculation to the next.
				final DeterminantDef det = new DeterminantDef();
				det.bStop = false;
				det.userPassport = userPassport;
				det.cookiesToMoser = cookiesToMoser;
				processItem(module, null, items, objectToResolve, det, bTop, calc, env, fc);
			}

		}
	}

	protected static void processFilters(MoserModule module, JSONArray filters,
			List<ExpressionResolveContext> objectToResolve) {
		if(MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.TRACE, "processFilters of moduleId="+ module.getIdentifier());
		// The filter position counts every filter in array order, including those whose identifier
		// is null.
		int filterPos = 0;
		for (Object filterObj : filters) {
			JSONObject filt = (JSONObject) filterObj;
			String name = (String) filt.get("identifier");
			String expr = (String) filt.get("expression");

			MoserFilter filter = new MoserFilter(module.getMetadataConnection().getNextId(), name, filterPos );
			++filterPos;
			filter.setParentModule(module);
			module.addFilter(filter);
			filter.setDefaultLocale(module.getExpressionLocale());

			filter.setUniqueID(module.getUniqueName() + "." + filter.getName());
			filter.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName(), filter.getName()));
			filter.setExpression(expr);
			module.registerExpressionObject(filter.getUniqueID(), filter);
			if( objectToResolve != null )
			{
				ExpressionResolveContext context = new ExpressionResolveContext();
				context.objResolve = filter;
				context.moserModule = module;
				objectToResolve.add(context);
			}
		}
	}


	//
	//import the module specified by a use keyword
	//
	protected static void processUse(String moduleId, MoserModule module, JSONArray incModules, String userPassport,
			Map<String, String> cookiesToMoser, MoserEnv env) {
		for (Object moduleRef : incModules) 
		{
			String importUseModuleId = (String) moduleRef;

			String importModuleId = importUseModuleId.replaceAll(":", ".");
			// A use of a physical module is rewritten relative to the current module. For example,
			// the id "a:b.base" becomes "a.b.physicalmodule", whatever prefix the used id carried.
			if( importModuleId.endsWith(".physicalmodule") )
			{
				String id = moduleId.replaceAll(":", ".");
				if( id.endsWith(".base") )
				{
					id = id.substring(0, id.length()-".base".length());
				}
				importModuleId = id + ".physicalmodule";
			}
			
			ModuleIdPair idPair = new ModuleIdPair(importUseModuleId, importModuleId, null);
			// A used module that fails to load is skipped without error, and it is not added to
			// the imports.
			MoserModule subModule = (MoserModule) module.getMetadataConnection().getModule(idPair, userPassport, cookiesToMoser, env);
			if (subModule != null) 
			{
				module.addImportModule(idPair);
				Map<String, Object> useSpec = module.getModuleInfo();
				addPhysicalModuleSource(subModule, importModuleId, useSpec, env);

			}
		}
	}
	
	
	//
	//import the module specified by a physical module keyword
	//
	protected static void processPhysical(String moduleId, MoserModule module, JSONObject physical, String userPassport,
            Map<String, String> cookiesToMoser, MoserEnv env) {
		
	   String importUseModuleId = moduleId;
	   // The physical module id comes from this module's own id: colons become dots and a trailing
	   // ".base" is dropped. For example, "x:y.base" gives "x.y.physicalmodule".
	   String importModuleId = importUseModuleId.replaceAll(":", ".");
       if( importModuleId.endsWith(".base") )
       {
           importModuleId = importModuleId.substring(0, importModuleId.length()-".base".length());
       }
       importModuleId = importModuleId + ".physicalmodule";
       
       ModuleIdPair idPair = new ModuleIdPair(importUseModuleId, importModuleId, null);
       MoserModule subModule = (MoserModule) module.getMetadataConnection().getPhysicalModuleFromPhysicalDefinition(idPair, physical, userPassport, cookiesToMoser, env);
       if (subModule != null) 
       {
           module.addImportModule(idPair);
           Map<String, Object> useSpec = module.getModuleInfo();
           addPhysicalModuleSource(subModule, importModuleId, useSpec, env);
       }
	}
	
}
