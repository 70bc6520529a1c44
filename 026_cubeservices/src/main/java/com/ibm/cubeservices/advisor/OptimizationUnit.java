package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Cube;
import com.ibm.cubeservices.metadata.api.Measure;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the data for a set of work to be performed by a single
 * Advisor command.
 */

public class OptimizationUnit {

    // Cube to be analyzed.
    private Cube mCube;

    // Portion of Cube to be optimized
    private Combination mRegion;

    // Region querying which constraints query set. 
    private List<Combination> mQueryRegionCol = new ArrayList<Combination>();

    // Measures for the Cube.
    private List<Measure> mMeasureCol = new ArrayList<Measure>();

    // True if rollups should be built
    private boolean mGenerateRollups = false;

    // Description of the unit
    private String mDescription;

    // List of queries to be sent to the Advisor engine.
    private List<Combination> mQueryCol = new ArrayList<Combination>();

    // List of unique queries to be sent to the Advisor engine.
    private List<Combination> mUniqueQueryCol = new ArrayList<Combination>();

    // Contains candidates for this OptimizationUnit.
    private List<CubeQueryCandidate> mCandidateCol = new ArrayList<CubeQueryCandidate>();

    // Contains selected candidates for this OptimizationUnit.
    private List<CubeQueryCandidate> mSelectedCol = new ArrayList<CubeQueryCandidate>();
    
    /**
     * The cube, region and description start null, and every list starts empty.
     */
    public OptimizationUnit() {
    }

    /**
     * Set Cube.
     * @param pCube The Cube to be analyzed by this OptimizationUnit.
     */
    public void setCube(Cube pCube) {
        mCube = pCube;
    }

    /**
     * Get Cube.
     * @return The Cube to be analyzed.
     */
    public Cube getCube() {
        return mCube;
    }
	
    /**
     * Set query region of interest.
     * @param pQueryRegionCol Region querying which constraints query set.
     */
    public void setQueryRegionCol(List<Combination> pQueryRegionCol) {
        // All list setters store the caller's list itself, not a copy.
        mQueryRegionCol = pQueryRegionCol;
    }

    /**
     * Get query region of interest.
     * @return The constraining region.
     */
    public List<Combination> getQueryRegionCol() {
        return mQueryRegionCol;
    }

    /**
     * Set region.
     * @param pRegion The portion of the Cube to be optimized.
     */
    public void setRegion(Combination pRegion) {
        mRegion = pRegion;
    }

    /**
     * Get region.
     * @return The region to be optimized.
     */
    public Combination getRegion() {
        return mRegion;
    }
	
    /**
     * Set Measures.
     * @param pMeasureCol The Measures to be analyzed by this OptimizationUnit.
     */
    public void setMeasureCol(List<Measure> pMeasureCol) {
        mMeasureCol = pMeasureCol;
    }

    /**
     * Get Measures.
     * @return The Measures to be analyzed.
     */
    public List<Measure> getMeasureCol() {
        return mMeasureCol;
    }

    /**
     * Set rollup generation.
     * @param pGenerateRollups True if rollups are to be generated.
     */
    public void setGenerateRollups(boolean pGenerateRollups) {
        mGenerateRollups = pGenerateRollups;
    }

    /**
     * Get rollup generation.
     * @return True if rollups are to be generated.
     */
    public boolean getGenerateRollups() {
        return mGenerateRollups;
    }
	
    /**
     * Set description.
     * @param pDescription Description of the unit.
     */
    public void setDescription(String pDescription) {
        mDescription = pDescription;
    }

    /**
     * Get description.
     * @return Description of the unit.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set queries.
     * @param pQueryCol Queries for the OptimizationUnit.
     */
    public void setQueries(List<Combination> pQueryCol) {
        // The full and unique query lists are independent, so setting one does not update the
        // other.
        mQueryCol = pQueryCol;
    }

    /**
     * Get queries.
     * @return The queries for this OptimizationUnit.
     */
    public List<Combination> getQueries() {
        return mQueryCol;
    }

    /**
     * Set unique queries.
     * @param pUniqueQueryCol UniqueQueries for the OptimizationUnit.
     */
    public void setUniqueQueries(List<Combination> pUniqueQueryCol) {
        mUniqueQueryCol = pUniqueQueryCol;
    }

    /**
     * Get unique queries.
     * @return The UniqueQueries for this OptimizationUnit.
     */
    public List<Combination> getUniqueQueries() {
        return mUniqueQueryCol;
    }

    /**
     * Set candidates.
     * @param pCandidateCol Candidates for the OptimizationUnit.
     */
    public void setCandidates(List<CubeQueryCandidate> pCandidateCol) {
        mCandidateCol = pCandidateCol;
    }

    /**
     * Get candidates.
     * @return The candidates for this OptimizationUnit.
     */
    public List<CubeQueryCandidate> getCandidates() {
        return mCandidateCol;
    }

    /**
     * Set selected candidates.
     * @param pSelectedCol Selected candidates for the OptimizationUnit.
     */
    public void setSelected(List<CubeQueryCandidate> pSelectedCol) {
        mSelectedCol = pSelectedCol;
    }

    /**
     * Get selected candidates.
     * @return The selected candidates for this OptimizationUnit.
     */
    public List<CubeQueryCandidate> getSelected() {
        return mSelectedCol;
    }

    /**
     * The cube and region must be set before calling this, or it throws NullPointerException. A
     * null description prints as "null".
     */
    @Override
    public String toString() {
        String str = "";
        str += mDescription + '\n';
        str += "Cube = " + mCube.getName() + '\n';
        str += "Region = " + mRegion.rangeToString() + '\n';
        str += "Query region = ";
        // Query regions are appended with no separator between them.
        for (Combination region : mQueryRegionCol) {
            str += region.rangeToString();
        }
        str += '\n';
        str += "Measures = (";
        for (Measure aMeasure : mMeasureCol) {
            // A comma is added unless the text ends in '(', which is true only before the first
            // measure. For example, measures A and B give "Measures = (A, B)".
            if (str.charAt(str.length() - 1) != '(') {
                str += ", ";
            }
            str += aMeasure.getName();
        }
        str += ")\n";
        // The result has no trailing newline.
        str += "Generate rollups = " + mGenerateRollups;
        return str;
    }

}
