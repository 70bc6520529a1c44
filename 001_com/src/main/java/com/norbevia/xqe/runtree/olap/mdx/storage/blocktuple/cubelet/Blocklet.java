package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockletFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.VectorValue;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.IntArrayList;
import com.norbevia.xqe.util.primitive.IntList;
import com.norbevia.xqe.util.primitive.LongArrayList;
import com.norbevia.xqe.util.primitive.LongList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Blocklet is fully normalized version of the Cubelet. For example the 
 * querySet is stored as an int[][] instead of a List<IMember>.
 * 
 * Note: Method javadocs are not included so you must refer to the same methods 
 * in the superclass Cubelet for further info.  
 */
public class Blocklet extends Cubelet{
	String key;	
	boolean[] isNonDegenerated; 
	private final int incrementId;
	
	/**
	 * Creates an empty Blocklet, used by merge.
	 */
	protected Blocklet () {
		super ();
		incrementId = MultiRequestContext.getCurrentIncrementId(this.cube);
	}
	
	/**
	 * Constructs a Blocklet for the given cache key from the set and its tuple values.
	 */
	public Blocklet(String cacheKey, ISet set, Iterator<TupleValue> tupleValues) {
		super(set, tupleValues, null);
		key = cacheKey;
		// Sized to every cube hierarchy, not just the set's, so it can be indexed by cube
		// hierarchy position.
		isNonDegenerated = new boolean[((Cube)cube).getHierarchies().size()];
		setDegenerated(set);
		incrementId = MultiRequestContext.getCurrentIncrementId(cube);
		validateSet();
	}

	/**
	 * Ordinals are addressed as long values, so larger sets are rejected when the Blocklet is
	 * built.
	 */
	private void validateSet() {
		if (isLargeSet()) {
			throw new UnsupportedOperationException("Blocklets do not yet support sets > 2**63");
		}
	}

	// sets membersMap, intQuerySet
	protected void buildAxes (ISet set) {
		IHierarchy[] setHierarchies = set.getHierarchies();
		int hierCount = setHierarchies.length;
		cube = setHierarchies[0].getDimension().getCube();
		membersMap = (HashMapIntObject<IMember>[])ArrayCast.uncheckedCast(new HashMapIntObject[hierCount]);
		intQuerySet = new int[hierCount][];
		// Set must be ordered in cube order
		TreeMap<Integer,IHierarchy> mapHierInCubeOrder = new TreeMap<Integer,IHierarchy>();
		List<IHierarchy> cubeHierarchies = ((Cube)cube).getHierarchies();
		for (IHierarchy setHier : setHierarchies) {
			int setHierIdx = cubeHierarchies.indexOf(setHier);
			mapHierInCubeOrder.put(setHierIdx, setHier);
		}
		int i = 0;
		for (Map.Entry<Integer,IHierarchy> setHierichyEntry : mapHierInCubeOrder.entrySet()) {
			IMember[] selectionsMemArray = (IMember[])ArrayCast.uncheckedCast(((Set)set).getMembers(setHierichyEntry.getValue()));
			membersMap[i] = new HashMapIntObject<IMember>(selectionsMemArray.length);	
			intQuerySet[i] = new int[selectionsMemArray.length];
			for (int j = 0; j < selectionsMemArray.length; j++) {
				// mapping between local and global Ids
				int memberId = getMemberIndex(selectionsMemArray[j]);
				intQuerySet[i][j] = memberId;
				membersMap[i].put(memberId, selectionsMemArray[j]);
			}
			// Sorting is required by the binary search in setIntersect. Positions in intQuerySet
			// are sorted offsets, not the member order of the set.
			Arrays.sort(intQuerySet[i]);	
			i++;
		}	
	}
	
