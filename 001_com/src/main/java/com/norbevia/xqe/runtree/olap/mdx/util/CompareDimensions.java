package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * CompareDimensions provides the method needed to enable the instantiation of
 * this interface. The objects of most use here are of type ArrayList that
 * contain Dimension information.
 * 
 */

public class CompareDimensions implements Comparator<ArrayList<String>>
{
    /* The DIMENSION_INDEX is the index of the dimension number
       in an array list containing dimension information. */

    static final int DIMENSION_INDEX = 5;

    /**
     * The compare method compares objects. The objects of most use here are of
     * type ArrayList that contain Dimension information
     * 
     * @param o1
     *                first dimension
     * @param o2
     *                second dimension
     * @return value of comparison
     */
    @Override
    public int compare(ArrayList<String> o1, ArrayList<String> o2)
    {
        // Both lists need at least six entries with a parseable integer at index 5; otherwise
        // compare throws.
        Integer dimIndex1 = Integer.parseInt(o1.get(DIMENSION_INDEX));
        Integer dimIndex2 = Integer.parseInt(o2.get(DIMENSION_INDEX));

        return dimIndex1.compareTo(dimIndex2);
    }

}
