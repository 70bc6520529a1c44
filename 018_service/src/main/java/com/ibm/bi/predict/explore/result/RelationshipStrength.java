package com.ibm.bi.predict.explore.result;

/**
 * How strongly two fields a and b go together, from 0 (not at all) to 1.
 */
public class RelationshipStrength {
    private final String a;
    private final String b;
    private final double strength;

    /**
     * ExploreService passes a and b in the order it related them and keeps strength within 0 to 1.
     */
    public RelationshipStrength(String a, String b, double strength) {
        this.a = a;
        this.b = b;
        this.strength = strength;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public double getStrength() {
        return strength;
    }
}