	/**
	 * Intersects the Blocklet with the request tupleValue to return the portion of the
	 * request tuple that can be fetched from this Blocklet
	 */
	public BlockletFetchResult fetch(BlockletFetchResult request) {
		List<long[][]> exceptOrdList = new ArrayList<long[][]>();
		// A Blocklet holding a default value answers every selection, so nothing is left to fetch.
		if (defaultValue != null) {
				request.setDefaultValue(defaultValue);
				request.setSelectionsToFetch(exceptOrdList);
				return request;
		}
		List<long[][]> requestOrdList = request.getSelectionsToFetch();
		for (long[][] requestOrd : requestOrdList) {			
			ISet requestSets[] = null;
			if (requestOrd.length > 1) {
				requestSets = request.getRequestSets();
			}
			else {
				requestSets = new ISet[] { request.getRequestSet() };
			}
			IntersectionResult intResult = setIntersect (requestOrd, requestSets); 
			// A null map means some request set could not be mapped, and the request is returned
			// unchanged for the remaining ordinal lists. When intResult is null, exceptOrdList is
			// not applied.
			if (intResult == null) 	{
				return request;
			}
			
			List<long[][]> newOrdList = intResult.getNextOrdinalRequest(requestOrd);
			
			LongList looseTupleOffsets = dataIntersect (intResult, request);

			if (looseTupleOffsets.size() > 0) {
				newOrdList.add(new long[][] { looseTupleOffsets.toArray() });
			}
			if (newOrdList.size() > 0) {
				exceptOrdList.addAll(newOrdList);
			}
		}
		request.setSelectionsToFetch(exceptOrdList);
		return request;
	}
	
	private IntersectionResult setIntersect(long[][] requestOrdinals, ISet[] requestSets) {
		int[][] hierarchyMap = mapSetHierarchiesToBlockletHierarchies (requestSets);
		if (hierarchyMap == null) return null;
		
		int[][] intersectSet = new int[intQuerySet.length][];
		long[][] intersectSetOrds = new long[requestOrdinals.length][];
		long[][] exceptSet = new long[requestOrdinals.length][];
		
		for (int setIdx = 0; setIdx < requestOrdinals.length; setIdx++) {
			// Tracking the intersect offsets for each hierarchy in the set
			int setHierCount = hierarchyMap[setIdx].length;

			IntList[] intersectDataOffsets = new IntList[setHierCount];
			for (int hierIdx = 0; hierIdx < setHierCount; hierIdx++) {
				if (hierarchyMap[setIdx][hierIdx] != -1) {
					intersectDataOffsets[hierIdx] = new IntArrayList(requestOrdinals[setIdx].length);
				}
			}
			// Tracking intersect offsets and except offsets for the entire set
			LongList intersectReqOffset = new LongArrayList(requestOrdinals[setIdx].length);
			LongList exceptOffsets = new LongArrayList(requestOrdinals[setIdx].length);
			
			// Finding intersect offsets 
			for (int tupleIdx = 0; tupleIdx < requestOrdinals[setIdx].length; tupleIdx++) {
				int tupleOffsets[] = new int[setHierCount];
				boolean subTupleFound = true;
				ITuple reqSubTuple = requestSets[setIdx].getTuple(requestOrdinals[setIdx][tupleIdx]);
				for (int hierIdx = 0; hierIdx < setHierCount; hierIdx++) {
					if (hierarchyMap[setIdx][hierIdx] != -1) {
						IMember member = reqSubTuple.getMember(hierIdx);
						int memberId = getMemberIndex(member);
						// Binary search depends on each intQuerySet row being sorted, which
						// buildAxes does. Calculated and null members map to -1. They are found
						// only if -1 is stored in the row.
						int position = Arrays.binarySearch(intQuerySet[hierarchyMap[setIdx][hierIdx]], memberId);
						if (position < 0) {
							subTupleFound = false;
							break;
						}
						else tupleOffsets[hierIdx] = position;
					}	
				}
					
				// If all members of the tuple are present, the tuple exists in this Blocklet
				if (subTupleFound) {	
					for (int hierIdx = 0; hierIdx < setHierCount; hierIdx++) {						
						if (hierarchyMap[setIdx][hierIdx] != -1) {
							intersectDataOffsets[hierIdx].add(tupleOffsets[hierIdx]);
						}
					}
					intersectReqOffset.add(requestOrdinals[setIdx][tupleIdx]);
				}
				else {
					exceptOffsets.add(requestOrdinals[setIdx][tupleIdx]);
				}
			}
			
			// A set with no intersecting tuple leaves the crossjoin intersection empty. The whole
			// request is returned as the exception, and the later sets are not examined.
			if (intersectReqOffset.size() == 0) {
				return new IntersectionResult(requestOrdinals, new int[0][], new long[0][]);
			}
	
			for (int hierIdx = 0; hierIdx < setHierCount; hierIdx++) {
				if (hierarchyMap[setIdx][hierIdx] != -1) {
					intersectSet[hierarchyMap[setIdx][hierIdx]] = intersectDataOffsets[hierIdx].toArray();
				}
			}
			intersectSetOrds[setIdx] = intersectReqOffset.toArray();
			exceptSet[setIdx] = exceptOffsets.toArray();
		}
		return new IntersectionResult (exceptSet, intersectSet, intersectSetOrds);
	}
	
