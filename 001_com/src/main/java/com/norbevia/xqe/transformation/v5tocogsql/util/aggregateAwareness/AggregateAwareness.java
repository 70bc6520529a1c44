package com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

// maintain the information of the aggregate awareness
public final class AggregateAwareness implements IAggregateAwareness
{

	// logger
	private static final XQELogger INFO_LOGGER = XQELog.getLogger(
			ServiceEnumeration.XQE,
			"XQE",
			AggregateAwareness.class.getSimpleName(), 
			LogLevel.INFO );

	// pre-defined keywords used for metadata description fields
	// The description field for the aggregate query subject will contain BASEAGG=... naming its base fact query subject
	private static final String BASE_QS_KW = "BASEAGG="; //$NON-NLS-1$

	// The description field for the base fact query subject may list its aggregate query subjects with AGGS=...
	private static final String AGGR_QS_KW = "AGGS="; // $NON-NLS-1$

	// use a bracket for the search point for key word. 
	private static final String BRACKET = "[";

	private static final String LINE_FEED = "\n";
	
	private static final String NOT_MATCH = " does not match the base fact query subject ";

	private static final String NOT_EXIST = " does not exist in ";

	private static final String UNSUPPORTED = "unsupported";
	
	private static final String SORT_NUM_GROUPING = " uses the number of grouping items to find aggregate query subject.";

	private static final String SORT_AGGREGATE_LIST = " finds aggregate query subject based on the list: .";


	/** information for the base fact querysubject */
	private final TreeMap<String, BaseFactTableDefinition> baseFactQSNameToDefinition = new TreeMap<String, BaseFactTableDefinition>();

	// A member used to make sure the awareness is not re-initialized.
	private final AtomicBoolean bInitialized = new AtomicBoolean(false);

	/** private structure used to store base fact table information */
	private class BaseFactTableDefinition
	{
		// list of all summary table information for this base fact table
		// The string is the unique name of the planned table.
		private final TreeMap<String, SummaryTableInformation> summaryTables = new TreeMap<String, SummaryTableInformation>();

		// sort the aggregate tables based on the number of grouping.
		// key--> number of grouping items
		// value--> summary table unique names
		// using a sorted map to search the tail map.
		private final TreeMap<Integer, TreeSet<String>> numGrpToSummary = new TreeMap<Integer, TreeSet<String>>();

		// store the ordered list of aggregate query subjects given in the AGGS= definition.
		private final ArrayList<String> listOfAggregateTables = new ArrayList<String>(); 

		// total number of all query items for this base fact table
		private int nQueryItems = 0;

		// hold a unique integer id, for each key item in the base fact table
		// key--> unique integer id of key item for base fact table
		// value-->query item unique name
		private final TreeMap<Integer, String> keyItems = new TreeMap<Integer, String>();

		// hold a unique integer id, for each measure in base fact table (for all summary tables)
		// key-->measure unique id from base fact table
		// value--> base fact query subject measure unique name
		private final TreeMap<Integer, String> factItems = new TreeMap<Integer, String>();
		
		// map query item's unique name to unique id.
		// key--> unique name
		// value--> unique id
		private final TreeMap<String, Integer> quickSearchMap = new TreeMap<String, Integer>();

		/**
		 * Names in AGGS= that are not registered summary tables of this base are ignored, and a
		 * name listed twice is tried twice.
		 */
		private void addSummaryAggregateTable(String summaryTable) {
			Set<String> existSummaryTables = summaryTables.keySet();
			
			if (existSummaryTables.contains(summaryTable)) {
				listOfAggregateTables.add(summaryTable);
			}
		}
		
		/**
		 * Ids are dense and handed out in first-seen order, shared by keys and facts of all
		 * summary tables of one base; a name seen again keeps its first id.
		 */
		private Integer addQueryItem(String uName)
		{
			Integer id = quickSearchMap.get(uName);

			if (id == null)
			{
				id = XQEIntegerPool.getInteger(nQueryItems);
				nQueryItems++;
				quickSearchMap.put(uName, id);
			}

			return id;
		}

