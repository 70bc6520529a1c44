/*
 * Keeps an ordered list of projected hierarchies and offers set-like operations on it: membership
 * tests, appends that refuse duplicates, intersection, union, extraction, replacement and an
 * order-preserving merge. Order matters throughout, because equals, hashCode and
 * compareProjectedHierarchies all walk the list in sequence, so the same hierarchies in another
 * order count as different. Several mutators reject null and duplicates through projectsHierarchy
 * and report this with XQERuntimeException. Shell hierarchies are recognised through isShell, and
 * comparisons involving them are passed to NormalizeEdgeHierarchies.
 */
package com.norbevia.xqe.ast.olap.util;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.NormalizeEdgeHierarchies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MDXHierInfo
    {
    /**
     * The list is kept in insertion order, and the append methods refuse a hierarchy already
     * present.
     */
    protected List<IHierarchy> projectedHierarchies;

    public MDXHierInfo()
        {
        projectedHierarchies = new ArrayList<IHierarchy>();
        }

    public int getNumProjectedHierarchies ()
        {
        return projectedHierarchies.size();
        }
    
   /**
    * Any index at or past the end returns null, for example index 3 on three entries; a negative
    * index reaches ArrayList.get, which throws IndexOutOfBoundsException.
    */
   public IHierarchy getProjectedHierarchy(int index)
        {
        if(index > projectedHierarchies.size()-1)
            return null;
        else
            return projectedHierarchies.get(index);
        }
    
   /**
    * Returns the index of the projected hierarchy that matches the given hierarchy.
    * 
    * @param hier
    * @return index; throws if the hierarchy is not projected.
    */
   public int getProjectedHierarchyIndex (IHierarchy hier) 
       {
        // Membership is checked first so an unprojected hierarchy raises an error instead of the
        // loop finishing and returning the list size; projectsHierarchy also rejects null.
        if ( ! this.projectsHierarchy(hier) )
           throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidHierArgument);
        int rc = 0;
        // The loop returns the first position equal to hier, and it always breaks before rc
        // reaches the size because membership was confirmed above.
        for (rc = 0; rc < projectedHierarchies.size(); rc ++) {
           if (projectedHierarchies.get(rc).equals(hier))
                break;
        }
        return rc;
       }  
   
   /**
    * Returns an unmodifiable list of the projected hierarchies
    * 
    * @return
    */
   public List<IHierarchy> getProjectedHierarchies ()
       {
        // This is a read-only view, not a copy: later changes through this object show through it,
        // and attempts to modify it throw UnsupportedOperationException.
        return Collections.unmodifiableList(projectedHierarchies);
       } 
    
    /**
     * Clears the contents of the projectedHierarchies list.
     */
    public void clearProjectedHierarchies ()
        {
        projectedHierarchies.clear();
        }
    
    /**
     * Removes a hierarchy from the projected hierarchies list.
     */
    public void removeProjectedHierarchy(IHierarchy hier)
        {
        if (hier == null)
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidHierArgument);
        if (!projectedHierarchies.contains(hier))
            throw new XQERuntimeException(XQEMessageKeys.MDX_HierNotProjected);
        projectedHierarchies.remove(hier);
        }
    
    /**
     * Appends the provided set of projected hierarchies to this MDXHierInfo object.
     */
    public void appendProjectedHierarchies (MDXHierInfo hierInfo)
        {                                        
        // Entries are checked and added one at a time, so a duplicate leaves earlier ones already
        // appended; this [B] with hierInfo [A, B] becomes [B, A] before the exception.
        for (int i = 0 ; i < hierInfo.getNumProjectedHierarchies() ; i++)
            {
            IHierarchy projectedHier = hierInfo.getProjectedHierarchy(i);
            if (this.projectsHierarchy(projectedHier))
                throw new XQERuntimeException(XQEMessageKeys.MDX_HierAlreadyProjected);
            projectedHierarchies.add(projectedHier);
            }
        }

    // Appends only the hierarchies not already projected
    public void appendNewProjectedHierarchies (MDXHierInfo hierInfo) 
        {
        // Each entry is checked against this list as it grows, so a hierarchy repeated in hierInfo
        // is added once; a null entry makes projectsHierarchy throw.
        Iterator<IHierarchy> iter = hierInfo.getProjectedHierarchies().iterator();
        while (iter.hasNext())
            {
            IHierarchy projectedHier = iter.next();
            if (!this.projectsHierarchy(projectedHier))
                {
                projectedHierarchies.add(projectedHier);
                }
            }
        }
    
    public void appendProjectedHierarchy (IHierarchy hier)
        {
        if (hier == null)
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidHierArgument);
        if (projectsHierarchy(hier))
            throw new XQERuntimeException(XQEMessageKeys.MDX_HierAlreadyProjected);
        projectedHierarchies.add(hier);
        }
    
    public boolean compareProjectedHierarchies (MDXHierInfo hierInfo)
        {
        // List equality is order-sensitive, so [A, B] and [B, A] compare unequal.
        return this.projectedHierarchies.equals(hierInfo.projectedHierarchies);
        }
    
    public boolean projectsHierarchy (IHierarchy hier)
        {
        if (hier == null)
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidHierArgument);
        return projectedHierarchies.contains(hier);        
        }
    
    /**
     * Returns true if every hierarchy in the provided list
     * is also in this set of projected hierarchies.
     */
    public boolean projectsHierarchies (MDXHierInfo hierInfo)
        {        
        // An empty hierInfo gives true, since no hierarchy can be missing.
        Iterator<IHierarchy> iter = hierInfo.getProjectedHierarchies().iterator();
        while(iter.hasNext())
            {
            IHierarchy hier = iter.next();
            if(!projectedHierarchies.contains(hier))
                {
                return false;
                }
            }
        return true;
        }   
    
    /**
     * Returns true if any hierarchy in this set of projected hierarchies 
     * is in the provided list,
     */
    public boolean projectedHierarchiesOverlap (MDXHierInfo hierInfo)
        {
        Iterator<IHierarchy> iter = this.projectedHierarchies.iterator();
        while (iter.hasNext()) 
            {
            IHierarchy hier = iter.next();
            if (hierInfo.projectedHierarchies.contains(hier)) 
                {
                return true;
                }
            }       
        return false;
        }   
    
    /**
     * Exact ordered equality answers true at once. Otherwise the pair can only match if either
     * side projects a shell, and then NormalizeEdgeHierarchies.compareHierInfoWithDummyHierarchies
     * decides, using enableToolongFlag.
     */
    public boolean isBalancedAndEquivalentHierarchies(MDXHierInfo hierInfo, boolean enableToolongFlag) {
    	
	// Goes through equals(MDXHierInfo), which compares the ordered lists.
	if (equals (hierInfo)){
	        return true;
    	}
	
        // Dummy Hierarchies are real hierarchies, this axis' hier could match.
    	if (projectsShellHierarchy() || hierInfo.projectsShellHierarchy())
    	{
    		boolean status = NormalizeEdgeHierarchies.compareHierInfoWithDummyHierarchies (this, hierInfo, enableToolongFlag);
    		return status;
    	}
    	else
    	{
    		return false;
    	}
    	
    }
    
    
    /**
     * True only when this list is exactly one shell and hierInfo either starts with that same
     * shell or holds no shell at all. With this [S]: [S, A] and [A, B] give true, while [A, S] and
     * [T, A] with T another shell give false. hierInfo must be non-empty, because its first entry
     * is read unchecked.
     */
    public boolean hasSingleValidShell(MDXHierInfo hierInfo){
	
    	boolean status = false;
    	//Condition 1: This Hierinfo should have only one hierarchy, a shell.
    	if (projectedHierarchies.size() == 1 && projectedHierarchies.get(0).isShell())
    	{
    		List<IHierarchy> hierInfoProjHierarchies = hierInfo.getProjectedHierarchies();
    	
    		IHierarchy shellHierarchy = projectedHierarchies.get(0);
    		
    		//Condition 2: The other hierInfo starts with the same shell,
    		//or contains no shell at all.
    		IHierarchy hier1= hierInfoProjHierarchies.get(0);
    		if (hier1.isShell() && hier1.equals(shellHierarchy))
    		{
    			status = true;
    		}
    		else if (!hier1.isShell())
    		{
    			// The scan starts at 1 because entry 0 is known not to be a shell; reaching the
    			// end without a break means no shell was found.
    			int i=1;
    		   	for (;i<hierInfoProjHierarchies.size(); i++)
    		   	{
    		   		hier1 = hierInfoProjHierarchies.get(i);
    		   		if (hier1.isShell())
    		   		   break;
    		   	}
    		   	
    		   	if (i == hierInfoProjHierarchies.size())
    		   		status = true;
    		}
    	
    	}
    	

	return status;
    }
    
    public MDXHierInfo intersectHierInfo(MDXHierInfo hierInfo)
        {
        // The result follows this object's order and both inputs stay unchanged; this [A, B, C]
        // with hierInfo [C, A] gives [A, C].
        MDXHierInfo intersectingHierInfo = new MDXHierInfo();

        Iterator<IHierarchy> iter = this.projectedHierarchies.iterator();
        while (iter.hasNext()) 
            {
            IHierarchy hier = iter.next();
            if (hierInfo.projectsHierarchy(hier)) 
                intersectingHierInfo.appendProjectedHierarchy(hier);
            }
        return intersectingHierInfo;
        }
    
    public void unionHierInfo(MDXHierInfo hierInfo)
        {
            // Unlike intersectHierInfo, this changes the current object by appending missing
            // entries in hierInfo's order; [A, B] with [C, B, D] becomes [A, B, C, D].
            for (int i = 0; i < hierInfo.getNumProjectedHierarchies(); i ++ ) 
            {
            IHierarchy projHier = hierInfo.getProjectedHierarchy (i);
            if (!this.projectsHierarchy (projHier)) 
                {
                this.appendProjectedHierarchy(projHier);
                }
            }
        }
    
    /**
     * Entries are moved, not copied, in hierInfo's order: this [A, B, C] with hierInfo [C, X, A]
     * leaves this as [B] and returns [C, A].
     */
    public MDXHierInfo extractHierInfo(MDXHierInfo hierInfo)
        {
        MDXHierInfo extractedHierInfo = new MDXHierInfo();
        for (int i = 0; i < hierInfo.getNumProjectedHierarchies(); i ++ ) 
            {
            IHierarchy projHier = hierInfo.getProjectedHierarchy (i);
            if (this.projectsHierarchy (projHier)) 
                {
                this.removeProjectedHierarchy(projHier);
                extractedHierInfo.appendProjectedHierarchy(projHier);
                }
            }
        return extractedHierInfo;
        }

    /**
     * Entries are weighted 1, 11, 21 and so on by position, so order changes the result as it does
     * for equals, and equal lists hash alike. For [A, B] the result is hash(A) + 11 * hash(B), and
     * int overflow simply wraps.
     */
    public int hashCode()
        {
        int hashCode = 0;
        Iterator<IHierarchy> iter = projectedHierarchies.iterator();
        int intSequence = 1;
        int intSize = 10;
        while ( iter.hasNext() )
            {
            IHierarchy projectedHie = iter.next();
            hashCode = hashCode + (projectedHie.hashCode() * intSequence);
            intSequence += intSize;
            }
        return hashCode;
        }
    
    /**
     * Two objects count as equal when their lists hold the same hierarchies in the same order.
     */
    public boolean equals (MDXHierInfo otherHier)
        {
        // This overload is chosen at compile time when the argument's static type is MDXHierInfo;
        // callers holding an Object come through equals(Object), which forwards here.
        if (otherHier != null)
            return projectedHierarchies.equals(otherHier.projectedHierarchies);
        else
            return false;
        }
    
    public boolean equals (Object otherObj)
        {
        // Any other argument, including null, falls to Object.equals, which compares identity and
        // so gives false.
        if (otherObj instanceof MDXHierInfo)
            return equals((MDXHierInfo)otherObj);
        else
            return super.equals(otherObj);
        }
    
    /**
     * An empty list gives false; otherwise the result is true once any entry reports isShell.
     */
    public boolean projectsShellHierarchy()
       {

    	int i=0;
    	for (; i<getNumProjectedHierarchies(); i++)
    	{
    		IHierarchy hier = getProjectedHierarchy(i);
    		if (hier.isShell())
    		   break;
    	}
    	return i != getNumProjectedHierarchies();	

       }
    
   
 
    /**
     * Swaps the first entry equal to oldHier for newHier at the same position and reports whether
     * one was found; newHier is not checked for null or duplicates.
     */
    public boolean replaceProjectedHierarchy(IHierarchy oldHier, IHierarchy newHier)
       {
    	boolean flag = false;
    	for (int i=0; i<getNumProjectedHierarchies(); i++)
    	{
        	IHierarchy projectedHier = getProjectedHierarchy(i);
        	if (projectedHier.equals(oldHier)){
        	   // Removing and then adding at the same index keeps the other entries in place, so
        	   // replacing B in [A, B, C] with D gives [A, D, C].
        	   projectedHierarchies.remove(i);
        	   projectedHierarchies.add(i,newHier);
        	   flag = true;
        	   break;
        	}
    	}

	return flag;
       }
    
    /**
     * Produces the simple class name and then the names, for example "MDXHierInfo : {Time,
     * Product}"; the closing brace is written after the last name.
     */
    public String toString()
       {
        String className = this.getClass().getName(); 
        className = className.substring(className.lastIndexOf(".") + 1);
        StringBuilder buffer = new StringBuilder();
        buffer.append(className);
        buffer.append(" : {");
        for (int i=0; i<this.getNumProjectedHierarchies(); i++)
           {
            IHierarchy currHierarchy = getProjectedHierarchy(i);
            buffer.append(currHierarchy.getName());
            if(i < getNumProjectedHierarchies() -1)
                buffer.append(", ");
            else
                buffer.append("}");
           }
        return buffer.toString();
        }
    
    /**
     * The loop stops at the first hierarchy whose dimension is the measures dimension, and every
     * entry's getDimension must be non-null.
     */
    public boolean projectsMeasures() 
        {
        Iterator findMeasures = projectedHierarchies.iterator();
	while (findMeasures.hasNext()) 
            {
            IHierarchy projectedHie = (IHierarchy) findMeasures.next();
	    IDimension dim = projectedHie.getDimension ();
            if ( dim.isMeasuresDimension() )
		{
		return true;
		}
	    }
	return false;
        }

    /**
     * This counts rather than stopping early, so [Measures, Time, Product] gives 2.
     */
    public int getNumberOfNonMeasureHierarchiesProjected()
        {
	int result = 0;
        Iterator findMeasures = projectedHierarchies.iterator();
	while (findMeasures.hasNext()) 
            {
            IHierarchy projectedHie = (IHierarchy) findMeasures.next();
	    IDimension dim = projectedHie.getDimension ();
            if ( !dim.isMeasuresDimension() )
		{
		result ++;
		}
	    }
	return result;
        }

     /**
      * True when some entry not equal to hier shares hier's dimension by equals; hier itself need
      * not be projected.
      */
     public boolean projectsSameDimensionDiffHierarchy(IHierarchy hier)
        {
	if (hier == null)
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidHierArgument);
	Iterator it = projectedHierarchies.iterator ();
	while (it.hasNext()) 
            {
            IHierarchy nextHier = (IHierarchy) it.next();
	    if ( ! nextHier.equals (hier) && 
		 nextHier.getDimension().equals (hier.getDimension())) 
		return true;
	    }	    
	return false;
        }

    /**
     * Keeps only hierarchies whose dimension is the same object as dim, using != rather than
     * equals. After a removal i stays put because the next entry shifts into slot i; [A(d1),
     * B(d2), C(d1)] with d1 becomes [A, C].
     */
    public void removeHierarchiesFromOtherDimensions (IDimension dim)
        {
        int i =0;
        while (i < projectedHierarchies.size())
            {
            IHierarchy compareHier = projectedHierarchies.get(i);
            IDimension currentDim = compareHier.getDimension();
            if (currentDim != dim)
                {
                projectedHierarchies.remove(i);
                continue;
                }
            i++;
            }
        }
    
    public boolean projectsTimeDimension()
        {
        int i = 0;
        while (i < projectedHierarchies.size())
            {
            IHierarchy projectedHier = projectedHierarchies.get(i);
            IDimension currentDim = projectedHier.getDimension();
            if (currentDim.isTimeDimension())
                {
                return true;
                }
            i++;
            }        
        return false;
        }

    /**
     * Builds a new object and leaves both inputs untouched. hierInfo's entries that are not in
     * this list wait, then go just before the next shared entry, and leftovers go at the end. For
     * this [A, C] and hierInfo [B, C, D], B goes before C and D is appended, giving [A, B, C, D].
     */
    public MDXHierInfo mergeHierInfo(MDXHierInfo hierInfo)
        {
    	MDXHierInfo newMDXHierInfo = new MDXHierInfo();

    	// Identical ordered lists need no merging, so the result is a plain copy of this list.
    	if (compareProjectedHierarchies(hierInfo)){
    		newMDXHierInfo.appendProjectedHierarchies(this);
    		return newMDXHierInfo;
    	}

    	List<IHierarchy> hierInfoProjHier = hierInfo.getProjectedHierarchies(); //list being joined to
    	List<IHierarchy> myHierInfoProjHier = getProjectedHierarchies(); //my list
    	List<IHierarchy> newPatternHiers = new ArrayList<IHierarchy>(); //joined list
    	newPatternHiers.addAll (myHierInfoProjHier); //start with my copy
    	List<IHierarchy> toInsert = new ArrayList<IHierarchy>(); //Hiers to insert

    	for (IHierarchy currHier:hierInfoProjHier) { //for each hier in to be merged
    		int pos = myHierInfoProjHier.indexOf(currHier); //Is the hier already in my list?
    		if (pos == -1) { //No
    			toInsert.add(currHier);
    		} else { //Yes!
    			if (!toInsert.isEmpty()) { //Are there pending hiers?
    				// The position is looked up in the growing newPatternHiers instead of using
    				// pos, because earlier insertions have shifted entries rightward.
    				newPatternHiers.addAll(newPatternHiers.indexOf(currHier), toInsert);
    				toInsert.clear();
    			}
    		}
    	}
    	//Are there any hiers at the end?
    	if (!toInsert.isEmpty()){
    		newPatternHiers.addAll(toInsert);
    	}
    	for (IHierarchy hier:newPatternHiers){
    		// Copying through appendProjectedHierarchy rechecks null and duplicates, so a
    		// hierarchy repeated in hierInfo makes the merge throw.
    		newMDXHierInfo.appendProjectedHierarchy(hier);
    	}
    	return newMDXHierInfo;

        }



    }