	private final class IntersectionResult {
		private final int [][] intersectOffsets;
		private final long[][] intersectOrdinals;
		private final long[][] exceptOrdinals;
		
		IntersectionResult (long [][] exceptOrd, int[][] intOffsets, long[][] intOrd) {
			exceptOrdinals = exceptOrd;
			intersectOffsets = intOffsets;
			intersectOrdinals = intOrd;
		}
		
		// Returns the intersect offsets per blocklet hierarchy, not tuple ordinals
		public int[][] getIntersect() {
			return intersectOffsets;
		}
		
		public long[][] getIntersectOrdinals() {
			return intersectOrdinals;
		}
		
		// Return except ordinal sets in a Set of ordinal request. Exception is itself when 
		// the other set has no ordinal in the intersection
		public List <long[][]> getNextOrdinalRequest (long[][] requestOrdinals) {
			List <long[][]> ordList = new ArrayList<long[][]>();
			
			if (exceptOrdinals == null || exceptOrdinals.length == 0) return ordList; 
			
			boolean allMissing = false;
			boolean allFound = true;
			for (int i = 0; i < exceptOrdinals.length; i++) {
				// If any set has no intersecting ordinals, no crossjoin tuple lies in this
				// Blocklet, so the whole request has to be fetched elsewhere.
				if (intersectOrdinals.length == 0 || intersectOrdinals[i].length == 0) {
					allMissing = true;
					break;
				}
				if (allFound && exceptOrdinals[i].length > 0) {
					allFound = false;
				}
			}
			
			if (allMissing) {		
				ordList.add(requestOrdinals);
				return ordList;
			}
			
			if (allFound) {
				return ordList;
			}
			long[][] nextSetOrdinals = new long[intersectOrdinals.length][];
			
			for (int setIdx = 0; setIdx < intersectOrdinals.length; setIdx++) {
				if (intersectOrdinals[setIdx].length > 0) {
					nextSetOrdinals[setIdx] = intersectOrdinals[setIdx];	
					if (exceptOrdinals[setIdx].length == 0) {
						continue;
					}
				}
				else {
					nextSetOrdinals[setIdx] = exceptOrdinals[setIdx];
				}
				
				long[][] nextOrdinals = new long[intersectOrdinals.length][];	
				for (int i = 0; i < setIdx; i++) {
					nextOrdinals[i] = nextSetOrdinals[i];
				}
				nextOrdinals[setIdx] = exceptOrdinals[setIdx];
				for (int i = setIdx + 1; i < requestOrdinals.length; i++) {
					nextOrdinals[i] = requestOrdinals[i];
				}
				ordList.add(nextOrdinals);
				
				// Check if the set with except ordinals differ from given request ordinals. If not
				// this ordList addition is the last to made since the other sets are going to be 
				// complete copy of the given request ordinals which in turn implies :
				// other set had no intersect ordinal;
				// and only current set has some except.
				if (exceptOrdinals[setIdx].length == requestOrdinals[setIdx].length) {
					return ordList;
				}
			}
			return ordList;
		}
	}
		/********************************************************************************/

		
		private LongList dataIntersect(IntersectionResult intResult, BlockletFetchResult result) {
			int[][] intersectSet = intResult.getIntersect();
			long[][] intersectTupleOrd = intResult.getIntersectOrdinals();
			LongList exceptSetLooseTuples = new LongArrayList();
			if (intersectSet == null || intersectSet.length == 0) return exceptSetLooseTuples;
			
			ISet requestSet = result.getRequestSet();
			ISet[] requestSetList = result.getRequestSets();
			int[][] hierarchyMap = null;
			if (intersectTupleOrd.length > 1) {
				hierarchyMap = mapSetHierarchiesToBlockletHierarchies (requestSetList);
			}
			else {
				hierarchyMap = new int[][] {mapSetHierarchiesToBlockletHierarchies (requestSet)};
				requestSetList = new ISet[] {requestSet};
			}

			int currentSetOffsets[] = new int[intQuerySet.length];
			int memberIDs[] = new int[intQuerySet.length];
			
			// Iterate through each offset list to find all matching values
			int[] currentIndices = new int[intersectTupleOrd.length];
			long[] intersectSetSizes = new long[intersectTupleOrd.length];
			long[] requestSetSizes = new long[intersectTupleOrd.length];
			for (int i = 0; i < intersectTupleOrd.length; i++) {
				intersectSetSizes[i] = intersectTupleOrd[i].length;
				requestSetSizes[i] = requestSetList[i].size();
			}
			long[] setOrd = new long[intersectTupleOrd.length];
			
			OrdinalValue searchKey = valuesStorage.createOrdinalValue();
			boolean isVectorAddressing = searchKey instanceof VectorValue;
			// Tuples found in this Blocklet are added to the fetch result
			List <TupleValue> tupleValues = result.getTuplesValues();
			// Visits every combination of intersecting ordinals across the request sets, one per
			// iteration. The body runs once before nextOrdinal is first called, so currentIndices
			// starts at all zeros.
			for (boolean more = true; more; more = nextOrdinal(currentIndices, intersectTupleOrd.length - 1, intersectSetSizes)) {

				for (int setIdx = 0; setIdx < intersectTupleOrd.length; setIdx++) {
					int setHierCount = hierarchyMap[setIdx].length;
					for (int hierIdx = 0; hierIdx < setHierCount; hierIdx++) {
						if (hierarchyMap[setIdx][hierIdx] != -1) {
							int memberInTupleIndex = hierarchyMap[setIdx][hierIdx];
							// intersectSet is indexed by Blocklet hierarchy but holds positions
							// that follow the set's tuple index. Hierarchies of the same set
							// therefore advance together through currentIndices[setIdx].
							currentSetOffsets[memberInTupleIndex] = intersectSet[memberInTupleIndex][currentIndices[setIdx]];
							memberIDs[memberInTupleIndex] = intQuerySet[memberInTupleIndex][currentSetOffsets[memberInTupleIndex]];
						}
					}
					setOrd[setIdx] = intersectTupleOrd[setIdx][currentIndices[setIdx]];
				}
				long reqSetOrd = getCrossjoinOrdinal (setOrd, requestSetSizes);

				// Vector storage is keyed by member ids. Ordinal storage is keyed by the ordinal
				// computed from the offsets within the query set, so the two address modes need
				// different search keys.
				if (isVectorAddressing) {
					((VectorValue)searchKey).setMemberIds(memberIDs);
				}
				else {
					long ordinal = computeOrdinalFromSetOffsets(currentSetOffsets);
					searchKey.setOrdinal(ordinal);	
				}
				
				// Found tuples become results keyed by their crossjoin ordinal in the request set.
				// Intersecting tuples that have no stored value are returned as loose offsets so
				// they can be fetched again.
				if (valuesStorage.get(searchKey)) {
					// Find the tuple in the request set by its crossjoin ordinal
					ITuple dataTuple = requestSet.getTuple(reqSetOrd);
					// Members of the tuple reordered into blocklet hierarchy order
					IMember[] reOrderedMembers = new IMember[dataTuple.size()]; 
					int memberIdx = 0;
					for (int setIdx = 0; setIdx < intersectTupleOrd.length; setIdx++) {
						int setHierCount = requestSetList[setIdx].getHierarchies().length;
						for (int hierIdx = 0; hierIdx < setHierCount; hierIdx++) {
							if (hierarchyMap[setIdx][hierIdx] != -1) {
								// The tuple's members are taken in set order but placed by
								// Blocklet hierarchy index. Members of hierarchies that are not in
								// the Blocklet are skipped, while memberIdx still advances past them.
								reOrderedMembers[hierarchyMap[setIdx][hierIdx]] = dataTuple.getMember(memberIdx);
							}
							memberIdx++;
						}
					}
					dataTuple = new Tuple(reOrderedMembers);
					tupleValues.add(new TupleValue(dataTuple, new Cell(reqSetOrd, searchKey.getValue())));
				}
				else {
					exceptSetLooseTuples.add(reqSetOrd);
				}
			}
			return exceptSetLooseTuples;
		}
		
