package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.source.BaseModuleSource;
import com.norbevia.xqe.source.DataSet2Source;
import com.norbevia.xqe.source.DatasourceSource;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.source.ModuleSource;
import com.norbevia.xqe.source.UploadedFileSource;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class MoserModuleUtil
{   
    private static final Pattern XSD_DATE_TIME_PATTERN;

    private static DatatypeFactory datatypeFactory;
    
    /*
     * Process reference of a SortItem. Structure of the SortItem is changed in processing
     */
    private static void resolveSortItemReference(
    		ExpressionResolveContext c, MoserEnv env)
    {
        MoserSortItem sort = (MoserSortItem) c.objResolve;
        // Set before resolution is tried and cleared only on the final failure path, so a
        // successful lookup leaves it true.
        sort.bRefResolved = true;

        String ref = sort.getRefObject();

        // Sub dimension is used as the sorting item the unique name is configured in here
        String idForSearch = c.moserModule.getUniqueName() + "." + c.parentChain.get(1).getName() + "." + ref;

        // Get object with unique name
        if (c.moserModule.getExpressionObjectByUNameThis(idForSearch) != null) {
        	sort.setRefObject(idForSearch);
            return;
        }

        // Second attempt, only when the owner is a model query subject: look ref up among the
        // query subject's own and source objects, and store that object's unique ID instead of the
        // composed name.
        if (c.parentChain.get(1) instanceof MoserQuerySubject) {
            // Model Query Subject is allowed to use unqualified ref name for sorting
            MoserQuerySubject qs = (MoserQuerySubject) c.parentChain.get(1);
            IMetadata qi = MoserModuleUtil.getSourceObjectFromSourceQuerySubject(qs, ref, null);
            if (qi != null) {
            	sort.setRefObject(qi.getUniqueID());
                return;
            }
            
        } 
        
        // Top Level Query Subject or custom sort list which use the unique name of the calculation as the ref
        idForSearch = c.moserModule.getUniqueName() + "." + ref;

        // Get object with unique name
        if (c.moserModule.getExpressionObjectByUNameThis(idForSearch) != null) {
        	sort.setRefObject(idForSearch);
            return;
        }
        
        // cannot resolve focus reference
        sort.bRefResolved = false;
        // Resolution failed: unless the operation is validateAll, a missing reference throws;
        // under validateAll the item is left with bRefResolved false and processing continues.
        String opName = env.getExecutionEnvironment().getRequestEnvironment().getOperationName();
        if (!"validateAll".equals(opName)) {
            // In validateAll, do not throw exception, just return.
        	throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, ref);
        }
        return;
    }
    
    // Class for holding the metadata object being resolved.
    public final static class ExpressionResolveContext
    {
    	private IMetadata objResolve;
    	private ArrayList<IMetadata> parentChain;
    	private MoserModule moserModule;
    	private String userPassport;
    	private Map<String, String> cookiesToMoser;
    	private JSONObject jsonDef;
    	private String jsonType;
    }

    	
    private final static class DeterminantDef
    {
    	private boolean bStop;	// true if we need to stop
    	private IQuerySubject srcQS;
    	private Set<String> srcKeys;
    	private Set<String> srcAttrs;
    	private TreeSet<IQueryItem> primaryKeyQIs;	// for this level hierarchy
    	private TreeSet<IQueryItem> attributeQIs;	// for this level hierarchy
    	private String detName;
    	private String userPassport;
    	private Map<String, String> cookiesToMoser;
    	
    	private Set<String> calcUniqueIds = null;
    }

	protected static boolean isBaseModule(IMoserModule module, String userPassport, Map<String,String> cookiesToMoser, MoserEnv env)
	{
		List<ModuleIdPair> imports = ((MoserModule)module).getImports();
		
		// Only a module with exactly one import can count as a base module; it does when that
		// import itself declares data sources.
		if (imports == null || imports.size() != 1)
			return false;
		
		for (ModuleIdPair md : imports) {
			// A null submodule means the import could not be loaded, and the module is then not
			// treated as a base module.
			MoserModule subModule = (MoserModule) (module.getMetadataConnection()).getModule(md, userPassport, cookiesToMoser, env);
			if (subModule == null)
				return false;
			List<MoserDataSource> dss = subModule.getDataSourcesInThis();
			
			if (!dss.isEmpty())
				return true;
			
		}
		
		return false;
	}
	
	public static IMoserModule getImportModuleByAlias(IMoserModule module, String[] nameParts, String userPassport, Map<String, String> cookiesToMoser, String rtRef[], MoserEnv env)
	{
		IMoserModule rt = null;
		IMoserModule current = module;
		
		int i = 0;
		// A leading "SKIP_SELF" part is a marker, not an alias, so the walk through import aliases
		// starts at index 1.
		if ("SKIP_SELF".equals(nameParts[0]))
			i = 1;
		
		// Each alias is looked up in the imports of the module found by the previous part; the
		// walk stops at the first part that is not an import alias.
		for (; i < nameParts.length; i++){
			IMoserModule src = getImportByAlias(current, nameParts[i], userPassport, cookiesToMoser, env);
			if (src == null)
				break;
			
			rt = src;
			current = src;
		}
		
		// The unmatched remainder is joined back with dots and handed out in rtRef[0], but only
		// when at least one alias matched. For parts {"a","b","QS","col"} where only "a" and "b"
		// are aliases, rt is the module for "b" and rtRef[0] is "QS.col".
		if (rtRef != null && rt != null && i < nameParts.length) {
			StringBuilder sb  = new StringBuilder();
			for (int j = i; j < nameParts.length; j++) {
				if (j > i) 
					sb.append(".");
				
				sb.append(nameParts[j]);
			}
			
			rtRef[0] = sb.toString();
		}
		
		return rt;
	}
	
	private static IMoserModule getImportByAlias(IMoserModule module, String alias, String userPassport, Map<String, String> cookiesToMoser, MoserEnv env)
	{
		// Get ID of this module import
		List<ModuleIdPair> allImports = ((MoserModule)module).getImports();
		ModuleIdPair found = null;
		// The first import whose alias matches wins; allImports must not be null here.
		for (ModuleIdPair m : allImports) {
			if (alias.equals(m.getAlias())) {
				found = m;
				break;
			}
		}
		
		if (found == null)
			return null;

		return ( module.getMetadataConnection() ).getModule(found, userPassport, cookiesToMoser, env);
	}

	// Set the source of this Moser module, unless it is already set.
	public static void addModuleSource(MoserModule module, String storeId, String type, String searchPath)
	{
		// The first source set is kept, so a physical source set earlier is not replaced by a
		// generic one.
		if (module.getSource() != null)
			return;				// already set, no point to overwrite type
		
		String label = module.getLabel();
		
		// an ISource to represent the "My package"
		ISource src;
		// These types are the same set that addPhysicalModuleSource handles; every other type is
		// treated as a module built on metadata.
		if ("database".equals(type) || "file".equals(type) || "dataset".equals(type) || "lwOLAP".equals(type)) {
			src = new BaseModuleSource(label, storeId, searchPath, getModuleLastModified(module));
		} else {
			// base on Metadata
			src = new ModuleSource(label, storeId, searchPath, getModuleLastModified(module));
		}
		
		module.setSource(src);
	}
	
	protected static String getDataSourceName(MoserModule module)
	{		
		List<MoserDataSource> srcs = module.getDataSources();

		// A composite name is built only for exactly one data source, in the form
		// "cmName:interface:name.catalog.schema"; otherwise the fixed name "dataSource" is used.
		if (srcs != null && srcs.size() == 1) {
			MoserDataSource src = srcs.get(0);
			StringBuilder sb  = new StringBuilder();

			sb.append(src.getCMDataSourceName());
			sb.append(":");
			sb.append(src.getInterface());
			sb.append(":");
			sb.append(src.getName());
			sb.append(".");
			sb.append(src.getCatalog());
			sb.append(".");
			sb.append(src.getSchema());

			return sb.toString();
		}

		return "dataSource";
	}

	protected static void setDynamicDSProperty(MoserModule module, Map<String, Object> useSpec) {
		JSONArray dynProps = (JSONArray) useSpec.get("property");
		if (!notEmptyArray(dynProps)) {
			return;
		}
		String dynCat = null;
		String dynSchema = null;
		// When a property name appears more than once, the last value wins.
		for (Object o : dynProps) {
			JSONObject jObj = (JSONObject) o;
			String nm = (String) jObj.get("name");
			if ("_XQE_catalog".equals(nm)) {
				dynCat = (String) jObj.get("value");
			} else if ("_XQE_schema".equals(nm)){
				dynSchema = (String) jObj.get("value");
			}
		}
		if (dynCat == null && dynSchema == null) {
			return;
		}
		
		// Override rule for every data source: a null value leaves the setting alone, an empty
		// string clears it, and any other value replaces it. A new catalog takes the next ID from
		// the metadata connection.
		for (MoserDataSource ds : module.datasources) {
			if (dynSchema != null) {
				if (!dynSchema.isEmpty()) {
					ds.setSchema(dynSchema);
				} else {
					ds.setSchema(null);
				}
			}
			if (dynCat != null) {
				if (!dynCat.isEmpty()) {
					ds.setCatalog(new MoserCatalog(module.getMetadataConnection().getNextId(), dynCat));
				} else {
					ds.setCatalog(null);
				}
			}
		}
	}
	
	public static void addPhysicalModuleSource(MoserModule module, String storeId, Map<String, Object> useSpec, MoserEnv env)
	{
		// The dynamic catalog and schema must be applied before getDataSourceName, which reads
		// them into the source name.
		setDynamicDSProperty(module, useSpec);
		String type = (String) useSpec.get("type");
		ISource src = null;
		String dsName = MoserModuleUtil.getDataSourceName(module);
		
		if ("database".equals(type) || "lwOLAP".equals(type)) {
			long lastModified = 0;
			// For database and lwOLAP types the last-modified time is 0 unless the reader is a
			// MoserModuleReader, in which case the current time is used.
			if (env.getModuleReader() instanceof MoserModuleReader) {
				// For MoserModuleReader, use the current time as the last modified time.
				lastModified = System.currentTimeMillis();
			}
			src = new DatasourceSource(dsName, storeId, (String) useSpec.get("searchPath"), lastModified, true);
		} else if ("dataset".equals(type)) {
			src = new DataSet2Source(dsName, storeId, (String) useSpec.get("searchPath"), getModuleLastModified(module));
		} else if ("file".equals(type)) {
			src = new UploadedFileSource(dsName, storeId, (String) useSpec.get("searchPath"), getModuleLastModified(module));
		}
		
		// Types other than database, lwOLAP, dataset and file set no source, so any source already
		// on the module is kept.
		if (src != null) {
			module.setSource(src);
		}
		
        String dataCacheExpiry = (String)useSpec.get("dataCacheExpiry");
        if ( null != dataCacheExpiry ) {
            module.setDataCacheExpiry(dataCacheExpiry);
        }
	}
	
	
	/*
	 * get module lastModified timestamp. If the module has a lastModified property, use it.
	 * Otherwise, use currentTimeMillis as an workaround
	 */
	protected static long getModuleLastModified(MoserModule module)
	{
		String lastModified = module.getModificationTime();
		if (lastModified == null) {
			return System.currentTimeMillis();
		}
		
		try {
			// Parses an RFC 1123 style time such as "Tue, 01 Jan 2019 10:00:00 GMT". A missing or
			// unparsable value falls back to the current time, so the module always looks freshly
			// modified.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			
			Date dt = format.parse(lastModified);
			return dt.getTime();
			
		} catch (java.text.ParseException e) {
			return System.currentTimeMillis();
		}
	}

	/*
	 * get a GregorianCalendar object from an xsd:datetime string
	 */
    public static XMLGregorianCalendar getTimeGregorian(String xsdDateTime)
    {
    	// make sure that xsd:dateTime is wellformed and then parse it. DatatypeFactory does not enforce the syntax
    	if (xsdDateTime == null || xsdDateTime.isEmpty())
    		return null;
    	
    	// A string that does not match the pattern returns null rather than reaching
    	// DatatypeFactory, so callers see a null result instead of an exception.
    	if ( ! XSD_DATE_TIME_PATTERN.matcher(xsdDateTime).matches() )
    	{
    		return null;
    	}
    	
    	return datatypeFactory.newXMLGregorianCalendar(xsdDateTime);
    }

    /*
     * get long value from an xsd:datetime string. Return 0 if the string is invalid or missing
     */   
    public static long getTimeInMillis(String xsdDateTime)
    {
    	XMLGregorianCalendar cal = getTimeGregorian(xsdDateTime);
    	if (cal == null) {
    		return 0;
    	}
    	
    	// 0 doubles as the marker for missing or invalid input, so it cannot be told apart from
    	// the epoch itself.
    	return cal.toGregorianCalendar().getTimeInMillis();
    }
    
    /*
     * Find a reference object in a QS, within the given search scopes.
     * The function will first search objects declared inside the Model QS specified by qs; if not found, continue to search in the
     * source QSs of qs. If not found, search other objects in this module.
     */
	protected static IMetadata getReferencedMetadataInQuerySubject(MoserQuerySubject qs, String ref, IMetadata context, MoserQuerySubject.SearchScope[] scope, MoserEnv env)
	{
		// The scopes are tried in the fixed order QUERYSUBJECT, SOURCE_QUERYSUBJECT, MODULE,
		// whatever order the array lists them in.
		if(scope == null || scope.length == 0)
		{
			return null;
		}
		
		HashSet<MoserQuerySubject.SearchScope> s = new HashSet<MoserQuerySubject.SearchScope>(Arrays.asList(scope));
		
		if (s.contains(MoserQuerySubject.SearchScope.QUERYSUBJECT)) {
			IMetadata md = getSourceObjectFromSourceQuerySubject(qs, ref, null);
			
			// A hit that is the context object itself is skipped so that a later scope can resolve
			// it; when QUERYSUBJECT is the only scope, that hit (or null) is returned anyway.
			if (md != null && !md.equals(context)) {
				return md;
			}
			
			if(scope.length == 1)
			{
				return md;
			}
		}
		
		if (s.contains(MoserQuerySubject.SearchScope.SOURCE_QUERYSUBJECT)) {
			IMetadata md = getReferencedMetadataInSourceQuerySubject(qs, ref, context, env);
			if (md != null)
				return md;
		}
		
		if (s.contains(MoserQuerySubject.SearchScope.MODULE)) {
			// Make sure we search for either <QS>.<xxx> or <xxx>. Invalid format is possible
			String[] parts = ref.split("\\.");
			String newRef = ref;
			if (!qs.getName().equals(parts[0])) {
				newRef = qs.getName() + "." + ref;
			}
			IMetadata md = qs.getReferencedMetadataInModule(newRef);
			if (md != null) {
				return md;
			}
		}
			
		return null;
	}

	/*
	 * Resolve the reference ref in this QS to source objects within the source QSs of qs.
	 * It will not search objects within the model QS definition.
	 */
	protected static IMetadata getReferencedMetadataInSourceQuerySubject(MoserQuerySubject qs, String ref, IMetadata context, MoserEnv env)
	{
		// First find a match attrs/keys from source QSs
		IMetadata obj = findObjectFromSourceQuerySubjectsForBinding(qs, ref, context);
		
		if (obj != null)
			return obj;
		
		// Second, search source modules
		if (context != null && ! ref.equals(context.getName()))	// If context given, we only resolve itself
			return null;

		Set<String> refs = qs.getRefs();
		if (refs == null)
			return null;
		
		HashSet<IMetadata> srcObjs = new HashSet<IMetadata>();
		
		MoserMetadataConnection mc = qs.parentModule.getMetadataConnection();

		for (String r : refs) {
			// example: @.@.aliasImport.aliasQS
			getSourceObjectFromSourceModule(qs.parentModule, r, ref, srcObjs, mc.theConnectionPassport, mc.cookies, env);
		}
		
		// A name that resolves to zero objects, or to more than one distinct object, is treated as
		// unresolved.
		if (srcObjs.size() == 1)
			return srcObjs.iterator().next();

		return null;
	}
	
	// Resolve a name (possibly semi-qualified), and return a List of level attributes.
	protected static List<MoserQueryItem> getHierarchyQueryItems(MoserQuerySubject qs, String hierName, int length)
	{
		String [] parts = hierName.split("\\.");
		
		String [] nameParts;
		// A leading part equal to the query subject name is dropped; after that, only one or two
		// parts are accepted.
		if (parts.length > 1 && parts[0].equals(qs.getName())) {
			// 2 parts in the format like [QsName].[abc...]
			nameParts = new String [parts.length - 1];
			System.arraycopy(parts, 1, nameParts, 0, parts.length - 1); 
		} else {
			nameParts = parts;
		}
		
		if (nameParts.length < 1 || nameParts.length > 2) {
			return null;
		}
		String uName = qs.getUniqueID() + "." + nameParts[0];
		IMetadata meta = qs.parentModule.getExpressionObjectByUNameThis(uName);
		
		if (meta != null) {
			return getQueryItemsFromHierarchy(qs, meta, nameParts, length);
		}
		
		// A two-part name must name a hierarchy; only a single part may fall back to a plain query
		// item.
		if (nameParts.length > 1) {
			return null;
		}
		
		meta = getQueryItemByName(qs, nameParts[0]);
		if (meta instanceof MoserQueryItem) {
			
			List<MoserQueryItem> rt = new ArrayList<MoserQueryItem>();
			rt.add((MoserQueryItem) meta);
			return rt;
		}
		
		return null;
	}
	
	protected static List<MoserQueryItem> getQueryItemsFromHierarchy(
			MoserQuerySubject qs, IMetadata meta, String[] nameParts, int length
			) {
		
		if (! (meta instanceof MoserHierarchy))
			return null;
		MoserHierarchy hier = (MoserHierarchy) meta;		
		
		// nameParts could be 1 or 2 parts, each identifies name of the hierarchy or a level.
		int end = -1;
		if (nameParts.length == 2) {
			// get index of the level identified by this name
			for (int i = 1; i < hier.levels.size(); i++) {
				if (nameParts[1].equals(hier.levels.get(i).getName())) {
					end = i;
					break;
				}
			}
		} else {
			end = hier.levels.size() - 1;
		}
		
		if (end < 1 ) {
			// The level not found
			return null;
		}
		
		// get list of attribute in each level
		if (length > end) {
			// check required length match
			return null;
		}
		
		List<MoserQueryItem> rt = new ArrayList<MoserQueryItem>();
		for (int i = 1; i <= length; i++) {
			MoserLevel lvl = hier.levels.get(i);
			IMetadata qi = getQueryItemByName(qs, lvl.getName());
			// Every level must map to a query item of the same name, or the whole result is null.
			if (qi instanceof MoserQueryItem) {
				rt.add((MoserQueryItem) qi);
			} else {
				return null;
			}
		}
		
		return rt;
	}
	
	public static boolean isLWOLAP(MetadataConnection metadataConnection) { 
		return (metadataConnection instanceof MoserMetadataConnection &&  ((MoserMetadataConnection)metadataConnection).getModule().isLWOLAP()); 
	}
		
	public static MetadataConnection getLWOLAPModulePackageConnection(MetadataConnection metadataConnection) {
		return ((MoserMetadataConnection) metadataConnection).getLWOLAPModulePackageConnection();
	}
	
	protected static String getSQLDataTypeFromJMDDataType(String dt)
	{		
		if ("INTERVAL_YEAR".equalsIgnoreCase(dt) 
				|| "INTERVAL_YEAR_TO_MONTH".equalsIgnoreCase(dt) 
				|| "INTERVAL_MONTH".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY_TO_HOUR".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY_TO_MINUTE".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY_TO_SECOND".equalsIgnoreCase(dt) 
				|| "INTERVAL_HOUR".equalsIgnoreCase(dt) 
				|| "INTERVAL_HOUR_TO_MINUTE".equalsIgnoreCase(dt) 
				|| "INTERVAL_HOUR_TO_SECOND".equalsIgnoreCase(dt)
				|| "INTERVAL_MINUTE".equalsIgnoreCase(dt)
				|| "INTERVAL_MINUTE_TO_SECOND".equalsIgnoreCase(dt)
				|| "INTERVAL_SECOND".equalsIgnoreCase(dt)
				) {
			// Interval names only swap underscores for spaces, e.g. INTERVAL_DAY_TO_SECOND becomes
			// "INTERVAL DAY TO SECOND", keeping the case they came in with.
			return dt.replaceAll("_", " ");
		}
		else if ("TIMESTAMP_TZ".equalsIgnoreCase(dt))
		{
			return "TIMESTAMP WITH TIME ZONE";			
		}
		else if ("TIME_TZ".equalsIgnoreCase(dt))
		{
			return "TIME WITH TIME ZONE";			
		}
		else
			return dt;
	}
	
	/*
	 * Return connection info from a JSON array in the form of:
	 * "key1":<value1>,"key2":<value2>...
	 *
	 * The JSON will be like this:
	 * "connectionString":";LOCAL;JD-D2;URL=jdbc:db2://db.example:50000/BLUDB;DRIVER_NAME=com.ibm.db2.jcc.DB2Driver",
	 * "databaseType":"D2",
	 * "password":"XXXX",
	 * "user":"sample_user"
	 */

	public static JSONObject processConnectionInfo(JSONArray connectionInfo)
	{
		if (!notEmptyArray(connectionInfo)) {
			return null;
		}
		JSONObject rt = new JSONObject();

		for (Object o : connectionInfo) {
			JSONObject cInfo = (JSONObject) o;
			// Keys from every array element go into one object, so a later element overwrites an
			// earlier key of the same name.
			for (Object k : cInfo.keySet()) {
				String kName = (String) k;
				Object v = cInfo.get(k);
				processConnectionInfoEntry(rt, kName, v);
			}
		}
		return rt;
	}
	
	private static void processConnectionInfoEntry(JSONObject dataSource, String key, Object value)
	{
		// Any providerType value is mapped to the one databaseType "D2"; keys not handled here are
		// dropped.
		if ("providerType".equals(key)) {
			dataSource.put("databaseType", "D2");
		} else if ("jdbcConnectionString".equals(key)) {
			StringBuilder connectionString = new StringBuilder(";LOCAL;JD-D2;URL=");
			// Backslashes are removed from the JDBC URL before it is wrapped in the connection
			// string format.
			connectionString.append(((String) value).replace("\\", ""));
			connectionString.append(";DRIVER_NAME=com.ibm.db2.jcc.DB2Driver");
			dataSource.put("connectionString", connectionString.toString());
		} else if ("user".equals(key)) {
			dataSource.put("user", value);
		} else if ("password".equals(key)) {
			dataSource.put("password", value);
		}
	}
	
	/*
	 * Get the JMD datatype name for a common_sql data type
	 */
	public static String convertToJMDDataType(IDataType columnDt)
	{
		String typeName = columnDt.getTypeName();

		if ("string".equals(typeName)) {
			return "NVARCHAR(MAX)";
		} else if ("time with time zone".equals(typeName)) {
			return "TIME_TZ";
		} else if ("timestamp with time zone".equals(typeName)) {
			return "TIMESTAMP_TZ";
		} else {
			String jmdDT = columnDt.toString();
			// Interval type strings get underscores in place of spaces, reversing
			// getSQLDataTypeFromJMDDataType; all results are upper case in the English locale.
			if (columnDt instanceof IntervalType) {
				jmdDT = jmdDT.replaceAll(" ", "_");
			}
			return jmdDT.toUpperCase(Locale.ENGLISH);
		}
	}
	
	 /**
     * Compare two string, null is equal
     */
    public static boolean stringEquals(String s1, String s2)
    {
        if (s1 != null && s2 != null) {
            return s1.equals(s2);
        } else if (s1 == null && s2 == null) {
            return true;
        } else {
            return false;
        }
    }
    
    /*
	 * Initialize a operational QS using JSON definition
	 */
	protected static void initializeOperationQuerySubject(IMoserModule module, MoserQuerySubject qs, JSONObject jQS, String userPassport,
			List<MoserModuleUtil.ExpressionResolveContext> c, Map<String,String> cookiesToMoser, boolean bTop, MoserEnv env, FormatConverter fc)
	{
		qs.setClassifier(QsClassifierType.OPERATION_QUERY_SUBJECT);
		qs.setDefinitionType("modelQuery");
		qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.QUERYOPERATION);
		
		JSONObject operation = (JSONObject) jQS.get("queryOperation");
		qs.setProperty("setOperation", operation.get("setOperation"));
		qs.setProperty("duplicates", operation.get("duplicates"));
		
		qs.setUniqueID(((MoserModule)module).getUniqueName() + "." + qs.getName());
		qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(((MoserModule)module).getUniqueName(), qs.getName()));
		// initialize QSDef. 
		
		initializeQuerySubjectDef(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);	
	}
	
	public static String getNormalizedIdentifier(String identifier) {
		String[] nameParts = UniqueNameParser.parseNoThrow(identifier);
		// An identifier that already parses as a unique name is returned unchanged; otherwise each
		// dotted part is bracketed, e.g. a.b becomes [a].[b].
		if (nameParts != null) {
			return identifier;
		} else {
			nameParts = identifier.split("\\.");
			if (nameParts != null && nameParts.length >= 1) {
				StringBuffer newExpr = new StringBuffer();
				int i = 0;
				for (String part : nameParts) {
					if (i > 0)
						newExpr.append(".");
					newExpr.append("[").append(part).append("]");
					++i;
				}
				return newExpr.toString();
			}
			
			return identifier;
		}
	}
	
	public static String getNormalizedUniqueId(String uniqueId) {
		String[] nameParts = uniqueId.split("\\.");
		// A leading session temporary ID part is removed, and the remaining parts are rebuilt into
		// a name.
		if (nameParts.length >= 2 && isSessionTempID(nameParts[0])) {
			return buildNameFromParts(Arrays.copyOfRange(nameParts, 1, nameParts.length));
		} else {
			return uniqueId;
		}
	}
}
