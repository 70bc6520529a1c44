package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * RelationalCrosstabExternalAggregateStrategy attempts to collapse the set to a single tuple. Finding
 * the aggregated value for the single tuple is simply a matter of using the base cube. However,
 * the process of collapsing the set to a single tuple still needs to be decided by the external data 
 * provider.
 */
public class RelationalCrosstabExternalAggregateStrategy extends DMRExternalAggregateStrategy
{
	/**
	 * Constructs a new RelationalCrosstabExternalAggregateStrategy.
	 * 
	 * @param c A Cube to use in for aggregate tasks.
	 */
	public RelationalCrosstabExternalAggregateStrategy( ICube c  )
    {
		super( c ); 
    }
    
    /**
     * For the given sets, find the aggregate value for each set. In most cases this simply
     * means for each passed in set, find the single tuple covered by the set.
     * 
     * @param interpreterContext The InterpreterContext to be used when accessing the query session.
     * @param aggSets The set of sets used when aggregating.
     * @return The resultant values for each corresponding set.
     */
	
    public Value[] execute( InterpreterContext interpreterContext, Set[] aggSets )
		throws ExternalAggregateStrategyException                                    
    {
    	try 
    	{
    		// Delegates with no aggregate hierarchies, so only hierarchies holding more than one
    		// member are rolled up; interpreter failures are rewrapped as
    		// ExternalAggregateStrategyException.
    		return execute(interpreterContext, aggSets, null);
    	}
    	catch (InterpreterException ie)
    	{
    		throw new ExternalAggregateStrategyException("RelationalCrosstabExternalAggregateStrategy failure", ie);
    	}
    }
    
    /**
     * For the given sets, find the aggregate value for each set. In most cases this simply
     * means for each passed in set, find the single tuple covered by the set.
     * 
     * @param interpreterContext The InterpreterContext to be used when accessing the query session.
     * @param aggSets The set of sets used when aggregating.
     * @return The resultant values for each corresponding set.
     */
    
    public Value[] execute( InterpreterContext interpreterContext, Set[] aggSets, IHierarchy[] aggregateSetHierarchy  )
		throws ExternalAggregateStrategyException                                    
    {
        Value[] aggValues = new Value[aggSets.length];
        // The context cube must be a RelationalCrosstabCube; any other cube fails here with a
        // ClassCastException.
        RelationalCrosstabCube cube = (RelationalCrosstabCube)interpreterContext.getCube();
       
        int type = cube.getStorageType();
        // For each set...
        for (int i = 0; i < aggSets.length; i++)
        {
            Tuple tp = getTupleFromSet(aggSets[i], aggregateSetHierarchy);
            Value v =null;
            if (tp!=null) {
           	 	// Only storage type 1 is looked up, so for other types a collapsible set still
           	 	// yields a null value rather than an error.
           	 	if( type == 1){
           	 		v = cube.getValue(tp,true);
           	 	}
            } else {
            	// A set that cannot be collapsed to one tuple yields the error value, keeping
            	// results aligned with aggSets by index.
            	v= TextValue.ERROR_VALUE;
            }
            aggValues [i]= v;
        }
        
        return aggValues;
    }

