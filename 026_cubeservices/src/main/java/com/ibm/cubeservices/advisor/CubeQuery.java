package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Attribute;
import com.ibm.cubeservices.metadata.api.Cube;
import com.ibm.cubeservices.metadata.api.CubeSlice;
import com.ibm.cubeservices.metadata.api.Hierarchy;
import com.ibm.cubeservices.metadata.api.Level;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.SQLExpression;
import com.ibm.cubeservices.metadata.api.UniqueVector;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class stores information about a single query to a cube.
 */
public class CubeQuery {
	/**
	 * The cube being queried
	 */
	private Cube mCube;

	/**
	 * measure columns in select
	 */
	private List<Measure> mMeasureCol;

	/**
	 * the cube slice of the query
	 */
	private CubeSlice mSlice;

	/**
	 * level position of the slice in each hierarchy of the cube
	 */
	private Combination mSliceId;

	/**
	 * columns in select
	 */
	private ArrayList<Attribute> mSelectAttrCol;

	/**
	 * columns in group by
	 */
	private ArrayList<Attribute> mGroupAttrCol;

	/**
	 * The aliases used for measures in the detailed query
	 */
	private ArrayList<String> mMeasureAlias;

	/**
	 * The aliases used for attributes in select in the detailed query
	 */
	private ArrayList<String> mSelectAttrAlias;

	/**
	 * where clause joins and predicates
	 */
	private ArrayList<SQLExpression> mPredicateCol;

	/**
	 * true if query is a MQT query
	 */
	private boolean mIsMQTQuery;

	/**
	 * true if query is a rollup query
	 */
	private boolean mIsRollup;

	/**
	 * Set and read through setIsIncremental and isIncremental; defaults to false.
	 */
	private boolean mIsIncremental;

	/**
	 * true if Rolap candidate
	 */
	private boolean mIsRolap;

	/**
	 * Default constructor
	 */
	public CubeQuery() {
		// This constructor leaves the cube and slice null, so the slice id is an empty Combination
		// with zero positions.
		mMeasureCol = new ArrayList<Measure>();
		mSelectAttrCol = new ArrayList<Attribute>();
		mGroupAttrCol = new ArrayList<Attribute>();
		mMeasureAlias = new ArrayList<String>();
		mSelectAttrAlias = new ArrayList<String>();
		mPredicateCol = new ArrayList<SQLExpression>();
		setSliceId();
	}

	/**
	 * Constructor with query parameters
	 * 
	 * @param pCube
	 *            the cube being queried
	 * @param pMeasureCol
	 *            measures selected
	 * @param pSlice
	 *            the cube slice
	 */
	public CubeQuery(Cube pCube, List<Measure> pMeasureCol, CubeSlice pSlice) {
		// set the query
		mCube = pCube;
		// The caller's list is stored, not copied, so later changes to it show up in this query.
		mMeasureCol = pMeasureCol;
		mSlice = pSlice;
		mSelectAttrCol = new ArrayList<Attribute>();
		mGroupAttrCol = new ArrayList<Attribute>();
		mMeasureAlias = new ArrayList<String>();
		mSelectAttrAlias = new ArrayList<String>();
		mPredicateCol = new ArrayList<SQLExpression>();
		// set the slice id
		setSliceId();
	}

	/**
	 * Set the cube being queried
	 * 
	 * @param pCube
	 *            the cube being queried
	 */
	public void setCube(Cube pCube) {
		mCube = pCube;
		// update the slice id
		setSliceId();
	}

	/**
	 * Get the cube being queried
	 * 
	 * @return the cube being queried
	 */
	public Cube getCube() {
		return mCube;
	}

	/**
	 * set the cube slice
	 * 
	 * @param pSlice
	 *            the cube slice
	 */
	public void setSlice(CubeSlice pSlice) {
		// set the slice
		mSlice = pSlice;

		// update the slice id
		setSliceId();
	}

	/**
	 * get the cube slice
	 * 
	 * @return the cube slice
	 */
	public CubeSlice getSlice() {
		return mSlice;
	}

	/**
	 * get the slice id
	 * 
	 * @return the slice id
	 */
	public Combination getSliceId() {
		return mSliceId;
	}

	/**
	 * Rebuilds the slice id whenever the cube or slice changes: one position per cube hierarchy,
	 * ranged 0 to that hierarchy's level count, holding the slice level's index. Assumes the
	 * slice's level list is in the same order as the cube's hierarchies and at least as long.
	 */
	private void setSliceId() {
		// create the cube slice id object
		mSliceId = new Combination();

		// if the cube and the slice are defined
		if (mCube != null && mSlice != null) {
			Vector hierarchyCol = mCube.getHierarchyCol();
			// initialize the positions in the mSliceId
			mSliceId.setNumPositions(hierarchyCol.size());
			// loop thru the hierarchy collection
			for (int hierarchyIndex = 0; hierarchyIndex < hierarchyCol.size(); hierarchyIndex++) {
				Hierarchy aHierarchy = (Hierarchy) hierarchyCol.get(hierarchyIndex);
				Level matchLevel = (Level) mSlice.getLevelCol().get(hierarchyIndex);
				int levelIndex = CubeQuery.getLevelIndex(aHierarchy, matchLevel);
				// The minimum is set before the maximum because both start at 0 and setMinimum
				// checks against the current maximum.
				mSliceId.setMinimum(hierarchyIndex, 0);
				mSliceId.setMaximum(hierarchyIndex, aHierarchy.getLevelCol().size());
				// getLevelIndex returns at most the level count, which equals the maximum just
				// set, so this range check passes.
				mSliceId.setValue(hierarchyIndex, levelIndex);
			}
		}

	}

