package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.MemberRSAPIValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCubeWithCaching;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberComparator;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberForOLAP;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRProperty;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.DimensionContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Loads members for one level from the RS. When a level is requested to be
 * loaded from the RS then members for all parent levels that do not have all
 * children will be loaded as an execution context for the target level.
 * Moreover, a query that loads members for the level will contain information
 * about related property that have to be loaded with members in order for MDX
 * scripts eval works correctly.
 *
 */
public class DMRLevelMemberLoader
{

    /*
     * Contains the number of rows requested from the relational query in case of
     * validation.
     */
    protected static final Integer NUMEROFROWS_EXECUTE_FOR_VALIDATE = 10;

	/*
	 * target level that is opened explicitly when we process mdx query
	 */
	private DMRLevel level;

	/*
	 * array of levels for which members have to be loaded in one query
	 */
	private List<DMRLevel> levelsToQuery;

	private PushdownManager pushdownManager;

	private static XQELogger mErrorLogger = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	// If TREE_MERGE is enabled or not
	private DMRCube.IncrementalMemberLoading loadingType = DMRCube.IncrementalMemberLoading.SQL_SORT;

	// caching the member comparator for each level rather than create the same instance for multiple time
	// for Tree_Merge	
	protected final IdentityHashMap<ILevel, DMRMemberComparator> memberComparator = new IdentityHashMap<ILevel, DMRMemberComparator>();
	
	/**
	 * Constructor.
	 *
	 * @param levelToLoad the level to load members for; rest of the queries
	 *            added because this level was requested
	 */
	public DMRLevelMemberLoader(final DMRLevel levelToLoad) {
		level = levelToLoad;
	}

	/**
	 * Constructor
	 *
	 * @param levelToLoad		- level to load members for; rest of the queries added because this level was requested
	 * @param pdManager			- PushdownManager for the member loader, for scalable scenarios
	 */
	public DMRLevelMemberLoader( final DMRLevel levelToLoad, PushdownManager pdManager ) {
		level = levelToLoad;
		pushdownManager = pdManager;
	}

	/**
	 * Constructs a list of query descriptions and executes queries to populate
	 * levels
	 */
	public void load() {
		ZipiTimer zipiTimer = ZipiBridge.startTimer("LoadDMRLevels", ZipiContext.getQRDName());
		try {
			final DMRCube dmrCube = (DMRCube) level.getDimension().getCube();
			// when a level count threshold is set, load the lowest projected level instead
			int levelThreshold = dmrCube.getLevelCountThreshold();
			// With a positive level count threshold the lowest projected level is loaded instead,
			// if the cube names one.
			if ( levelThreshold > 0 ) {
				DMRLevel lowestLevel = dmrCube.getLowestProjectedLevel( level );
				if ( lowestLevel != null ) {
					level = lowestLevel;
				}
			}

			final String topN = dmrCube.getModelCube().getTopN();
			levelsToQuery = level.getParentLevelToQueryWith();

			// With a topN set every level in the list is queried, including complete ones, so no
			// pruning happens.
			if (topN == null) {
				final ListIterator<DMRLevel> iterator = levelsToQuery.listIterator();
				// nextLevelRemoved records whether the previous level was dropped. A complete
				// level above a non-unique level is kept only when the level before it was kept,
				// so that the non-unique level still gets its parent context from the query.
				boolean nextLevelRemoved = false;
				while (iterator.hasNext()) {
					final DMRLevel l = iterator.next();

					// A level that has all of its members is not queried again, unless a non-unique
					// level follows it and the level before it was kept
					if (l.hasGotAllMembers()) {
						final ILevel nextLevel = l.getNextLevel();
						// A complete level is dropped when nothing follows it or the next level is
						// unique, because members of a unique level can be located without their
						// parent chain.
						if (nextLevel == null || nextLevel.isUnique())
						{
							iterator.remove();
							nextLevelRemoved = true;
						}
						else if (!nextLevel.isUnique() && nextLevelRemoved)
						{
							iterator.remove();
						}
						else {
							nextLevelRemoved = false;
						}
					}
					else {
						// If we do not have all the members then don't remove next level
						nextLevelRemoved = false;
					}
				}
			}

			checkTreeMerge( dmrCube );
			
			final List<DMRMemberLoadQuery> queries = buildRelationalQueries();
			final IMember rootParentMember = getRootMember();

			for (DMRMemberLoadQuery query : queries) {

				// set the pushdown manager on the query
				query.setPushdownManager( pushdownManager );
				IMetadata[] projectedLevels = query.getProjectedColumns();
				V5ProviderQueryResult v5Result = query.execute( null );
				RSAPIQueryResult result = v5Result.getRSAPIQueryResult();
				try {
					MembersResultHandler resultHandler = new MembersResultHandler(rootParentMember, query);
					try {
						// Rows are consumed only while levels are locked; when every target level
						// is already complete the result is skipped but still released below.
						if (resultHandler.lockTargetLevels() > 0) {
							result.iterateResult(resultHandler);
							query.addRestrictionMembersToDMRLevel();
						}
					}
					finally {
						resultHandler.unlockTargetLevels();
					}
					// Children flags are set only after the locks are released, using the parents
					// collected while consuming rows.
					resultHandler.setGotAllChildrenForMembersWithAllChildren();
					if ( resultHandler.isReorderStartingLevel() ) {
						resultHandler.reorderStartingLevelMembers( ! isLevelPartiallyLoaded( query ) );
					}
				}
				finally {
					result.release();
					v5Result = null;
				}
				//loop through all the levels in this query, and check to see if all members are loaded
				for ( int i=0; i<projectedLevels.length; i++ ) {
					DMRLevel aLevel = (DMRLevel)projectedLevels[i];
					if ( !aLevel.hasGotAllMembers() ) {
						// A level is marked complete only when the query had no restriction
						// members and no pushdown manager; otherwise it holds only a subset of its
						// members.
						if ( ! isLevelPartiallyLoaded( query ) ) {
							aLevel.setGotAllMembers();
						}
						// This runs whether or not the level became complete, because its
						// properties were loaded together with the members by this query.
						dmrCube.removeLevelPropertiesLoadedWithMembers( aLevel );
					}
				}
			}
		}
		finally {
			if ( zipiTimer != null ) {
				zipiTimer.stop();
			}
		}
	}
	
	
	protected void checkTreeMerge( final DMRCube dmrCube )
	{
		loadingType = dmrCube.getIncrementalMemberLoading();
		// TREE_MERGE needs a comparator for every queried level. If any level lacks one, or the
		// list is empty, loading falls back to SQL_SORT.
		if ( ( loadingType == DMRCube.IncrementalMemberLoading.TREE_MERGE )) 
		{
			//
			//try caching sort orderings for each level in the target map
			boolean bHasComparatorForAllLevels = ( ! levelsToQuery.isEmpty() );
			final ListIterator<DMRLevel> iterator = levelsToQuery.listIterator();
			while ( iterator.hasNext() ) {
				DMRLevel l = iterator.next();
				DMRMemberComparator cmp = l.getMemberComparatorForTreeMerge();
				if ( cmp == null ) {
					bHasComparatorForAllLevels = false;
					continue;
				}
				memberComparator.put(l, cmp);
			}
			
			if ( ! bHasComparatorForAllLevels ) {
				loadingType = DMRCube.IncrementalMemberLoading.SQL_SORT;
			}

		}
		
		// Under SQL_SORT the member order comes from the result, so the ordered member maps of
		// incomplete levels are cleared and rebuilt from the rows. TREE_MERGE keeps existing
		// members and merges new ones into them.
		if ( loadingType != DMRCube.IncrementalMemberLoading.TREE_MERGE) 
		{
			// clear out member reference maps on levels that have not loaded all members
			final ListIterator<DMRLevel> iterator = levelsToQuery.listIterator();
			while ( iterator.hasNext() ) {
				DMRLevel l = iterator.next();
				if ( ! l.hasGotAllMembers() ) {
					l.clearMemberOrderedMap();
				}
			}
		}
		
		
	}