		private void addKeys(String summaryTabUniqueName,
				TreeMap<String, String> keysMapping)
		{
			SummaryTableInformation sDef = summaryTables.get(summaryTabUniqueName);

			if (sDef == null)
			{
				sDef = new SummaryTableInformation();
				summaryTables.put(summaryTabUniqueName, sDef);
			}

			// add the list of grouping items
			Integer nKey = XQEIntegerPool.getInteger(keysMapping.size());

			TreeSet<String> sumTables = numGrpToSummary.get(nKey);
			if (sumTables == null)
			{
				sumTables = new TreeSet<String>();
				numGrpToSummary.put(nKey, sumTables);
			}

			sumTables.add(summaryTabUniqueName);

			// add the key items
			for (Map.Entry<String, String> e : keysMapping.entrySet())
			{
				Integer id = addQueryItem(e.getKey());

				sDef.addKey(id, e.getValue());
				
				keyItems.put(id, e.getKey());
			}
		}

		private void addFacts(String summaryTabUniqueName,
				TreeMap<String, TreeMap<String, String>> factsMapping, TreeSet<String> validFacts)
		{
			SummaryTableInformation sDef = summaryTables.get(summaryTabUniqueName);

			if (sDef == null)
			{
				sDef = new SummaryTableInformation();
				summaryTables.put(summaryTabUniqueName, sDef);
			}
						
			for (Map.Entry<String, TreeMap<String, String>> e : factsMapping.entrySet())
			{
				// Facts that failed binding or belong to another query subject get no id, so
				// lookups of them fail.
				if (!validFacts.contains(e.getKey())) {
					continue;
				}
				Integer id = addQueryItem(e.getKey());

				sDef.addFacts(id, e.getValue());
				factItems.put(id, e.getKey());
			}
		}
	}

	/** private structure to store information for each summary table */
	private class SummaryTableInformation
	{
		// hold a unique integer id for each key item in this summary table.
		// key -> integer id of key item for this summary table
		// value -> the unique name of the key column in this summary table.
		private final TreeMap<Integer, String> keyItems = new TreeMap<Integer, String>();

		// hold a unique integer id, for each measure in this summary table.
		// key--> measure unique id from base fact table
		// value--> TreeMap <String, String> //multiple summary col names map to the same base fact item
		//            key-->summary col unique name
		//            value--> "local" aggregation function
		private final TreeMap<Integer, TreeMap<String, String>> factItems = new TreeMap<Integer, TreeMap<String, String>>();

		// planned SQL range var for the aggregate per cache key (resolved macros)
		private final ConcurrentMap<TreeMap<String, String>, SQLRangeVar> plannedSQLRangeVar = new ConcurrentHashMap<TreeMap<String, String>, SQLRangeVar>();

		private void addKey(Integer id, String uName)
		{
			keyItems.put(id, uName);
		}

		private void addFacts(Integer id, TreeMap<String, String> uName)
		{
			TreeMap<String, String> f = factItems.get(id);

			if (f == null)
			{
				f = new TreeMap<String, String>();
				factItems.put(id, f);
			}

			for (Map.Entry<String, String> e : uName.entrySet())
			{
				f.put(e.getKey(), e.getValue());
			}
		}

		private String matchAggregate(Integer colIdx, TreeSet<Integer> grps, String aggrType)
		{
			// check all the grouping items is supported on this aggregate dataset
			if (!keyItems.keySet().containsAll(grps)) {
				return null;
			}

			TreeMap<String, String> summaryCols =	factItems.get(colIdx);
			
			if (summaryCols == null) {
				return null;
			}
			
			// The first summary column whose local aggregation matches, ignoring case, is
			// returned; columns are visited in ascending unique-name order.
			for (Map.Entry<String, String> e : summaryCols.entrySet()) {
				if (e.getValue().equalsIgnoreCase(aggrType))
				{
					return e.getKey();
				}
			}

			return null;
		}
	}

