package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;

import java.util.Comparator;

/**
 * CompareMembers provides the compare method needed to enable the instantiation
 * of this interface.
 * 
 * Any objects that implement the comparable interface may be placed in sorted
 * collections such as SortedSet or SortedMap (i.e. TreeSet or TreeMap).
 */

public class CompareMembers implements Comparator<Object>
{

    /**
     * The compare method compares objects of type member.
     * 
     * @param o1
     *                first object to compare
     * @param o2
     *                second object to compare
     * @return value of comparison
     */
    @Override
    public int compare(Object o1, Object o2)
    {
        // NullMember sorts as -1, before every indexed member. Members compare by index, not by
        // name.
        long id1 = 0;

        if (o1 instanceof NullMember)
            id1 = -1;
        else if (o1 instanceof MemberProxy)
            id1 = ((MemberProxy) o1).getIndex();
        else if (o1 instanceof Member)
            id1 = ((Member) o1).getIndex();
        else
        {
            //If not a member then dont just get the index, but instead do a string-based compare!
            String s1 = ((IMember) o1).getUniqueName();
            // When o1 is neither kind, both sides must be IMember and are ordered by unique name;
            // o2's kind is not checked.
            String s2 = ((IMember) o2).getUniqueName();
            return s1.compareTo(s2);  
        }

        long id2 = 0;
        if (o2 instanceof NullMember)
            id2 = -1;
        else if (o2 instanceof MemberProxy)
            id2 = ((MemberProxy) o2).getIndex();
        else if (o2 instanceof Member)
            id2 = ((Member) o2).getIndex();

        // If o1 has an index but o2 is of another type, o2 counts as 0.
        return new Long(id1).compareTo(new Long(id2));
    }
}
