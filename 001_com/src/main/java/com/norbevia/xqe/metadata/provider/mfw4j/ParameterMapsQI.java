/*
 * Serves parameter maps whose values come from running a query over the model's key and value
 * expressions, rather than from stored entries. Lookups check the in-memory coordinator qiPAC
 * first and fall back to loadFromModel, which finds the named map in the model, runs a two-column
 * query through loadFromDatabase and adds the rows to qiPAC as a ParameterMapsApp. A load made
 * without a key filter records the map name in mapsAllEntriesLoaded, and after that lookups for
 * the map are answered from qiPAC alone. Map names and the id are read from the model once and
 * cached.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.executor.QueryExecutor;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.util.ConcurrentParameterAccessCoordinator;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ParameterMapsQI extends MFWMetadata implements IParameterMaps {
	private static final String NAME = "name";
	
	// PAC = Parameter Access Coordinator - this is this XQE "in memory" representation of the maps
	private final ParameterAccessCoordinator qiPAC;
	/**
	 * Starts at the model priority, which is also the priority given to every ParameterMapsApp
	 * this class builds.
	 */
	private int priority = IParameterMaps.EPRIORITY.MODEL.getKey();
	/**
	 * A plain HashSet, so every access goes through qiMapAllEntriesLoaded or
	 * recordQIMapAllEntriesLoaded under readLock or writeLock; a load filtered to one key never
	 * adds a name here.
	 */
	private final Set<String> mapsAllEntriesLoaded; // used to know if all the map entries were pulled for any given name
	private String id = null;
	/**
	 * Filled by the first getMapNames call and never refreshed afterwards.
	 */
	private String [] mapNames = null; // used to cache the names of the query item maps defined in the model
	
    /**
     * Both locks come from one ReentrantReadWriteLock and guard mapsAllEntriesLoaded only; qiPAC
     * is a concurrent coordinator and is not covered by them.
     */
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

	ParameterMapsQI(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] origHandle) {
		super(mfwConnection, origHandle);
		qiPAC = new ConcurrentParameterAccessCoordinator();
		mapsAllEntriesLoaded = new HashSet<>();
		
        final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
        readLock = reentrantReadWriteLock.readLock();
        writeLock = reentrantReadWriteLock.writeLock();
	}

	/**
	 * Three cases: the map is unknown to qiPAC, the map is fully loaded, or the map is only partly
	 * loaded.
	 */
	public String get(String nameOfMap, String key) throws XQERuntimeException {
		String value = null;
		// Nothing of this name is in qiPAC yet, so the model is queried; for a map marked
		// loadAsNeeded only this key's rows are fetched.
		if(qiPAC.getAllMapsWithMapName(nameOfMap).isEmpty() == true) {
			// no mapsWithMapName exist check, do we even know about the map?
			HashMap<String, ArrayList<String>> loaded = loadFromModel(nameOfMap, key);
			ArrayList<String> temp = loaded == null ? null : loaded.get( key);
			if (temp != null) {
				// A key can appear on several rows, and the last value wins: rows (A,1) then (A,2)
				// give the list [1,2], and the result is "2".
				value = temp.get(temp.size()-1);
			}
		} else if(qiMapAllEntriesLoaded(nameOfMap)) {
			value = qiPAC.get(nameOfMap, key);
		} else {
			// we have a map, and not all the entries loaded, check PAC for our entry
			value = qiPAC.get(nameOfMap, key);
			// In a partly loaded map a key missing from qiPAC triggers another load, so each new
			// key of a load-as-needed map costs one filtered query.
			if(value == null) {
				HashMap<String, ArrayList<String>> loaded = loadFromModel(nameOfMap, key);
				ArrayList<String> temp = loaded == null ? null : loaded.get( key);
				if (temp != null) {
					value = temp.get(temp.size()-1);
				}
			}
		}
		return value;
	}

	/***
	 * Load from the model and database
	 * @param nameOfMap name of the query item map
	 * @param key - if null then load all
	 * @return the loaded values per key, or null if the model has no such query item map or its values could not be loaded
	 */
	private HashMap<String, ArrayList<String>> loadFromModel(String nameOfMap, String key){
		// Finds every queryItemMap under a parameterMap; the parent of each handle is the
		// parameterMap that holds the name, default and loadAsNeeded flag.
		MFWMultiRequestHandle[] entriesFound = this.queryHandles( MFWModelRes.getInstance().RID_parameterMap, new short[]{MFWModelRes.getInstance().RID_queryItemMap});
		if(entriesFound != null){
			for(MFWMultiRequestHandle anEntry: entriesFound){
				MFWMultiRequestHandle paramMap = anEntry.getParent();
				String name = getConnection().queryValue(paramMap, MFWModelRes.getInstance().RID_name);
				// The first map with a matching name is loaded and returned; later ones are not
				// examined.
				if(name.equals(nameOfMap)){
					String keyRef = getConnection().queryValue(anEntry, MFWModelRes.getInstance().RID_keyRef);
					String valRef = getConnection().queryValue(anEntry, MFWModelRes.getInstance().RID_valueRef);
					String defaultVal = getConnection().queryValue(paramMap, MFWModelRes.getInstance().RID_defaultValue);
					String detailFilter = null;
					// The key filter is used only when a key is given and the model marks the map
					// loadAsNeeded as "true"; otherwise the entire map is fetched even for a
					// single-key lookup, and the map is then recorded as fully loaded.
					if(key!=null && getConnection().queryValue(paramMap, MFWModelRes.getInstance().getResourceID("loadAsNeeded")).equals("true"))
						detailFilter = key;

					// A null result means planning context was missing or the result had an
					// unexpected shape; in that case nothing is added to qiPAC or recorded.
					HashMap<String, ArrayList<String>> resultMap = loadFromDatabase(connection.getModelName(), keyRef, valRef, detailFilter);
					if (resultMap == null)
						return null;

					// Each successful load builds a fresh ParameterMapsApp holding only this
					// load's rows together with the model's default value.
					ParameterMapsApp aMap = new ParameterMapsApp(name, IParameterMaps.EPRIORITY.MODEL.getKey());
					aMap.setDefault(name, defaultVal);
					Iterator<Map.Entry<String, ArrayList<String>>>it =  resultMap.entrySet().iterator();
					while(it.hasNext()) 
						 {
					    Map.Entry<String, ArrayList<String>> entry = it.next();
					    // The whole list is stored per key, so getArray can return every value
					    // while get returns the last one.
					    aMap.setArray(name, entry.getKey(), entry.getValue());
					 }
					
					qiPAC.addParameterMap(aMap);
					// Only an unfiltered load proves that every key is now in qiPAC.
					if(detailFilter == null)
						recordQIMapAllEntriesLoaded(nameOfMap);
					return resultMap;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a query tree selecting keyRef and valRef from modelName, transforms it, and reads the
	 * rows into a map from each key string to its values in row order.
	 */
	private static HashMap<String, ArrayList<String>> loadFromDatabase(String modelName, String keyRef, String valRef, String detailFilter){
		
		// doing API query
		
		ExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        // The execution environment comes from the current thread's context, so this load can only
        // run inside a request.
        if (null == execEnv) {
            throw new XQERuntimeException( XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
		RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);		
		XQENodeFactory nf = planEnv.getNodeFactory();
		// A missing node factory yields null instead of an exception, which callers treat as a map
		// that could not be loaded.
		if( nf == null ) {
			// lost context - cannot do planning
			return null;
		}
		String q1 = "q1";
		String ki = "ki";
		String aggregate = "aggregate";
		String vi = "vi";
		String none = "none";
		String refDataItem = "refDataItem";
		// The tree is built top-down: query set, query q1, source on modelName, selection,
		// optional detail filter, then a result definition that names q1.
		IXQEQueryNode v5QuerySet = nf.createNode(101002);
		v5QuerySet.addToIndex();
		
		IXQEQueryNode v5Query = nf.createNode(101006);
		v5Query.setPropertyValue(NAME, q1);
		v5QuerySet.addChild(v5Query);
		
		V5Source v5Source = (V5Source) nf.createNode(101007);
		v5Source.setModel(modelName);
		v5Query.addChild(v5Source);

		IXQEQueryNode v5Selection = nf.createNode(101009);
		v5Query.addChild(v5Selection);
		// With a filter, only rows whose key expression equals the requested key are returned.
		if(detailFilter!=null){
			IXQEQueryNode v5DetailFilters = nf.createNode(101008);
			v5Query.addChild(v5DetailFilters);
			
			IXQEQueryNode v5FilterExpression = nf.createNode(101013);
			v5DetailFilters.addChild(v5FilterExpression);
			// quotes in the key are doubled so it stays a single string literal
			v5FilterExpression.setPropertyValue("expression", keyRef+" = '"+detailFilter.replace("'", "''")+"'");
		}
		
		// Both data items use aggregate none, so repeated keys come back as separate rows instead
		// of being combined.
		IXQEQueryNode v5DataItem = nf.createNode(101003);
		v5DataItem.setPropertyValue(NAME, ki);
		v5DataItem.setPropertyValue(aggregate, none);
		v5Selection.addChild(v5DataItem);
		
		IXQEQueryNode v5Expression = nf.createNode(101004);
		v5Expression.setPropertyValue("expression", keyRef);
		v5DataItem.addChild(v5Expression);
		
		v5DataItem = nf.createNode(101003);
		v5DataItem.setPropertyValue(NAME, vi);
		v5DataItem.setPropertyValue(aggregate, none);
		v5Selection.addChild(v5DataItem);
		
		v5Expression = nf.createNode(101004);
		v5Expression.setPropertyValue("expression", valRef);
		v5DataItem.addChild(v5Expression);

		// The result definition finds the query through refQuery, so it must match the name given
		// to v5Query.
		IXQEQueryNode v5QueryResultDefiniton = nf.createNode(101055);
		v5QueryResultDefiniton.setPropertyValue("refQuery", q1);
		v5QueryResultDefiniton.setPropertyValue(NAME, "qrd1");
		v5QuerySet.addChild(v5QueryResultDefiniton);

		IXQEQueryNode v5Edge = nf.createNode(101049);
		v5Edge.setPropertyValue(NAME, "e");
		v5QueryResultDefiniton.addChild(v5Edge);
	
		IXQEQueryNode v5EdgeGroup = nf.createNode(101050);
		v5Edge.addChild(v5EdgeGroup);

		IXQEQueryNode v5ValueSet = nf.createNode(101057);
		v5ValueSet.setPropertyValue(NAME, "vs");
		v5EdgeGroup.addChild(v5ValueSet);

		IXQEQueryNode v5GroupBody = nf.createNode(101051);
		v5GroupBody.setPropertyValue(NAME, "gb");
		v5ValueSet.addChild(v5GroupBody);

		// The group body references ki before vi, which is why column 0 is read as the key and
		// column 1 as the value below.
		IXQEQueryNode v5DataItemRef = nf.createNode(101015);
		v5DataItemRef.setPropertyValue(refDataItem, ki);
		v5GroupBody.addChild(v5DataItemRef);

		v5DataItemRef = nf.createNode(101015);
		v5DataItemRef.setPropertyValue(refDataItem, vi);
		v5GroupBody.addChild(v5DataItemRef);
		
		// The transformations run on the query set in place; the result dataset is then taken from
		// the query set's children.
		final TransformationEngine eng = TransformationEngine.getInstance();
		eng.applyTransformations(v5QuerySet, planEnv);
		
		Parameters parameters = reqEnv.getRequestParameters();
		
		// Unresolved request parameters stop the load with an exception carrying the query set,
		// instead of returning partial data.
		if (parameters.hasUnresolvedParameters()) {
        	throw new UnresolvedParameterException(reqEnv, v5QuerySet, parameters);
        }

        IXQEQueryNode[] results = v5QuerySet.getChildrenOfType(401005);

        // Every shape check below returns null when it fails: one dataset, one edge, one rowset
        // and exactly two columns are required.
        if (results == null || results.length != 1) {
        	return null;
        }
        
        RSAPIDataset dataset = (RSAPIDataset) results[0];
        if( dataset.getNumEdges() != 1 ) {
        	return null;
        }
        
        RSAPIEdge edge = dataset.getEdge( 0 );
        if( edge.getNumRowsets() != 1 ) {
        	return null;
        }
        
        RSAPIRowset rowset = edge.getRowset( 0);
        if( rowset.getNumColumns() != 2) {
        	return null;
        }
        // this is the core processing
        int [] startRowNumbers = new int[1];
    	int [] numRows = new int[1];
    	startRowNumbers[0] = 1;
    	numRows[0] = 0;		// all the rows
    	RSAPIPartialDataset partialDataset=null;
    	boolean includeContext = false;
    	boolean includeContextValues = false;

    	HashMap<String, ArrayList<String>> theResult = new HashMap<String,ArrayList<String>>();
    	// The partial dataset is taken before the try blocks so the outer finally can release it
    	// along with the result set.
    	partialDataset = QueryExecutor.getInstance().getPartialDataset(dataset, startRowNumbers, numRows, includeContext, includeContextValues, execEnv);
    	try {
    		planEnv.setPlanningActive(reqEnv);
    		RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
    		try {
    			int numRowsRead = 0;
    			// Values collect per key in row order: rows (US,Dollar), (CA,Dollar), (US,USD)
    			// give {US=[Dollar, USD], CA=[Dollar]}.
    			while (it.hasNext() ) {
    				RSAPIRow row = it.next();
    				IValue kval = row.getColumn(0);
    				IValue vval = row.getColumn(1);
    				String kv = kval.toString();
    				String vv = vval.toString();
    				if(theResult.containsKey(kv)){
    					theResult.get(kv).add(vv);
    				}else{
    					ArrayList<String> values  = new ArrayList<String>();
    					values.add(vv);
    					theResult.put(kv, values);
    				}
    				numRowsRead++;
    			}
    		} finally {
    			// The iterator is closed in the inner finally, before the partial dataset and
    			// result set are released in the outer one.
    			it.close();
    		}
    	} finally {
			partialDataset.release();
    		dataset.releaseResultset(execEnv);
    	}
    	return theResult;
	}
	
	/**
	 * this method should never be called. it is not possible to get a single value from a parameter map without also specifying the parameter map name.
	 */
	public String get(String key) throws XQERuntimeException {
		// Unlike ParameterMapsModel, there is no fallback to the "_env" map here.
		return null;
	}

	public Map<String, String> getAllEntries(String nameOfMap) {
		Map<String, String> entries = null;
		// A map not yet fully loaded is fetched unfiltered, and each key keeps only its last
		// value; null means the model has no such map or the load failed.
		if(!qiMapAllEntriesLoaded(nameOfMap)) {
			Map<String, ArrayList<String>> temp = loadFromModel(nameOfMap, null);
			if (temp == null)
				return null;
			entries = new HashMap<String, String>();
			Iterator<Map.Entry<String, ArrayList<String>>>it =  temp.entrySet().iterator();
			while(it.hasNext()) {
			    Map.Entry<String, ArrayList<String>> entry = it.next();
			    ArrayList<String> val = entry.getValue();
			    entries.put(entry.getKey(), val.get(val.size()-1));
			}
			recordQIMapAllEntriesLoaded(nameOfMap);
		} else
			entries = qiPAC.getAllEntries(nameOfMap);
		return entries;
	}

	/**
	 * Follows the same three cases as get, but returns the whole value list instead of its last
	 * element.
	 */
	public ArrayList<String> getArray(String nameOfMap, String key) throws XQERuntimeException {
		ArrayList<String> value = null;
		if(qiPAC.getAllMapsWithMapName(nameOfMap).isEmpty() == true) {
			// no mapsWithMapName exist check, do we even know about the map?
			HashMap<String, ArrayList<String>> loaded = loadFromModel(nameOfMap, key);
			value = loaded == null ? null : loaded.get( key);
		} else if(qiMapAllEntriesLoaded(nameOfMap)) {
			value = qiPAC.getArray(nameOfMap, key);
		} else {
			// we have a map, and not all the entries loaded, check PAC for our entry
			value = qiPAC.getArray(nameOfMap, key);
			if(value == null) {
				HashMap<String, ArrayList<String>> loaded = loadFromModel(nameOfMap, key);
				value = loaded == null ? null : loaded.get( key);
			}
		}
		return value;
	}

	public ArrayList<String> getArray(String key) throws XQERuntimeException {
		return this.getArray("_env", key);
	}

	public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap) {
		Map<String, ArrayList<String>> entries = null;
		if(!qiMapAllEntriesLoaded(nameOfMap)) {
			// Returns the loader's own result map, or null when the map could not be loaded.
			entries = loadFromModel(nameOfMap, null);
		} else {
			entries = qiPAC.getArrayAllEntries(nameOfMap);
		}
		return entries;
	}

	public String getDefault(String mapname) {
		String defaultValue = null;
		// Before any load the default is read from the model by name; after one, qiPAC answers,
		// and it also holds values given to setDefault.
		if(qiPAC.getAllMapsWithMapName(mapname).isEmpty() == true) {
			// no mapsWithMapName exist check, do we even know about the map?
			String query = String.format("/parameterMap[name='%s']", mapname);
			MFWMultiRequestHandle entryFound = getConnection().queryHandle(getHandle(), query);
			if (entryFound == null) {
				// the ds.amp file does not have the map
				defaultValue = null;
			} else {
				defaultValue = getConnection().queryValue(entryFound,
						MFWModelRes.getInstance().RID_defaultValue, new short[0]);
			}
		} else {
			defaultValue = qiPAC.getDefault(mapname);
		}
		return defaultValue;
	}

	public String[] getMapNames() {
		if(mapNames == null) {
			loadMapNamesFromModel();
		}
		return mapNames;
	}

	/**
	 * gets all parameter map names that are query item parameter maps
	 */
	private void loadMapNamesFromModel() {
		ArrayList<String> mapNamesArray = new ArrayList<String>();
		MFWMultiRequestHandle[] mapHandle = queryHandles( MFWModelRes.getInstance().RID_parameterMap, new short [] { MFWModelRes.getInstance().RID_name});
		if (mapHandle != null) {
			for (MFWMultiRequestHandle aMap : mapHandle) {
				// Only maps with a queryItemMap child are counted, whereas ParameterMapsModel
				// counts maps that have parameterMapEntry children.
				if(getConnection().queryHandle(aMap.getParent(),  MFWModelRes.getInstance().RID_queryItemMap, new short[0]) != null) {
					mapNamesArray.add(getConnection().queryValue(aMap));
				}
			}
		}
		mapNames = mapNamesArray.toArray(new String[mapNamesArray.size()]);
	}
	
	public int getPriority() {
		return priority;
	}

	/**
	 * Stored only in qiPAC, so getDefault reports it only once qiPAC holds a map with this name.
	 */
	public void setDefault(String mapname, String defaultValue) {
		qiPAC.setDefault(mapname,defaultValue);
	}

	public void setPriority(int priority) {
		this.priority = IParameterMaps.EPRIORITY.MODEL.getKey();
	}

	/**
	 * The read lock allows concurrent checks and waits only while recordQIMapAllEntriesLoaded
	 * holds the write lock.
	 */
	private boolean qiMapAllEntriesLoaded(String map) {
		readLock.lock();
		try {
			return mapsAllEntriesLoaded.contains(map);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * this should be set once the loadFromModel(map,null) method is called
	 * this flags (regarding get(key)) that the entire map has been pulled from the model
	 * @param map name
	 */
	private void recordQIMapAllEntriesLoaded(String map) {
		writeLock.lock();
		try {
			mapsAllEntriesLoaded.add(map);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public String getID() {
		// Read from the model on first use and cached for all later calls.
		if(this.id == null){
			this.id = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		return this.id;
	}
}
