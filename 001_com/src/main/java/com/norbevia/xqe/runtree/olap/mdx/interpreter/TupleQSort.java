/*
 * Sorts an array of tuples in place, ordering them member by member with each member's hierarchy
 * comparison and reversing every non-zero result. setSubject must be called before sort, and
 * setPostOrder sets the flag passed to every member comparison.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;

import java.util.Arrays;
import java.util.Comparator;

public class TupleQSort implements Comparator<ITuple>
{
    private ITuple[] subject;
    
    private boolean postOrder = false;  

    
    public void setSubject(ITuple[] in)
    {
        this.subject = in;
    }
    
    public void setPostOrder (boolean in)
    {
        postOrder = in;
    }

    @Override
    public int compare(ITuple o1, ITuple o2)
    {
        return compareTuples(o1, o2, 0);
    }
    

    private int compareTuples(ITuple a, ITuple b, int index) 
    {
        int  ret;
        final IMember am = a.getMember(index);
        final IMember bm = b.getMember(index);
        ret = ((IMemberCubics)am).hierarchyCompare(bm, postOrder);
        if (ret == 0) 
        {
            // Goes on only while both tuples have a member at the next position, so tuples that
            // match over the shorter one's length compare as equal.
            if (index + 1 < a.size() && index + 1 < b.size()) 
            {
                ret = compareTuples(a, b, index + 1);
            }
        } else
            ret = ret * -1;
        
        return ret;
    }
    
    public void sort()
    {
        final ITuple[] items = this.subject;
        Arrays.sort(items, this);
    }
}
