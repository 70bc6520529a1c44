/*
 * Collects requested members from one non-All level, adds their key columns and key-value filters
 * to a CSQuery, and later maps each result row back to the requested member. Calls must run in
 * order: addMemberSelection or addMemberSelections first, which fixes the level and its key
 * columns; then addToQuery, which records where this mapping's columns start in the query and how
 * many it added; then getMemberForRowResult for each row. addToQuery chooses between a plain
 * per-column IN-list filter and an optimized path that collapses near-complete sibling sets into
 * their parent, controlled by the PREDICATE_THRESHOLD system property.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaLevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CSCompoundKeyMapping { 
	/**
	 * Distinct non-All members requested; these are the only members the filters in addToQuery are
	 * built from.
	 */
	private final HashSet<ICSMember> mRequestedMembers;
	/**
	 * Reverse lookup from a member's compound key values to the member, used to resolve result
	 * rows.
	 */
	private final HashMap<CSMember.LevelKeys, ICSMember> mLevelKeysToMember;
	/**
	 * Key columns of the first non-All level seen; empty until such a selection is added.
	 */
	private ArrayList<CSMetaAttribute> mProjectedColumns;
		
	/**
	 * Number of key columns this mapping appended to the query; it stays 0 until addToQuery
	 * projects them, and stays 0 in the recursive-hierarchy branch, which projects none.
	 */
	private int mNumColumns;
	/**
	 * Index of this mapping's first column in a query row; -1 until addToQuery records the query's
	 * column count at that moment.
	 */
	private int mColumnOffsetInQuery;
	/**
	 * The single level that all non-All selections share; set by the first one.
	 */
	private CSLevel mLevel;
	
	public CSCompoundKeyMapping() {
		mNumColumns = 0;
		mColumnOffsetInQuery  = -1;		
		mLevel = null;
		mRequestedMembers = new HashSet<ICSMember>();	
		mLevelKeysToMember = new HashMap<CSMember.LevelKeys, ICSMember>();
		mProjectedColumns = new ArrayList<CSMetaAttribute>();	
	}
	
	/**
	 * Reads the key values at the offset recorded by addToQuery, so it gives meaningful results
	 * only after that call.
	 */
	public ICSMember getMemberForRowResult(Object[] row) {
		return getMemberForRowResult(row, mColumnOffsetInQuery);
	}
	
	/**
	 * Builds a LevelKeys from mNumColumns consecutive row cells starting at offset and looks it
	 * up; a key combination that no requested member has yields null. The map lookup matches only
	 * if LevelKeys equality and hashing follow its key values.
	 */
	private ICSMember getMemberForRowResult(Object[] row, int offset) {
		CSMember.LevelKeys levelKeys = new CSMember.LevelKeys(mNumColumns);
		for(int i = 0; i < mNumColumns; i++)
			levelKeys.setKeyValue(row[offset + i], i);
		return mLevelKeysToMember.get(levelKeys);		
	}

	public void addMemberSelections(ArrayList<ICSMember>selections) {
		Iterator<ICSMember> iter = selections.iterator();
		while(iter.hasNext()){
			ICSMember member = iter.next();
			addMemberSelection(member);
		}
	}
	
	/**
	 * An All-level member gets null keys from addMemberSelectionImpl, so it is stored under the
	 * null key and is not added to mRequestedMembers, which leaves it out of every filter.
	 */
	public void addMemberSelection(ICSMember member) {
		CSMember.LevelKeys levelKeys = addMemberSelectionImpl(member);
		mLevelKeysToMember.put(levelKeys, member);			
	}
	
	/**
	 * Returns null for All-level members; otherwise records the member and, on the first such
	 * call, adopts its level's key columns as the projection.
	 */
	private CSMember.LevelKeys addMemberSelectionImpl(ICSMember member){
		CSMember.LevelKeys lKeys = null;
		CSLevel level = (CSLevel)((IMember)member).getLevel();
		if (! level.isAllLevel()) {
			lKeys = member.getLevelKeys();	
			CSMetaLevel csLevel = level.csLevel;
			if (mLevel == null) { 
				mLevel = level;
				mProjectedColumns = csLevel.getLevelKeys();
			} else {
				// Later selections are checked by reference against the first level, because the
				// projected key columns come only from that first level.
				assert (mLevel == level);
			}
			mRequestedMembers.add(member);
		}
		return lKeys;
	}
        
	/**
	 * Throws NullPointerException if no non-All member has been added yet, since mLevel is still
	 * null.
	 */
	public boolean hasRecursiveHierarchy()
	{
		return mLevel.hasRecursiveHierarchy();
	}

    ///////////////////////////////////////////////////////
    // OPTIMIZATION
    ///////////////////////////////////////////////////////
    
    public void addToQuery(CSQuery subject) {
    	// threshold == 0 means there is no optimization.
    	if (CSCompoundKeyMapping.getPredicateThreshold() == 0) {
    		// A threshold of 0 is also what an unparsable or non-positive PREDICATE_THRESHOLD
    		// value produces.
    		addToQueryOriginal(subject);
    	} else {
    		addToQueryOptimized(subject);
    	}
    }
        
    /**
     * Filters only on the first key column and adds one filter per selected member rather than one
     * combined filter; no attributes are projected here.
     */
    private void addToQueryForRecursiveHierarchy(HashSet<ICSMember> memberSelections, CSQuery subject) {
        CSMetaAttribute column = mProjectedColumns.get(0);
        Iterator<ICSMember> it = memberSelections.iterator();
        while(it.hasNext()) {
                ICSMember member = it.next();
                if (member instanceof CSDataMember) {
                        // a data member is filtered on its own key only
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(member.getLevelKeys().getKeyValues()[0]);
                        subject.addFilter(column, values);
                } else {
                        // Copies the descendants into a set to drop duplicates, then collects the
                        // first key value of each.
                        HashSet mbrSet = new HashSet(((IMemberCubics)member).getDescendants());
                        ArrayList<Object> values = new ArrayList<Object>();
                        Iterator<ICSMember> it2 = mbrSet.iterator();
                        while(it2.hasNext()) {
                                ICSMember descendant = it2.next();

                                // descendants without level keys are skipped
                                if (descendant.getLevelKeys() != null) {
                                    values.add(descendant.getLevelKeys().getKeyValues()[0]);   
                                }                            
                        }
                        subject.addFilter(column, values);
                }
        }

    }
        
	/**
	 * Unoptimized path: each key column gets an IN-list of every value seen for it. For members
	 * (2020, Q1) and (2021, Q2) the filters are year in {2020, 2021} and quarter in {Q1, Q2},
	 * which also admits (2020, Q2); getMemberForRowResult returns null for such rows because no
	 * requested member has those keys.
	 */
	public void addToQueryOriginal(CSQuery subject) {
		if (subject.compoundKeyMappings == null)
			subject.compoundKeyMappings = new ArrayList<CSCompoundKeyMapping>();
		
		// Captured before any attribute is added, so it is the index of this mapping's first
		// column.
		mColumnOffsetInQuery  = subject.getColumnCount();
		HashSet<ICSMember> memberSelections = mRequestedMembers;
		
		if (mLevel.hasRecursiveHierarchy()) {
                    addToQueryForRecursiveHierarchy(memberSelections, subject);
                
		} else {
                    // One value set per key column, so a value shared by several members appears
                    // once in its filter.
                    HashSet[] allKeyValues = new HashSet[mProjectedColumns.size()];
                    for (int i = 0; i < mProjectedColumns.size(); i++)
                            allKeyValues[i] = new HashSet<Object>();
                    Iterator<ICSMember> memberIterator = memberSelections.iterator();
                    while (memberIterator.hasNext()) {
                            Object[] levelKeys = memberIterator.next().getLevelKeys().getKeyValues();
                            assert (levelKeys.length == mProjectedColumns.size());
                            for (int i = 0; i < levelKeys.length; i++)
                                    allKeyValues[i].add(levelKeys[i]);
                    }
                    
                    int i = 0;
                    Iterator<CSMetaAttribute> it = mProjectedColumns.iterator();
                    while (it.hasNext()) {
                            CSMetaAttribute column = it.next();
                            subject.addAttribute(column);
                            mNumColumns++;
                            subject.addFilter(column, allKeyValues[i]);
                            i++;
                    }
                    
                }
		// Registered on the query's mapping list only after its columns have been added.
		subject.compoundKeyMappings.add(this);
	}
	/**
	 * Optimized path: selections are first reduced by optimizeMemberPredicate, so a parent can
	 * stand in for most of its children; the key columns are projected afterward even when no
	 * filter is added.
	 */
	public void addToQueryOptimized(CSQuery subject) {
		if (subject.compoundKeyMappings == null)
			subject.compoundKeyMappings = new ArrayList<CSCompoundKeyMapping>();
		
		mColumnOffsetInQuery  = subject.getColumnCount();
		HashSet<ICSMember> memberSelections = mRequestedMembers;

		boolean aggLevel = false;
		
		if (mLevel.hasRecursiveHierarchy()) {
			addToQueryForRecursiveHierarchy(memberSelections, subject);
		} else {
			ArrayList reducedMembers = optimizeMemberPredicate(memberSelections.toArray(new ICSMember[0]));
			//adjust the predicate flow - if an ALL member is selected as a filter, there is no need to add member filters
			Iterator<CSMemberProxy> iter = reducedMembers.iterator();
			while (iter.hasNext()){
				CSLevel level = (CSLevel)iter.next().getLevel();
				// Reaching an All-level member means the whole level is covered, so no member
				// filter is needed; the loop stops at the first one found.
				aggLevel = level.isAllLevel(); 
				if (aggLevel) break;
			}
			if (! aggLevel) {
				// Groups the reduced members by level, because after reduction they can sit on
				// different levels with different key columns.
				HashMap <Level, ArrayList> memberGroup = new HashMap<Level, ArrayList>();
				iter = reducedMembers.iterator();
				while (iter.hasNext()){
					IMember member = (IMember) iter.next();
					Level level = (Level)member.getLevel();
					ArrayList<IMember> members = (ArrayList<IMember>) memberGroup.get(level);
					if (members==null){
						members = new ArrayList<IMember>();
					}
					members.add(member);
					memberGroup.put(level,members);
				}
				//members on more than one level are sent as an extra filter list, one predicate per level
				if (memberGroup.keySet().size() > 1){
					// Each map in the list holds one level's column-to-values filter; the
					// dimension name comes from the parent of the first column met.
					ArrayList<HashMap> predicateList = new ArrayList<HashMap>();
					String dim = null; 
					for (Level key : memberGroup.keySet()) {
						ArrayList<IMember> memberlist = (ArrayList<IMember>)memberGroup.get(key);					
						HashMap<CSMetaAttribute, HashSet> keyValues = getLevelKeyValues(memberlist);
						HashMap<CSMetaAttribute, HashSet> mbrsMap = new HashMap<CSMetaAttribute, HashSet>();
						for(CSMetaAttribute column : keyValues.keySet()) {
							if ( dim == null)
								dim = column.getParent().getName();
							mbrsMap.put(column, keyValues.get(column));
						}
						predicateList.add(mbrsMap);
					}
					subject.addExtraFilterList(dim, predicateList);					
				} else {
					// A single level's columns become ordinary filters, as in the unoptimized
					// path.
					for (ArrayList memberlist : memberGroup.values()){
						HashMap<CSMetaAttribute, HashSet> keyValues = getLevelKeyValues(memberlist);
						for(CSMetaAttribute column : keyValues.keySet()) {
							subject.addFilter(column, keyValues.get(column));
						}
					}
				}
			}
			// Projection always uses the original level's key columns, so rows still resolve
			// through mLevelKeysToMember to the originally requested members.
			Iterator<CSMetaAttribute> it = mProjectedColumns.iterator();
			while (it.hasNext()) {
				CSMetaAttribute column = it.next();
				subject.addAttribute(column);
				mNumColumns++;
			}                    
		}
		subject.compoundKeyMappings.add(this);
	}
	/**
	 * Merges the key values of the given members per key column of each member's own level;
	 * callers pass members already grouped by level. Each element is cast to CSMemberProxy.
	 */
	private HashMap<CSMetaAttribute, HashSet> getLevelKeyValues(ArrayList members){
		HashMap<CSMetaAttribute, HashSet> keyValues = new HashMap<CSMetaAttribute, HashSet>();
		ArrayList<CSMetaAttribute> predicateColumns = null;
		for (Iterator itr = members.iterator(); itr.hasNext();){
			CSMemberProxy mbr = (CSMemberProxy) itr.next();
			CSLevel level = (CSLevel) mbr.getLevel();
			CSMetaLevel metaLevel = level.csLevel;
			predicateColumns = metaLevel.getLevelKeys();
			Object[] levelKeyValues = ((ICSMember)mbr).getLevelKeys().getKeyValues();
			assert (levelKeyValues.length == predicateColumns.size());
			for (int i = 0; i < levelKeyValues.length; i++) {
				HashSet set =  keyValues.get(predicateColumns.get(i));
				if (set == null){
					set = new HashSet(); 
				}
				set.add(levelKeyValues[i]);
				keyValues.put(predicateColumns.get(i), set); 
			}
		}
		return keyValues;
	}

	/*
	against each of the member selections, identify their parent members and group selected members for each parent.
	if the number of selected members for that parent reach the threashold, mark the parent as an optimized member.
	 */
	private ArrayList optimizeMemberPredicate(ICSMember[] memberSelections) {
		// Groups selections by CS parent, skipping duplicates; members with a null parent share
		// one group.
		HashMap<CSMemberProxy, ArrayList> parentToMembers = new HashMap<CSMemberProxy, ArrayList>();
		
		for (int i=0; i<memberSelections.length; i++) {
			CSMemberProxy mbr = (CSMemberProxy)memberSelections[i];
			CSMemberProxy parent = (CSMemberProxy)mbr.getCSParent();		
			
			Object value = parentToMembers.get(parent);
			if (value == null){
				ArrayList<CSMemberProxy> memberList = new ArrayList<CSMemberProxy>();
				memberList.add(mbr);				
				parentToMembers.put(parent, memberList);
			} else {
				ArrayList<CSMemberProxy> memberList = (ArrayList<CSMemberProxy>)value ;
				if (! memberList.contains(mbr)) {
					memberList.add(mbr);
					parentToMembers.put(parent, memberList);
				}
			}
		}
		
		// optimize the members by reducing to its parent, if the number of selected members for that parent reach the threashold
		Object [] parents=parentToMembers.keySet().toArray();
		// Sized for the case where every parent is promoted; parentIndex counts the slots actually
		// filled.
		CSMemberProxy[] parentList = new CSMemberProxy[parents.length];

		int parentIndex = 0;
		// Iterates a snapshot of the keys, so removing a promoted parent from the map inside the
		// loop does not disturb the iteration.
		for (int i=0; i<parents.length; i++) {
			CSMemberProxy parent = (CSMemberProxy)parents[i];
			ArrayList memberList = parentToMembers.get(parent);				

			if (parent != null) {			
				// With 10 children and the default 0.9, the threshold is (int)9.0 = 9, so 9 or
				// more selected children promote the parent. The null-parent group is never
				// promoted.
				int threshold = (int)(parent.getChildrenCardinality() * getPredicateThreshold());
				
				if (memberList.size() >= threshold){								
					parentList[parentIndex++] = parent;
					parentToMembers.remove(parent);
				}
			}
		}
					
		// filter grouping has more than 1 level - do recusion of the same message
		ArrayList<CSMemberProxy> returnMembers = new ArrayList<CSMemberProxy>();
		if (parentIndex > 0) {
			CSMemberProxy[] newParentArray = new CSMemberProxy[parentIndex];
			System.arraycopy(parentList, 0, newParentArray, 0, parentIndex);
			if (parentIndex == 1) {				
				// if there is only one element in the list, that is the last one, no need to recurse
				returnMembers.add(newParentArray[0]);
			} else {							
				// Two or more promoted parents are reduced again, so they may collapse further
				// into their own parents.
				ArrayList optimizedList = optimizeMemberPredicate(newParentArray);
				returnMembers.addAll(optimizedList);
			}
		}
		
		// append the remaining selected members that didn't make to the optimized members
		Object[] keys = parentToMembers.keySet().toArray();			
		// Groups left in the map are those below threshold or without a parent; their members pass
		// through unchanged.
		for (int i=0; i<keys.length; i++) {
			ArrayList<CSMemberProxy> values = parentToMembers.get(keys[i]);
			returnMembers.addAll(values);
		}
		return returnMembers;
	}    

	//the percentage the memebrs are compared.
	//0% means no grouping. 
	private static boolean readPredicateThreshold = false;
	/**
	 * Default used when the system property is absent.
	 */
	private static double predicateThreshold = 0.9;
	
	private static final String PREDICATE_THRESHOLD = "PREDICATE_THRESHOLD";
	
	/**
	 * Reads the property only on the first call, as a whole-number percentage clamped to 0..100:
	 * "75" gives 0.75, "150" gives 1.0, "-5" gives 0.0.
	 */
	public static double getPredicateThreshold(){
		if (readPredicateThreshold) return predicateThreshold;
		// Set before parsing, so a failed parse is not retried on later calls.
		readPredicateThreshold = true;
		if (System.getProperty(PREDICATE_THRESHOLD) != null) {
			int arg = 0;
			try {
				arg = Integer.parseInt(System.getProperty(PREDICATE_THRESHOLD));
			} catch (NumberFormatException e) {
				// an unparsable value leaves the threshold at 0
			}
			arg = (arg < 0? 0: arg>100? 100: arg);
			predicateThreshold = ((double)arg)/100.0;
		}
		
		return predicateThreshold;
	}
}