	@Override
	public SQLRangeVar cloneAggregateQsSQLRangeVar(PlanningEnvironment environment, String baseQSUName,
			String aggregateQSUName)
	{
		BaseFactTableDefinition baseFactdefinition = baseFactQSNameToDefinition.get(baseQSUName);

		if (baseFactdefinition != null)
		{
			SummaryTableInformation summaryFactDefinition = baseFactdefinition.summaryTables.get(aggregateQSUName);
			if (summaryFactDefinition != null)
			{
				// The resolved macros are the cache key, so each macro combination has its own
				// planned range var.
				TreeMap<String, String> cacheKey = environment.getRequestEnvironment().getResolvedMacros();

				IXQENodeFactory nodeFactory = environment.getNodeFactory();
				
				SQLRangeVar v = summaryFactDefinition.plannedSQLRangeVar.get(cacheKey);
				if (v != null)
				{
					// The cached node is deep-copied while locked on it, so callers each get their
					// own copy and the shared cached node is not handed out.
					synchronized (v)
					{
						return (SQLRangeVar) nodeFactory.deepCopyNode(v);
					}
				}
			}
		}
		return null;
	}

	@Override
	public void addPlannedSQLRangeVarAggregateQs(Pair baseAggregateQSUNames, TreeMap<String, String> cacheKey,
			SQLRangeVar plannedSQLRangeVar)
	{
		BaseFactTableDefinition baseFactDefinition = baseFactQSNameToDefinition.get((String) baseAggregateQSUNames.getFirst());
		if (baseFactDefinition != null)
		{
			SummaryTableInformation summaryFactDefinition = baseFactDefinition.summaryTables.get((String) baseAggregateQSUNames
					.getSecond());
			if (summaryFactDefinition != null)
			{
				// putIfAbsent keeps the first range var planned for a cache key; later ones for
				// the same key are dropped.
				summaryFactDefinition.plannedSQLRangeVar.putIfAbsent(cacheKey, plannedSQLRangeVar);
			}
		}	
	}

	@Override
	public TreeSet<String> getUnresolvedAggregateQuerySubjects(TreeMap<String, String> cacheKey, String baseQSUName)
	{
		TreeSet<String> rt = new TreeSet<String>();

		BaseFactTableDefinition baseFactDefinition = baseFactQSNameToDefinition.get(baseQSUName);
		if (baseFactDefinition != null)
		{
			for (Map.Entry<String, SummaryTableInformation> e : baseFactDefinition.summaryTables.entrySet())
			{
				// Any summary table with no range var for this cache key is returned, so an empty
				// set means all are planned.
				if (!e.getValue().plannedSQLRangeVar.containsKey(cacheKey))
				{
					rt.add(e.getKey());
				}
			}
		}
		return rt;
	}

	@Override
	public boolean isBaseFactQuerySubject(String uName)
	{
		return baseFactQSNameToDefinition.containsKey(uName);
	}

	@Override
	public boolean hasBaseFactTableDefinition() {
		return !baseFactQSNameToDefinition.isEmpty(); 
	}

	@Override
	public boolean isGroupingItem(String baseQSUName, String uName) {
		BaseFactTableDefinition baseFactDefiniton = baseFactQSNameToDefinition.get(baseQSUName);
		
		if (baseFactDefiniton == null) {
			return false;
		}
		
		Integer idx = baseFactDefiniton.quickSearchMap.get(uName);
		
		if (idx == null) {
			return false;
		}
		
		return baseFactDefiniton.keyItems.containsKey(idx);
	}

