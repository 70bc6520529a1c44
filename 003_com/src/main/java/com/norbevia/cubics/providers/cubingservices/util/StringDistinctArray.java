package com.norbevia.cubics.providers.cubingservices.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class StringDistinctArray {

    public StringDistinctArray() {
        super();
    }
    
    /**
     * This method sorts the given String array in place and returns its
     * distinct elements in sorted order.
     * 
     * @param input The array.
     * @return The distinct elements of the array.
     */
    public static String [] getDistinct(String input[]) {
        // Sorts the caller's array in place, so the input order is lost. The array must not
        // contain null, or the sort throws NullPointerException.
        ArrayList result = new ArrayList();
        Arrays.sort(input);
        String previous = null;
        for (int i = 0; i < input.length; i++) {
            String current = input[i];
            // The previous null check only matters for the first element; after that, any value
            // different from the one before it is kept.
            if (previous == null) {
                if (current != null) {
                    result.add(current);
                }
            } else if (!previous.equals(current)) {
                result.add(current);
            }
            previous = current;
        }
        return (String [])result.toArray(new String [0]);
    }
    
    /**
     * Merge two String arrays, checking for duplicates along the way.  The
     * returned array &quot;output&quot; will contain all elements from input
     * and input2, with duplicates removed.  This means that output.length can be
     * vastly different from the sum of the individual array lengths.<p>
     * 
     *  Example:<br>
     *  String [] a1 = {"a", "b","c", "d"};<br>
     *  String [] a2 = {"d","e","c", "f"};<br>
     * output == {"a","b","c","d","e","f"} and output.length == 6
     * 
     * @param input First input array
     * @param input2 Second input array
     * @return The array of distinct elements from input and input2
     */
    public static String [] getDistinct(String[] input, String[] input2) {
        // Both arrays must be non-null. The sort runs on the new combined array, so neither input
        // is changed.
        String [] master = new String[input.length +input2.length];
        System.arraycopy(input, 0, master, 0, input.length);
        System.arraycopy(input2, 0, master, input.length, input2.length);
        
        return getDistinct(master);
    }
 
    /**
     * Extract a distinct list of the Strings contained in the array of
     * arrays. The result is an array containing all of the
     * Strings contained in the input, and all occurrences are unique.
     * 
     * @param input The array of array of Strings.
     * @return The distinct list of the entries.
     */
    public static String [] getDistinct(String [][] input) {
        // Unlike the other overloads, the result is in no particular order, and it can hold a
        // single null if any inner array contains null.
        HashSet items = new HashSet();
        for (int i=0; i < input.length; i++) {
            String [] array = input[i]; 
            for (int k=0; k < array.length; k++) {
                String item = array[k];
                items.add(item);
            }
        }
        return (String [])items.toArray(new String [items.size()]);
    }
}
