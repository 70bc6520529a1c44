/*
 * Plans precise cube loading by turning the tuples of a cross-joined set into a list of load
 * definitions, one per group of measures that can share a load. Tuple members are first gathered
 * per tuple position, and each measure then gets a grouping key (its involved tables,
 * aggregate-rule dimensions and out-of-scope slicer levels) plus members lifted to its own scope
 * level. A measure joins an existing definition with an equal key when its levels match or roll up
 * from it. Otherwise it starts a new definition that records, per position, the model level and
 * the member unique names that restrict the load.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One load definition: per-position levels and restrictions, one shared grouping key, and the
 * measures loaded with them.
 */
public class PreciseCubeLoadInfo {
	public String toString() {
		return "{Levels: " + levelInfo.toString() + " Measures: " + measureInfo.toString() + "}";
	}
	
	public ILevel getFMLevel(int dimPos) {
		LevelLoadInfo lvlInfo = levelInfo.get(dimPos);
		if (lvlInfo != null) {
			return lvlInfo.fmLevel;
		}
		return null;		
	}
	
	/**
	 * Returns the stored map itself, not a copy, keyed by level index; an empty map means that
	 * position is not restricted.
	 */
	public Map<Integer,TreeSet<String>> getLevelRestrictions(int dimPos) {
		LevelLoadInfo lvlInfo = levelInfo.get(dimPos);
		if (lvlInfo != null) {
			return lvlInfo.restriction;
		}
		return null;		
	}
	
	/**
	 * The names come back sorted because measureInfo is a TreeMap.
	 */
	public Set<String> getMeasureNames() {
		return measureInfo.keySet();
	}
	
