package com.norbevia.mfw4j.modelHelper;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper that analyzes the scope relationship between a measure dimension
 * and a regular dimension and identifies the lowest level in the regular
 * dimension that is most scoped by which lowest measure items within a measure
 * dimension.
 *
 *
 */
public final class MFWScopeRelationship {
	private static MFWModelRes gModelRes = MFWModelRes.getInstance();
	private static MFWInfoProperty gIDProperty = MFWModel.getInstance().getIDPropertyInfo();

	/**
	 * Encapsulates the scope relationship between a measure dimension and a
	 * regular dimension and identifies the lowest level in the particular
	 * regular dimension where the measure is scoped to.
	 * 
	 *
	 */
	private static class ScopeInfo {
		/**
		 * One record per measure item, naming the measure dimension and regular dimension from the
		 * scope relationship ends, and one scoped level ID.
		 */
		ScopeInfo(String idMsrDim, String idRegDim, String idLevelID) {
			mMsrDimID = idMsrDim;
			mRegDimID = idRegDim;
			mLevelID = idLevelID;
		}

		String mMsrDimID = null;
		String mRegDimID = null;
		String mLevelID  = null;
	}

	/**
	 * The scoped levels of each measure item derived from a cluster, keyed by
	 * the measure item ID.
	 */
	private HashMap<String, List<ScopeInfo>> mMeasureScoping = new HashMap<String, List<ScopeInfo>>(50);

	/**
	 * Default constructor.
	 * 
	 * @param aContext
	 * @param aCluster
	*/
	public MFWScopeRelationship(MFWRequestContextUser aContext, MFWCluster aCluster) {
        setupMeasuresScopedLevels(aContext, aCluster);
    }

	/**
	 * Retrieve the lowest level in the left hand side dimension where the
	 * measure items belongs to is scoped, given a pair of dimensions in
	 * an enclosing star schema grouping.
	 * 
	 * @param hMsrItem The lowest measure in the dimension hMsrDim.
	 * @param hMsrDim  The measure dimension that holds hMsrItem.
	 * @param hRegDim  The regular dimension on the left hand side of the scope
	 *                 relationship.
	 * 
	 *@return The level in the regular dimension that the measure is scoped to.
	 *        The measure item might be scoped to 2+ levels within the dimension.
	 */
	public List<String> getLowestLevelsInScope(MFWNodeHandle hMsrItem,
										       MFWNodeHandle hMsrDim,
										       MFWNodeHandle hRegDim)
	{
		// The lookup is keyed by ID strings, so all three handles must be objects with a non-empty
		// ID.
		String idMsrItem = ((MFWNodeObject)hMsrItem).getPropertyValue(gModelRes.RID_ID);
		String idMsrDim  = ((MFWNodeObject)hMsrDim).getPropertyValue(gModelRes.RID_ID);
		String idRegDim  = ((MFWNodeObject)hRegDim).getPropertyValue(gModelRes.RID_ID);

		MFWException.ASSERT(idMsrItem != null && idMsrItem.length() > 0,
			"Expecting a avlid ID for measure item when invoking getLowestLevelsInScope");
		MFWException.ASSERT(idMsrDim != null && idMsrDim.length() > 0,
			"Expecting a avlid ID for measure dimension when invoking getLowestLevelsInScope");
		MFWException.ASSERT(idRegDim != null && idRegDim.length() > 0,
			"Expecting a avlid ID for regular dimension when invoking getLowestLevelsInScope");

		List<ScopeInfo> vScopeInfo = mMeasureScoping.get(idMsrItem);

		// Null means the measure item has no recorded scope at all; an empty list means it has
		// scope, but not for this pair of dimensions.
		if (vScopeInfo == null || vScopeInfo.size() == 0) {
			return null;
		}

		List<String> outIDs = new ArrayList<String>(vScopeInfo.size());

		findMatchingScope(vScopeInfo, idMsrDim, idRegDim, outIDs);


		// Scope records store the relationship's end IDs, which may be the shortcut or its target,
		// so a second pass retries with the shortcut targets. Matches are appended to the same
		// list.
		if (outIDs.size() == 0 && (hMsrDim.getNameRID() == gModelRes.RID_shortcut || hRegDim.getNameRID() == gModelRes.RID_shortcut)) {
			// If the measure and/or regular dimensions are shortcuts we need to get the ID of the object
			// that they refer to and try to find a match again.
			if (hMsrDim.getNameRID() == gModelRes.RID_shortcut) {
				idMsrDim = ((MFWNodeObject)hMsrDim).getPropertyValue(gModelRes.RID_refobj);
			}

			if (hRegDim.getNameRID() == gModelRes.RID_shortcut) {
				idRegDim = ((MFWNodeObject)hRegDim).getPropertyValue(gModelRes.RID_refobj);
			}

			findMatchingScope(vScopeInfo, idMsrDim, idRegDim, outIDs);
		}

		return outIDs;
	}