	protected Tuple getTupleFromSet(Set aggSets, IHierarchy [] aggregateSetHierarchy)
	{
		HashMap <IHierarchy, Pair> aggregationSetByHierarchy = new HashMap<IHierarchy, Pair>();
		
		if (aggregateSetHierarchy !=null) {
			for (IHierarchy hier : aggregateSetHierarchy)
			{
				// Hierarchies named by the caller are registered up front so they are always
				// rolled up, even when the set holds only one member on them.
				aggregationSetByHierarchy.put(hier, null);
			}
		}
		HashMap <IHierarchy, HashSet<IMember>> mp = new HashMap<IHierarchy, HashSet<IMember>>();
		IMember measure=null;
		ITupleList list = aggSets.getTupleList();
		Iterator iterator = list.iterator() ;
		while (iterator.hasNext()) 
		{
			ITuple tp = (ITuple) iterator.next();
			
			// Any calculated tuple makes the whole set uncollapsible.
			if (((Tuple)tp).containsCalculation()) {
				return null; //calculated member, not supported
			}
			
			IMember [] members = tp.getMembers();
			for (IMember member : members)
			{
				IHierarchy hier = member.getLevel().getHierarchy();
				HashSet<IMember> memberSet = null;
				if (!mp.containsKey(hier)){
					memberSet = new HashSet<IMember>();
					mp.put(hier,memberSet);
				} else {
					memberSet = mp.get(hier);
				}
				memberSet.add(member);
				if(hier.getDimension().isMeasuresDimension())
				{
					// More than one distinct measure in the set cannot be collapsed to a single
					// tuple.
					if (memberSet.size() > 1)
							return null;
					else if (memberSet.size() > 0)
								measure = memberSet.iterator().next();
				}
				
			}
		     
		}
		if (measure ==null)
			return null;// measures are needed for the rollUp scopes.
		@SuppressWarnings("unchecked")
		HashMap<ArrayList<ILevel>, String> rollUp = (HashMap<ArrayList<ILevel>, String>)measure.getProperty("externalRollUpScopes");
		
		if (rollUp == null)	
			return null; 
		
		IMember [] scopeMembers = new IMember[mp.size()];

		ArrayList<ILevel> otherLevels= new ArrayList<ILevel>();
		
		int i =0;
		int hierIndex =0;
		
		for (Map.Entry<IHierarchy,HashSet<IMember>> e : mp.entrySet())
		{
			HashSet<IMember> members = e.getValue();
			// A hierarchy with one member that the caller did not ask to aggregate keeps that
			// member as is in the scope tuple.
			if (!aggregationSetByHierarchy.containsKey(e.getKey()) && members.size() <= 1 )
			{
				// no need if parent calculations, we know we are below
				IMember aMember = members.iterator().next();		
				scopeMembers[i]= aMember;
				ILevel aLevel = aMember.getLevel();
				// Levels below the top of non-measure hierarchies are kept so they can be removed
				// from candidate scopes later.
				if (!aLevel.getHierarchy().getDimension().isMeasuresDimension() && aLevel.getIndex() >0)
					otherLevels.add(aLevel);		
			} else {
				// Records this hierarchy's index among aggregated hierarchies and its slot in
				// scopeMembers, as ((hierIndex, slot), members).
				Pair pos= new Pair(hierIndex,i);
				hierIndex++;
				Pair p = new Pair(pos,members);
				aggregationSetByHierarchy.put(e.getKey(),p);
			}
			i++;
		}
		
		for (Map.Entry<IHierarchy,Pair> e : aggregationSetByHierarchy.entrySet())
		{
			Pair p = e.getValue();
			// A caller-named hierarchy that never appeared in the set still has a null Pair here,
			// so getSecond would throw.
			IMember rollUpMember = rollUpMembers((HashSet<IMember>)p.getSecond());
			if (rollUpMember == null)
				return null;        // no member to roll up to

			int memberPos = getMemberPosition(p);
			
			scopeMembers[memberPos] = rollUpMember;
		}
		
		if (!aggregationSetByHierarchy.isEmpty())
		{
			adjustRollUpMembersToScope(rollUp, scopeMembers, otherLevels, aggregationSetByHierarchy);
		}
		
		// Member order follows HashMap iteration over mp, not any fixed hierarchy order.
		return new Tuple(scopeMembers);
	}
	
	protected IMember rollUpMembers(HashSet<IMember> members)
	{
		HashSet <IMember> parentMembers = new HashSet<IMember>();
		IMember firstTop =null;
		// Walks the deepest members up one level per pass until one ancestor is left; members is
		// emptied and refilled, so the caller's set is changed.
		while (members.size() > 1 )
		{
			parentMembers.clear(); 
			int maxDepth = -1;
			for (IMember member : members)
				maxDepth = Math.max(maxDepth, member.getLevel().getIndex());
			for (IMember member : members)
			{
				// Only the deepest members climb in this pass, so members on higher levels wait.
				if (member.getLevel().getIndex() < maxDepth) {
					parentMembers.add(member);
					continue;
				}
				IMember pm = member.getParent();
				if (pm !=null)
					parentMembers.add(pm);
				else {
					// Keeps the first root member seen, returned when every member in a pass has
					// no parent.
					if (firstTop ==null)
						firstTop=member;
				}
			}
			members.clear();
			members.addAll(parentMembers);
		}
		
		// Empty only after all members were roots, or if the set was empty to begin with.
		if (members.isEmpty())
			return firstTop;
		
		return members.iterator().next(); // it should be always one in a set
	}
	