	/**
	 * Matches a list of level indexes, in ascending position order, against the roll-ups recorded
	 * by addRollUp.
	 */
	public boolean rollUpContains(ArrayList<Integer> toCheck) {
		for (MeasureLoadInfo m: measureInfo.values()) {
			if (m.rollUps.contains(toCheck)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Results are appended to loadInfos, so definitions already in the list can absorb the new
	 * measures.
	 */
	static public void createFactDrivenPreciseLoadingDefinition(DMRCubeForPreciseLoading cb, CrossJoinedSet cjs,
			List<PreciseCubeLoadInfo> loadInfos) {
		List<IDimension> dimensions = cb.getDimensions();
		TreeMap<Integer,HashSet<DMRMember>> memberByDimPos = new TreeMap<Integer,HashSet<DMRMember>>();
		HashSet<DMRMeasure> measures = new HashSet<DMRMeasure>();
		
		// Each tuple is expected to hold at most one DMRMeasure; every other member is grouped
		// under its index in the tuple, so position keys can skip the measure's slot.
		IIterator it = cjs.dimensionOrderedIterator(
				dimensions.toArray(new Dimension[dimensions.size()]));
		while (it.hasNext()) {
			Tuple t = (Tuple) it.next();
			IMember[] members = t.getMembers();
			for (int i = 0; i < members.length; i++) {
				IMember mb = members[i];
				if (mb instanceof DMRMeasure) {
					measures.add((DMRMeasure)mb);
				} else {
					DMRMember member = (DMRMember) mb;
					HashSet<DMRMember> mbs = memberByDimPos.get(i);
					if (mbs == null) {
						mbs = new HashSet<DMRMember>();
						memberByDimPos.put(i,  mbs);
					}					
					mbs.add(member);
				}
			}
		}
		
		for (DMRMeasure m: measures) {
			PreciseCubeLoadInfo info = new PreciseCubeLoadInfo();
			// Take into scope of measure
			TreeMap<Integer,HashSet<DMRMember>> adjsuted = new TreeMap<Integer,HashSet<DMRMember>>();			
			// Each measure gets its own scope-adjusted copy of the members, because lifting to
			// scope depends on the measure.
			MeasureGroupingKey key = createMeasureKeyAndAdjustScope(cb, info, adjsuted, m, memberByDimPos);
			// Measures for custom values are never merged and always get a definition of their
			// own.
			boolean btrymerge = !PreLoadDMRCubeUtil.isMeasureForCustomValue(m.getName());
			addPreciseLoadInfo(info, key, adjsuted, m, loadInfos, btrymerge);
		}
	}
	
	static private void addPreciseLoadInfo(PreciseCubeLoadInfo info, MeasureGroupingKey key,
			TreeMap<Integer,HashSet<DMRMember>> adjsuted, DMRMeasure m, 
			List<PreciseCubeLoadInfo> loadInfos, boolean bTrymerge) {
		// Only definitions with an equal key are tried, in list order. A result of 0 adds the
		// measure to the first such definition. A result of 1 records a roll-up, but only when
		// that definition already holds the same measure name; otherwise the search goes on.
		if (bTrymerge) {
			for (PreciseCubeLoadInfo aInfo: loadInfos) {
				if (!aInfo.measureKey.equals(key)) {
					continue;
				}			
				int c = aInfo.checkCompatible(adjsuted);
				if (c < 0) {
					continue;
				} else if (c == 0) {
					aInfo.addNewMeasure(adjsuted, m);
					return;
				} else {
					if (aInfo.measureInfo.containsKey(m.getName())) {
						aInfo.addRollUpMeasure(adjsuted, m);
						return;
					}
				}
			}
		}
		// Reached when merging is off or no existing definition accepted the measure.
		info.addLevelAndRestriction(adjsuted);
		info.addMeasure(key, m);				
		loadInfos.add(info);
	}
	
	@SuppressWarnings("unchecked")
	static private MeasureGroupingKey createMeasureKeyAndAdjustScope(DMRCubeForPreciseLoading cb, 
			PreciseCubeLoadInfo info, TreeMap<Integer, HashSet<DMRMember>> adjsuted,
			DMRMeasure measure, TreeMap<Integer,HashSet<DMRMember>> muns){
		// For custom-value measures the key holds only the involved tables, with empty rule and
		// slicer parts.
		MeasureGroupingKey key = info.createMeasureKey(measure.getInvolvedTables());
		if (!PreLoadDMRCubeUtil.isMeasureForCustomValue(measure.getName())) {
			// collect effected agg dimensions
			IAggregateRule[] rules = measure.getAggregateRules();
			for(IAggregateRule r : rules) {
				String dim = r.getDimensionRef();
				key.dimensionsInAggrRule.add(dim);
			}		
			
			List<Measure> projectedMeasures = new ArrayList<Measure>();
			projectedMeasures.add(measure);
			for(CogMDXDetailFilter aDetailFilter : cb.getDetailFilters()){
				// Only filters whose dmrSlicer property is Boolean.TRUE are treated as slicers.
				if(aDetailFilter.getPropertyValue("dmrSlicer") != Boolean.TRUE){
					continue;
				}
				List <IXQEQueryNode> outOfScopeIds = new ArrayList <IXQEQueryNode>();
				ILevel lowestL = V5QueryOverTabularStream.checkSlicerOutOfScopeLevels(aDetailFilter, 
						projectedMeasures, cb, outOfScopeIds);						
				// Records the slicer's lowest level index under its dimension's unique name, so
				// measures whose slicers cut at different levels get unequal keys.
				if (!outOfScopeIds.isEmpty() && lowestL != null) {
					key.slicerSope.put(lowestL.getHierarchy().getDimension().getUniqueName(), lowestL.getIndex());
			   }
			}
		}
		for (Map.Entry<Integer, HashSet<DMRMember>> e : muns.entrySet()) {
			HashSet<DMRMember> scopedMUNs = getScopedMUNs(measure, e.getValue());
			adjsuted.put(e.getKey(), scopedMUNs);
		}
		return key;
	}
	
	/**
	 * All members in muns are taken to share the level of the first one, and muns must not be
	 * empty.
	 */
	static private HashSet<DMRMember> getScopedMUNs(DMRMeasure measure, HashSet<DMRMember> muns) {
		HashSet<DMRMember> rt = null;
		DMRLevel level = (DMRLevel)(muns.iterator().next()).getLevel();
		
		DMRLevel scopeLevel = null;
		if (PreLoadDMRCubeUtil.isMeasureForCustomValue(measure.getName())) {
			scopeLevel = level;
		} else {
			scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope(measure, level);
		}
		
		// Members already at or above the scope level are copied unchanged. Deeper ones are walked
		// up through their parents, and the set drops duplicates. For example, members at level 3
		// with scope level 1 are each replaced by their level-1 ancestor, so two siblings collapse
		// into one entry.
		if(scopeLevel.getIndex() >= level.getIndex()){
			rt = new HashSet<DMRMember>(muns);
		} else {			
			rt = new HashSet<DMRMember>();
			for(DMRMember m : muns) {
				DMRMember scopeMember = m;
				while(scopeMember.getLevel().getIndex() > scopeLevel.getIndex()){
					scopeMember = (DMRMember)scopeMember.getParent();
				}
				rt.add(scopeMember);
			}
		}
		return rt;		
	}
	
	/**
	 * Called only when checkCompatible returned 0, so every position already has a level entry at
	 * the same level.
	 */
	private void addNewMeasure(TreeMap<Integer,HashSet<DMRMember>> adjsuted, DMRMeasure measure) {
		if (!measureInfo.containsKey(measure.getName())) {
			MeasureLoadInfo info = new MeasureLoadInfo();
			info.fmMeasure = (IMeasure)DMRCubeForPreciseLoading.getFMMetadata(measure);
			measureInfo.put(measure.getName(), info);
		}
		mergeLevelRestriction(adjsuted);			
	}
	
	/**
	 * An empty restriction means the whole level is loaded, so it is left empty; adding names
	 * would narrow a load another measure needs. Any member without a restricting member clears
	 * the set, making the position unrestricted.
	 */
	private void mergeLevelRestriction(TreeMap<Integer,HashSet<DMRMember>> adjsuted) {
		for (Map.Entry<Integer, HashSet<DMRMember>> e: adjsuted.entrySet()) {
			LevelLoadInfo lvlInfo = levelInfo.get(e.getKey());
			DMRMember mb = e.getValue().iterator().next();
			if (mb.getLevel().isRootLevel()) {
				continue;
			}			
			if (lvlInfo.restriction.isEmpty()) {
				continue;
			}
			for(DMRMember amb : e.getValue()) {
				DMRMember restrict = getRestrictMUN(amb);
				if (restrict == null) {
					lvlInfo.restriction.clear();
					break;
				} 
				int lvlId = restrict.getLevel().getIndex();
				TreeSet<String> st = lvlInfo.restriction.get(lvlId);
				if (st == null) {
					st = new TreeSet<String>();
					lvlInfo.restriction.put(lvlId, st);
				}
				st.add(restrict.getUniqueName());
			}
		}		
	}
	
	private void addRollUpMeasure(TreeMap<Integer,HashSet<DMRMember>> adjsuted, DMRMeasure measure) {
		MeasureLoadInfo info = measureInfo.get(measure.getName());
		if (info != null) {
			info.addRollUp(adjsuted);
			mergeLevelRestriction(adjsuted);
		}
	}
	
	/**
	 * Restriction sets are keyed by the level index of the restricting member, which may be an
	 * ancestor of the tuple member.
	 */
	private void addLevelAndRestriction(TreeMap<Integer,HashSet<DMRMember>> adjsuted) {
		for (Map.Entry<Integer,HashSet<DMRMember>> e: adjsuted.entrySet()) {
			DMRMember firstMB = e.getValue().iterator().next();
			
			LevelLoadInfo lvlInfo = new LevelLoadInfo();
			ILevel lvl = firstMB.getLevel();
			lvlInfo.fmLevel = (ILevel)DMRCubeForPreciseLoading.getFMMetadata(lvl);
			
			if (!lvl.isRootLevel()) {
				for(DMRMember aMB : e.getValue()) {
					DMRMember restrict = getRestrictMUN(aMB);
					if (restrict == null) {
						lvlInfo.restriction.clear();
						break;
					} 
					int lvlId = restrict.getLevel().getIndex();
					TreeSet<String> st = lvlInfo.restriction.get(lvlId);
					if (st == null) {
						st = new TreeSet<String>();
						lvlInfo.restriction.put(lvlId, st);
					}					
					st.add(restrict.getUniqueName());
				}				
			} 			
			else if (isDefaultMemberOfHierarchyWithEmbeddedFilter(firstMB))	{
				lvlInfo.bIsDefaultMember = true;
				TreeSet<String> st = lvlInfo.restriction.get(0);
				if (st == null) {
					st = new TreeSet<String>();
					lvlInfo.restriction.put(0, st);
				}
				st.add("Hierarchy_Default_Member");
			}
			levelInfo.put(e.getKey(), lvlInfo);		
		}
	}
	
	private boolean isDefaultMemberOfHierarchyWithEmbeddedFilter(DMRMember mb) {
		String cap = mb.getCaption();
		return ("Hierarchy_Default_Member".equals(cap));
	}
	
	/**
	 * Returns -1 if the definitions can't share a load, 0 if every position is at the same level,
	 * or 1 if some position is at a higher level than the stored one and the measure can be
	 * computed by rolling up. For example, stored level 2 against incoming level 1 gives 1 only
	 * when the key has no aggregate-rule dimensions and neither side is restricted on that
	 * position.
	 */
	private int checkCompatible(TreeMap<Integer,HashSet<DMRMember>> adjsuted) {
		int rt = 0;
		for (Map.Entry<Integer,HashSet<DMRMember>> e: adjsuted.entrySet()) {
			DMRMember mb = e.getValue().iterator().next();				
			ILevel fmLevel = (ILevel)DMRCubeForPreciseLoading.getFMMetadata(mb.getLevel());
			
			boolean bIsDefaulMember = isDefaultMemberOfHierarchyWithEmbeddedFilter(mb);
			
			LevelLoadInfo info = levelInfo.get(e.getKey());
			// A default-member position never merges with a normal one, since its marker
			// restriction differs.
			if (info.bIsDefaultMember!= bIsDefaulMember) {
				return - 1;
			}
			
			// A deeper incoming level would need rows this definition does not load.
			if (fmLevel.getIndex() > info.fmLevel.getIndex()) {
				return -1;
			} else if (fmLevel.getIndex() == info.fmLevel.getIndex()) {
				continue;
			} else {
				if (!measureKey.dimensionsInAggrRule.isEmpty()) {
					return - 1;
				}
				if (info.restriction.isEmpty()) {
					if (hasMemberRestriction(e.getValue())) {
						return -1;
					}
				} else {
					return -1;
				}
				rt = 1;
			}
		}
		return rt;
	}
	
	private boolean hasMemberRestriction(HashSet<DMRMember> muns) {
		for (DMRMember m: muns) {
			DMRMember restrict = getRestrictMUN(m);
			if (restrict != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The "Level_All_Members" and "Member_All_Children" members stand for their parent's children,
	 * so the parent is the restriction. Reaching the root or null means there is no restriction.
	 */
	private DMRMember getRestrictMUN(DMRMember mb) {
		if (mb == null || mb.getLevel().isRootLevel()) {
			return null;
		}
		String name = mb.getName();
		if ("Level_All_Members".equals(name) || "Member_All_Children".equals(name)) {
			return getRestrictMUN((DMRMember)mb.getParent());
		}
		return mb;
	}
	
	/**
	 * Sets the grouping key as well; it is called only on a fresh definition, before the
	 * definition is added to the list.
	 */
	private void addMeasure(MeasureGroupingKey mkey, DMRMeasure m) {
		measureKey = mkey;
		MeasureLoadInfo info = new MeasureLoadInfo();
		info.fmMeasure = (IMeasure)DMRCubeForPreciseLoading.getFMMetadata(m);
		measureInfo.put(m.getName(), info);
	}
	
	private MeasureGroupingKey createMeasureKey(SetOfTables t) {
		return new MeasureGroupingKey(t);
	}
	
	/**
	 * Per-position state: the model level, restriction names grouped by level index, and the
	 * default-member flag.
	 */
	private final class LevelLoadInfo {
		private ILevel fmLevel;
		private TreeMap<Integer,TreeSet<String>> restriction = new TreeMap<Integer,TreeSet<String>>();
		private boolean bIsDefaultMember = false;
		
		public String toString() {
			return fmLevel.getName() + " restriction: " + restriction.toString() + " defaultMember: " + bIsDefaultMember;
		}
	}
	
	private final class MeasureLoadInfo {
		private IMeasure fmMeasure;
		/**
		 * Each entry lists level indexes in ascending position order for one roll-up request; the
		 * set keeps each combination once.
		 */
		private HashSet<ArrayList<Integer>> rollUps = new HashSet<ArrayList<Integer>>();
		private void addRollUp(TreeMap<Integer,HashSet<DMRMember>> adjsuted) {
			ArrayList<Integer> lst = new ArrayList<Integer>();
			for (Map.Entry<Integer,HashSet<DMRMember>> e: adjsuted.entrySet()) {
				DMRMember mb = e.getValue().iterator().next();		
				int lvlId = mb.getLevel().getIndex();
				lst.add(lvlId);
			}
			rollUps.add(lst);
		}
		public String toString() {
			return fmMeasure.getName() + " rollups: " + rollUps.toString();
		}
	}
	
	/**
	 * Two measures may share a definition only when their keys are equal; the aggregate-rule list
	 * is compared in order.
	 */
	@SuppressWarnings("unchecked")
	private final class MeasureGroupingKey {
		private SetOfTables mInvolvedTables;
		// dimensions involved in aggregate rule
		private List<String> dimensionsInAggrRule = new ArrayList<String>();
		// dimensions involved in slicer but not projected in calc or axe
		private TreeMap<String, Integer> slicerSope = new TreeMap<String, Integer>();

		private MeasureGroupingKey(SetOfTables t) {
			mInvolvedTables = t;
		}
		
		public String toString()
   		{
			return "Tabs: " + mInvolvedTables.toString() + " aggrRules: " + dimensionsInAggrRule.toString()
			   + " slicer scope: " + slicerSope.toString();
   		}
		
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof MeasureGroupingKey)) {
				return false;
			}
			MeasureGroupingKey other = (MeasureGroupingKey) obj;
			return (this.mInvolvedTables.equals(other.mInvolvedTables)
			   && this.dimensionsInAggrRule.equals(other.dimensionsInAggrRule)
			   && equalMaps(this.slicerSope, other.slicerSope));
		}
		
		/**
		 * Equal sizes plus a match for every key of m1 is enough: a key missing from m2 yields
		 * null, which fails the equals test.
		 */
		private boolean equalMaps(TreeMap m1, TreeMap m2) {
			if (m1.size() != m2.size()) {
			  return false;
			}
			for (Object key : m1.keySet()) {
				if (!(m1.get(key).equals(m2.get(key)))) {
				   return false;
				}
			}
		    return true;
		}

		public int hashCode() {
			HashCodeBuilder hcb = new HashCodeBuilder();
			hcb.append(mInvolvedTables);
			hcb.append(dimensionsInAggrRule);
			hcb.append(slicerSope);
			return hcb.toHashCode();
		}		
	}

	/**
	 * Keyed by tuple position and filled once by addLevelAndRestriction when the definition is
	 * created.
	 */
	private TreeMap<Integer, LevelLoadInfo> levelInfo = new TreeMap<Integer,LevelLoadInfo>();
	private MeasureGroupingKey measureKey;
	/**
	 * Keyed by measure name, so a measure shows up once however many roll-ups it gets.
	 */
	private TreeMap<String, MeasureLoadInfo> measureInfo = new TreeMap<String,MeasureLoadInfo>();
	
}