	/**
	 * Search for a scope item that corresponds to a measure item within one
	 * dimension in terms of the other. We also account for the fact that
	 * shortcuts may be defined in the scope relationships.
	 * 
	 * @param vScopeInfo The scope relationship information to search in.
	 * @param idMsrDim   The measure dimension that holds the measure item.
	 * @param idRegDim   The regular dimension that the measure item is in
	 *                   scope to.
	 * @param outIDs     The lowest levels in the regular dimension that best
	 *                   corresponds to the measure item.
	 */
	private void findMatchingScope(List<ScopeInfo> vScopeInfo, String idMsrDim, String idRegDim, List<String> outIDs) {
		// Every matching record is added, so a measure scoped in several hierarchies returns
		// several levels, and duplicate records give duplicate IDs.
		for (ScopeInfo aScopeInfo: vScopeInfo) {
			if (aScopeInfo.mMsrDimID.equals(idMsrDim) && aScopeInfo.mRegDimID.equals(idRegDim)) {
				outIDs.add(aScopeInfo.mLevelID);
			}
		}
	}


	/**
	 * Retrieve the object that the reference ID is referencing to.
	 * 
	 * @param aContext
	 * @param aCluster
	 * @param refID
	 * @param resolveShortcut True: if it's a shortcut, we will continue to
	 *                             retrieve the object it's aliasing to;
	 *                        False: do not resolve the shortcut
	 * 
	 * @return The object being referenced with the ID.
	 */
	private MFWNodeObject getRefObj(MFWRequestContextUser aContext,
			 				        MFWCluster aCluster,
			 				        String refID,
			 				        boolean resolveShortcut) {
		MFWNodeObject objRef = null;

		if (refID != null && refID.length() > 0) {
			// A null or empty ID skips the lookup and leaves the result null.
			objRef = aCluster.lookup(gIDProperty, refID, aContext, null);
		}

		if (resolveShortcut) {
			// Only one level of shortcut is followed; a shortcut that points to another shortcut
			// is returned unresolved.
			if (objRef != null && objRef.getNameRID() == gModelRes.RID_shortcut) {
				refID  = objRef.getPropertyValue(gModelRes.RID_refobj);
				objRef = aCluster.lookup(gIDProperty, refID, aContext, null);
			}
		}

		return objRef;
	}

