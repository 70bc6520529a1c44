package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This comparator sorts a TupleList. It returns
 * SortedTupleList which keeps indexes of initial TupleList in sorted order (source TupleList
 *  isn't changed).<br>
 * In order to use this sort, user has to set TupleList for sorting (using <code>setSubject()</code>)
 *  and call <code>sort()</code> method.<br>
 * Algorithm is the following:<br>
 * The members at position <code>ind</code> (starting at 0) of the two tuples are compared.
 *  Comparison logic for members is specified by <code>hierarchyCompare()</code> method of
 *  cubics member instances, and its result is negated.
 * If the members compare equal and both tuples have a member at the next position,
 *  the next members are compared. Otherwise the tuples are treated as equal.
 */
public class TupleListQSort implements Comparator<Long>
{
    private ITupleList tupleList;
    /**
     * Passed unchanged to every member comparison; set it before calling sort, since it is read
     * during the sort.
     */
    private boolean postOrder=false;
    private Long[] index;
    
    public void setSubject(ITupleList subject)
    {
        tupleList = subject;
        // The index array is sized by an int cast, so a list longer than Integer.MAX_VALUE
        // elements does not fit.
        index = new Long[(int)subject.size()];
        for(long inx =0;inx<subject.size();inx++)
        {
            index[(int) inx] = inx;
        }
    }
    
    public void setPostOrder( boolean postOrder)
    {
          this.postOrder = postOrder;
    }
    
    public int compare(                           Long o1,                      Long o2)
    {
        return compareTuples(                                   o1,
                                                             o2,
                                                  0 );
    }
    
    private int compareTuples(Long o1, Long o2, int ind)
    {
        // A new iterator is obtained for each tuple at every recursion level, so one comparison
        // costs several iterator calls.
        ITuple aTuple = tupleList.iterator().getTuple(o1);
        ITuple bTuple = tupleList.iterator().getTuple(o2);
        IMember aMember = aTuple.getMember(ind);
        IMember bMember = bTuple.getMember(ind);
        int ret = 0;
        ret = ((IMemberCubics)aMember).hierarchyCompare(bMember,postOrder);
        if( ret == 0) {
            // Stops at the shorter tuple, so tuples that agree on their common prefix compare
            // equal whatever their lengths.
            if(ind+1<aTuple.size() && ind+1<bTuple.size()){
                ret=compareTuples( o1,  o2,  ind+1);
            }
        } else {
            // Negating the result puts the list in descending hierarchy order; equal members fall
            // through to the next position instead.
            ret *=-1;
        }
        return ret;
    }
    
    public  ITupleList sort()
    {
         // Only the boxed index array is reordered; the tuple list itself is never modified.
         Arrays.sort( index, this );
         long[] ind = new long[index.length];
         for (int i = 0;i<index.length;i++)
         {
             ind[i] = index[i];
         }
         return SortedTupleList.construct(tupleList, ind );    
    }
}
