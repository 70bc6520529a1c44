package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IScopeRelationship;

/**
 * Represents an individual measure belonging to a <code>Cube</code> ,Measure is
 * a Member with default Level as MeasureLevel.A measure's aggregation is global
 * (ie, not position-based).Base class for either a <code>CalcMeasure</code> or
 * a <code>StoredMeasure</code>
 *
 *
 * @see com.norbevia.xqe.metadata.IMeasure
 * @see Member
 * @see Cube
 * @see CalcMeasure
 * @see StoredMeasure
 */
public abstract class Measure extends Member {

    public static final int AGGREGATION_SUM = 1;
    public static final int AGGREGATION_COUNT = 2;
    public static final int AGGREGATION_MIN = 3;
    public static final int AGGREGATION_MAX = 4;
    public static final int AGGREGATION_AVG = 5;
    public static final int AGGREGATION_VAR = 6;
    public static final int AGGREGATION_STD = 7;
    private int aggregationType = -1;
    private static final String SUM = "Sum";

    public Measure(String s, ILevel l) {
        super(s, l);
    }

    /**
     * Returns true, since it is a measure.
     *
     * @return type, <code>boolean</code> true, since it is a measure.
     */
    public boolean isMeasure() {
        return true;
    }

    /**
     * Returns the aggregation function used by this measure, derived from its
     * "AggregationType" property (Sum, Count, Min, Max, Avg), or -1 if unknown.
     *
     */
    public int getAggregationType() {
        // Resolved once and cached. An unrecognised or missing value keeps -1 and is looked up
        // again on every call.
        if (aggregationType == -1) {
            // Concatenating with "" turns a null property into the text "null", which matches no
            // type, so a missing property cannot cause a NullPointerException here.
            if (("" + getProperty("AggregationType")).equalsIgnoreCase(SUM)) {
                aggregationType = Measure.AGGREGATION_SUM;
            } else if (("" + getProperty("AggregationType")).equalsIgnoreCase("Count")) {
                aggregationType = Measure.AGGREGATION_COUNT;
            } else if (("" + getProperty("AggregationType")).equalsIgnoreCase("Min")) {
                aggregationType = Measure.AGGREGATION_MIN;
            } else if (("" + getProperty("AggregationType")).equalsIgnoreCase("Max")) {
                aggregationType = Measure.AGGREGATION_MAX;
            } else if (("" + getProperty("AggregationType")).equalsIgnoreCase("Avg")) {
                aggregationType = Measure.AGGREGATION_AVG;
            }
        }
        return aggregationType;
       
    }

    /**
     * Sets the default properties for a measure. Aggregation [SUM] and Display format [Standard] are the defaults.
     */
    protected void setDefaultProperties() {
        // The base defaults are set first, so the measure's own values override any that share a
        // key.
        super.setDefaultProperties();
        setProperty("AggregationType", SUM);
        setProperty("display format", "Standard");
    }

    /**
     * Returns the Aggregate Rules of the measure.
     *
     * @return AggregateRules[] returns an array of aggregate rules.
     */
    public IAggregateRule[] getAggregateRules() {
        return new IAggregateRule[0];
    }

    /**
     * Returns the scope relationships for this measure.
     *
     * @return ScopeRelationships[] returns an array of scope relationships.
     */
    public IScopeRelationship[] getScopeRelationships() {
        return new IScopeRelationship[0];
    }
}