	/**
	 * given a hierarchy and a level within the hierarchy, return a corresponding level number that
	 * will be used in the cube slice id object
	 * 
	 * @param pHierarchy
	 *            the hierarchy
	 * @param pLevel
	 *            a level contained in pHierarchy
	 * @return the 1-based level number; 0 if the level category is not 0; the number of levels
	 *         of pHierarchy if pLevel is not found in it
	 */
	static int getLevelIndex(Hierarchy pHierarchy, Level pLevel) {
		// Return values are 1..n for a found level, so 0 means a level whose category is not 0 and
		// n (the loop's exit count) also means not found; a match at the last position also yields
		// n, so the two cannot be told apart.
		int levelIndex = 0;
		if (pLevel.getLevelCategory() == Level.REGULAR_CUBELEVEL) {
			// the level must be from this hierarchy
			UniqueVector levelCol = pHierarchy.getLevelCol();
			// find the position of pLevel in pHierarchy
			for (levelIndex = 0; levelIndex < levelCol.size(); levelIndex++) {
				Level aLevel = (Level) levelCol.get(levelIndex);
				if (aLevel.equals(pLevel)) {
					levelIndex++;
					return levelIndex;
				}
			}
		}

		return levelIndex;
	}

	/**
	 * Set the measures selected by the query
	 * 
	 * @param pMeasureCol
	 *            a collection of measures
	 */
	public void setMeasureCol(List<Measure> pMeasureCol) {
		// The list is stored as given; the other collection setters below share the caller's list
		// the same way.
		mMeasureCol = pMeasureCol;
	}

	/**
	 * get the measures selected in the query
	 * 
	 * @return a collection of measures
	 */
	public List<Measure> getMeasureCol() {
		return mMeasureCol;
	}

	/**
	 * set the isRollup flag
	 * 
	 * @param isRollup
	 */
	public void setIsRollup(boolean isRollup) {
		mIsRollup = isRollup;
	}

	/**
	 * return true if query is a rollup query
	 * 
	 * @return true if query is a rollup query
	 */
	public boolean isRollup() {
		return mIsRollup;
	}

	/**
	 * set the isMQTQuery if query is a MQT query
	 * 
	 * @param isMQT
	 */
	public void setIsMQTQuery(boolean isMQT) {
		mIsMQTQuery = isMQT;
	}

	/**
	 * return true if query is a mqt query
	 * 
	 * @return true if query is a mqt query
	 */
	public boolean isMQTQuery() {
		return mIsMQTQuery;
	}

	public void setIsIncremental(boolean isInc) {
		mIsIncremental = isInc;
	}

	public boolean isIncremental() {
		return mIsIncremental;
	}

	/**
	 * set the rolap candidate flag
	 * 
	 * @param pIsRolap
	 *            true if candidate
	 */
	public void setIsRolap(boolean pIsRolap) {
		mIsRolap = pIsRolap;
	}

	/**
	 * get the rolap candidate flag
	 * 
	 * @return true if Rolap candidate
	 */
	public boolean isRolap() {
		return mIsRolap;
	}

	/**
	 * set the attribute columns in the select
	 * 
	 * @param pSelectAttrCol
	 *            list of select columns
	 */
	public void setSelectAttrCol(ArrayList<Attribute> pSelectAttrCol) {
		mSelectAttrCol = pSelectAttrCol;
	}

	/**
	 * get the attribute columns in the select
	 * 
	 * @return list of select columns
	 */
	public ArrayList<Attribute> getSelectAttrCol() {
		return mSelectAttrCol;
	}

	/**
	 * set the attribute columns in the group by
	 * 
	 * @param pGroupAttrCol
	 *            list of group by columns
	 */
	public void setGroupAttrCol(ArrayList<Attribute> pGroupAttrCol) {
		mGroupAttrCol = pGroupAttrCol;
	}

	/**
	 * get the attribute columns in the group by
	 * 
	 * @return list of group by columns
	 */
	public ArrayList<Attribute> getGroupAttrCol() {
		return mGroupAttrCol;
	}

	/**
	 * set the alias list for measures
	 * 
	 * @param pMeasureAlias
	 *            measure alias list
	 */
	public void setMeasureAlias(ArrayList<String> pMeasureAlias) {
		mMeasureAlias = pMeasureAlias;
	}

	/**
	 * get the alias list for measures
	 * 
	 * @return measure alias list
	 */
	public ArrayList<String> getMeasureAlias() {
		return mMeasureAlias;
	}

	/**
	 * set the alias list for select columns
	 * 
	 * @param pSelectAttrAlias
	 *            select attribute alias list
	 */
	public void setSelectAttrAlias(ArrayList<String> pSelectAttrAlias) {
		mSelectAttrAlias = pSelectAttrAlias;
	}

	/**
	 * get the alias list for select columns
	 * 
	 * @return select attribute alias list
	 */
	public ArrayList<String> getSelectAttrAlias() {
		return mSelectAttrAlias;
	}

	/**
	 * set the where clause predicate column list
	 * 
	 * @param pPredicateCol
	 *            list of where clause columns and predicates
	 */
	public void setPredicateCol(ArrayList<SQLExpression> pPredicateCol) {
		mPredicateCol = pPredicateCol;
	}

	/**
	 * get the where clause predicate column list
	 * 
	 * @return list of where clause columns and predicates
	 */
	public ArrayList<SQLExpression> getPredicateCol() {
		return mPredicateCol;
	}
}