		/********************Utility functions for tuple intersection*********************/

		private int[][] mapSetHierarchiesToBlockletHierarchies (ISet[] sets) {
			int[][] hierarchyMap = new int[sets.length][];		
			List<IHierarchy> cubeHierarchies = getHierachiesInSets(sets);
			for (int i = 0; i < sets.length; i++) {
				hierarchyMap[i] = mapSetHierarchiesToBlockletHierarchiesInSets (sets[i], cubeHierarchies);
				if (hierarchyMap[i] == null) return null;
			}
			return hierarchyMap;
		}
		
		private int[] mapSetHierarchiesToBlockletHierarchies (ISet set) {
			List<IHierarchy> cubeHierarchies = getHierachiesInSets(new ISet[] {set});
			return mapSetHierarchiesToBlockletHierarchiesInSets (set, cubeHierarchies);
		}
		/**
		 * Compute an array which maps the hierarchies in the set to some hierarchy in the blocklet.
		 * @param set
		 * @param blockletHierarchiesInSets
		 * @return An array whose value i gives the corresponding hierarchy in the blocklet, -1 otherwise
		 */
		private int[] mapSetHierarchiesToBlockletHierarchiesInSets (ISet set, List<IHierarchy> blockletHierarchiesInSets) {	
			IHierarchy[] setHierarchies = set.getHierarchies();
			int[] hierarchyMap = new int[setHierarchies.length];
			for (int i = 0; i < hierarchyMap.length; i++) {
				// -1 marks a set hierarchy that this Blocklet does not store. Such hierarchies are
				// skipped during matching, so they do not restrict the intersection.
				hierarchyMap[i] = blockletHierarchiesInSets.indexOf(setHierarchies[i]);
			}
			return hierarchyMap;
		}
		
