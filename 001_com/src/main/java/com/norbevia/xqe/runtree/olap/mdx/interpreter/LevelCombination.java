/*
 * Holds one level index per tuple position, plus a score used for ordering and an id. covers tests
 * whether a tuple's members sit no deeper than those levels. getDependentMembers expands each
 * member into its descendants at the chosen level. Equality and hashing both rest on the text
 * form, which lists only the level indexes.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;

public class LevelCombination implements Comparable<LevelCombination> {
	
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);


	/**
	 * Position i is matched against the level of the tuple's i-th member; position 0 is never read
	 * by covers or the member expansion.
	 */
	int[] levelIndexes;
	
	/**
	 * The only key used by compareTo; it plays no part in equals or hashCode.
	 */
	long quickScore;
	int combinationId;
	
	public int getCombinationId() {
		return combinationId;
	}

	public void setCombinationId(int theCombinationId) {
		combinationId = theCombinationId;
	}

	public LevelCombination(int[] indexes, long theQuickScore){
		levelIndexes = indexes;
		quickScore = theQuickScore;
	}
	
	@Override
	public int compareTo(LevelCombination other) {
		// Only the sign of the difference is returned, so scores 5 and 9 give -1 whatever the gap.
		long diff = quickScore - other.getQuickScore();
		if(diff == 0){
			return 0;
		}
		else if(diff < 0){
			return -1;
		}
		else{
			return 1;
		}
	}
	
	public int getLevelIndex(int dimensionIndex){
		return levelIndexes[dimensionIndex];
	}
	
	public long getQuickScore(){
		return quickScore;
	}
	
	/**
	 * Position 0 is skipped, and the loop stops at the first deeper member. With indexes {0,2,1},
	 * member levels 1 and 1 give true, while a level-3 member at position 1 gives false.
	 */
	public boolean covers(Tuple t){
		boolean result = true;
		for(int i=1 ; i < t.size() && result; i++) {
			if(((Level)t.getMember(i).getLevel()).getIndex() > levelIndexes[i]){
				// the member lies deeper than the level of this combination
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Slot 0 keeps the tuple's first member unchanged. Each later slot gets the member's
	 * descendants at the level this combination picks for that position. If a MetadataException
	 * occurs, it is logged and that slot stays null.
	 */
	public ArrayList<IMember>[] getDependentMembers(Tuple t){
		XQEDebugLog.out.println(this.toString());
		ArrayList<IMember>[] result = new ArrayList[t.size()];
		result[0] = new ArrayList<IMember>();
		result[0].add(t.getMember(0));
		for(int i=1 ; i < t.size() ; i++) {
			IMember m = t.getMember(i);
			IDimension d = m.getDimension();
			int levelIndex = this.getLevelIndex(i);
			ILevel l = d.getLevel(levelIndex);
			try {
				ArrayList<IMember> descendants = ((IMemberCubics)m).getDescendants(l);
				result[i] = descendants;
			}
			catch (MetadataException e) {
				mErrorLogger.log(e);
			}
		}
		return result;
	}
	
	/**
	 * Same expansion as getDependentMembers, but also prints each dimension name and its
	 * descendant list to the debug log.
	 */
	public ArrayList<IMember>[] getDependentMembersExperimental(Tuple t){
		XQEDebugLog.out.println(this.toString());
		ArrayList<IMember>[] result = new ArrayList[t.size()];
		result[0] = new ArrayList<IMember>();
		result[0].add(t.getMember(0));
		for(int i=1 ; i < t.size() ; i++) {
			IMember m = t.getMember(i);
			IDimension d = (Dimension)m.getDimension();
			int levelIndex = this.getLevelIndex(i);
			ILevel l = d.getLevel(levelIndex);
			try {
				ArrayList<IMember> descendants = ((IMemberCubics)m).getDescendants(l);
				XQEDebugLog.out.println("Dim : " + d.getName() + " Descs: " + descendants.toString());
				result[i] = descendants;
			}
			catch (MetadataException e) {
				mErrorLogger.log(e);
			}
		}
		return result;
	}
	
	
	/**
	 * Compares text forms, so two combinations with the same level indexes are equal even if their
	 * scores or ids differ; hashCode follows the same rule.
	 */
	public boolean equals(Object other){
		return other.toString().equals(this.toString());
	}

	@Override
	public int hashCode()
	{
		return this.toString().hashCode();
	}

	@Override
	public String toString(){
		// For example, indexes {0,2,1} produce "Level Combination :0:2:1:".
		String result = "Level Combination :";
		for(int i=0; i<levelIndexes.length; i++){
			int index = levelIndexes[i];
			result += index + ":";
		}
		return result;
	}

}