	@Override
	public String getGroupingItemUNameAggregateQs(String baseQSUName, String baseQSGroupingItemUName, String aggregateQSUName) {
		BaseFactTableDefinition baseFactDefinition = baseFactQSNameToDefinition.get(baseQSUName);

		if (baseFactDefinition == null) {
			return null;
		}

		Integer idx = baseFactDefinition.quickSearchMap.get(baseQSGroupingItemUName);
		if (idx == null) {
			return null;
		}
		
		SummaryTableInformation aggregateFactDefinition = baseFactDefinition.summaryTables.get(aggregateQSUName);
		if (aggregateFactDefinition == null) {
			return null;
		}
		
		return aggregateFactDefinition.keyItems.get(idx);
	}

	@Override
	public Pair getAggregateQsAndFactItemUNames(String baseQSUName, String baseQsFactItemUName, String aggrType, TreeSet<String> baseQsGroupingItems) {
		
		BaseFactTableDefinition baseDef = baseFactQSNameToDefinition.get(baseQSUName);
		if (baseDef == null) {
			return null;
		}

		Integer colIdx = baseDef.quickSearchMap.get(baseQsFactItemUName);
		if (colIdx == null) {
			return null;
		}
		
		// Any grouping item unknown to the base definition ends the lookup with null, since no
		// summary table can then cover the grouping.
		TreeSet<Integer> grps = new TreeSet<Integer>();
		for (String s : baseQsGroupingItems) {
			Integer idx = baseDef.quickSearchMap.get(s);
			if (idx == null) {
				return null;
			}
			grps.add(idx);
		}
		

		// The AGGS= list is tried first, in its listed order, and the first summary table that
		// covers every grouping item and has a column with the requested aggregation wins.
		for (String sTab : baseDef.listOfAggregateTables) {
			SummaryTableInformation summaryDef = baseDef.summaryTables.get(sTab);
			String summaryCol = summaryDef.matchAggregate(colIdx, grps, aggrType);
			
			if (summaryCol != null) {
				return new Pair(sTab, summaryCol);
			}
		}
		
		// Fallback: only summary tables with at least as many grouping items as requested can
		// cover them all, so the search starts at that count and moves upward. For example, 2
		// grouping items skips tables with 0 or 1 key and tries tables keyed on 2 first, then 3,
		// and so on.
		Integer sz = XQEIntegerPool.getInteger(baseQsGroupingItems.size());

		SortedMap<Integer, TreeSet<String>> tailMap = baseDef.numGrpToSummary.tailMap(sz);
		for (Map.Entry<Integer, TreeSet<String>> e : tailMap.entrySet()){
			for (String st : e.getValue())
			{
				SummaryTableInformation summaryDef = baseDef.summaryTables.get(st);

				String summaryCol = summaryDef.matchAggregate(colIdx, grps, aggrType);

				if (summaryCol != null)
				{
					return new Pair(st, summaryCol);
				}
			}
		}

		return null;
	}