		/**
		 * Mixed-radix ordinal: the last set varies fastest, so each set's weight is the product of
		 * the sizes of the sets after it. With sizes {3,4} and ordinals {2,1} the result is 2*4 +
		 * 1 = 9. The sum and weight are held in longs.
		 */
		private long getCrossjoinOrdinal (long[] setOrdinal, long[] setSizes) {
			long cjOrd = 0;
			long setWeight = 1;
			
			for (int i = setSizes.length - 1; i>= 0; i--) {
				cjOrd = cjOrd + setOrdinal[i] * setWeight;
				setWeight = setWeight * setSizes[i];
			}
			return cjOrd;
		}

		/**
		 * Odometer increment across the sets, starting with the last. A set that reaches its size
		 * is reset to 0 and the carry moves to the set before it. Returns false once the first set
		 * overflows, which ends the enumeration in dataIntersect.
		 */
		private boolean nextOrdinal(int[] currentIndices, int currentSet, long[] setSize) {
			if (currentSet < 0){
				return false;
			} else {
				if (++(currentIndices[currentSet]) >= setSize[currentSet]) {
					currentIndices[currentSet] = 0;
					return nextOrdinal(currentIndices, currentSet - 1, setSize);
				}
				return true;
			}
		}
		
		/********************************************************************************/
		
		protected int getMemberIndex (IMember member) {
			// Calculated and null members have no cube index. -1 keeps them out of the member maps
			// used for storage addressing.
			if (member.isCalculatedMember() || member instanceof NullMember) {
				return -1;
			}
			return ((Cube)cube).getMemberIndex(member);
		}

