package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPCommonMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQueryResultIterator;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaRule;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is not a restriction but the structure which holds the lookup
 * table information about the hierarchy. From this structure we create
 * SecViewHierarchyRestriction instances. 
 */
public class SecViewHierarchyLookupTableRestriction
{
	private final List<SecurityLookupQuery> grantLookupQueries;
	private final List<SecurityLookupQuery> denyLookupQueries;
	ROLAPHierarchy mHier;
	boolean mIsAllMembersDenied;
	SecViewHierarchyRestriction.GrantType mGrantType;
	
	private static final int DISPLAY = 100;
	private static final String RIGHT_ACOLADE = "}";
	private static final String QUOTE = "\"";
	
	/*
	 * Hierarchy restrictions cached by user authorization key
	 */
	private final ConcurrentHashMap<String, SecViewHierarchyRestriction> hierarchyRestrictionMap = new ConcurrentHashMap<String, SecViewHierarchyRestriction>();
	
	public SecViewHierarchyLookupTableRestriction(List<SecurityLookupQuery> grantLookupQueryList, List<SecurityLookupQuery> denyLookupQueryList,
			ROLAPHierarchy hier, boolean isAllMembersDenied, SecViewHierarchyRestriction.GrantType grantType)
	{
		grantLookupQueries = grantLookupQueryList;
		denyLookupQueries = denyLookupQueryList;
		mHier = hier;
		mIsAllMembersDenied = isAllMembersDenied;
		mGrantType = grantType;
	}
	