	@Override
	public synchronized void initialize(PlanningEnvironment environment)
	{
		// Already initialized, do nothing.
		if (bInitialized.get())
		{
			return;
		}

		// check the property of the aggregation awareness
		final XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

		String property = "general.aggregateAwareness[@enabled]";
		boolean bEnabled = config.getBooleanProperty(property, true);

		if (!bEnabled)
		{
			// Disabled awareness is still marked initialized, which leaves the map empty so every
			// lookup returns null or false.
			bInitialized.set(true);
			return;
		}
		
		// create the msg
		StringBuilder msg = null;
		// The log text is built only when INFO logging is on; msg stays null otherwise and every
		// append below checks for that.
		if (INFO_LOGGER.isOn()) {
			msg = new StringBuilder();
		}
		
		// Retrieve a Metadata connection from the Metadata Provider
		final MetadataConnection con = environment.getMetadataConnection();
		// get all the entities of the model
		final List<IMetadata> qs = con.getEntities();

		for (IMetadata o : qs)
		{
			if (!(o instanceof IQuerySubject))
			{
				continue;
			}

			String baseTable = o.getDescription();
			
			if (baseTable == null)
			{
				continue;
			}

			// base fact table definition is indicated with "BASEAGG=basefacttab"
			int idx = baseTable.indexOf(BASE_QS_KW);
			if (idx == -1)
			{
				continue;
			}

			// Skips past the keyword and then drops any text before the first bracket, so the base
			// name starts at "[" and runs to the end of the description (trimmed).
			baseTable = baseTable.substring(idx + BASE_QS_KW.length());

			idx = baseTable.indexOf(BRACKET);
			if (idx == -1)
			{
				continue;
			}

			baseTable = baseTable.substring(idx);
			baseTable = baseTable.trim();

			V5NameBinding nameBinding = new V5NameBinding(environment);
			IMetadata metadata = nameBinding.bindModelIdentifier(baseTable, true);

			// The summary query subject is recorded only when the BASEAGG name binds to a query
			// subject; the base is stored under its v5 unique name, not the text from the
			// description.
			if (metadata != null && metadata instanceof IQuerySubject) {
				
				baseTable = ((IQuerySubject) metadata).getV5UniqueName();

				if (msg != null) {
					msg.append("Base Fact QuerySubject: ");
					msg.append(baseTable);
				}
				
				insertSummaryTable(environment, (IQuerySubject) o, baseTable, msg);

				if (msg != null) {
					msg.append(LINE_FEED);
					msg.append(LINE_FEED);
					msg.append(LINE_FEED);
					msg.append(LINE_FEED);
				}
			}
		}

		// verify that there is no circular definition between base and summary table
		checkCircularDefinition();
		
		// Create list of aggregate query subject per each base fact query subject.
		createListOfAggregateTables(environment, msg);

		if (INFO_LOGGER.isOn()) {
			INFO_LOGGER.log(msg.toString());
		}
		
		// Set last, so a failure during loading leaves the flag false and a later call retries;
		// initialize is synchronized, so only one thread loads at a time.
		bInitialized.set(true);
	}

	// determine which is the aggregate query subjects need to be used for the base query subject
	private void createListOfAggregateTables(PlanningEnvironment environment, StringBuilder msg) {
		
		for (Map.Entry<String, BaseFactTableDefinition> e : baseFactQSNameToDefinition.entrySet()) {
	
			String baseTableName = e.getKey();
			BaseFactTableDefinition def = e.getValue();
			
			V5NameBinding nameBinding = new V5NameBinding(environment);
			IMetadata metadata = nameBinding.bindModelIdentifier(baseTableName, true);
		
			// Every key here was bound as a query subject during loading, so the lookup is
			// expected to succeed.
			String desc = metadata.getDescription();
			
			if (desc == null) {
				if (msg != null) {
					msg.append(LINE_FEED);
					msg.append(baseTableName);
					msg.append(SORT_NUM_GROUPING);
				}
				
				continue;
			}
			
			// find aggregate list
			int idx = desc.indexOf(AGGR_QS_KW);
			if (idx == -1)
			{
				if (msg != null) {
					msg.append(LINE_FEED);
					msg.append(baseTableName);
					msg.append(SORT_NUM_GROUPING);
				}
				continue;
			}

			desc = desc.substring(idx + AGGR_QS_KW.length());
			
			// AGGS= runs to the end of the description and is split on commas; blank entries and
			// names that don't bind to a query subject are skipped.
			String[] parts = desc.split(",");
			
			for (String part : parts) {
				String summaryTable = part.trim();
				
				if (!summaryTable.isEmpty()) {
					
					IMetadata aggregateQS =  nameBinding.bindModelIdentifier(summaryTable, true);
					
					if ((aggregateQS != null) && (aggregateQS instanceof IQuerySubject)) {
						def.addSummaryAggregateTable(((IQuerySubject)aggregateQS).getV5UniqueName());
					}
				}
			}
			
			if (msg != null) {
				msg.append(LINE_FEED);
				msg.append(baseTableName);
				msg.append(SORT_AGGREGATE_LIST);
				msg.append(def.listOfAggregateTables.toString());
			}
		}
	}

