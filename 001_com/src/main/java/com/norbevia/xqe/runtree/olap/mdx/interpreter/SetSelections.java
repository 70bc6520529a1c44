package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.util.ArrayCast;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A class for storing a collection of member selections from each of the 
 * hierarchies / dimensions of the class instance. The member selection data
 * structure itself is simply a Collection[] array, indexed by the hierarchy / 
 * dimension ordinal, each element of which is a collection of IMember 
 * instances from the same hierarchy / dimension as the ordinal itself.
 */
public class SetSelections
{
	private Set set;
	
	private Collection<IMember>[] selections;
	
	/**
	 * @param theSet The Set instance to get the member selections from.
	 */
	public SetSelections(ISet theSet)
	{
		this.set = (Set) theSet;
	}
	
	/**
	 * @param theSelections The member selections to associate with this 
	 *        instance.
	 */
	public SetSelections(Collection<IMember>[] theSelections)
	{
		this.selections = theSelections;
	}
	
	/**
	 * @param theSet        theSet The Set instance.
	 * @param theSelections The member selections for the set. 
	 */
	public SetSelections(ISet theSet, Collection<IMember>[] theSelections)
	{
		this.set = (Set) theSet;
		this.selections = theSelections;
	}
	
	/**
	 * @return the Set instance for this SetSelections instance, created from
	 *         the member selections if not yet present.
	 */
	public Set getSet()
	{
		// The cross-join set is built lazily from the selections and kept for later calls.
		if (set == null) // must have been constructed with theSelections only
		{
			this.set = BlockTupleStorageUtil.createCjsFromMemberSelections(selections);
		}
		
		return set;
	}
	
	
    /*
     * Returns the existing set if its hierarchies match the requested ones;
     * otherwise builds a set from the member selections for those hierarchies.
     */
    public Set getSet(IHierarchy[] hiers)
    {
    	// The existing set is returned only when its hierarchies are the identical objects, in the
    	// same order, as those requested.
    	if (set != null)
        {
        	IHierarchy[] setHiers = set.getHierarchies();
        	if (setHiers.length == hiers.length)
        	{
        		boolean allHiersSame = true;
        		for (int i=0; i<hiers.length && allHiersSame; i++)
        		{
        			allHiersSame = (setHiers[i] == hiers[i]);
        		}
        		if (allHiersSame)
        		{
        			return set;
        		}
        	}
        }
        
    	Collection<IMember>[] members = getSelections(hiers, false);
    	
        return BlockTupleStorageUtil.createCjsFromMemberSelections(members);
    }
    
    public Collection<IMember>[] getSelections(Hierarchy[] hiers)
    {
        return getSelections(hiers, false);
    }
	
    @SuppressWarnings("unchecked")
	public Collection<IMember>[] getSelections(IHierarchy[] hiers, boolean recalculate)
    {
        // if member selections have not been created from the underlying Set, create them now;
        // they are cached here for later use

        if (selections == null || (hiers != null && selections.length != hiers.length) || recalculate)
        {
            if (hiers == null)
                hiers = getSet().getHierarchies();
            selections = getSet().selectionsInHierarchies(hiers);
        }
        else if (hiers != null)
        {

            // Only the first member of each collection is checked against the requested hierarchy.
            // An empty collection is never checked and so never forces a rebuild.
            for (int i = 0; i < selections.length; ++i)
            {
                Collection<IMember> col = selections[i];
                
                Iterator<IMember> iter = col.iterator();
                
                if (iter.hasNext())
                {
                    IMember sel = iter.next();
                    
                    if (!sel.getHierarchy().equals(hiers[i]))
                    {
                        // A single mismatch rebuilds all selections for the requested order.
                        return getSelections(hiers, true);
                    }
                }
            }
        }

        return selections;
    }
    