		protected void setStoredDataType (IValue value) {
			storedDataType = value.getDataType().toString();
			if (value instanceof ObjectValue ) {
				Object objValue = ((ObjectValue)value).getObject();
				// Set-valued objects are recorded as "Set" instead of the generic data type name.
				if (objValue instanceof  com.norbevia.xqe.runtree.olap.mdx.interpreter.Set){
					storedDataType = "Set";
				}
			}
		}

	/**
	 * 
	 * @return a string which is the key for this Blocklet
	 */
	public String getKey () {
		return key;
	}
	
	/**
	 * Merges fromBlocklet with this Blocklet into a new Blocklet.
	 * @param fromBlocklet
	 * @return merged blocklet which contains values from both fromBlocklet and this
	 *         blocklet, or null if the keys differ or this blocklet does not contain fromBlocklet.
	 */
	public Blocklet merge (Blocklet fromBlocklet) {
		long ticks = System.currentTimeMillis();
		Blocklet retBlocklet = new Blocklet();
		retBlocklet.key = key;	
		retBlocklet.isNonDegenerated = isNonDegenerated.clone();
		// The key check comes after retBlocklet is created, so a null return still pays for the
		// allocation made in the empty constructor.
		if (!key.equalsIgnoreCase(fromBlocklet.key) || !this.contains(fromBlocklet)) return null;
		
		retBlocklet.cube = this.cube;
		// Shallow clones: the inner arrays and maps are shared with this Blocklet.
		retBlocklet.membersMap = this.membersMap.clone();	
		retBlocklet.intQuerySet = this.intQuerySet.clone();
		if (pageSizes != null) {
			retBlocklet.pageSizes = this.pageSizes.clone();
		}
		retBlocklet.numQuerySetTuples = this.numQuerySetTuples; 	
		
		boolean isVectorAddressing = !isStoringByOrdinals();
		if (isVectorAddressing) {
				retBlocklet.valuesStorage = new ArrayVectorValueStorage();
				isVectorAddressing = true;
		}
		else {
				retBlocklet.valuesStorage = new ArrayOrdinalValueStorage();
		}
		OrdinalValue ordVal;
		int myNumValues = valuesStorage.getNumValues();
		for (int i = 0; i < myNumValues; i++) {
			ordVal = valuesStorage.get(i, null);
			retBlocklet.valuesStorage.put(ordVal);
		}
		int fromBlockletNumValues = fromBlocklet.valuesStorage.getNumValues();
		// When the hierarchy counts differ, fromBlocklet's ordinals are decoded into member ids
		// and re-encoded against this Blocklet's axes. A member with no offset here raises
		// XQERuntimeException.
		if (membersMap.length != fromBlocklet.membersMap.length && !isVectorAddressing){
			for (int i = 0; i < fromBlockletNumValues; i++) {			
				ordVal = fromBlocklet.valuesStorage.get(i, null);
				int[] memberIds = fromBlocklet.getMemberIDs(ordVal.getOrdinal());
				int[] memberOffsets = new int[intQuerySet.length];			

				memberOffsets = findOffset(intQuerySet, memberIds, memberOffsets);
				if (memberOffsets == null) throw new XQERuntimeException();

				long ordinal = computeOrdinalFromSetOffsets (memberOffsets);
				ordVal.setOrdinal(ordinal);
				retBlocklet.valuesStorage.put(ordVal);
			}
		}
		else {
			for (int i = 0; i < fromBlockletNumValues; i++) {
				ordVal = fromBlocklet.valuesStorage.get(i, null);
				retBlocklet.valuesStorage.put(ordVal);	
			}
		}
		retBlocklet.numValues = this.numValues + fromBlocklet.numValues;
		retBlocklet.valuesStorage.fix(retBlocklet.numValues);
		
		long valuesMemory = fromBlocklet.valuesStorage.estimateMemoryUsage();
		// -1 from estimateMemoryUsage is treated as unknown, and only this Blocklet's estimate is
		// kept.
		if (valuesMemory == -1) {
			retBlocklet.estimatedMemoryUsage = this.estimatedMemoryUsage;
		}
		else {
			retBlocklet.estimatedMemoryUsage = this.estimatedMemoryUsage + valuesMemory;
		}
		if (traceLogger.isOn(LogLevel.TRACE)) {
			long ticks2 = System.currentTimeMillis() - ticks;
			traceLogger.log ("Blocklet merge Time: " + ticks2);
		}
		return retBlocklet;
		
	}
	