	private void checkCircularDefinition() {
		
		Set<String> allBaseQSs = baseFactQSNameToDefinition.keySet();
		
		for (String baseQS : allBaseQSs) {
			LinkedList<String> stack = new LinkedList<String>();
			if (hasCircular(baseQS, stack)) {
				StringBuilder sb = new StringBuilder();
				sb.append("Aggregate Awareness definition has ");

				for (int i = 0; i < stack.size(); i++) {

					if (i > 0) {
						sb.append(" --> ");
					}

					sb.append(stack.get(i));
				}
				throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInModel, sb.toString());				
			}
		}
	}
	
	/**
	 * Depth-first walk that keeps the current path in the stack; on a repeat the name is pushed
	 * again so the message shows the loop closed, e.g. A --> B --> A.
	 */
	private boolean hasCircular(String baseQS, LinkedList<String> stack) {
		
		if (stack.contains(baseQS)) {
			stack.addLast(baseQS);
			return true;
		}
		
		stack.addLast(baseQS);
		
		BaseFactTableDefinition d = baseFactQSNameToDefinition.get(baseQS);
		
		if (d != null) {
			
			Set<String> aggrTables = d.summaryTables.keySet();
			
			for (String summaryTable : aggrTables) {
				if (hasCircular(summaryTable, stack)) {
					return true;
				}
			}
		}
		
		// Pop on the way back so that sibling branches don't see each other as part of the path.
		stack.removeLast();
		return false;
	}

	// find "key" and "measure" query items for the query subject
	// and save the content into base fact table definition for aggregate awareness
	private void insertSummaryTable(PlanningEnvironment environment, IQuerySubject qs, String baseFactTable, StringBuilder msg)
	{
		TreeMap<String, String> keys = new TreeMap<String, String>();
		TreeMap<String, TreeMap<String, String>> facts = new TreeMap<String, TreeMap<String, String>>();

		// get all the Query Item thru QuerySubject
		for (IMetadata qi : qs.getQueryItemsAndMeasures())
		{
			IQueryItem queryItem = (IQueryItem) qi;
			String qiDesc = qi.getDescription();
			
			// Without a usable description, the item maps to the base item of the same name, e.g.
			// base unique name joined with the item's name.
			if (qiDesc == null) {
				// use the name directly, no description is translated or defined
				qiDesc = UniqueNameGenerator.join(baseFactTable, UniqueNameGenerator.createSingleNamePart(queryItem.getName()));
			}
			else {
				// a desciption is defined, use what ever follows the BRACKET as the reference to the base item name.
				int idx = qiDesc.indexOf(BRACKET);
				
				if (idx == -1) {
					qiDesc = UniqueNameGenerator.join(baseFactTable, UniqueNameGenerator.createSingleNamePart(queryItem.getName()));					
				}
				else {
					qiDesc = qiDesc.substring(idx);
					qiDesc = qiDesc.trim();
				}
			}
			
			String aggrType = queryItem.getRegularAggregate();
			// Model names for max and min are turned into SQL aggregate names so they compare with
			// the aggregation requested at lookup.
			if ("maximum".equalsIgnoreCase(aggrType)) {
				aggrType = SQLAggregate.SubType.MAX.toString();
			} else if ("minimum".equalsIgnoreCase(aggrType)) {
				aggrType = SQLAggregate.SubType.MIN.toString();				
			}

			// Items whose aggregation is "unsupported" are treated as grouping keys; everything
			// else is a measure.
			if (aggrType.equals(UNSUPPORTED))
			{
				keys.put(qiDesc, qi.getV5UniqueName());
				continue;
			}

			// Several summary columns may refer to the same base item, each keeping its own
			// aggregation.
			TreeMap<String, String> s = facts.get(qiDesc);

			if (s == null)
			{
				s = new TreeMap<String, String>();
				facts.put(qiDesc, s);
			}

			s.put(qi.getV5UniqueName(), aggrType);
		}
		
		TreeSet<String> validFacts = new TreeSet<String>();

		StringBuilder sb = null;
		if (msg != null) {
			sb = new StringBuilder();
		}

		// A bad grouping item drops the whole summary table, while a bad fact item drops only that
		// fact.
		if (!verifyQueryItemsMapping(environment, keys.keySet(), facts.keySet(), validFacts, baseFactTable, sb)) {
			if (msg != null) {
				msg.append(LINE_FEED);
				msg.append("the aggregate query subject: ");
				msg.append(qs.getV5UniqueName());
				msg.append(" is ignored because some grouping items don't exist in the base fact query subject. ");
				msg.append(sb);
			}
			
			return;
		}
		
		if (msg != null) {
			msg.append(LINE_FEED);
			msg.append("aggregate query subject: ");
			msg.append(qs.getV5UniqueName());
			msg.append(" is available for the grouping items: ");
			msg.append(keys.keySet().toString());
			msg.append(" for the fact items: ");
			msg.append(validFacts.toString());
		}
		
		BaseFactTableDefinition baseTab = baseFactQSNameToDefinition.get(baseFactTable);

		if (baseTab == null)
		{
			baseTab = new BaseFactTableDefinition();
			baseFactQSNameToDefinition.put(baseFactTable, baseTab);
		}

		baseTab.addKeys(qs.getV5UniqueName(), keys);
		baseTab.addFacts(qs.getV5UniqueName(), facts, validFacts);
	}
	
	private boolean verifyQueryItemsMapping(PlanningEnvironment environment, Set<String> keys, Set<String> facts, TreeSet<String> validFacts, String baseFactTable, StringBuilder msg) {

		V5NameBinding nameBinding = new V5NameBinding(environment);
		
		// A grouping item must bind to a query item of the base fact query subject itself;
		// otherwise the summary table is refused.
		for (String n : keys) {
			IMetadata metadata = nameBinding.bindModelIdentifier(n, true);
			
			if (metadata == null || !(metadata instanceof IQueryItem)) {
				if (msg != null) {
					msg.append("grouping item: ");
					msg.append(n);
					msg.append(NOT_EXIST);
					msg.append(baseFactTable);
				}
				
				return false;
			}

			IQuerySubject qs = ((IQueryItem)metadata).getQuerySubject();
			
			if (qs == null) {
				return false;
			}
			
			String uniName = qs.getV5UniqueName();

			if (!baseFactTable.equals(uniName)) {
				if (msg != null) {
					msg.append(uniName);
					msg.append(NOT_MATCH);
					msg.append(baseFactTable);
				}
				
				return false;
			}
		}
		
		for (String n : facts) {
			IMetadata metadata = nameBinding.bindModelIdentifier(n, true);
			
			if (metadata == null || !(metadata instanceof IQueryItem)) {
				if (msg != null) {
					msg.append("fact item: ");
					msg.append(n);
					msg.append(NOT_EXIST);
					msg.append(baseFactTable);
				}
			
				continue;
			}

			IQuerySubject qs = ((IQueryItem)metadata).getQuerySubject();
			
			// A fact whose query subject is missing refuses the whole summary table, unlike the
			// other fact checks.
			if (qs == null) {
				return false;
			}
			
			String uniName = qs.getV5UniqueName();

			if (!baseFactTable.equals(uniName)) {
				if (msg != null) {
					msg.append(uniName);
					msg.append(NOT_MATCH);
					msg.append(baseFactTable);
				}
				
				continue;
			}
			
			validFacts.add(n);
		}
		
		return true;
	}
}