	/*
	 * returns true if all restriction members on partially loaded levels above levelIdx are already loaded
	 */
	private boolean restrictionMembersExistInCube( final List<BaseMember> members, final List<ILevel>allDMRLevels, final int levelIdx )
	{
		
		// create a map of ILevel impl to DMRLevel
		final HashMap<ILevel, DMRLevel> levelWrapperToDMRLevel = new HashMap<ILevel, DMRLevel>();
		for ( final ILevel lvl: allDMRLevels )
		{			
			int idx = lvl.getIndex();
			// Level 0 and levels at or below levelIdx are skipped; only partially loaded ancestors
			// need checking.
			if ( idx != 0 && idx < levelIdx )
			{
	          DMRLevel dmrLvl = (DMRLevel)lvl;
	          
	          //no need to check this level if we have all members already.
	          if ( dmrLvl.hasGotAllMembers() ) continue;
	          
	          levelWrapperToDMRLevel.put(dmrLvl.getFMLevel(), (DMRLevel)lvl);
			}
		}
				
		// When no incomplete ancestor level exists, nothing can be missing, so the check passes.
		if ( levelWrapperToDMRLevel.isEmpty() )
		{
			return true;			
		}
		
		// collect the names of the restriction members for each DMR level
		final HashMap<DMRLevel, HashSet<String>> munToCheck = new HashMap<DMRLevel, HashSet<String>>();
		for ( final BaseMember mb: members )
		{
			final ILevel lvl = mb.getLevel();
			// Restriction members whose level is not one of the tracked ancestors are ignored.
			// Lookup is keyed by getFMLevel(), matching the level the BaseMember reports.
			DMRLevel dmrLvl = levelWrapperToDMRLevel.get(lvl);
			if ( dmrLvl == null )
			{
				continue;
			}
		   HashSet<String> st = munToCheck.get(dmrLvl);
		   if ( st == null ) 
		   {
			   st = new HashSet<String>();
			   munToCheck.put(dmrLvl, st);
		   }
		   String externalName =mb.getExternalName();
		   st.add(externalName);
		}
		for ( final Entry<DMRLevel, HashSet<String>> e : munToCheck.entrySet() ) 
		{		
			IOrderedMap<IMember> allLevelMembers = e.getKey().getMembersNoBlock();
			HashSet<String> allMuns = new HashSet<String>();
			// A level with no accessible member map counts as missing its restriction members.
			if ( allLevelMembers == null )
			{
				return false;
			}
			ArrayList<IMember> lst = allLevelMembers.getList();
			if ( lst == null )
			{
				return false;
			}
			for ( final IMember mb : lst )
			{
				allMuns.add(mb.getUniqueName());
			}
			// External names of the restriction members are compared against the unique names of
			// the loaded members.
			if ( ! allMuns.containsAll(e.getValue()))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds list of relational queries.
	 * @return the collection of relational queries
	 */
	private List<DMRMemberLoadQuery> buildRelationalQueries() {
		final List<DMRMemberLoadQuery> queries = new ArrayList<DMRMemberLoadQuery>();
		final DMRCube dmrCube = (DMRCube) level.getDimension().getCube();
		SetOfTables currentSetOfTables = null;
        DMRUtilities.SubqueryType type;
		String mName = DMRUtilities.getMetadataNameForLog(level);
		
		if ( pushdownManager != null) {
			type = DMRUtilities.SubqueryType.getPushdownSubqueryType( pushdownManager );
		}
		else {
			type = DMRUtilities.SubqueryType.LOAD_LEVELS;
		}
		
		DMRMemberLoadQuery currentQuery = new DMRMemberLoadQuery(dmrCube, mName, type, loadingType == DMRCube.IncrementalMemberLoading.TREE_MERGE);
		currentQuery.setXmdxNodeId(level.getXmdxTupleId());
		// if hierarchy has restriction set on it then we add restriction members to the first query
		// in case if we have more than one query for member loading
		Entry<ILevel, List<BaseMember>> restriction = dmrCube.getRestrictionMembersForHierarchy(level.getHierarchy());
		// When involved tables are checked, levels whose tables differ are split into separate
		// queries.
		boolean bCheckInvolvedTables = true;  		
		
		final String topN = dmrCube.getModelCube().getTopN();

		// dont do the involved tables check if topN exists
		if ( topN != null ) { 
			bCheckInvolvedTables = false;
		}
		
		if ( bCheckInvolvedTables && loadingType != DMRCube.IncrementalMemberLoading.NONE )
		{
			if ( restriction != null )
			{
				final List<BaseMember> r = restriction.getValue();
				currentQuery.setRestrictionMembers( r );
				// Under TREE_MERGE, a restriction list that is non-empty, below the cube's
				// threshold and already fully present in the cube lets all levels share one query
				// without a table check.
				if ( ( loadingType == DMRCube.IncrementalMemberLoading.TREE_MERGE) &&
					  (r != null ) &&
					  (r.size() > 0 ) && 
					  ( r.size() < dmrCube.getRestrictionMembersCountThreshold() ) &&
					  restrictionMembersExistInCube( r, level.getHierarchy().getLevels(), level.getIndex() ))
				{
					//no need to involve tables of members because if has restricted members set on it
					//and all the restricted members are in the cube
					bCheckInvolvedTables = false;
				}
			}
		}
		
		queries.add(currentQuery);
        int countLevels = levelsToQuery.size();
		// Levels are walked from the last list entry back to the first. A new query starts
		// whenever the set of involved tables changes from the previous level.
		for ( int i=countLevels-1; i>=0; i-- ) {
			DMRLevel aLevel = levelsToQuery.get(i);
			SetOfTables tables = null;
			if ( bCheckInvolvedTables ) {
				tables = aLevel.getInvolvedTables();
				if (currentSetOfTables == null) {
					currentSetOfTables = tables;
				}
				else if (!currentSetOfTables.equals(tables)) {
					// Check if the query has any columns
					if (currentQuery.getColumnCount() != 0) {
						currentQuery = new DMRMemberLoadQuery(dmrCube, mName, type, loadingType == DMRCube.IncrementalMemberLoading.TREE_MERGE);
						// Every split query gets the hierarchy's restriction members again, unless
						// loading is NONE.
						restriction = dmrCube.getRestrictionMembersForHierarchy(level.getHierarchy());
						if ( loadingType != DMRCube.IncrementalMemberLoading.NONE )
						{
							if ( restriction != null )
							{
								currentQuery.setRestrictionMembers( restriction.getValue() );
							}
						}
						queries.add(currentQuery);
					}

					// create a context for the level
					int levelsAdded = addContextLevels(currentQuery, aLevel);
					currentQuery.setStartingLevelIndex(levelsAdded);
				}
			}

			// Must always have a level in the query
			if (currentQuery.getColumnCount() == 0 && aLevel.getIndex() > 1) {
				// create a context for the level
				int levelsAdded = addContextLevels(currentQuery, aLevel);
				currentQuery.setStartingLevelIndex(levelsAdded);
			}

			currentQuery.setXmdxNodeId(aLevel.getXmdxTupleId());
			currentQuery.addColumn(aLevel);
			// With the table check disabled, tables stays null here, so no split is ever
			// triggered.
			currentSetOfTables = tables;
		}

		// Queries whose every projected level is already complete are dropped, even though they
		// were built.
		removeRedundantQueries(queries);

		// Validation runs fetch only NUMEROFROWS_EXECUTE_FOR_VALIDATE rows per query.
		if ( dmrCube.getExecuteForValidate() ) {
			for ( DMRMemberLoadQuery q : queries ) {
				q.setNumberOfRowsToRetrieve( NUMEROFROWS_EXECUTE_FOR_VALIDATE );
			}
		}
		
		return queries;
	}

	/**
	 * A query survives if at least one of its projected columns is still incomplete. A query with
	 * no columns has no incomplete level and is therefore removed.
	 */
	private void removeRedundantQueries(List<DMRMemberLoadQuery> queries) {
		// Remove queries with levels which already have all the members
		ListIterator<DMRMemberLoadQuery> iterator = queries.listIterator();
		while ( iterator.hasNext() )
		{
			DMRMemberLoadQuery query = iterator.next();
			IMetadata[] columns = query.getProjectedColumns();
			boolean removeQuery = true;
			for ( int i=0; i<columns.length; i++ ) {
				DMRLevel aLevel = (DMRLevel)columns[i];
				if ( ! aLevel.hasGotAllMembers() ) {
					removeQuery = false;
					break;
				}
			}
			if ( removeQuery ) {
				iterator.remove();
			}
		}
	}

	/**
	 * Adds the parent levels from the lowest unique parent level down to the
	 * given level as context columns of the query.
	 *
	 * @param query
	 *            query to add the context levels to
	 * @param aLevel
	 *            level for which we need to find context
	 * @return the number of levels added
	 */
	private int addContextLevels(DMRMemberLoadQuery query, ILevel aLevel) {
		ILevel currentLevel = determineLowestUniqueParentLevel( aLevel );
		int levelsAdded = 0;
		// Adds context columns from the lowest unique ancestor down to, but not including, aLevel.
		// Example: aLevel index 4 with a unique level 2 adds levels 2 and 3 and returns 2.
		while (currentLevel != aLevel) {
			query.addColumn(currentLevel);
			levelsAdded++;
			currentLevel = currentLevel.getNextLevel();
		}
		return levelsAdded;
	}

	private ILevel determineLowestUniqueParentLevel(ILevel aLevel) {
		// Levels at index 1 or above the top have no context; the level itself is returned, so
		// addContextLevels adds nothing.
		if (aLevel.getIndex() <= 1) {
			return aLevel;
		}

		// Loop until the previous level is level 1 or is unique
		ILevel currentLevel = aLevel.getPreviousLevel();
		// The walk stops at the first unique ancestor, or at level 1 if none is unique.
		while (!currentLevel.isUnique() && currentLevel.getIndex() > 1) {
			currentLevel = currentLevel.getPreviousLevel();
		}
		return currentLevel;
	}

	private IMember getRootMember() {
		IMember rootParentMember = null;
		try {
			Level rootLevel = (Level) level.getHierarchy().getLevel(0);
			// The root member is used only when level 0 is complete, holds exactly one member and
			// is not the level being loaded. Otherwise null is returned, and failures are logged
			// and also yield null.
			if (rootLevel.hasGotAllMembers() && rootLevel != level && rootLevel.getMembers().size() == 1) {
				rootParentMember = rootLevel.getMembers().get(0);
			}
		}
		catch (Exception e) {
			mErrorLogger.log(e);
		}

		return rootParentMember;
	}

	/**
	 * this function is called as a part of the TREE_MERGE strategy -
	 * it sorts the level members starting from the given rootLevel in hierarchy order.
	 * The member list of each level below rootLevel is replaced with a sorted one.
	 * Levels that are in extra and already had all their members are left unchanged.
	 *    
	 * @param rootLevel level whose members' descendants are sorted
	 * @param extra level infos of the target levels keyed by level index, or null
	 */
    
	@SuppressWarnings("unchecked")
	public static void sortMembersInHierarchyOrder( final ILevel rootLevel, final TreeMap extra )
	{
		final IdentityHashMap<ILevel, ArrayList<IMember>> sortedMembersPerLevel = new IdentityHashMap<ILevel, ArrayList<IMember>>();
		
		IOrderedMap<IMember> members = ((DMRLevel)rootLevel).getMembersNoBlock();
		
		List<IMember> listOfMembers = members.getList();
		
		Iterator<IMember> iterator = listOfMembers.iterator();

		//
		// For each root member, traverse its hierarchy and generate a sorted list
		// of members for each level
		while (iterator.hasNext())
		{
			IMember m = iterator.next();
			generateSortedmembersPerLevel( m, sortedMembersPerLevel );
		}
		
		//
		// Overwrite the collection of members for each level we touched above
		// with the sorted list we built up above.
		Iterator<Entry<ILevel, ArrayList<IMember>>> it = sortedMembersPerLevel.entrySet().iterator();
				
		while(it.hasNext())
		{
			Entry<ILevel, ArrayList<IMember>> el = it.next();
			DMRLevel dmrLevel = (DMRLevel)el.getKey();
			if ( extra != null ) 
			{
				LevelInfoForHandler info = (LevelInfoForHandler) extra.get(dmrLevel.getIndex());
				// Identity comparison against Boolean.TRUE relies on the flag having been assigned
				// from the Boolean constants.
				if ( info == null || info.loadedAndUnlocked == Boolean.TRUE )
				{
					continue;
				}
			}
		
			
			IOrderedMap<IMember> membersInLevel = dmrLevel.getMembersNoBlock();			
			// The level's members are replaced in depth-first hierarchy order: each parent is
			// followed by its children, level by level.
			membersInLevel.clear();
			membersInLevel.putAll(el.getValue());
		}
	}

	/**
	 * Go recursively and add each child to the sorted member list of its level
	 *  
	 * @param pm member whose descendants are collected
	 * @param sortedMembersPerLevel - structure to hold all of the sorted members for each level
	 */
	private static void generateSortedmembersPerLevel( final IMember pm,
		final IdentityHashMap<ILevel,ArrayList<IMember>> sortedMembersPerLevel )
	{
		boolean hasChilden = false;
		// Proxies and plain members report their child count through different classes; any other
		// IMember type would fail the cast.
		if ( pm instanceof MemberProxy ) {
			hasChilden = ((MemberProxy)pm).getChildrenOrderedMapSize() > 0;
		}
		else {
			hasChilden = ((Member)pm).getChildrenOrderedMapSize() > 0;
		}
		
		if ( ! hasChilden )
		{
			return;
		}
		
		
		final IOrderedMap<IMember> childMap = ((IMemberCubics)pm).getChildrenOrderedMap();
		
		
		List<IMember> childMembers = childMap.getList();
			
		// go through all of the children in their current order
		for ( final IMember cm : childMembers )
		{
			final ILevel l = cm.getLevel();

			// add this child to its sorted member list for its level
			ArrayList<IMember> memberList = sortedMembersPerLevel.get(l);
			if ( memberList == null )
			{
				memberList = new ArrayList<IMember>();
				sortedMembersPerLevel.put(l, memberList);
			}
			
			memberList.add(cm);
			
			// Recurse down to lower levels
			generateSortedmembersPerLevel( cm, sortedMembersPerLevel );
		}

	}

	/**
	 * Flags are Boolean objects compared by identity with Boolean.TRUE and FALSE; null means not
	 * yet decided.
	 */
	private final class LevelInfoForHandler
	{
		protected DMRLevel level = null;
		protected Boolean loadedAndUnlocked = null;
		protected Boolean needCaption = null;
		protected List<String> properties = null;
		/**
		 * formatId holds the business key format, then the caption format, then one entry per
		 * property in properties order. It stays null when none of them has a format.
		 */
		protected List<FormatId> formatId = null;
	}


	private final class MembersResultHandler implements RSAPIRowCallback {

	    private IMember rootMember; //TODO what happens if this is a proxy?
	    private DMRMemberLoadQuery query;
	    private DMRLevel startingLevel;
	    private boolean reorderStartingLevel = false;
	    private final IdentityHashMap<IMemberCubics, IMemberCubics> membersHasAllChildren = new IdentityHashMap<IMemberCubics, IMemberCubics>();
	    private LevelInfoForHandler[] levels;
	    private boolean[] levelMembersRestricted;
	    private final TreeMap<Integer, LevelInfoForHandler> targetLevels = new TreeMap<Integer, LevelInfoForHandler >();
	    private final IdentityHashMap<IMemberCubics, Boolean> parentMembersHasNewChild = new IdentityHashMap<IMemberCubics, Boolean>();
	    private final IdentityHashMap<IMemberCubics, IMemberCubics> newMembers = new IdentityHashMap<IMemberCubics, IMemberCubics >();

	    private MembersResultHandler(IMember theRootMember, DMRMemberLoadQuery membersQuery) {
	        rootMember = theRootMember;
	        query = membersQuery;
	        IMetadata[] columns = query.getProjectedColumns();
	        levels = new LevelInfoForHandler[ columns.length ];
	        // The starting level is the first column after the context columns added by
	        // addContextLevels.
	        startingLevel = (DMRLevel)columns[ query.getStartingLevelIndex() ];

		    for (int i = 0; i < columns.length; i++) {
		    	levels[i] = new LevelInfoForHandler();
		        levels[i].level = (DMRLevel) columns[i];
		        
		        // set caption
		        if ( query.needLevelCaption( levels[i].level ) ) {
		            levels[i].needCaption = Boolean.TRUE;
		        }
		        else {
		            levels[i].needCaption = Boolean.FALSE;
		        }
		        //set properties
		        levels[i].properties = query.getLevelProperties( levels[i].level );
		        FormatId businessKeyId = levels[i].level.getBusinessKeyFormatId();
		        FormatId captionId = levels[i].level.getCaptionFormatId();
		        boolean bHasFormat = ((businessKeyId != null) || (captionId != null));
		        ArrayList<FormatId> formats = new ArrayList<FormatId>();
		        formats.add  (businessKeyId);
		        formats.add(captionId);
		        if (levels[i].properties != null) {
		            for (final String prop: levels[i].properties ) {
		                DMRProperty property = (DMRProperty)levels[i].level.getMemberProperty(prop);
		                String propertyFormat = (String) property.getProperty("format");
		                FormatId propertyFormatId = null;
		                if ( propertyFormat != null ) {
		                	propertyFormatId = FormatService.getInstance()
		                					.registerV5Format(propertyFormat, null);
		                }
		                formats.add( propertyFormatId );
		                if (propertyFormatId != null)
		                {
		                	bHasFormat = true;
		                }
		            }
		        }
		        if (bHasFormat)
		        {
		            levels[i].formatId = formats;
		        }
		        
		    }

		    final boolean queryRestricted = query.getRestrictionMembers().size() > 0;
		    this.levelMembersRestricted = new boolean[ columns.length ];
		    for (int i=0; i<columns.length; i++) {
                final DMRLevel dmrLevel = levels[i].level;

                // a level is restricted if the query has restriction members or the level is already partially loaded
                levelMembersRestricted[i] = ( queryRestricted || (!dmrLevel.hasGotAllMembers() && dmrLevel.getMemberCount() > 0));
		    }
	    }

	    @Override
	    public boolean reRun()
	    {
		    //if only doing tree merge, we want this new code to resort the generated tree of items
	    	if ( loadingType == DMRCube.IncrementalMemberLoading.TREE_MERGE ) 
	    	{
	    		// Under TREE_MERGE the handler re-sorts the tree itself, so the later
	    		// starting-level reordering is disabled.
	    		reorderStartingLevel = false; //we will be doing the reordering for this case...
	    		// Returning false from reRun ends iteration after this single pass.
	    		resortMemberTreeAndGeneratedMembersForLevel();
	    	}
		    
	    	// signal that this class is done
	    	return false;
	    }

	    @Override
	    public boolean needReIterateRows()
	    {   
	    	//not checking this at present for V5 members.
	    	return false;
	    }

	    private void resortMemberTreeAndGeneratedMembersForLevel()
	    {
	    	//nothing to resort if there were no new members added to anything
	    	if ( newMembers.isEmpty() )
	    	{
	    		return;
	    	}

	    	//
	    	// figure out the highest level that we need to sort children for, 
	    	// because we also need to include all children on any level below that
	        // when we finally re-generate the levelstorage -> need to keep the same indexes
	    	ILevel highestLevel = null;
	    	for (final Entry<IMemberCubics, Boolean> e: parentMembersHasNewChild.entrySet() )
	    	{
	    		final IMemberCubics pm = e.getKey();
	    		final ILevel l = pm.getLevel();
	    		
	    		// highestLevel is the parent level with the smallest index, so the later hierarchy
	    		// sort covers every level below it.
	    		if ( highestLevel == null || highestLevel.getIndex() > l.getIndex())
	    		{
	    			highestLevel = l;
	    		}

	    		// parents that had no children before the load need no resort
	    		if ( e.getValue() == Boolean.FALSE) 
	    		{
	    			continue;
	    		}   

	    		//
	    		// Get all of the children of this node and resort them
	            final IOrderedMap<IMember> childMap = pm.getChildrenOrderedMap();
	            List<IMember> childMembers = childMap.getList();
	    		
	    		if ( ( childMembers == null ) || ( childMembers.isEmpty() ) )
	    		{
	    			// should not happen
	    			continue;
	    		}

	    		// use the member comparator of any child on this level - they will all be the same
	            IMember first = childMembers.get(0);
                // All children of one parent share a level, so the comparator of the first child
                // applies to the whole list.
                DMRMemberComparator cmp = memberComparator.get(first.getLevel());

                // sort the children of this List
                childMap.sort(cmp );
                childMembers = childMap.getList();
				// Sorting changes positions, so each child's index in its parent's children is
				// rewritten to match.
				for(int i=0;i<childMembers.size();i++) {
					((IDMRMember)childMembers.get(i)).setIndexInParentsChildren(i);
				}
	    	}

	    	sortMembersInHierarchyOrder( highestLevel, targetLevels );
	    }

	    @Override
	    public void consumeRow(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIds ) {

	        IMemberCubics currentParent = null;
	        IDMRMember columnZeroMember = null;
	        LevelInfoForHandler currentLevelInfo = levels[0];
	        int countLevels = levels.length;
	        int columnZeroLevelNumber = currentLevelInfo.level.getIndex();
	        DMRCube   currentCube = (DMRCube)currentLevelInfo.level.getDimension().getCube();
	        boolean membersCachedInMemberStorage = currentCube.memberStorageEnabled();

	        // members of V5 level wrappers are not kept in the member storage.
	        if ( ( membersCachedInMemberStorage ) && ( currentLevelInfo.level.isV5LevelWrapper() ))
	        {
	            membersCachedInMemberStorage = false;
	        }

	        // for the column-zero case - we first have to decide (for special cases) which is the top-level member
	        // that our current chain of resultset rows will have their members attached to
	        if ( columnZeroLevelNumber == 1 ) {
	            //top-level member run
	            currentParent = (IMemberCubics)rootMember;
	        }
	        else {
	            //in this case, we have to use the column zero member name to determine which member to attach to
	            Value v = (Value)row.getColumn( 0 );

	            //set the format if we have it
	            final List<FormatId> formats = currentLevelInfo.formatId;
	            if ( formats != null)
	            {
	                FormatId id = formats.get(0);
	                if ( id != null )
	                {
	                    v.setFormatId(id);
	                }
	            }

	            //if not set yet, set to the column format
	            if ( v.getFormatId() == FormatId.INVALID_FORMAT_FID )
	            {
	                v.setFormatId(formatIds[0]);
	            }
	            String keyName = v.getV5formattedString();
	            // A null column-zero value is looked up under the empty key.
	            if ( v.isNull() ) {
	                keyName = "";
	            }

	            // While the level is still locked by this handler, getMember is used so that
	            // members another concurrent load already created are reused.
	            if ( currentLevelInfo.loadedAndUnlocked == Boolean.FALSE) {
	                // it is possible that during concurrent member loads we may have already loaded some members
	                // at these levels - in this case, we want to use the existing members to avoid duplication.
	                columnZeroMember = (IDMRMember)currentLevelInfo.level.getMember(keyName);
	            }
	            else {
	                //we already know this member is at the top level of the resultset, so we dont need
	                //to call lock on the level again.
	                columnZeroMember = (IDMRMember)currentLevelInfo.level.getMemberNolocking(keyName);
	            }
	        }

	        int rowOffset = 0;
	        for ( int j=0; j<countLevels; j++ )
	        {
	            // /////////////
	            // Unwrap the RSAPIRow into an IDataMember
	            // to wrap those into an IDMRMember
	            // ////////////

	            currentLevelInfo = levels[j];
	            FormatId businessKeyId = null;
	            FormatId captionId = null;
	            final List<FormatId> formats = currentLevelInfo.formatId;
	            if (formats != null )
	            {
	                businessKeyId = formats.get(0);
	                captionId = formats.get(1);
	            }

	            Value businessKey = (Value)row.getColumn( rowOffset );
	            Value memberName = null;
	            Map <String, Value> propertyValues = null;

	            boolean bOlapMember = (businessKey instanceof MemberRSAPIValue);
	            // OLAP member values occupy exactly one column; other values take the business
	            // key, an optional caption and then one column per property.
	            if (!(bOlapMember) ) {

	                if ( businessKey == null ) {
	                    businessKey = (Value)DMRMember.DEFAULT_BUSINESSKEY.copy();
	                }
	                if ( businessKeyId != null )
	                {
	                    businessKey.setFormatId(businessKeyId);
	                }
	                if ( businessKey.getFormatId() == FormatId.INVALID_FORMAT_FID )
	                {
	                    businessKey.setFormatId(formatIds[rowOffset]);
	                }
	                rowOffset++;

	                if ( currentLevelInfo.needCaption == Boolean.TRUE ) {
	                    memberName = (Value)row.getColumn( rowOffset );
	                    if ( captionId != null )
	                    {
	                        memberName.setFormatId(captionId);
	                    }
	                    if ( memberName.getFormatId() == FormatId.INVALID_FORMAT_FID )
	                    {
	                        memberName.setFormatId(formatIds[rowOffset]);
	                    }
	                    rowOffset++;
	                }
	                else {
	                    // Without a caption column, the caption is a copy of the business key and
	                    // ends up with the business key's format, overriding captionId.
	                    memberName = (Value)businessKey.copy();
	                    if ( captionId != null )
	                    {
	                        memberName.setFormatId(captionId);
	                    }
	                    memberName.setFormatId(businessKey.getFormatId());
	                }

	                final List<String> props = currentLevelInfo.properties;
	                if ( props != null ) {
	                    propertyValues = new HashMap<String, Value>();
	                    // f starts at 2 because formats holds the business key format at index 0
	                    // and the caption format at index 1.
	                    int f = 2;
	                    for ( final String prop : props ) {

	                        //TODO get property type information from level metadata?
	                        Value propValue = (Value)row.getColumn( rowOffset );
	                        if ( formats !=  null ) {
	                            if ( formats.get(f) != null )
	                            {
	                                propValue.setFormatId(formats.get(f));
	                            }
	                        }
	                        if ( propValue.getFormatId() == FormatId.INVALID_FORMAT_FID )
	                        {
	                            propValue.setFormatId(formatIds[rowOffset]);
	                        }

	                        rowOffset++;
	                        propertyValues.put(currentLevelInfo.level.getMemberProperty(prop).getUniqueName(), propValue);
	                        f++;
	                    }
	                }
	            }
	            else {
	                rowOffset++;
	            }

	            IDMRMember currentMember = null;
	            if ( currentParent != null )
	            {
	                // //////
	                // do stuff for the current parent member
	                // /////
	                // get all the listMembers from the current parent
	                // figure out if this member exists or not -
	                boolean isReorderChildrenRequired = false;
	                // An unrestricted query returns all children of every parent it touches.
	                if ( ! isLevelPartiallyLoaded( query ) ) {
	                    // level was not restricted - we can set all children on the parent
	                    membersHasAllChildren.put( currentParent, currentParent );
	                    isReorderChildrenRequired = true;
	                }
	                else
	                {
	                    String parentMemberName = currentParent.getUniqueName();
	                    if (parentMemberName != null)
	                    {
	                        List<BaseMember> restrictionMembers = query.getRestrictionMembers();
	                        for ( final BaseMember aRestrictionMember : restrictionMembers )
	                        {
	                            String restrictionMemberName = aRestrictionMember.getExternalName();
	                            // Under restriction, a parent is complete only when its unique
	                            // name starts with the external name of a restriction member.
	                            if (restrictionMemberName != null &&
	                                parentMemberName.regionMatches(0, restrictionMemberName, 0, restrictionMemberName.length()) )
	                            {
	                                // level restriction applies to this member's path -
	                                // it has all of its children populated
	                                membersHasAllChildren.put(currentParent, currentParent);
	                                isReorderChildrenRequired = true;
	                                break;
	                            }
	                        }
	                    }
	                }

	                Value[] rtBusinessKey = { null };
	                // converts the businesskey into an MUN
	                String memberNameKey = DMRMember.convertBusinessKeyToDMRMemberName(businessKey, rtBusinessKey);
	                if ( rtBusinessKey[0] != null )
	                {
	                    // special case - business key was null - we created a temp businesskey
	                    // in convert -> use that as the members businesskey instead
	                    businessKey = rtBusinessKey[0];
	                }
	                // if businessKey is not null, if it is an OLAP HierarchicalValue,
	                // gets its only Business Key Value and 
	                // then converts it into a String internal name
	                if (businessKey instanceof MemberRSAPIValue)
	                {
	                    memberNameKey = DMRMember.convertBusinessKeyToDMRMemberName(((MemberRSAPIValue)businessKey).getBusinessKeyValue(), null);
	                }

	                // careful not to add a duplicate member here
	                currentMember = (IDMRMember)currentParent.searchChildrenOrderedMap( memberNameKey );
	                
	                // when sorting by SQL, an existing child is moved to the end of its parent's children
                    // so that the children follow the order of the result
                    if ( ( currentMember != null ) && 
                         ( loadingType ==DMRCube.IncrementalMemberLoading.SQL_SORT  ) 
                       ) 
                    {
	                    // Under SQL_SORT an existing child is moved to the end of its parent's
	                    // children, so the final child order follows the order of the rows.
	                    if ( (! currentParent.hasGotAllChildren() ) || isReorderChildrenRequired )
	                    {
	                        IOrderedMap<IMember> childrenMap = currentParent.getChildrenOrderedMap();
	                        childrenMap.remove( currentMember );
	                        childrenMap.add( currentMember );
	                        currentMember.resetIndexInParentsChildren();
	                    }
                    }
	            }
	            else {
	                // Without a parent only column zero may be resolved; any deeper column without
	                // a parent is an inconsistent row.
	                if ( j != 0 )
                    {
                        throw new IllegalStateException();
                    }
	                currentMember = columnZeroMember;
	            }
	            if ( currentMember == null )
	            {

	                if ( bOlapMember ) {
	                    //TODO call mLevelInfo.level.getMember( businessKey ) so that the member we create is the SAME
	                    //instance of IMember that will sit in the cube and be found when we try to redo MUNs as MemberAccess, etc

	                    currentMember = new DMRMemberForOLAP( (MemberRSAPIValue)businessKey, currentLevelInfo.level );
	                }
	                else {
	                    // Returning here abandons the rest of the row. A missing member on a
	                    // complete level has no parent for its lower columns.
	                    if (currentLevelInfo.loadedAndUnlocked == Boolean.TRUE ) {
	                        // all members of this level were already loaded - stop processing this row
	                        return;
	                    }
	                    else {
	                        //we need to make a copy of the values in this resultset so they dont get reallocated
	                        //for talking to the next chunk of the result
	                        if (memberName == null || memberName.isNull() ) {
	                            // use an empty caption when there is none
	                            memberName = DataValueFactory.createStringValue();
	                            memberName.set("");
	                        }
	                        else {
	                            // Row values may be reused for the next chunk of the result, so
	                            // the member keeps copies.
	                            memberName = (Value)memberName.copy();
	                        }

	                        DMRMember dmrMember = new DMRMember( memberName, (Value)businessKey.copy() , currentLevelInfo.level);

	                        //set all properties on the dmr member
	                        if ( propertyValues != null ) {
	                            for ( final Entry<String,Value> e : propertyValues.entrySet() ) {
	                                dmrMember.setProperty( e.getKey(), e.getValue().copy() );
	                            }
	                        }

	                        if ( membersCachedInMemberStorage )
	                        {
	                            // caching the member in memberproxy storage facility
	                            currentMember = DMRMemberProxy.cacheMember( dmrMember, currentParent );
	                        }
	                        else {
	                            currentMember = dmrMember;
	                        }

	                        // remember newly created members for the tree merge resort
	                        if (loadingType == DMRCube.IncrementalMemberLoading.TREE_MERGE) {
	                        	// New members are tracked so that they are never taken for
	                        	// existing parents needing a resort.
	                        	newMembers.put(currentMember, currentMember);
	                        }
	                    }
	                }

	                //////
	                // do stuff for newly added to resultset member
	                // related to its parent (the member that was formerly the parent)
	                // /////
	                if (currentParent != null) {

	                	if (loadingType == DMRCube.IncrementalMemberLoading.TREE_MERGE) 
	                	{
		                	// Only pre-existing parents are recorded. Whether they already had
		                	// children decides whether their child list is re-sorted in reRun.
		                	if ( ! newMembers.containsKey(currentParent) ) {

			                	// keep track of the fact that this existing parent gets new children added
			                	if (! parentMembersHasNewChild.containsKey(currentParent)) {
                                    boolean hasChilden = false;
                                    if ( currentParent instanceof MemberProxy ) {
                                        hasChilden = ((MemberProxy)currentParent).getChildrenOrderedMapSize() > 0;
                                        }
                                    else {
                                        hasChilden = ((Member)currentParent).getChildrenOrderedMapSize() > 0;
                                    }
			                		if (hasChilden) {
				                        //the parent already had children, so they need to be resorted
				                        parentMembersHasNewChild.put(currentParent, Boolean.TRUE);
			                		}
			                		else {
				                        //the parent did not have any children yet
				                        parentMembersHasNewChild.put(currentParent, Boolean.FALSE);
			                		}
			                	}
		                	}
	                	}

                        // the indexInParentsChildren for newly added items is the current number of items of the member's parent_member (IMember)'s children
	                    if (loadingType != DMRCube.IncrementalMemberLoading.SQL_SORT) {
	                    	// Under SQL_SORT the index is left to reset later; otherwise the new
	                    	// child is indexed at the end of its parent's current children.
	                    	currentMember.setIndexInParentsChildren(currentParent.getChildrenOrderedMapSize());		
	                    }

	                    // add the new member to the parent members children OrderedMap
	                    currentParent.addMemberToChildrenOrderedMap(currentMember);

	                    // if the parent is an DMRMember then also add the member to the
	                    // DMRMember's business key map
	                    if (currentParent instanceof IDMRMember) {
	                        ((IDMRMember) currentParent).addChildToBusinessKeyMap(currentMember);
	                    }

	                    // must set member to its parent
	                    currentMember.setParentMember( currentParent );
	                }
	            }

	            // Under TREE_MERGE level lists are rebuilt by sortMembersInHierarchyOrder instead
	            // of appended per row.
	            if ( loadingType != DMRCube.IncrementalMemberLoading.TREE_MERGE ) {
	            	if ( currentLevelInfo.loadedAndUnlocked == Boolean.FALSE ) {
	            			//TODO check if this member belongs to the dimension that has restricted members set on it
                            if ( ( ! currentLevelInfo.level.equals(startingLevel))
                               ) {
                                // Members of the starting level are not appended here; the level
                                // is rebuilt from its parents' children in
                                // reorderStartingLevelMembers.
                                currentLevelInfo.level.addMember(currentMember);
	            			}
            		    else {
            		        //the startingLevel needs to be re-ordered - can check at the end of this row if we are on same level as starting level
            		        reorderStartingLevel = true;
            		    }
	            	}
	            }

	            currentParent = currentMember;
	        }
	    }

	    protected void setGotAllChildrenForMembersWithAllChildren() {
	        //close this level and set all the children members
	        for (final IMemberCubics member : this.membersHasAllChildren.keySet() )
	        {
	            member.setGotAllChildren();
	        }
	    }

	    protected void reorderStartingLevelMembers( boolean hasNoRestrictions ) {

	        // reorder startingLevel's member
	        // Get all members of the level above and for each parent member add their children
	        // to the startLevel, or mark the parent as having all children when it still has to populate them
	        reorderStartLevelMembers( startingLevel, hasNoRestrictions );

	        // when the lowest unique parent level is not the starting level and not the top level,
	        // also reorder the members of the levels below the starting level
	        ILevel topContextLevel = determineLowestUniqueParentLevel( startingLevel );
	        // Levels below the starting level are rebuilt as well only when context columns exist
	        // above it and do not start at level 1.
	        if ( ( topContextLevel != startingLevel ) && ( topContextLevel.getIndex() > 1 ) ) {

	            for (int i=query.getStartingLevelIndex()+1; i<levels.length; i++) {
	                reorderStartLevelMembers( levels[i].level, hasNoRestrictions );
	            }
	        }
	    }

	    protected void reorderStartLevelMembers( DMRLevel startLevel, boolean hasNoRestrictions ) {
	        ILevel previousLevel = startLevel.getPreviousLevel();
	        List<IMember> previousLevelMembers = new ArrayList<IMember>();

	        // Parents are snapshotted under the level's lock, skipping filler and hidden members,
	        // so the children are read without holding that lock.
	        IOrderedMap<IMember> memberMap = ((Level)previousLevel).getMembersOrderedMap();
	        memberMap.lock();
	        try {
                for (Iterator<IMember> it = memberMap.iterator(); it.hasNext(); ) {
                    IMemberCubics m = (IMemberCubics)it.next();
                    if ( m.isFillerMember() || m.isHidden() )
                    {
                        continue;
                    }
                    previousLevelMembers.add(m);
                }
	        }
	        finally{
	            memberMap.unlock();
	        }
	        List<IMember> levelMembers = new ArrayList<IMember>();
	        for ( final IMember im : previousLevelMembers ) {
	            final IMemberCubics parentMember = (IMemberCubics)im;
	            // Without restrictions, a parent that still needs its children populated is only
	            // marked complete, and it adds none of its children to the level.
	            if ( parentMember.isPopulateChildrenRequired() && hasNoRestrictions ) {
	                parentMember.setGotAllChildren();
	            } else {
	                memberMap = parentMember.getChildrenOrderedMap();
	                memberMap.lock();
	                try {
	                    for ( final IMember aMember : memberMap ) {
	                        levelMembers.add( aMember );
	                    }
	                }
	                finally {
	                    memberMap.unlock();
	                }
	            }
	        }
	        // The level is cleared and refilled under its write lock so readers never see it half
	        // rebuilt.
	        startLevel.writeLock().lock();
	        try {
	            startLevel.clearMemberOrderedMap();
	            for ( final IMember aMember : levelMembers ) {
	                startLevel.addMember( aMember );
	            }
	        }
	        finally {
	            startLevel.writeLock().unlock();
	        }
	    }

	    protected boolean isReorderStartingLevel() {
	        return reorderStartingLevel;
	    }

	    /**
	     * Precondition: every call must be paired with unlockTargetLevels in a finally block.
	     * Returns the number of levels still write-locked; zero means every projected level
	     * already had all members and the result need not be iterated.
	     */
	    protected int lockTargetLevels() {
	        for ( int i=0; i<levels.length; i++ ) {
	            DMRLevel aLevel = levels[i].level;
	            targetLevels.put(aLevel.getIndex(), levels[i]);
	        }

	        // lock all target levels need to go from lowest level to highest level to avoid deadlock
	        for ( final LevelInfoForHandler aLevel: targetLevels.descendingMap().values() ) {
	            aLevel.level.writeLock().lock();
	        }

	        // remove the target level if it has already got all members in cube,
	        // otherwise open the buffer of its level storage
	        Iterator<LevelInfoForHandler> it = targetLevels.values().iterator();
	        // Levels that already have all members are unlocked and dropped here, so targetLevels
	        // ends up holding exactly the levels that unlockTargetLevels must release.
	        while ( it.hasNext() ) {
	            LevelInfoForHandler aLevel = it.next();
	            if ( aLevel.level.hasGotAllMembers() ) {
	                // loadedAndUnlocked is TRUE for a level whose lock was released because it is
	                // complete; consumeRow then neither creates nor adds members for it.
	                aLevel.loadedAndUnlocked = Boolean.TRUE;
	                aLevel.level.writeLock().unlock();
	                it.remove();
	            }
	            else {
	            	aLevel.loadedAndUnlocked = Boolean.FALSE;     	
	            	if (aLevel.level.getLevelStorage() != null) {
		            	aLevel.level.getLevelStorage().openBuffer( getStorageUID( aLevel.level ));
	            	}
	            }
	        }
	        
	        return targetLevels.size();
	    }

	    /**
	     * Releases only the levels still present in targetLevels, which are the ones
	     * lockTargetLevels left locked. The level storage buffer is flushed before the lock is
	     * released so no other thread sees a half-written buffer.
	     */
	    protected void unlockTargetLevels() {
	        for (final LevelInfoForHandler aLevel: targetLevels.values() ) {
            	if (aLevel.level.getLevelStorage() != null){
            		aLevel.level.getLevelStorage().flushToCache( getStorageUID( aLevel.level ) );	            		
            	}
	            aLevel.level.writeLock().unlock();
	        }
	    }

	}

	/**
	 * The storage id comes from the dimension's storage context when present, otherwise from the
	 * cube context, which then requires the cube to be a DMRCubeWithCaching.
	 */
	private static int getStorageUID( final DMRLevel level ) {
	    int ret = 0;
	    final DMRDimension dmrDim = (DMRDimension)level.getDimension();
	    final DimensionContext context = dmrDim.getStorage();

	    if (context != null)
	    {
	        ret = context.getUniqueId();
	    }
	    else {
	        final DMRCubeWithCaching c = (DMRCubeWithCaching)level.getDimension().getCube();
	        ret = c.getCubeContext().getUniqueId();
	    }

	    return ret;
	}

    /**
     * Evaluates whether any restrictive filters have been applied to levels described by the 
     * query or not. A query is restricted when restriction members have been applied to it
     * or when a pushdown manager is set.
     */
	private boolean isLevelPartiallyLoaded( final DMRMemberLoadQuery query ) {
	    // A query is partial when it has restriction members or a pushdown manager is set. In that
	    // case levels must not be marked as having all members.
	    if ( ( query.getRestrictionMembers().isEmpty() ) && ( pushdownManager == null ) ) {
	        return false;
        }
	    return true;
	}

}