    public IMember[][] getSelectionsArrays(IHierarchy[] hiers, boolean recalculate)
    {
        Collection<IMember>[] selColls = getSelections(hiers, recalculate);
        
        IMember[][] selArrays = new IMember[selColls.length][];

        for (int i = 0; i < selColls.length; ++i)
        {
            selArrays[i] = selColls[i].toArray(new IMember[selColls[i].size()]);
        }

        return selArrays;        
    }
    
    
	// copies each selection collection; the members themselves are shared
	@SuppressWarnings("unchecked")
	public static Collection<IMember>[] copySelections(Collection<IMember>[] theSelections)
	{
		Collection<IMember>[] copiedSelections = (Collection<IMember>[]) ArrayCast.uncheckedCast(new Collection[theSelections.length]);
		
		for (int j = 0; j < theSelections.length; ++j)
		{
			copiedSelections[j] = new HashSet<IMember>(theSelections[j]);
		}
		
		return copiedSelections;
	}

    /**
     * Create a new instance from a copy of the original selections, whose
     * selection at the measures index is replaced by the set of measures specified.
     * 
     * @param originalSelections The selections to copy.
     * @param measures The measures to use at the measures index.
     * @param measuresIndex The index of the measures selection.
     * 
     * @return A new SetSelections instance.
     */
    public static SetSelections createSetSelections(Collection<IMember>[] originalSelections,
        Collection<IMember> measures, int measuresIndex)
    {
        // The copy is shallow: the collections other than the one at measuresIndex are shared with
        // originalSelections.
        Collection<IMember>[] newSelections = Arrays.<Collection<IMember>>copyOf(originalSelections, originalSelections.length);
                
        newSelections[measuresIndex] = new HashSet<IMember>(measures);

        return new SetSelections(newSelections);
    }
	
	/**
	 * Calculates the size of this SetSelections without actually creating
	 * the underlying set. This is useful so that if an alternative algorithm is
	 * (likely to be) chosen for enumerating the selection combinations, a 
	 * Set overhead can be completely avoided.
	 * 
	 * @return the size of the set of selection combinations
	 */
	public long size()
	{
		// if the set already exists, return its size
		if (set != null)
			return set.size();
		
		// The product of the selection sizes, e.g. 3 x 4 x 2 = 24. An empty selection makes the
		// whole size 0.
		long size = selections[0].size();
		
		for (int i=1; i<selections.length; i++)
		{
			size *= selections[i].size();
		}
		
		return size;
	}
	
	
	// Returns the selections remaining after removing the covered ones; a reduction is only
	// applied when exactly one hierarchy differs between the two selections.
	@SuppressWarnings("unchecked")
	public SetSelections selectionExcept(SetSelections exceptSet, Hierarchy[] hierarchies)
	{
		Collection<IMember>[] coveredSelections = exceptSet.getSelections(hierarchies);
		Collection<IMember>[] remainderSelections = copySelections(getSelections(hierarchies)); 
		
		int numReducedHierarchies = 0;
		int reducedHierIdx = -1;
		
		// Counting stops at 2, because only the exact-one case is acted on. Hierarchies are
		// compared by selection size only.
		for (int k=0; k<coveredSelections.length && numReducedHierarchies<2; k++)
		{
			if (coveredSelections[k].size() != remainderSelections[k].size())
			{
				numReducedHierarchies++;
				reducedHierIdx = k;
			}
		}
	
		// The difference is taken only when exactly one hierarchy was reduced. With zero, or two
		// or more, the remainder is an unchanged copy of this instance's selections.
		if (numReducedHierarchies == 1)
		{
			remainderSelections[reducedHierIdx].removeAll(coveredSelections[reducedHierIdx]);
		}

		return new SetSelections(remainderSelections);
	}
	
	public int numHierarchiesReduced(SetSelections coveredSet, Hierarchy[] hierarchies)
	{
		Collection<IMember>[] coveredSelections = coveredSet.getSelections(hierarchies);
		Collection<IMember>[] thisSelections = getSelections(hierarchies);

		int numReducedHierarchies = 0;

		for (int k = 0; k < coveredSelections.length; k++)
		{
			if (coveredSelections[k].size() != thisSelections[k].size())
			{
				numReducedHierarchies++;
			}
		}
		
		return numReducedHierarchies;
	}
	
}
