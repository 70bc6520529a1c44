/*
 * Collects the members selected on each dimension of a cross-joined set and prepares them for
 * splitting into Combination objects. Callers fill one member list per dimension through
 * addToSelectionsByDimension and then call buildDimIndexToMemberGroups. That call groups members
 * by level, records first/last aggregate rules and computes a MeasureScope for each measure.
 * getCombinationObjects reads this state through CombinationBuilder or
 * AggregateCombinationBuilder, which share levelInfo, rules and measureToscope with
 * MeasureSelection. addMeasuresForReport can afterwards attach further cube measures to
 * combinations whose measure selection can load them.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.PreLoadDMRCubeUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.util.ArrayCast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CrossJoinedSetDecomposer {	
	/**
	 * Group key for hierarchy total members; as a string it sorts between the level keys "0" and
	 * "1".
	 */
	private static final String HALF = "0.5";

	/**
	 * Set once a measures dimension that has members is passed in. Without it,
	 * getCombinationObjects returns an empty list and addMeasuresForReport does nothing.
	 */
	private boolean hasMeasure = false;
    private List<IDimension> dimensions;
    private List<IMember>[] selectionsByDimension;
    protected Map<IDimension, ILevel> levelInfo;
    private Set<IDimension> firstLastAggregatesDimensions;
    private Map<String, List<IMember>>[] dimensionIndexToMemberGroups; //For key = L#, value = list of members at the level L

    /**
     * Holds the first/last aggregate rules of each measure and is filled while grouping. When it
     * is empty, a single plain CombinationBuilder is used.
     */
    protected Map<IMeasure, List<AggregateCombinationRule>> rules = new HashMap<IMeasure, List<AggregateCombinationRule>>();
    protected Map<IMeasure, MeasureScope> measureToscope = new HashMap<IMeasure, MeasureScope>();
    private boolean oneMeasurePerSubquery = false;
    
    protected List<Combination> combinations = new ArrayList<Combination>();
    
    public CrossJoinedSetDecomposer() {
    	
    }
    
    /**
     * The selection array gets one slot per dimension, and each slot must be filled through
     * addToSelectionsByDimension before grouping.
     */
    public CrossJoinedSetDecomposer( List<IDimension> dims) {
    	dimensions = dims;
    	selectionsByDimension = (List<IMember>[]) ArrayCast.uncheckedCast( new List[dimensions.size()]);
    	firstLastAggregatesDimensions = new HashSet<IDimension>();
    	levelInfo = new HashMap<IDimension,ILevel>();
	}

	/**
	 * Copies the members into slot index. For an ordinary dimension, the level of the first member
	 * is stored in levelInfo, which scope and first/last lookups read later. For the measures
	 * dimension only the flag is set, and it depends on the dimension's own members rather than on
	 * mems.
	 */
	public void addToSelectionsByDimension(IDimension dimension, IMember[] mems, int index){
		selectionsByDimension[index] = new ArrayList(Arrays.asList(mems));
    	if (!dimension.isMeasuresDimension()) {
    		if (mems.length > 0) {
    			IMember mem = mems[0];
    			levelInfo.put(dimension, mem.getLevel());
    		}
    	} else 	{
    		if (dimension.getMembers().length > 0)
    			this.hasMeasure = true;
    	}
    }
    
    protected Map<String, List<IMember>>[]  getDimensionIndexToMemberGroups() {
		return dimensionIndexToMemberGroups;
	}
    
    /**
     * With the list constructor the set starts out empty rather than null, so it is filled only
     * after buildDimIndexToMemberGroups has run.
     */
    Set<IDimension> getFirstLastAggregatesDimensions() {
		if (firstLastAggregatesDimensions == null)
			buildDimIndexToMemberGroups();
		return firstLastAggregatesDimensions;
	}
   
    //Builds {1: list of members on levels 1}, {2: list of members on levels 2},....
    public Map<String, List<IMember>>[] buildDimIndexToMemberGroups()
	{
		// The groups are built only once; later calls return the same array even if the selections
		// have changed since.
		if (dimensionIndexToMemberGroups == null)
		{

			int dimCount = selectionsByDimension.length;
			dimensionIndexToMemberGroups = (Map<String, List<IMember>>[]) ArrayCast.uncheckedCast(
					new Map[dimCount]);
			
			for (int i = 0; i < dimCount; i++)
			{
				dimensionIndexToMemberGroups[i] = new HashMap<String, List<IMember>>();
				List<IMember> members = selectionsByDimension[i];
				for (IMember member : members)
				{
					ILevel level = member.getLevel();
					StringBuilder mergeKeyBuf = new StringBuilder();
					// Hierarchy total members are grouped under their own key.
					if (member instanceof DMRMemberProxy &&
						((DMRMemberProxy)member).getHierarchyMemberType() > 0)
					{
						mergeKeyBuf.append(HALF);
					}
					else if (member instanceof DMRMember &&
						((DMRMember)member).getHierarchyMemberType() > 0)
					{
						mergeKeyBuf.append(HALF);
					} 
					else
					{
						// Other members are keyed by their level index; a member at level 2 goes
						// under "2".
						mergeKeyBuf.append(Integer.toString(level.getIndex()));
					}
					if (member instanceof IMeasure)
					{
						IMeasure measure = (IMeasure) member;
						for (IAggregateRule rule : measure.getAggregateRules())
						{
							// Each FIRST or LAST rule gets one AggregateCombinationRule per
							// measure and rule, and a repeated pair reuses the existing entry. The
							// lowest dimension for the rule is added both to that entry and to
							// firstLastAggregatesDimensions.
							if (rule.getAggregate() == AggregateTypeEnum.FIRST ||
								rule.getAggregate() == AggregateTypeEnum.LAST)
							{
								AggregateCombinationRule combinationRule = null;
								List<AggregateCombinationRule> rulesOfTheMeasure = rules.get(measure);
								if (rulesOfTheMeasure != null)
								{
									for(AggregateCombinationRule aRule:rulesOfTheMeasure)
									{
										if (aRule.getMeasure().equals(measure) && aRule.getRule().equals(rule)){
											combinationRule =  aRule;
											break;
										}
									}
									if (combinationRule == null)
									{
										combinationRule = new AggregateCombinationRule(rule, measure);
										rulesOfTheMeasure.add(combinationRule);
									}
								}
								else
								{
									rulesOfTheMeasure = new ArrayList<AggregateCombinationRule> ();;
									combinationRule = new AggregateCombinationRule(rule, measure);
									rulesOfTheMeasure.add(combinationRule);
									rules.put(measure, rulesOfTheMeasure);
								}
								IDimension dim = DMRQueryStrategy.getLowestDimensionInContext(levelInfo, dimensions, rule);								
								combinationRule.add(dim);
								firstLastAggregatesDimensions.add( dim);
							}
						}
						// Every measure member gets a scope, whether or not it has first/last
						// rules. This reads levelInfo, so all dimensions must be added first.
						MeasureScope measureScope = createScopeForMeasure(measure);
						measureToscope.put(measure, measureScope);
						
					}

					List<IMember> memberGrouping = dimensionIndexToMemberGroups[i].get(mergeKeyBuf.toString());
	    			if (memberGrouping == null)
	    			{
	    				memberGrouping = new ArrayList<IMember>();
	    				dimensionIndexToMemberGroups[i].put(mergeKeyBuf.toString(), memberGrouping);
	    			}
	    			memberGrouping.add(member);
				}
			}
		}
		return dimensionIndexToMemberGroups;

	}

	public List<IMember>[] getSelectionByDimension(){
		return selectionsByDimension;
	}
    
	int getDimCount() {
		return dimensions.size();
	}
	
	/**
	 * Without first/last rules, all dimensions go through one CombinationBuilder. Otherwise each
	 * measure with rules gets its own AggregateCombinationBuilder, and their results are
	 * concatenated. Rules exist only after buildDimIndexToMemberGroups has run.
	 */
	public List<Combination> getCombinationObjects()
	{
		if (!hasMeasure)
			return new ArrayList<Combination>();
			
		List<Combination> combinationList = new ArrayList<Combination>();
		if (rules.isEmpty())
		{			
			CombinationBuilder combinationBuilder = new CombinationBuilder(this);			
			return combinationBuilder.getCombinationObjects();
		}

		for (IMeasure measure:rules.keySet())
		{
			List<AggregateCombinationRule> rulesPerMeasure = rules.get(measure);
			CombinationBuilder combinationBuilder = new AggregateCombinationBuilder(this,rulesPerMeasure);
			combinationList.addAll(combinationBuilder.getCombinationObjects());
		}
		
		return combinationList;
	}
	
	boolean measureHasAggregateRule(IMember measure){
		return rules.containsKey(measure);
	}

	boolean isOneMeasurePerSubquery() {
		return oneMeasurePerSubquery;
		
	}
	public void setOneMeasurePerSubquery(boolean oneMeasurePerSubq) {
		oneMeasurePerSubquery = oneMeasurePerSubq;
	}
	
	/**
	 * Picks one level per non-measure dimension. A dummy dimension gets level 0, and a scope
	 * relationship gives the lowest level allowed for the selected level. With no relationship, a
	 * custom-value measure gets the deepest level and any other measure gets level 0; for a
	 * dimension with 3 levels, a custom-value measure gets level 2.
	 */
	protected MeasureScope createScopeForMeasure(IMeasure measure) {
		MeasureScope measureScope = new MeasureScope(dimensions, measure);
		for (IDimension dim: dimensions) {
			if (dim.isMeasuresDimension())
				continue;
			if( CubeWrapper.isDummyDimension(dim)) {
				measureScope.addLevel(dim.getLevel(0), dim);
				continue;
			}
			
			IScopeRelationship sr = measure.getScopeRelationship(dim);
			if (sr != null) {
				ILevel lowestLevel = V5QueryOverTabularStream.getLowestLevelFromScope(measure, levelInfo.get(dim));
				measureScope.addLevel( lowestLevel, dim);
			} else {
				if(PreLoadDMRCubeUtil.isMeasureForCustomValue( measure.getName())) {
					int nLevels = dim.getLevelCount();
					measureScope.addLevel( dim.getLevel( nLevels-1), dim);
				}else {
					measureScope.addLevel( dim.getLevel(0), dim);
				}
			}
		}
		return measureScope;
	}
	
	/**
	 * A maxCheckExist of -1 turns off the record-count limit, and the storage check stays on.
	 */
	public void addMeasuresForReport( AdaptiveCubeletStorageManager storageManager,  List<Combination> combs) {
		addMeasuresForReport( -1, storageManager, combs, true);
	}
	
	/**
	 * Adds cube measures that can be loaded together with the measure selections
	 * of the given combinations.
	 */
	protected void addMeasuresForReport(int maxCheckExist,AdaptiveCubeletStorageManager storage,  List<Combination> combs, boolean bCheckExist ) 
	{
		if (!hasMeasure)
			return;
		// Extra measures are never added while first/last rules exist.
		if (!rules.isEmpty()) {
			return;
		}
		List<IMember> measures = null;
		DMRCube cube = null;
		int i = 0;
		// The list taken here is the live selection list of the measures dimension, so measures
		// added at the end also grow selectionsByDimension.
		for( i=0; i<dimensions.size(); i++) {
			if( dimensions.get(i).isMeasuresDimension()) {
				measures = selectionsByDimension[i];
				cube = (DMRCube) dimensions.get(i).getCube();
				break;
			}
		}
		if (measures == null || measures.isEmpty())
			return;
		HashSet<DMRMeasure> extraMeasures = new HashSet<DMRMeasure>();
		List<DMRMeasure> requiredMeasures = cube.getMeasureInfo();
		// Candidates are cube measures that have no FIRST or LAST rule and are not already
		// selected.
		for (DMRMeasure m: requiredMeasures) {
			boolean bHasFirstLastRule = false;
			for (IAggregateRule rule : m.getAggregateRules()) {
				if (rule.getAggregate() == AggregateTypeEnum.FIRST ||
					rule.getAggregate() == AggregateTypeEnum.LAST) {
					bHasFirstLastRule = true;
					break;
				}
			}
			if (bHasFirstLastRule == false) {
				if( ! measures.contains(m)) {
					extraMeasures.add( m);
				}
			}
		}
		if (extraMeasures.isEmpty())
			return;
		
		// For each combination, the estimate multiplies the product of its non-measure selection
		// sizes by the number of candidates that fit its measure selection. Selection sizes 3 and
		// 4 with 2 fitting candidates add 24. Reaching maxCheckExist drops the whole addition.
		if( maxCheckExist > 0) {
			// Check if the total number of check records exceed the max we allow to check.
			int nNeedToCheck = 0;
			for( Combination c: combs) {
				int n = 1;
				MeasureSelection measureSel = null;
				for (Selection s : c.getSelections()) {
					if (s instanceof MeasureSelection) {
						measureSel = (MeasureSelection) s;
					}else {
						n *= s.size();
					}
				}
				if( measureSel == null || measureSel.size() == 0) {
					continue;
				}
				int nM = 0;
				for( DMRMeasure aM: extraMeasures) {
					MeasureScope measureScope = createScopeForMeasure(aM);
					if( measureSel.laodMeasureWithThisSelection( aM, measureScope)) {
						nM ++;
					}
				}
				if( nM > 0) {
					nNeedToCheck += nM*n;
				}
			}
			// nNeedToCheck is the number of records to check
			if( nNeedToCheck >= maxCheckExist) {
				return;
			}
		}
			
		// Each selection position gets a member array, and the measure position gets a one-element
		// array. Each candidate is written into that array in turn, so storage can be asked
		// whether it already exists for these members.
		for( Combination c: combs) {
			List<Selection> sels = c.getSelections();
			IMember[][] memberSelectionsArray = (IMember[][]) null;
			IMember[] extraMeasureArray = (IMember[]) null;
			if( bCheckExist ) {
				memberSelectionsArray = new IMember[sels.size()][];
			}
			// If a combination has several measure selections, the last one is used.
			MeasureSelection measureSel = null;
			for( i=0; i<sels.size(); i++) {
				Selection s = sels.get(i);
				if( s instanceof MeasureSelection) {
					measureSel = (MeasureSelection) s;
					if( memberSelectionsArray != null) {
						memberSelectionsArray[i] = new IMember[1];
						extraMeasureArray = memberSelectionsArray[i];
					}			
				}else if( memberSelectionsArray != null){
					List<IMember> mems = s.getMembersList();
					memberSelectionsArray[i] = mems.toArray( new IMember[mems.size()]);
				}
			}
			if( measureSel == null || measureSel.size() == 0) {
				continue;
			}
			for( DMRMeasure aM: extraMeasures) {
				MeasureScope measureScope = createScopeForMeasure(aM);
				if( ! measureSel.laodMeasureWithThisSelection( aM, measureScope)) {
					continue;
				}
				if( bCheckExist ) {
					if( memberSelectionsArray != null) {
						extraMeasureArray[0] = aM;
						// Candidates already present in storage are skipped. The others become
						// extra measures of the selection and are appended once to the selected
						// measures.
						if( storage.measureExistInStorage( memberSelectionsArray)) {
							continue;
						}
					}else {
						continue;
					}
				}
				measureSel.addExtraMeasure(aM);
				if( ! measures.contains( aM)) {
					measures.add(aM);
				}
			}
		}
	}

}
