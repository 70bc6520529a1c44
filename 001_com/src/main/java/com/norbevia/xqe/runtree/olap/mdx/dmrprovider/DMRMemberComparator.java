package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.ISortItem;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Utility class used during sorting of DMR members.
 * <p>
 * During the sort process this comparator inspects each sort key in the order
 * they were added (business key, caption or property). Without sort keys the
 * members are compared by business key.
 */

public class DMRMemberComparator implements Comparator<IMember> {

    /**
     * Parallel lists: entry i of each describes sort key i. Boolean.TRUE means business key,
     * Boolean.FALSE caption, a String a property.
     */
    private final ArrayList<Object> sorts = new ArrayList<>();
    private final ArrayList<Integer> directions = new ArrayList<>();
    private final ArrayList<ISortItem.NullPlacementType> nullOrder = new ArrayList<>();

    /**
     * Add a businesskey as the next level and relative direction of sort key.
     *
     * @param direct       direction of sort 1 for ascending and -1 for descending
     * @param theNullOrder null placement determines whether null (empty) members
     *                     sort first or last
     */
    public void addBusinessKey(Integer direct, ISortItem.NullPlacementType theNullOrder) {
        sorts.add(Boolean.TRUE);
        directions.add(direct);
        nullOrder.add(theNullOrder);
    }

    /**
     * Add a caption as the next level and relative direction of sort key.
     *
     * @param direct       direction of sort 1 for ascending and -1 for descending
     * @param theNullOrder null placement determines whether null (empty) members
     *                     sort first or last
     */
    public void addCaption(Integer direct, ISortItem.NullPlacementType theNullOrder) {
        sorts.add(Boolean.FALSE);
        directions.add(direct);
        nullOrder.add(theNullOrder);
    }

    /**
     * Add a property as the next level and relative direction of sort key. This
     * is indicated by supplying the property's unique name in propertyV5Name.
     *
     * @param propertyV5Name the property's unique name
     * @param direct         direction of sort 1 for ascending and -1 for descending
     * @param theNullOrder   null placement determines whether null (empty) members
     *                       sort first or last
     */
    public void addProperty(String propertyV5Name, Integer direct, ISortItem.NullPlacementType theNullOrder) {
        sorts.add(propertyV5Name);
        directions.add(direct);
        nullOrder.add(theNullOrder);
    }

    /**
     * Compare two DMRMembers based upon the sort keys added to this object.
     *
     * @param lhs left member
     * @param rhs right member
     * @return a negative value if lhs sorts before rhs, a positive value if
     *         after, and 0 if they are equal
     */
    public int compare(IMember lhs, IMember rhs) {
        // With no sort keys, ascending by business key and nulls last.
        if (sorts.isEmpty()) {
            Value lV = lhs.getBusinessKeyValue();
            Value rV = rhs.getBusinessKeyValue();
            if (lV.isNull() && rV.isNull()) {
                return 0;
            }
            if (!lV.isNull() && !rV.isNull()) {
                return lV.compareTo(rV);
            } else if (lV.isNull()) {
                return 1;
            } else {
                return -1;
            }
        }
        int r = 0;
        for (int i = 0; i < sorts.size(); i++) {
            Value lV = getValue(sorts.get(i), lhs);
            Value rV = getValue(sorts.get(i), rhs);
            // Both null counts as a tie, so the next key decides.
            if (lV.isNull() && rV.isNull()) {
                continue;
            }
            if (!lV.isNull() && !rV.isNull()) {
                r = lV.compareTo(rV);
                if (r != 0) {
                    // Direction applies only to non-null comparisons; null placement ignores
                    // direction.
                    r *= directions.get(i).intValue();
                    break;
                }
            } else {
                final ISortItem.NullPlacementType nullOrderFlag = (nullOrder.get(i));
                if (lV.isNull()) {
                    // Left null sorts first only for NULL_FIRST; any other value, including null,
                    // puts it last.
                    r = nullOrderFlag == ISortItem.NullPlacementType.NULL_FIRST ? -1 : 1;
                } else {
                    // Right null: left sorts after unless the flag is null or NULL_LAST, matching
                    // the left-null rule.
                    r = nullOrderFlag != null && nullOrderFlag != ISortItem.NullPlacementType.NULL_LAST ? 1 : -1;
                }
                break;
            }
        }
        return r;
    }

    private Value getValue(Object o, IMember m) {
        // Identity checks match the Boolean.TRUE and Boolean.FALSE constants stored by
        // addBusinessKey and addCaption.
        if (o == Boolean.TRUE) {
            return m.getBusinessKeyValue();
        }
        if (o == Boolean.FALSE) {
            return m.getCaptionValue();
        }
        if (o instanceof String) {
            return (Value) m.getProperty((String) o);
        }
        // Unknown sort kinds read as null, so they never decide the order.
        return DMRMember.DEFAULT_BUSINESSKEY;
    }

}