	/**
	 * Decode an ordinal into the member ids of each hierarchy
	 */
	private int[] getMemberIDs (long ordinal) {
		// Inverse of the per-hierarchy mixed-radix encoding: the last hierarchy is the fastest
		// digit. With query set lengths {2,3}, ordinal 4 decodes to offsets {1,1}, and each offset
		// is then looked up to its member id.
		int offsets[] = new int[intQuerySet.length];			
		int[] memberIDs = new int[intQuerySet.length];			

		long weight = 1;
		for (int i = intQuerySet.length - 1; i >= 0; i--) {
			// The modulo is taken on the long quotient, and only the offset is cast to int.
			offsets[i] = (int)((ordinal/weight) % intQuerySet[i].length);
			memberIDs[i] = intQuerySet[i][offsets[i]];
			weight *= intQuerySet[i].length;
		}
		return memberIDs;
	}
	
	/**
	 * Creates an empty Blocklet which returns defValue for every fetch.
	 */
	public Blocklet(String cacheKey, ICube parentCube, IValue defValue){
			cube = parentCube;
			key = cacheKey;	
			isNonDegenerated = new boolean[((Cube)cube).getHierarchies().size()];
			defaultValue = defValue;
			incrementId = MultiRequestContext.getCurrentIncrementId(cube);
	}
	
	/**
	 * A non-degenerated dimension is that dimension which is a part of the query request and
	 * degenerated dimension is just a dimension in the cube. This function checks if a dimension
	 * in the cube is part of the query set used for the respective Blocklet.
	 */
	public boolean isNonDegenerated (int hierCubeIndex) {
		return isNonDegenerated[hierCubeIndex];
	}
		
	/**
	 * A cube hierarchy is flagged true only when the query set contains it. The flags are indexed
	 * by cube hierarchy position.
	 */
	private void setDegenerated (ISet set) {
		List <IHierarchy> setHierarchies = Arrays.asList(set.getHierarchies());
		List<IHierarchy> cubeHierarchies = ((Cube)cube).getHierarchies();
		for (int i = 0; i < cubeHierarchies.size(); i++) {
			int setHierIdx = setHierarchies.indexOf(cubeHierarchies.get(i));
			if (setHierIdx == -1)	 {
				isNonDegenerated[i] = false;
			}
			else {
				isNonDegenerated[i] = true;
			}
		}
	}
	
	protected List<IHierarchy> getHierachies () {
		final List<IHierarchy> cubeHierarchies = ((Cube)this.cube).getHierarchies();
		ArrayList<IHierarchy> blockHierarchies = new ArrayList<IHierarchy>();
		for (int i = 0; i < cubeHierarchies.size(); i++) {
			if (this.isNonDegenerated(i)) {
				blockHierarchies.add(cubeHierarchies.get(i));
			}
		}
		return blockHierarchies;
	}
	
	/**
	 * Returns the hierarchies that are both in this Blocklet and in one of the given sets, in cube
	 * order. Positions in this list are the Blocklet hierarchy indices that the hierarchy maps
	 * use.
	 */
	private List<IHierarchy> getHierachiesInSets (ISet[] sets) {
		final List<IHierarchy> cubeHierarchies = ((Cube)this.cube).getHierarchies();
		List<IHierarchy> setsHierarchies = new ArrayList<IHierarchy>();
		for (int i = 0; i < sets.length; i++) {
			IHierarchy[] setHierarchies = sets[i].getHierarchies();
			for (int j = 0; j < setHierarchies.length; j++) {
				setsHierarchies.add(setHierarchies[j]);
			}
		}
		ArrayList<IHierarchy> blockletHierarchies = new ArrayList<IHierarchy>();
		for (int i = 0; i < cubeHierarchies.size(); i++) {
			if (this.isNonDegenerated(i) && setsHierarchies.indexOf(cubeHierarchies.get(i)) != -1) {
				blockletHierarchies.add(cubeHierarchies.get(i));
			}
		}
		return blockletHierarchies;
	}


	public int getBaseIncrementId() {
		return incrementId;
	}
}
