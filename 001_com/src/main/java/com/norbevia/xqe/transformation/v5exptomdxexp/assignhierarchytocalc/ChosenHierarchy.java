/*
 * Records the result of picking a hierarchy for a calculated member: the hierarchy itself, a
 * phrase from the constants below saying where it came from, and the calculation definition it
 * belongs to. A resolver such as resolveCalculationHierarchy fills it through the setters, and the
 * caller reads it back.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.metadata.IHierarchy;

public class ChosenHierarchy
{
    /**
     * Each constant is a phrase naming the source of the chosen hierarchy and is meant to be
     * stored with setTakenFrom; the spacer handler, for one, records ABOVE_CALCULATION.
     */
    static final String ABOVE_CALCULATION = "the hiearchy at or above the calculation depth.";
    static final String BELOW_CALCULATION = "the hiearchy below the calculation depth.";
    static final String UNPROJECTED_FROM_CALCULATION = "an unprojected hierarchy from the calculation.";
    static final String FROM_AGGREGATE = "a hierarchy from the aggregation set in its definiton.";
    static final String UNPROJECTED_MEASURES_FOR_SINGLE_HIER_EDGE = "an unprojected measure hierarchy for a single hiearchy edge.";
    static final String FROM_SUMMARY = "a hierarchy from a summary funtion in its definiton.";
    static final String FROM_SIBLING_SET = "a hierarchy from a sibling set.";
    static final String MEASURE_HIEARCHY_THE_ONLY_ONE_IN_DEFITION = "the the only hiearchy in defition, a measure hierarchy.";
    static final String UNUSED = "an unused hiearchy.";
    
    /**
     * All three fields start null and stay null until set, so a caller must check
     * getChosenHiearchy for null, as the spacer handler's node condition does.
     */
    private IHierarchy mChosenHierarchy = null;
    private String mTakenFrom = null;
    private MDXCalculatedMemberDefinition mDefinition = null;

    public ChosenHierarchy()
    {
    }
    
    
    public IHierarchy getChosenHiearchy()
    {
        return mChosenHierarchy;
    }
    
    public void setChosenHiearchy(IHierarchy chosenHier)
    {
        mChosenHierarchy = chosenHier;
    }
    
    public String getTakenFrom()
    {
        return mTakenFrom;
    }
    
    public void setTakenFrom(String takenFrom)
    {
        mTakenFrom = takenFrom;
    }
    
    public MDXCalculatedMemberDefinition getDefinition()
    {
        return mDefinition;
    }
    
    public void setDefinition(MDXCalculatedMemberDefinition def)
    {
        mDefinition = def;
    }
}
