package com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Holds per-forest node index mappings and the combined shortest paths across islands.
 */
public class ShortestDistance4Forest
	{
		private int mForestId;
		ArrayList<ArrayList<String>> mAllShortestPaths = null;	// all shortest paths for this forest
		int mWeight;
		ArrayList<ShortestDistance> mShortestDistance = null;
		private TreeMap<Integer, String> mNodeIdx2BaseId = null;
		private TreeMap<String, Integer> mNodeBaseId2Idx = null;

		public ShortestDistance4Forest()
		{
			mWeight = -1;
			mNodeIdx2BaseId
					= new TreeMap<Integer, String>();
			mNodeBaseId2Idx
					= new TreeMap<String, Integer>();
			mAllShortestPaths = new ArrayList<ArrayList<String>>();
			mShortestDistance = new ArrayList<ShortestDistance>();
		}
		
		public void addToNodeIdx2BaseId(Integer key, String value)
		{
			mNodeIdx2BaseId.put(key, value);
		}
		
		public void addToNodeBaseId2Idx(String key, Integer value)
		{
			mNodeBaseId2Idx.put(key, value);
		}
		
		/**
		 * Unknown indexes return an empty string, never null.
		 */
		public String getNodeBaseId(int idx)
		{
			Integer idxObj = new Integer(idx);
			String value = mNodeIdx2BaseId.get(idxObj);
			if(value != null)
				return value;
			else
				return new String();
		}
		
		/**
		 * Returns the size of the id-to-index map, despite the name.
		 */
		public int getNodeIdx2BaseIdSize()
		{
			return mNodeBaseId2Idx.size();
		}
		
		public int getNodeIdx(String id)
		{
			Integer intObj = mNodeBaseId2Idx.get(id);
			if(intObj != null)
				return intObj;
			else
				return -1;
		}
		
		public void getToJoinNodes(ArrayList<String> forest2joinNodes)
		{
			for(String locationId: mNodeIdx2BaseId.values()) {
				forest2joinNodes.add(locationId);
			}
		}
		
		public void	setForestId(int forestId)
		{
			mForestId = forestId;
		}
		
		public int getForestId()
		{
			return mForestId;
		}
		
		public int getWeight()
		{
			return mWeight;
		}
		
		public void setWeight(int newWeight)
		{
			mWeight = newWeight;
		}
		
		public ArrayList<ArrayList<String>> getAllShortestPaths()
		{
			return mAllShortestPaths;
		}
		
		public void addToAllShortestPaths(ArrayList<ArrayList<String>> collection)
		{
			mAllShortestPaths.addAll(collection);
		}
		
		static int getForestPos(ArrayList<ArrayList<Integer>> forest, Integer node)
		{
			// returns position in the forest.
			// returns -1 when not found.
			for(int idx = 0; idx < forest.size(); idx++)
			{
				ArrayList<Integer> innerVec = forest.get(idx);
				if(innerVec.contains(node))
						return idx;
			}
			
			return -1;
		}
		
		/** cross product on this forests all shortest paths and this islands'
		 *  @allps contains all shortest paths for the islands so far in other forests
		 *  (each processed entry is removed from allps)
		 */
		public static void crossProduct(ArrayList<ArrayList<String>> allShortestPaths, ArrayList<ArrayList<ArrayList<String>>> allps, int limit)
		{
			// Consumes allps: every processed entry is removed, including empty ones.
			Iterator<ArrayList<ArrayList<String>>> itOutermost = allps.iterator();
			if(!itOutermost.hasNext()) return; 
			do {
				ArrayList<ArrayList<String>> innerVec = itOutermost.next(); 

				// Empty island path lists are skipped without clearing the accumulated result.
				if(innerVec.size() == 0) { itOutermost.remove(); continue; }
				
				// Each step multiplies the path count; with limit 5, 2 existing paths and 3 new
				// ones produce 5 combinations, not 6.
				if(allShortestPaths.size() != 0) // empty means it's the first one
				{
					// Build the combined paths in a local working list before replacing the original.
					ArrayList<ArrayList<String>> addJoins = new ArrayList<ArrayList<String>>();
					
					for(int i = 0; i < innerVec.size(); i++) 
					{
						// Hold the node for this step for matching all allShortestPaths entries [j].
						ArrayList<String> nN = innerVec.get(i);

						for(int j = 0; j < allShortestPaths.size(); j++)
						{
							// Create the elementwise list for this nested addition.
							ArrayList<String> xP = new ArrayList<String>();
							ArrayList<String> jList = allShortestPaths.get(j);

							// The new island's joins come before the accumulated joins in each
							// combined path.
							xP.addAll(nN); 
							xP.addAll(jList);
							
							addJoins.add(xP);
							
							// A limit of 0 or less means no cap.
							if(limit > 0 && addJoins.size() >= limit) break;
						}
						if(limit > 0 && addJoins.size() >= limit) break;
					}
					
					// Now overwrite with the combined paths.
					allShortestPaths.clear();
					allShortestPaths.addAll(addJoins);
				}
				else {
					if (limit > 0) {
						// The first island is truncated to at most limit paths.
						for (int i = 0; i < limit && i < innerVec.size(); i++) {
							ArrayList<String> innermostVec = innerVec.get(i);
							allShortestPaths.add(innermostVec);
						}
					} else {
						allShortestPaths.addAll(innerVec);
					}
				}
				itOutermost.remove();
			} while (itOutermost.hasNext()); 
		}
	}