	/**
	 * Setup the scope relationship based on the query items from the left hand
	 * side regular dimension of the scope. Only detailed query items whose
	 * lowest measure items in the right hand side measure dimension are in
	 * scope to the query item will be considered.
	 * 
	 * @param aContext
	 * @param aCluster
	 */
	private void setupMeasuresScopedLevels(MFWRequestContextUser aContext, MFWCluster aCluster) {
    	ArrayList<MFWNodeObject> vScopeRels = new ArrayList<MFWNodeObject>(20);

        // lookup all scope relationships
		aCluster.getIndexManager().lookupObjectsByType((short)249, vScopeRels);

		for (MFWNodeObject objScopeRel: vScopeRels) {
			String idMsrDimEnd = objScopeRel.getPropertyValue(gModelRes.RID_rightrefobj);
    		MFWNodeObject objMsrDim  = getRefObj(aContext, aCluster, idMsrDimEnd, true);

    		String idRegDimEnd = objScopeRel.getPropertyValue(gModelRes.RID_leftrefobj);
    		MFWNodeObject objRegDim  = getRefObj(aContext, aCluster, idRegDimEnd, true);

			// Relationships whose ends cannot be resolved are skipped silently.
			if (objMsrDim != null && objRegDim != null) {
				// the query items (measure items) in the right end of the dimension
    			// has a definitionType of queryItem
				MFWException.ASSERT( objMsrDim.getNameRID() == gModelRes.RID_dimension,
				   "Expecting a valid dimension for the right end of the scope relationship:",
				   objScopeRel.getPropertyValue(gModelRes.RID_ID));
				MFWException.ASSERT( objRegDim.getNameRID() == gModelRes.RID_dimension,
		   		   "Expecting a valid dimension for the left end of the scope relationship:",
				   objScopeRel.getPropertyValue(gModelRes.RID_ID));

				// A definition type of 4 on either end is treated as a level dimension, and the
				// relationship is skipped.
				if (objMsrDim.getEnumPropertyValue(gModelRes.RID_definitionType) == 4  // level dimension
				    || objRegDim.getEnumPropertyValue(gModelRes.RID_definitionType) == 4) {
					continue;    // not a measure dimension or regular dimension
				}

				// To be refined base on the following metadata structure:
				// <scopeInfo>
				// 	<levelScopeInfo levelRef="QS81" includeSubLevels="false">
				//  	<measureScopeInfo isExcluded="false" refobj="QI81" />
				//  </levelScopeInfo>
				// </scopeInfo>
				List<MFWNode> vScopeInfo = objScopeRel.getObjectNodes(gModelRes.RID_scope);

				// A relationship without scope children puts every measure in scope of each
				// hierarchy's leaf level.
				if (vScopeInfo == null || vScopeInfo.size() == 0) {
					// The left hand side dimension does not have scoping relationship
				    // however we will assume all measure items on the right hand side
					// of the scope are in scope to the left hand side query items
					// on the lowest leaf level via the enclosing star schema
					// relationship.
					addDefaultScope(idMsrDimEnd, idRegDimEnd, objMsrDim, objRegDim);
					continue;
				}

				processScopeInfo(aContext, aCluster, idMsrDimEnd, idRegDimEnd, objMsrDim, objRegDim, vScopeInfo);
			}
    	}
    }

	/**
	 * Create the scope between all lowest measure items in the right hand side
	 * measure dimension and the lowest possible leaf levels in the left hand
	 * side regular dimension.
	 * 
	 * @param idMsrDimEnd
	 * @param idRegDimEnd
	 * @param objMsrDim
	 * @param objRegDim
	 */
	private void addDefaultScope(String idMsrDimEnd,
			 	                 String idRegDimEnd,
			 	                 MFWNodeObject objMsrDim,
			 	                 MFWNodeObject objRegDim)
	{
		List<String> idMeasures = collectMeasureItemIDs(objMsrDim);

		// create scope info that puts all measure items from the right
		// dimension in scope of the leaf level in each hierarchy in
		// the left hand side dimension
		ArrayList<MFWNodeObject> childHrchys = new ArrayList<MFWNodeObject>();
		objRegDim.findObjectNodesRecursively( gModelRes.RID_hierarchy,
									  		  gModelRes.RID_hierarchyFolder,
									  		  (short)-1,
									  		  null,
									  		  false,
			 						  		  childHrchys);
		for (MFWNodeObject objHrchy: childHrchys) {
			String idLeafLevel = getLeafLevelID(objHrchy);

			// Hierarchies with no levels, or whose leaf level has no ID, add no scope.
			if (idLeafLevel != null && idLeafLevel.length() != 0) {
				// All measure items in the right side measure dimension are
				// in scope of this particular leaf level in the hierarchy.
				for (String idMsr: idMeasures) {
					recordMeasureScope(idMsrDimEnd, idRegDimEnd, idMsr, idLeafLevel);
				}
			}
		}
	}