	/*
	 * This method processes the given security lookup queries of the current hierarchy
	 * and adds the resulting members to the selves and ancestors sets.
	 */
	private void processQueries(final ROLAPCube cube, List<SecurityLookupQuery> lookupQueries, HashSet<IMember> selves,
						HashSet<IMember> ancestors, SecManager.RuleType ruleType) {
		// iterate over all the security lookup queries for this hierarchy
		SecManager secManager= (SecManager) cube.getSecurityManager();
		SecurityLookupQueryCache lookupCache = secManager.getLookupQueryCache(); 
		for (SecurityLookupQuery query : lookupQueries)
		{		
			// set the filter expression in the query
			ROLAPMemberQuery memberQuery = new ROLAPMemberQuery(cube.getSchema(), cube);
			memberQuery.setFilterExpression(query.getFilterExpression());			
			ArrayList<String[]> dataItems = query.getDataItemDefs();			
	        memberQuery.setDataItemInfo(dataItems);			
	        //References to the stored member set and the query string
	        AtomicReference<SecurityLookupQueryCache.MemberSetEntry> memberSetRef = new AtomicReference<SecurityLookupQueryCache.MemberSetEntry>();
	        AtomicReference<String> queryRef = new AtomicReference<String>();
	        
			// Create query tag based on the hierarchy unique name and the security lookup query scope
	        String queryPrefix = mHier.getUniqueName() + query.getScope().toString();
			// execute the query and get the resulting rows and columns
	        IROLAPQueryResultIterator resultIterator = memberQuery.execute(lookupCache, queryRef, memberSetRef, queryPrefix);
			if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
				ROLAPLog.log("ROLAPCubes.Security", "Processed security lookup query '" + queryRef.get() + "'");
			
			SecurityLookupQueryCache.MemberSetEntry memberSetEntry = memberSetRef.get();
			// A non-null entry means memberQuery.execute found a cached set for this query, and
			// the result rows are ignored.
			if (memberSetEntry != null){
				if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
					ROLAPLog.log("ROLAPCubes.Security", "Found stored member set");
			}else{
				if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
					ROLAPLog.log("ROLAPCubes.Security", "Building new member set");
				HashSet<IMember> memberSet = new HashSet<IMember>();
				// One LevelKeys object is reused for every row. setKeyValues overwrites it before
				// each lookup, so it must not be stored per row.
				ROLAPMember.LevelKeys levelKeys = new ROLAPMember.LevelKeys(null);
				try{
					int rowCount =0;
					while (resultIterator.hasNext()){						
						IValue rowValues[] = resultIterator.next().getColumns();
						rowCount ++;
						// Row tracing stops after DISPLAY - 1 rows (99), so huge lookup tables do
						// not flood the log; rowCount still counts every row.
						if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.TRACE) && (rowCount < DISPLAY)){
							ArrayList<String> strRowValues = new ArrayList<String>();
							for (IValue value : rowValues){
								if (value == null || value.isNull()){
									strRowValues.add(null);
								}else{
									strRowValues.add(value.toString());
								}
							}
							ROLAPLog.log("ROLAPCubes.Security", "Row values retrieved for SQL query: " + strRowValues.toString() + RIGHT_ACOLADE);
						}

						// some values can be "empty strings " which should be treated as NULL
						// also some values can be TextValue with a collation that has to be reset
						rowValues = processValues(rowValues);

						// get the keys using the data item related info.
						// non PC case: individual Member,
						// PC case: full DimensionMember
						IValue[] keyValues;
						Level keysLevel = null;

						if (mHier.isParentChild()) {
							keyValues = query.getKeys(null, rowValues);
						} else {
							// for non PC get the key level
							keysLevel = (Level) query.findLevel(rowValues);
							// if not found log it and skip the row
							if (keysLevel == null) {
								logMemberNotFoundMsg(rowValues, null, null);
								continue;
							}
							keyValues = query.getKeys(keysLevel, rowValues);
						}
						// if find no key values then check if the level is an AllLevel
						// or continue (cannot get a member) if not an AllLevel
						if (keyValues.length == 0) {
							Level level0 =(Level) mHier.getLevel(0);
							if (!level0.isAllLevel()) {
								logMemberNotFoundMsg(rowValues, null, null);
								continue;
							} else {
								// add the All Member
								IMember member = level0.getMember(0);
								memberSet.add(member);
								// continue to the next row as we found the member
								continue;
							}
						}
						
		                //
		                // find the member for the given keys and get the single member for
		                // the hierarchy
		                //
						levelKeys.setKeyValues(keyValues);
		                IMember member = null;
						// keysLevel is null only in the parent-child case. There the level is
						// unknown, so the levels are tried in hierarchy order and the first level
						// whose key lookup finds a member wins.
						if (keysLevel == null) {
							// get the members for each level until we find one. Stop
							// as soon as we find a member.
							for (Iterator iterator = mHier.getLevels().iterator(); iterator.hasNext();) {
								ILevel level = (ILevel) iterator.next();
								member = ((ROLAPLevel) level).getMember(levelKeys);
								if (member != null) {
									break;
								}
							}
						} else {
							//find the member
							member = ((ROLAPLevel) keysLevel).getMember(levelKeys);
						}

						// verify that we have a member
						if (member != null) {
							// add the member
							memberSet.add(member);
							// also add the data member associated with this member, if any
							IMember dataMember = member.getDataMember();
							if (dataMember != null) {
								memberSet.add(dataMember);
							}
						} else {						
							logMemberNotFoundMsg(rowValues, levelKeys, keysLevel);
						}
					}
					if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
						ROLAPLog.log("ROLAPCubes.Security", "Number of rows retrieved from SQL query: " + rowCount + RIGHT_ACOLADE);
					// The set is cached under the full query string from queryRef, not under
					// queryPrefix. The entry that put returns is used from here on, so later
					// lookups with the same string reuse it and skip the SQL.
					memberSetEntry = lookupCache.put(queryRef.get(), memberSet);
				}finally{
					// The iterator is closed only on this branch. When a stored member set was
					// found, its rows are never read.
					resultIterator.close();
				}
			}
			if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.TRACE))
				ROLAPLog.log("ROLAPCubes.Security", "Member set: " + memberSetEntry.toString());	
			
			//add members depending on scope and rule type
			addMembers(memberSetEntry.getGeneralSet(), selves, ancestors, query.getScope(),ruleType);	
		}
	}
	
	/*
	 * Method adds members to the set of the ancestors and selves depending on the scope and rule type 
	 * @param hierarchyMembers - members from the lookup result set
	 * @param selves - set of the grant "selves" members or deny members
	 * @param ancestors - set of the ancestors
	 * @param scope - scope of the rule
	 * @param ruleType - rule type	 
	 */	
	private void addMembers(HashSet<IMember> hierarchyMembers, HashSet<IMember> selves, HashSet<IMember> ancestors, ROLAPMetaRule.Scope scope, SecManager.RuleType ruleType){		
		
		// For deny rules the scope is ignored and every member goes into ancestors, so each one
		// and its descendants are denied. The selves set passed in for denies is never filled
		// here.
		if (ruleType == SecManager.RuleType.deny_member){
			// For deny rules the members and their descendants will be denied.
			for (final IMember member : hierarchyMembers) {
				// we add the members to all ancestors
				ancestors.add(member);				
			} 			
		}else{			
			//loop on all the grant members
			for (final IMember member : hierarchyMembers) {	
				 // add members to ancestors/selves based on scope
				if (scope.addDescendants()){
					ancestors.add(member);
				}else{
					selves.add(member);
				}
				// for ascendants, add the ascendants of the member to the selves
				if (scope.addAscendants()){						
					// The walk starts at the parent, so the member itself is not added again to
					// selves by this call.
					SecManager.addAscendantsTo(selves, member.getParent());					
				}
			}

		}		
	}

	private void logMemberNotFoundMsg(IValue[] rowValues,
									ROLAPMember.LevelKeys keys,	Level keysLevel) {

		// The message is built only when TRACE is on, so skipped rows cost nothing in normal runs.
		if (!ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.TRACE)) {
			return;
		}
		

		ArrayList<String> columns = new ArrayList<String>();
		for (IValue val : rowValues) {
			if (val == null || val.isNull()) {
				columns.add(null);
			} else {
				columns.add(val.toString());
			}
		}
		
		String dataTypeMissmatchMsg = "";
		// The data type comparison runs only when both the level and the keys are known, that is,
		// when a key lookup on a known level failed. Member 0 of the level stands in as the sample
		// of the dimension key types.
		if ((keysLevel!=null) && (keys!=null) ){
			IMember member = keysLevel.getMember(0);
			if (member!=null){
				IROLAPCommonMember mem = (IROLAPCommonMember) member;
				ROLAPMember.LevelKeys lKeys = mem.getLevelKeys();
				IValue[] memberKeyValues = lKeys.getKeyValues();
				IValue[] lookupTableKeyValues = keys.getKeyValues();
				// Only positions present in both key arrays are compared. If several differ, the
				// message reports the last mismatch.
				for (int i = 0; (i < lookupTableKeyValues.length) && (i<memberKeyValues.length) ; i++) {
					if (lookupTableKeyValues[i].getDataType() != memberKeyValues[i].getDataType()){
						dataTypeMissmatchMsg = ". Possible incompatible data type for level key " + 
							QUOTE + lookupTableKeyValues[i].toString() + QUOTE + 
							". Security lookup table column type: " +
							lookupTableKeyValues[i].getDataType().toString()+
							". Dimension table column type: " +
							memberKeyValues [i].getDataType().toString();
					}
				}
			}
		}
		
		ROLAPLog.log("ROLAPCubes.Security", "Member not found: " + columns.toString() + dataTypeMissmatchMsg);	

	}

	/**
	 * Process the values to replace empty strings by nulls and reset the collators of text values.
	 * 
	 * @param rowValues
	 * @return
	 */
	private IValue[] processValues(IValue[] rowValues) {
		
		IValue[] processedValues = new IValue[rowValues.length];
		
		for (int i = 0; i < rowValues.length; i++) {
			if (rowValues[i] instanceof TextValue) {
				/* Use the default collation for all data related to security;
				 * hashCode is called so that the collation gets initialised  
				 * */
				((TextValue) rowValues[i]).setCollator(null);
				((TextValue) rowValues[i]).hashCode();
			}
			
			// Because a TextValue was given a null collator above, the length test runs with the
			// default collation. A non-null value whose text is "" is swapped for a fresh varchar
			// value set to null, so later key matching treats it like a database NULL. Any other
			// value passes through as the same instance.
			if (rowValues[i].isNull() || (rowValues[i].toString().length() > 0)){
				// no need to do anything, value is OK
				processedValues[i] = rowValues[i];
			}else{					
				// need to use a proper null
				processedValues[i] = DataValueFactory.createVarcharValue();
				processedValues[i].setNull();					
			}
		}
		return processedValues;
	}
	
	/*
	 * Method creates SecViewHierarchyRestriction instance based on the combination of the grants and denies 
	 * and stores it in the map accessible by user authorization key
	 * @param cube -  current cube instance
	 * @return - instance of SecViewHierarchyRestriction for current hierarchy and specific user
	 */	
	public SecViewHierarchyRestriction createUserHierarchyRestriction(final ROLAPCube cube){
		final SecurityManagerInterface secManager= cube.getSecurityManager();
		final String userKey = secManager.getAuthorizationKeyForCurrentUser();
		//make sure the calculated member map was built
		((SecManager)secManager).buildCalcMemberMap(mHier);

		// structures for processed security lookup queries result for all the rules 
		HashSet<IMember> grantedSelves = new HashSet<IMember>();
		HashSet<IMember> grantedAncestors = new HashSet<IMember>();
		HashSet<IMember> deniedSelves = new HashSet<IMember>();
		HashSet<IMember> deniedAncestors = new HashSet<IMember>();
		
		// process the grant and deny lookup queries for the specific user
		processQueries(cube, grantLookupQueries, grantedSelves, grantedAncestors,SecManager.RuleType.grant_member);
		// Grants are processed before denies, but the two use separate sets, so the order does not
		// change the result.
		processQueries(cube, denyLookupQueries, deniedSelves, deniedAncestors, SecManager.RuleType.deny_member);
		//create SecViewHierarchyRestriction object with processed security lookup queries for current user
		SecViewHierarchyRestriction hierarchyMembersRestriction = new SecViewHierarchyRestriction(grantedSelves, grantedAncestors, deniedSelves, deniedAncestors,
																								 mIsAllMembersDenied,mGrantType);
		
		// we keep the first if many put them to the map in parallel
		SecViewHierarchyRestriction storedUserHierarchyRest = hierarchyRestrictionMap.putIfAbsent(userKey, hierarchyMembersRestriction);
		if (storedUserHierarchyRest != null) {
			hierarchyMembersRestriction = storedUserHierarchyRest;
		}
		return hierarchyMembersRestriction;
	}
	
	/*
	 * @param userKey - authorization key for current user
	 * @return SecViewHierarchyRestriction instance for specific user
	 */
	public SecViewHierarchyRestriction getUserHierarchyRestriction(final String userKey){
		// This returns null when no restriction has been built yet for this user key;
		// createUserHierarchyRestriction fills the map.
		SecViewHierarchyRestriction hierarchyRestriction = hierarchyRestrictionMap.get(userKey);
		return hierarchyRestriction;
	}

	/**
	 * Grant filters come first, then deny filters; duplicates are kept.
	 */
	public List <String> getFilterExpressions(){
		List <String> filterExpList = new ArrayList<String>();
		for (SecurityLookupQuery secQuery : grantLookupQueries ){
			filterExpList.add(secQuery.getFilterExpression());
		}
		for (SecurityLookupQuery secQuery : denyLookupQueries ){
			filterExpList.add(secQuery.getFilterExpression());
		}
		return filterExpList;
	}	
}
