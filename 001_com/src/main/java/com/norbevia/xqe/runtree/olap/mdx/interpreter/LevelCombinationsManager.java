package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The Class LevelCombinationsManager.
 */
public class LevelCombinationsManager
{
    /** The Constant COLON_STR. */
    private final static String COLON_STR = ":";
    
    /** The cube. */
    Cube cube;
    
    /** The level combinations. */
    HashSet<LevelCombination> levelCombinations;
    
    /** The sorted level combinations. */
    ArrayList<LevelCombination> sortedLevelCombinations;
    
    /** The memeber id and level target to dependent ids. */
    HashMap<String,int[]> memeberIdAndLevelTargetToDependentIds;
    
    /** The m error logger. */
    private static XQELogger mErrorLogger = 
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    
    /**
     * Instantiates a new level combinations manager.
     *
     * @param cube the cube
     */
    public LevelCombinationsManager( Cube cube )
    {
        this.cube = cube;
        readLevelCombinationsFile();
    }
    
    
    /**
     * Sets the level combination.
     *
     * @param lc the new level combination
     */
    public void setLevelCombination(LevelCombination lc) {
        // Despite its name, the sorted list is appended in call order and never sorted here, so
        // the first match in a scan is the first combination added that covers the tuple.
        levelCombinations.add(lc);
        sortedLevelCombinations.add(lc);
    }
    
    // Initializes empty level combination collections for the cube.
    private void readLevelCombinationsFile()
    {
        // The returned dimensions are discarded, so both collections start out empty.
        cube.getDimensions();
         
        levelCombinations = new HashSet<LevelCombination>();
        sortedLevelCombinations = new ArrayList<LevelCombination>();
         
    }


    /**
     * Gets the dependant members.
     *
     * @param t the t
     * @return the dependant members
     */
    @SuppressWarnings("unchecked")
    public ArrayList<IMember>[] getDependantMembers(Tuple t) {
        
        // Finds the first LevelCombination covering the tuple.
        LevelCombination combi = null;
        ArrayList<IMember>[] dependents = null;
        Iterator<LevelCombination> it = sortedLevelCombinations.iterator();
        while (combi == null && it.hasNext()) {
            LevelCombination nextCombi = it.next();
            if (nextCombi.covers(t)) combi = nextCombi;
        }        
        if (combi == null) return null;
        // Get the dependencies and their score.
        dependents = combi.getDependentMembers(t);
        
        scoreDependents(dependents);
        return dependents;
    }
    
    public int[][] getDependentMemberIDs(Tuple t) {
        LevelCombination combi = null;
        int[][] dependents = null;
        Iterator<LevelCombination> it = sortedLevelCombinations.iterator();
        while (combi == null && it.hasNext()) {
            LevelCombination nextCombi = it.next();
            if (nextCombi.covers(t)) combi = nextCombi;
        }
        if (combi == null) return null;
        
        // assert combi identified for the context tuple
        dependents = new int[t.size()][0];
        for (int i = 0; i<t.size(); i++) {
            IMember m = t.getMember(i);
            int targetLevel = combi.getLevelIndex(i);
            // The key is dimension ordinal, member id and target level joined by colons, and must
            // match the format built in cacheDependentIds.
            dependents[i] = memeberIdAndLevelTargetToDependentIds.get(i+COLON_STR+((IMemberCubics)m).getMemberId()+COLON_STR+targetLevel);
        }
        return dependents;
    }
    
