/*
 * Holds one weighted connection between two indexed endpoints, plus a map of node and join lists
 * for each endpoint-id pair. Each key is an IdPair with the smaller id first, so (a,b) and (b,a)
 * share one entry. Instances order by weight alone. getStarts collects the entries tied at the
 * lowest weight, and addPath merges another instance's pairs without replacing keys already
 * present.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph;

import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class ShortestDistance implements Comparable<Object>
{
	static class OnePath
	{
		String mFrom; 
		String mTo;
		
		ArrayList<ArrayList<String>> mNodes; //it contains a list of all the all-shortest nodes
		ArrayList<ArrayList<String>> mJoins;

		public OnePath() {}
		
		/**
		 * Copies only the endpoint ids, so mNodes and mJoins stay null in the copy.
		 */
		public OnePath(OnePath rhs) 
		{
			mFrom = rhs.mFrom;
			mTo = rhs.mTo;
		}

		public ArrayList<ArrayList<String>> getNodes() {
			return mNodes;
		}

		public ArrayList<ArrayList<String>> getJoins() {
			return mJoins;
		}
	}
	
	/**
	 * Orders by first string, then by second, so ("a","z") sorts before ("b","a"). Keys are equal
	 * only when both parts match.
	 */
	static class IdPair extends Pair implements Comparable<Object>
	{
		public IdPair(String key, String value)
		{
			super(key, value); 
		}
		
		@Override
		public int compareTo(Object idPair)
		{
			String lhsKey ;
			String lhsValue ;

			lhsKey = (String) getFirst();
			lhsValue = (String) getSecond();

			IdPair rhs = (IdPair) idPair;

			String rhsKey ;
			String rhsValue ;
			rhsKey = (String) rhs.getFirst();
			rhsValue = (String) rhs.getSecond();

			if(lhsKey.compareTo(rhsKey) == 0 && lhsValue.compareTo(rhsValue) == 0)
				return 0; 
			if(lhsKey.compareTo(rhsKey) < 0 || (lhsKey.compareTo(rhsKey) == 0 && lhsValue.compareTo(rhsValue) < 0))
				return -1; 
			return 1; 
		}		
	}

	private TreeMap<IdPair, OnePath> mIslandsJoins = null;
	private int mWeight; 
	private int mFromIdx;
	private int mToIdx;

	public ShortestDistance()
	{
		mIslandsJoins = new TreeMap<IdPair, OnePath>();
		mWeight = -1; 
		mFromIdx = -1; 
		mToIdx = -1; 
	}
	
	public TreeMap<IdPair, OnePath> getIslandsJoins() {
		return mIslandsJoins;
	}

	public int getWeight() {
		return mWeight;
	}

	public void clearIslandsJoins() 
	{
		mIslandsJoins.clear();
	}
	
	public void setWeight(int weight)
	{
		mWeight = weight; 
	}
	
	public int getFromIdx()
	{
		return mFromIdx;
	}
	
	public void setFromIdx(int newIndex) 
	{
		mFromIdx = newIndex; 
	}
	
	public int getToIdx() 
	{
		return mToIdx; 
	}
	
	public void setToIdx(int newIndex)
	{
		mToIdx = newIndex; 
	}
	
	public ShortestDistance(String from, String to, ArrayList<ArrayList<String>> nodes, ArrayList<ArrayList<String>> joins, int weight, int fromIdx, int toIdx)
	{
		mIslandsJoins = new TreeMap<IdPair, OnePath>();
		mWeight = weight; 
		mFromIdx = fromIdx; 
		mToIdx = toIdx; 
		OnePath t = new OnePath(); 
		t.mFrom = from; 
		t.mTo = to; 
		// The outer lists are copied, so later adds to the caller's lists do not show here, but
		// the inner lists are still shared.
		t.mNodes = new  ArrayList<ArrayList<String>>(nodes); 
		t.mJoins = new  ArrayList<ArrayList<String>>(joins);

		// The key is normalised while mFrom and mTo keep the given direction. With from "b" and to
		// "a", the key is ("a","b") but mFrom stays "b".
		if(from.compareTo(to) <= 0)
		{
			IdPair keyPair = new IdPair(from, to);
			mIslandsJoins.put(keyPair, t);
		}
		else
		{
			IdPair keyPair = new IdPair(to, from);
			mIslandsJoins.put(keyPair, t);
		}
	}
	
	public ShortestDistance(ShortestDistance anotherSD)
	{
		// The map is new, but its OnePath values are the same objects as in anotherSD.
		mIslandsJoins = new TreeMap<IdPair, OnePath>(anotherSD.mIslandsJoins);
		mWeight = anotherSD.mWeight; 
		mFromIdx = anotherSD.mFromIdx; 
		mToIdx = anotherSD.mToIdx;
	}
	
	/**
	 * Two instances of equal weight compare as 0 even when their endpoints differ.
	 */
	@Override
	public int compareTo(Object anotherSD)
	{	
		ShortestDistance rhs = (ShortestDistance) anotherSD; 
		if(mWeight ==  rhs.mWeight ) return 0; 
		if(mWeight < rhs.mWeight ) return -1; 
		return 1; 
	}

	boolean isIndexEqual(ShortestDistance rhs) 
	{
		// Direction is ignored, so endpoints (1,3) match (3,1).
		return (mFromIdx == rhs.mFromIdx && mToIdx == rhs.mToIdx) || (mToIdx == rhs.mFromIdx && mFromIdx == rhs.mToIdx); 
	}

	public OnePath getOnePathIDs(IdPair keyPair)
	{
		return mIslandsJoins.get(keyPair); 
	}

	public int getOtherIndex(int idx)
	{
		// With endpoints 2 and 5, passing 5 gives 2, and an index that is neither endpoint gives
		// -1.
		if (mFromIdx == idx)
			return mToIdx; 
		if (mToIdx == idx)
			return mFromIdx;
		return -1; 
	}

	public void addPath(String from, String to, OnePath path)
	{
		IdPair sk = null; 
		if(from.compareTo(to) <= 0)
		 sk = new IdPair(from, to);
		else
			 sk = new IdPair(to, from); 
 		// When the normalised pair is already present, the existing entry is kept, so the first
 		// path added wins.
 		if(mIslandsJoins.get(sk) == null)
		{
			OnePath t = new OnePath(path);
			t.mFrom = from;
			t.mTo = to;
			mIslandsJoins.put(sk, t);
		}
	}
	
	public void addPath(ShortestDistance anotherSD)
	{
		Iterator<OnePath> it = anotherSD.mIslandsJoins.values().iterator();
		while (it.hasNext())
		{
			OnePath t = it.next(); 
			addPath(t.mFrom, t.mTo, t); 
		}
	}

	static void getStarts(ArrayList<ShortestDistance> shortestDistances, ArrayList<ShortestDistance> starts)
	{
		starts.clear(); 
		// Sorts the caller's list in place by weight. With weights 7,4,4 the list becomes 4,4,7
		// and starts receives both 4s.
		Collections.sort(shortestDistances);
		int weight = -1; 
		for(int i = 0; i <  shortestDistances.size(); ++i)
		{
			ShortestDistance sd = shortestDistances.get(i);
			// The -1 sentinel lets the first entry through. If the lowest weight is itself -1, the
			// sentinel stays and every entry is added.
			if(-1 != weight &&  sd.mWeight > weight) 
				break; 

			weight = sd.mWeight;
			starts.add(sd); 
		}
	}
}
