/*
 * Orders tuple values for a hierarchized sort. For each pair of tuples, it walks each dimension's
 * ancestor chain from the root down to find the first level where the two tuples part. It builds
 * two comparison tuples from the ancestors at that point and compares the cell values those tuples
 * map to in the supplied map. The map must hold a value for every such ancestor tuple; if one is
 * missing, the pair is only logged and compares as equal.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * Comparator that orders TupleValues hierarchically by comparing the values of their ancestor tuples.
 */
public class ComplexTupleValueComparator implements Comparator<Object> {

    /**
     * Sets the direction of the final result. Every branch compares value2 against value1, and the
     * result is negated only when this is true, so ascending order ends up comparing value1
     * against value2.
     */
    private boolean ascending = true;

    /**
     * Passed to Value.compareTo, and for text values it also decides whether a null value1 flips
     * the sign.
     */
    private NullBehavior nullHandling = NullBehavior.ZERO;

    /**
     * Maps each ancestor comparison tuple to its value; compare only reads from it.
     */
    private Map<Tuple, TupleValue> tupleToValue;

    /**
     * Used for TextValue comparisons and for plain strings compared by their toString forms.
     */
    private Collator collator;

    public ComplexTupleValueComparator(Collator theCollator, Map<Tuple, TupleValue> tupToValue, boolean asc, NullBehavior nh) {
        this.ascending = asc;
        this.tupleToValue = tupToValue;
        this.collator = theCollator;
        this.nullHandling = nh;
    }

