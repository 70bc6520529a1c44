/*
 * Orders dimensions by the position that getIndex reports for each.
 */
package com.norbevia.xqe.metadata;

import java.util.Comparator;

public class IDimensionComparator
implements Comparator<Object>
{
        @Override
        public int compare(Object obj1, Object obj2) {
                // Any pair in which either argument is not a dimension compares as equal.
                if (obj1 instanceof IDimension && obj2 instanceof IDimension) {
                        IDimension dim1 = (IDimension)obj1;
                        IDimension dim2 = (IDimension)obj2;
                        int index1 = dim1.getIndex();
                        int index2 = dim2.getIndex();
                        // Indexes 4 and 1 give 3, so the first dimension sorts after the second.
                        return index1 - index2;
                } else
                        return 0;
        }
}