	/**
	 * Process the scope information defined in a relationship. All lowest
	 * measure items in the right hand side measure locate in an enclosing
	 * star schema grouping won't be in scope to the lowest available leaf
	 * level in the left hand side regular dimension are also taken
	 * into account.
	 * 
	 * @param aContext
	 * @param aCluster
	 * @param idMsrDimEnd
	 * @param idRegDimEnd
	 * @param objMsrDim
	 * @param objRegDim
	 * @param vScopeInfo
	 */
	private void processScopeInfo(MFWRequestContextUser aContext,
								  MFWCluster aCluster,
								  String idMsrDimEnd,
								  String idRegDimEnd,
								  MFWNodeObject objMsrDim,
								  MFWNodeObject objRegDim,
								  List<MFWNode> vScopeInfo)
	{
		// Retrieve all lowest measure items in the measure dimension
		// and prepare the associated hierarchy list that we want to track
		// coverage by the scoping relationship
		List<String> allMeasures = collectMeasureItemIDs(objMsrDim);
		ArrayList<MFWNodeObject> allHierarchies = new ArrayList<MFWNodeObject>();
		objRegDim.findObjectNodesRecursively( gModelRes.RID_hierarchy,
									  		  gModelRes.RID_hierarchyFolder,
									  		  (short)-1,
									  		  null,
									  		  false,
									  		  allHierarchies);

		// For each measure item in the measure dimension we will keep track
		// of the covered levels in each hierarchy
		HashMap<String, boolean[]> mapMeasureHierarchyIntersections = new HashMap<String, boolean[]>(allMeasures.size());
		for (String idMeasure: allMeasures) {
			// One flag per hierarchy, in the same order as allHierarchies, marking whether the
			// measure has explicit scope there.
			boolean[] scopedHierarchy = new boolean[allHierarchies.size()];
			Arrays.fill(scopedHierarchy, false);

			mapMeasureHierarchyIntersections.put(idMeasure, scopedHierarchy);
		}

		// Record the measure items scoped to each level of the scope
		// relationship and mark the hierarchies they cover.
		for (MFWNode aScopeInfo: vScopeInfo) {
			MFWNodeObject objScopeInfo = (MFWNodeObject)aScopeInfo;

			// Get the scoped level
			String idLevel = objScopeInfo.getPropertyValue(gModelRes.RID_levelRef);
			MFWNodeObject objHierarchy = getLevelHierarchy(aContext, aCluster, idLevel);

			// Levels that cannot be resolved to a hierarchy, or whose hierarchy lies outside this
			// regular dimension, are ignored.
			if (objHierarchy == null) {
				continue;
			}

			int idxHierarchy = allHierarchies.indexOf(objHierarchy);

			if (idxHierarchy < 0) {
				continue;
			}

			// Get all measure items in scope for this particular level
			List<MFWNode> vMsrScopeInfo = objScopeInfo.getObjectNodes(gModelRes.RID_measureScope);
			for (MFWNode aMsrScope: vMsrScopeInfo) {
				MFWNodeObject objMsrScope = (MFWNodeObject)aMsrScope;

				String idMeasure = objMsrScope.getPropertyValue(gModelRes.RID_refobj);
				if (idMeasure != null && idMeasure.length() != 0) {
					// Excluded measures still mark the hierarchy as covered, so they do not fall
					// back to its leaf level below.
					if (objMsrScope.getBooleanPropertyValue(gModelRes.RID_excluded) != true) {
						// Current measure item is in scope relationship to this
						// level in the particular hierarchy
						recordMeasureScope(idMsrDimEnd, idRegDimEnd, idMeasure, idLevel);
					}

					// Mark the intersected hierchy of levels that the measure
					// item is scoped to.
					boolean [] scopedHierarchy = mapMeasureHierarchyIntersections.get(idMeasure);

					// A measure referenced in scope but not collected from the measure dimension
					// makes the relationship invalid and stops processing.
					if (scopedHierarchy == null) {
						String msg = "The scope relationship between measure dimension " +
								     idMsrDimEnd + " and regular dimension " +
								     idRegDimEnd  + " is not valid. Please re-define the"     +
								     " scope relationship.";
						MFWException.ASSERT(scopedHierarchy != null, msg);
					}

					scopedHierarchy[idxHierarchy] = true;
				}

			}
		}

		// With all measure items having their scoped levels in the
		// hierarchies, we then iterate over all undefined levels in each
		// hierarchy and add them to the corresponding measure item's scope.
		for (Map.Entry<String, boolean[]> anIntersectEntry: mapMeasureHierarchyIntersections.entrySet()) {
			String idMeasureItem = anIntersectEntry.getKey();
			boolean[] msrHryIntersect = anIntersectEntry.getValue();

			for (int idx = 0; idx < msrHryIntersect.length; idx++) {
				if (msrHryIntersect[idx] == false) {
					String idLeafLevel = getLeafLevelID(allHierarchies.get(idx));

					if (idLeafLevel != null) {
						recordMeasureScope(idMsrDimEnd, idRegDimEnd, idMeasureItem, idLeafLevel);
					}
				}
			}
		}
	}

