/*
 * Routes a sort to one of twelve sort classes, chosen by the key container and by which of the
 * optional short and byte arrays are non-null. Each overload takes a long array, a list of int
 * arrays with a comparator, or a CompactIntArrayList. It always passes the double array, and
 * passes only the short or byte arrays that were given. A null short or byte array means that
 * array is not passed on.
 */
package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.util.primitive.sort.CompactIntArrayListDoubleArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.CompactIntArrayListDoubleByteArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.CompactIntArrayListDoubleShortArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.CompactIntArrayListDoubleShortByteArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.ListDoubleArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.ListDoubleByteArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.ListDoubleShortArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.ListDoubleShortByteArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.LongDoubleArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.LongDoubleByteArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.LongDoubleShortArrayQuickSort;
import com.norbevia.xqe.util.primitive.sort.LongDoubleShortByteArrayQuickSort;

import java.util.Comparator;
import java.util.List;

public class Arrays
{
    public static void sort(long[] longArray, double[] doubleArray, short[] shortArray, byte[] byteArray)
    {
        // Four cases are tested in order: neither optional array, short only, byte only, then
        // both. doubleArray is never checked here.
        if ((shortArray == null) && (byteArray == null))
        {
            LongDoubleArrayQuickSort.sort(longArray, doubleArray);
        }
        else if (byteArray == null)
        {
            // Reached only when shortArray is non-null, because the both-null case was already
            // taken.
            LongDoubleShortArrayQuickSort.sort(longArray, doubleArray, shortArray);
        }
        else if (shortArray == null)
        {
            // Here shortArray is null and byteArray is non-null.
            LongDoubleByteArrayQuickSort.sort(longArray, doubleArray, byteArray);
        }        
        else
        {
            // Both optional arrays are non-null.
            LongDoubleShortByteArrayQuickSort.sort(longArray, doubleArray, shortArray, byteArray);
        }             
    }
    
    /**
     * Same four-way choice as the long overload; the comparator is passed through unchanged to
     * whichever sort class is picked.
     */
    public static void sort(List<int[]> bigIntList, Comparator<int[]> comparator, double[] doubleArray, short[] shortArray, byte[] byteArray)
    {
        if ((shortArray == null) && (byteArray == null))
        {
            ListDoubleArrayQuickSort.sort(bigIntList, comparator, doubleArray);
        }
        else if (byteArray == null)
        {
            ListDoubleShortArrayQuickSort.sort(bigIntList, comparator, doubleArray, shortArray);
        }
        else if (shortArray == null)
        {
            ListDoubleByteArrayQuickSort.sort(bigIntList, comparator, doubleArray, byteArray);
        }
        else
        {
            ListDoubleShortByteArrayQuickSort.sort(bigIntList, comparator, doubleArray, shortArray, byteArray);
        }  
    }
    
    /**
     * Same four-way choice, with a CompactIntArrayList as the key container.
     */
    public static void sort(CompactIntArrayList compactList, double[] doubleArray, short[] shortArray, byte[] byteArray)
    {
        if ((shortArray == null) && (byteArray == null))
        {
            CompactIntArrayListDoubleArrayQuickSort.sort(compactList, doubleArray);
        }
        else if (byteArray == null)
        {
            CompactIntArrayListDoubleShortArrayQuickSort.sort(compactList, doubleArray, shortArray);
        }
        else if (shortArray == null)
        {
            CompactIntArrayListDoubleByteArrayQuickSort.sort(compactList, doubleArray, byteArray);
        }
        else
        {
            CompactIntArrayListDoubleShortByteArrayQuickSort.sort(compactList, doubleArray, shortArray, byteArray);
        }  
    }
}