    /**
     * Cache dependent ids.
     */
    public void cacheDependentIds() {
        // Go thru levelCombinations
        List<IDimension> dimsList = cube.getDimensions();
        Dimension[] dimensions = dimsList.toArray(new Dimension[]{});
        
        // Initialize dimensionsToTargetLevels[] array
        int dimCount = dimensions.length;
        // A dimension that no combination mentions keeps a null entry, and the loop below would
        // throw on it.
        HashSet<Integer>[] dimensionsToTargetLevels = new HashSet[dimCount];
        
        Iterator<LevelCombination>it = levelCombinations.iterator();
        while(it.hasNext()) {
            LevelCombination lc = it.next();
            
            for (int i = 0; i<dimCount; i++) {
                HashSet<Integer> targetLevels = null;
                if (dimensionsToTargetLevels[i] == null) {
                    targetLevels = new HashSet<Integer>();
                    dimensionsToTargetLevels[i] = targetLevels;
                }
                // Add a target level to a target dimension.
                dimensionsToTargetLevels[i].add(new Integer(lc.getLevelIndex(i)));
            }
        }
        
        // Add hash table of dimensionOrdinal+":"+memberId+":"+levelOrdinal ==> int[] dependentIds
        memeberIdAndLevelTargetToDependentIds = new HashMap<String,int[]>();
        
        // Go thru dimensionsToTargetLevels[dimCount] array
        for ( int i = 0; i < dimCount; i++ ) {
            HashSet<Integer> targetLevels = dimensionsToTargetLevels[ i ];
            Dimension dim = (Dimension)cube.getDimension(i);
            Level[] levels = (Level[])dim.getLevels();
            
            Iterator<Integer> lvlIt = targetLevels.iterator();
            while(lvlIt.hasNext()) {
                int targetLevel = lvlIt.next().intValue();                
                
                // Members on every level from the top down to the target level are cached, so any
                // ancestor can be looked up.
                for ( int j = 0; j < targetLevel + 1; j++ ) {
                    try {
                        List<IMember> membersList = levels[j].getMembers();
                        IMember[] mems = membersList.toArray(new IMember[] {});                                         
                        
                        for ( int k = 0; k < mems.length; k++ ) {                            
                            // Get All descendants and their ids at the given target level
                            int[] dependentIds = ((IMemberCubics)mems[k] ).getDescendantsIds( levels[targetLevel] );
                            memeberIdAndLevelTargetToDependentIds.put( i+COLON_STR+((IMemberCubics)mems[k] ).getMemberId()+COLON_STR+targetLevel, dependentIds );
                        }
                        
                    } catch (MetadataException e) {
                        mErrorLogger.log( e );
                    }
                }
            }
        }
    }
    
    // Builds the crossjoin of the dependent members for the given context tuple.
    // Also invokes scoreDependents(dependents);
    /**
     * Gets the dependent set.
     *
     * @param t the t
     * @return the dependent set
     * @throws InterpreterException the InterpreterException
     */
    @SuppressWarnings("unchecked")
    public Set getDependentSet(Tuple t) throws InterpreterException {
        LevelCombination combi = null;
        ArrayList<IMember>[] dependents = null;
        Iterator<LevelCombination> it = sortedLevelCombinations.iterator();
        while (combi == null && it.hasNext()) {
            LevelCombination nextCombi = it.next();
            if (nextCombi.covers(t)) combi = nextCombi;
        }
        
        // Same lookup as getDependantMembers; an empty set is returned when no
        // combination covers the tuple.
        if (combi == null) return new Set(new Tuple[0], false);
        dependents = combi.getDependentMembersExperimental(t);
        scoreDependents(dependents);
        
        Set result = null;
        // Starts from the first member alone and crossjoins each dimension's descendants onto it;
        // an empty descendant list empties the whole result.
        result = new Set(new Tuple(t.getMember(0)), false);
        for (int i = 1; i<dependents.length; i++) {
            ArrayList<IMember> members = dependents[i];
            Tuple[] tuples = new Tuple[members.size()];
            for (int j = 0; j<members.size(); j++)
                tuples[j]= new Tuple(members.get(j));
            result = (Set) result.crossjoin(new Set(tuples,false),false);
        }
        return result;
    }
    
    // Calculates the score as the product of the descendant counts of every dimension.
    /**
     * Score dependents.
     *
     * @param descendants the descendants
     * @return the long
     */
    private long scoreDependents(ArrayList<IMember>[] descendants) {
       long result = 1; 
       for (int i = 0; i<descendants.length; i++) {
           ArrayList<IMember> al = descendants[i];
           // Zero descendants in any dimension makes the score 0; the product can overflow for
           // large sets.
           result = result * al.size();
       }
       XQEDebugLog.out.println("Score:"+result);
       return result;
    }
    
    /**
     * Checks if is aggregated combination.
     *
     * @param t the t
     * @return true, if is aggregated combination
     */
    public boolean isAggregatedCombination(Tuple t) {
        String indexesString ="";
        int[] indexes = new int[t.size()];
        for (int i = 0; i<t.size(); i++){
            ILevel l = t.getMember(i).getLevel();
            indexes[i] = ((Level)l).getIndex();
            indexesString+= " "+((Level)l).getIndex();
        }
        // The score -1 plays no part in the check, since equality only looks at the level indexes.
        LevelCombination lc = new LevelCombination(indexes,-1);
        boolean result = levelCombinations.contains(lc);
        return result;
    }

    /**
     * Gets the aggregated combination id.
     *
     * @param t the t
     * @return the aggregated combination id
     */
    public int getAggregatedCombinationId(Tuple t)
    {
        LevelCombination combi = null;
        Iterator<LevelCombination> it = sortedLevelCombinations.iterator();
        while (combi == null && it.hasNext()) {
            LevelCombination nextCombi = it.next();
            if (nextCombi.covers(t)) combi = nextCombi;
        }        
        if (combi != null)
            return combi.getCombinationId(); 
        else return -1;
    }
}