	/**
	 * Get the hierarchy that the level belongs to.
	 * 
	 * @param aContext
	 * @param aCluster
	 * @param idLevel
	 * @return The hierarchy object that holds idLevel.
	 */
	private MFWNodeObject getLevelHierarchy(MFWRequestContextUser aContext,
										    MFWCluster aCluster,
										    String idLevel)
	{
		if (idLevel == null || idLevel.length() == 0) {
			return null;
		}

		// Shortcuts are not resolved here, so a shortcut to a level is looked for among the
		// shortcut's own ancestors.
		MFWNodeObject objLevel = getRefObj(aContext, aCluster, idLevel, false);
		MFWNodeObject objParent = objLevel;

		// Upward along the chain to find the owning hierarchy of the level
		while (objParent != null) {
			if (objParent.getNameRID() == gModelRes.RID_hierarchy) {
				break;
			}

			objParent = objParent.getParentObject();
		}

		return objParent;
	}

	/**
	 * Record a particular measure is scoped to a level in a particular
	 * regular dimension.
	 * 
	 * @param idMsrDimEnd
	 * @param idRegDimEnd
	 * @param idMeasure
	 * @param idLevel
	 */
	private void recordMeasureScope(String idMsrDimEnd,
								    String idRegDimEnd,
								    String idMeasure,
								    String idLevel) {
		List<ScopeInfo> vScopedLevels = mMeasureScoping.get(idMeasure);

		if (vScopedLevels == null) {
			vScopedLevels = new ArrayList<ScopeInfo>(5);
			mMeasureScoping.put(idMeasure, vScopedLevels);
		}

		// Records are appended without a duplicate check, so repeated scope entries produce
		// repeated level IDs.
		vScopedLevels.add(new ScopeInfo(idMsrDimEnd, idRegDimEnd, idLevel));
	}

	/**
	 * Collect the IDs to all lowest measure items for the given measure dimension.
	 * 
	 * @param objMsrDim
	 * @return A list of ID strings representing all lowest measure items
	 *         in the given measure dimension.
	 */
	private List<String> collectMeasureItemIDs(MFWNodeObject objMsrDim) {
		ArrayList<MFWNodeObject> childMsrs = new ArrayList<MFWNodeObject>();
		objMsrDim.findObjectNodesRecursively( gModelRes.RID_measure,
								  		      gModelRes.RID_measureFolder,
								  		      (short)-1,
								  		      null,
								  		      false,
								  		      childMsrs);

		ArrayList<String> idMeasures = new ArrayList<String>(childMsrs.size() + 1);

		for (MFWNodeObject objMsr: childMsrs) {
			// A measure without an ID adds a null entry, which later becomes a null key in the
			// coverage map.
			idMeasures.add(objMsr.getPropertyValue(gModelRes.RID_ID));
		}

		return idMeasures;
	}

	/**
	 * Find the ID of the lowest leaf level in a hierarchy.
	 * 
	 * @param objHierarchy
	 * @return The ID to the lowest leaf level in the hierarchy.
	 */
	private String getLeafLevelID(MFWNodeObject objHierarchy) {
		List<MFWNode> vLevels = objHierarchy.getObjectNodes(gModelRes.RID_level);

		if (vLevels == null || vLevels.size() == 0) {
			return null;
		}

		// The last level is the leaf level
		MFWNodeObject leafLevel = (MFWNodeObject) vLevels.get(vLevels.size() - 1);
		return leafLevel.getPropertyValue(gModelRes.RID_ID);
	}
}
