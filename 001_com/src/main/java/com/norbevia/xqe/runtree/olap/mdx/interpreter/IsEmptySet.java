/*
 * Holds the tuples of a base set that are not in a given non-empty set, so an is-empty test can be
 * answered from set contents. The constructor computes that difference once through
 * getEmptyValueSet. Size, emptiness, dimension, iterator and tuple lookups all delegate to the
 * result, while notIsEmpty returns the non-empty set unchanged.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.trace.XQEDebugLog;

/**
 * This class represents a set that is used to fetch the empty values for a Is Empty() function
 */

public class IsEmptySet extends Set
{
    private Set nonEmptySet;
    private Set emptyValueSet;
    
    public IsEmptySet(Set baseSet, Set theNonEmptySet) throws InterpreterException
    {
        // The superclass gets no tuples; this set's content lives in emptyValueSet instead.
        super (new Tuple[0]);
        XQEDebugLog.out.println("Creating IsEmptySet");
        // Must be assigned before getEmptyValueSet runs, because that method reads nonEmptySet's
        // size and first tuple.
        nonEmptySet = theNonEmptySet;
        emptyValueSet = getEmptyValueSet(baseSet);
    }
    
    public Set notIsEmpty() throws InterpreterException
    {
        XQEDebugLog.out.println("returning notIsEmpty");
        return nonEmptySet;
    }
    
    public Set getEmptyValueSet(Set baseSet) throws InterpreterException
    {
        // Sized as the difference of the two sizes, e.g. a base of 5 tuples with 2 non-empty ones
        // leaves room for 3.
        Tuple[] tuples = new Tuple[(int)(baseSet.size() - nonEmptySet.size())];
        
        // With no non-empty tuples, every base tuple is empty and is copied as is.
        if (nonEmptySet.size() == 0) //easy case
        {
            for (int i=0; i<baseSet.size(); i++)
            {
                tuples[i] = (Tuple) baseSet.getTuple(i);
            }
        }
        else
        {
            int k=0;
            for (int i = 0; i< baseSet.size(); i++)
            {
                ITuple baseSetTuple = baseSet.getTuple(i);
                // A fresh copy of the first non-empty tuple is the template, so hierarchies absent
                // from the base tuple keep its members.
                Tuple t = new Tuple((Tuple)nonEmptySet.getTuple(0)); // reset the slicer
                
                for (int j=0; j<baseSetTuple.size(); j++)
                {
                    IMember m = baseSetTuple.getMember(j);
                    int hierIndex = baseSet.getHierarchyIndex(m.getHierarchy());
                    // A member whose hierarchy the base set does not report aborts with X01481,
                    // naming the hierarchy.
                    if (hierIndex < 0)
                        throw new InterpreterException("X01481", new String[] {"IsEmpty", m.getHierarchy().getName()});
                    t.replaceMember (hierIndex, m);
                }
                
                // No ordinals means the tuple is absent from the non-empty set, so it counts as
                // empty.
                if (nonEmptySet.getOrdinals(t).length == 0)
                    tuples[k++] = t;
          }
        }
        
        return new Set(tuples);
    }

    /**
     * @return Is set emptyset ?
     */
    @Override
    public boolean isEmpty()
    {
        return emptyValueSet.isEmpty();
    }

    /**
     * @return Returns Size of the set.
     */
    @Override
    public long size()
    {
        return emptyValueSet.size();
    }


    /**
     * @param dimension
     * @return Does the set contain given dimension
     */
    public boolean contains(Dimension dimension){
        return emptyValueSet.contains(dimension);
    }

    @Override
    public IDimension[] getDimensions(){
        return emptyValueSet.getDimensions();
    }

    @Override
    public IIterator iterator(){
        return emptyValueSet.iterator();
    }

    @Override
    public ITuple getTuple(long index)
    {
        return emptyValueSet.getTuple(index);
    }

}