	protected void adjustRollUpMembersToScope(HashMap <ArrayList<ILevel>, String> rollUp, IMember[] scopeMembers, ArrayList<ILevel> otherLevels, HashMap <IHierarchy, Pair> aggregationSetByHierarchy)
	{
		// Indexed by the hierIndex stored in each Pair, so the arrays line up across aggregated
		// hierarchies.
		Integer [] currentAggregateLevels = new Integer [aggregationSetByHierarchy.size()];
		int [] memberPosition = new int [aggregationSetByHierarchy.size()];
		
		for (Map.Entry<IHierarchy, Pair> e : aggregationSetByHierarchy.entrySet())
		{
			int hierIndex = getHierachyIndex(e.getValue());
			int memberPos = getMemberPosition(e.getValue());
			int levelIndex = scopeMembers[memberPos].getLevel().getIndex();
			memberPosition[hierIndex] = memberPos;
			currentAggregateLevels[hierIndex] = levelIndex;		
		}
		
		ArrayWrapper<Integer> current = new ArrayWrapper<Integer> (currentAggregateLevels);
		//TODO: what if duplicated scopes for different levels. 		
		TreeSet<ArrayWrapper<Integer>> allPossibleScopes = new TreeSet<ArrayWrapper<Integer>> (); 
		
		for (ArrayList <ILevel> s : rollUp.keySet())
		{
			HashSet<ILevel> scope=new HashSet<ILevel>(s);
			// Levels already fixed by single-member hierarchies do not limit which scope fits.
			scope.removeAll(otherLevels);
			Integer []scopeLevels= new Integer[currentAggregateLevels.length]; 
			boolean bInAggregationSet=true;
			Arrays.fill(scopeLevels,0);
			
			// A scope made only of fixed levels matches at the all-top-level position, all zeros.
			if (scope.isEmpty()) {//Dimensions Scope
				allPossibleScopes.add(new ArrayWrapper<Integer> (scopeLevels));
				continue;
			}
			
			for ( ILevel lvl : scope )
			{
				Pair p = aggregationSetByHierarchy.get(lvl.getHierarchy()) ;
				if ( p ==null ){
					bInAggregationSet = false;
					break;
				}
					
				int  scopeLevelIndex = lvl.getIndex();
				int  hierarchyIndex = getHierachyIndex(p);
				int  currentLevelIndex = currentAggregateLevels[hierarchyIndex];
				// A scope deeper than the current roll-up level cannot be reached by going up
				// further, so it is dropped.
				if (scopeLevelIndex > currentLevelIndex){	
					bInAggregationSet=false;
					break;
				}
				scopeLevels[hierarchyIndex]= scopeLevelIndex; 
			} 
			
			if (bInAggregationSet) 
				allPossibleScopes.add(new ArrayWrapper<Integer> (scopeLevels));
		}

		// Nothing changes when the current levels already match a scope or no scope fits.
		if (allPossibleScopes.contains(current) || allPossibleScopes.isEmpty()){
			return;
		}
		
		// Takes the greatest scope by ArrayWrapper's ordering and moves each rolled-up member up
		// to its level; for example, level 3 with scope level 1 climbs two parents.
		Integer [] lastLevelScope = allPossibleScopes.last().get();
		for (int i = 0; i< lastLevelScope.length; i++)
		{
			int diff = currentAggregateLevels[i] - lastLevelScope[i];
			int memberPos= memberPosition[i];
			// Stops early if a parent runs out, leaving null in that slot.
			while (diff > 0 && scopeMembers[memberPos]!=null) {
				scopeMembers[memberPos]= scopeMembers[memberPos].getParent();
				diff--;
			}
		}
	}
	
	private int  getHierachyIndex(Pair p)
	{
		Pair pos = (Pair)p.getFirst();
		// Pairs built in getTupleFromSet hold (hierIndex, memberPos) as the first element.
		return (Integer)pos.getFirst();
	}
	
	private int  getMemberPosition(Pair p)
	{
		Pair pos = (Pair)p.getFirst();
		return (Integer)pos.getSecond();
	}

}