    @Override
    public int compare(Object o1, Object o2) {

        int result = 0;
        TupleValue tv1 = (TupleValue)o1;
        TupleValue tv2 = (TupleValue)o2;
        Tuple t1 = tv1.getTuple();
        Tuple t2 = tv2.getTuple();
        // The dimension count comes from t1 only, and t2 is indexed with the same count, so both
        // tuples must span the same dimensions.
        int dimCount = t1.getDimensions().length;
        @SuppressWarnings("unchecked")
        ArrayList<IMember>[] ancestorMembersT1 = new ArrayList[dimCount];
        @SuppressWarnings("unchecked")
        ArrayList<IMember>[] ancestorMembersT2 = new ArrayList[dimCount];
        // Each chain is stored from the tuple's own member at index 0 up to its root at the last
        // index, by following getParent until null.
        for(int i = 0 ; i < dimCount ; i++) {
            ArrayList<IMember> ancestorMemberT1 = new ArrayList<IMember>();
            ArrayList<IMember> ancestorMemberT2 = new ArrayList<IMember>();
            ancestorMembersT1[i] = ancestorMemberT1;
            ancestorMembersT2[i] = ancestorMemberT2;
            for(IMember m1 = t1.getMember(i) ; m1 != null ; m1 = m1.getParent()) {
                ancestorMemberT1.add(m1);
            }
            for (IMember m2 = t2.getMember(i) ; m2 != null ; m2 = m2.getParent()) {
                ancestorMemberT2.add(m2);
            }
        }

        // Walk through the tuples, and compute new ones that contain the
        // ancestor common to both tuples, at the differing depths.
        IMember[] compareTuple1 = new IMember[dimCount];
        IMember[] compareTuple2 = new IMember[dimCount];
        boolean differenceFound = false;
        // Until a difference is found, chains are read from the root down (index size-1-j), so j
        // is the depth from the root. Example: members A/B/C and A/D/E give A and A at j=0, then B
        // and D at j=1, so the comparison tuples hold B and D and the order follows those
        // siblings' values. A dimension with identical chains keeps the members themselves.
        for (int i = 0 ; i < dimCount ; i++) {
            ArrayList<IMember> ancestorsT1 = ancestorMembersT1[i];
            ArrayList<IMember> ancestorsT2 = ancestorMembersT2[i];
            // Only the depth both chains share can be compared.
            int maxIndex = ancestorsT2.size();
            if (ancestorsT1.size() < maxIndex) {
                maxIndex = ancestorsT1.size();
            }
            if (!differenceFound) {
                // We haven't found a difference, so look for potential diffs in this member.
                for (int j = 0; j < maxIndex && !differenceFound; j++) {
                    int ancestorsT1Size = ancestorsT1.size();
                    int ancestorsT2Size = ancestorsT2.size();
                    IMember an1 = ancestorsT1.get(ancestorsT1Size - 1 - j);
                    IMember an2 = ancestorsT2.get(ancestorsT2Size - 1 - j);
                    compareTuple1[i] = an1;
                    compareTuple2[i] = an2;
                    if (an1 != an2) {
                        // Members are different.
                        XQEDebugLog.out.println("Difference found index " + i + " members " + an1.getName() + " and " +
                                               an2.getName());
                        differenceFound = true;
                    } else if (j == maxIndex - 1 && ancestorsT1Size != ancestorsT2Size) {
                        // One member is an ancestor of the other; compare both at that shared ancestor.
                        compareTuple1[i] = an1;
                        // Example: members A/B/C and A/B both give B at j=1 and the chain lengths
                        // differ, so both comparison tuples use B and look up the same ancestor
                        // tuple in this dimension.
                        compareTuple2[i] = an1;
                        differenceFound = true;
                    }
                }
            } else {
                // Already found a difference. Use the top ancestor so there's no difference at this index.
                compareTuple1[i] = ancestorsT1.get(ancestorsT1.size() - 1);
                // Every dimension after the first difference pairs the root of each chain rather
                // than the members.
                compareTuple2[i] = ancestorsT2.get(ancestorsT2.size() - 1);
            }
        }

        // Fetch the parent tuples shared by t1 and t2. Compare those.
        Tuple ct1 = new Tuple(compareTuple1, false);
        Tuple ct2 = new Tuple(compareTuple2, false);
        TupleValue ptv1 = this.tupleToValue.get(ct1);
        TupleValue ptv2 = this.tupleToValue.get(ct2);
        // If either ancestor tuple has no entry, result stays 0 and the pair is only logged.
        if (ptv1 != null && ptv2 != null) {
            Object value1 = ptv1.getCell().getObjectValue();
            Object value2 = ptv2.getCell().getObjectValue();

            // The operands are reversed here (value2 against value1); the sign is corrected by the
            // ascending negation at the end.
            if (value2 instanceof Value) {
                boolean hasNullValue = false;
                if (value2 instanceof TextValue) {
                    // In this branch value2 is a TextValue and so not null, so only a null value1
                    // sets the flag.
                    if (value1 == null || value2 == null) {
                        hasNullValue = true;
                    }
                    result = ((TextValue) value2).compareTo(value1, collator);

                    boolean ascendingNullLast = ascending
                            && (nullHandling == NullBehavior.ZERO_LAST || nullHandling == NullBehavior.NULL_LAST);
                    boolean descendingNullFirst = !ascending
                            && (nullHandling == NullBehavior.ZERO_FIRST || nullHandling == NullBehavior.NULL_FIRST);
                    // The sign flips only for a null side under ascending with a *_LAST rule or
                    // descending with a *_FIRST rule.
                    if (hasNullValue && (ascendingNullLast || descendingNullFirst)) {
                        result = -result;
                    }
                } else {
                    result = ((Value) value2).compareTo(value1, nullHandling);
                    if (hasNullValue
                            && ((!ascending && nullHandling == NullBehavior.NULL_LAST) || (ascending && nullHandling == NullBehavior.NULL_FIRST))) {
                        result = -result;
                    }
                }
            } else if (!((value1 instanceof String) || (value2 instanceof String))) {
                if (value1 instanceof Double && value2 instanceof Double) {
                    result = ((Double) value2).compareTo((Double)value1);
                } else if (value1 instanceof Integer && value2 instanceof Integer) {
                    result = ((Integer) value2).compareTo((Integer)value1);
                } else if (value1 instanceof Boolean && value2 instanceof Boolean) {
                    result = ((Boolean) value2).compareTo((Boolean)value1);
                } else if (value1 != null) {
                    result = 1;
                } else if (value2 != null) {
                    result = -1;
                }
            } else {
                // At least one value is a String
                if (value1 != null && value2 != null) {
                    // If either side is a String, both are compared by the collator on their
                    // toString forms, and a single null side sorts by which one is present.
                    result = this.collator.compare(value2.toString(), value1.toString());
                } else if (value1 != null) {
                    result = 1;
                } else {
                    result = -1;
                }
            }

            // Negating here turns the reversed value2-to-value1 comparison into ascending order.
            if (this.ascending) {
                result *= -1;
            }
        } else {
            // This should not happen, but debugging will make it obvious.
            XQEDebugLog.out.println("Could not locate parent tuple value during hierarchized sort. t1=" + ct1 + " t2=" + ct2);
        }

        return result;
    }
}
