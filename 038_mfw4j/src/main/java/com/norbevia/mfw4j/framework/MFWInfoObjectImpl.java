/*
 * Keeps the list of child definitions of an object definition, each with its multiplicity code,
 * and answers lookups by name, RID or GUID. Children are added with addChildInfo, or as
 * placeholders with addUnResolvedChildInfo that resolveChildInfo later swaps for the real info.
 * Adding an object child can also raise the initial children list size. sortChildren must run
 * after all children are added: it orders the list by RID, fills the parallel RID array used by
 * the binary-search lookups, and numbers each child and each property child. RID lookups and
 * getChildrenSize depend on that array, while the GUID lookup scans the list and works at any
 * time.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MFWInfoObjectImpl extends MFWInfoObject
{
/**
 * Wrapper structure for the information about a child of this XML Node Object Definition.
 */
public final static class ChildInfo 
{
    /**
     * Multiplicity code as passed in when the child is added; codes 1 and 2 count as single, and
     * codes 1, 3 and 4 on object children raise the initial children list size.
     */
    private short mMultiplicity;
    /**
     * Replaced in place by resolveChildInfo when the child was added unresolved.
     */
    private MFWInfo mInfo;
    private short mOverallIndex = 0;		// Used to track the child index (in the children array - sorted on rid)
    /**
     * Counts only property children in RID order, so for sorted children object, property,
     * property the two properties get 0 and 1; sortChildren sets it.
     */
    private short mPropIndex = 0;

    
    public short getMultiplicity() { return mMultiplicity; }
    public MFWInfo getInfo() { return mInfo; }
    public int getIndex() 
    { 
    	return mOverallIndex; 
    }
    
    public int getPropertyIndex()
    {
    	// Properties have this field set to a valid value (>= 0) once the children are sorted, other children get -1
    	return mPropIndex;
    }
    

    /**
     * Returns true if the child/property has a single multiplicity (multiplicity code 1 or 2).
     * 
     * @return True if the child/property has a single multiplicity
     */
    public boolean hasSingleMultiplicity()
    {
        return mMultiplicity == 2 || mMultiplicity == 1;
    }

    private ChildInfo(short aMultiplicity, MFWInfo anInfo)
    {
        mMultiplicity = aMultiplicity;
        mInfo = anInfo;
    }
}
    
    
    /**
     * Insertion order until sortChildren runs, RID order afterwards; lookupChildInfo relies on
     * this list matching mChildrenRIDs index for index.
     */
    private ArrayList<ChildInfo> mChildren = new ArrayList<ChildInfo>();
    /**
     * Stays null until sortChildren runs; RID lookups and getChildrenSize need it, and children
     * added later are missing from it until the next sort.
     */
    private short[] mChildrenRIDs = null;
    /**
     * Counts object children with multiplicity 1, 3 or 4; for example, object children with codes
     * 1, 2 and 4 give 2.
     */
    private short mInitialChildrenListSize;
    private short mNumberOfChildProperties;
    private boolean mIsIndexed = false;

    MFWInfoObjectImpl(String aName, short aGUID)
    {
        super(aName, aGUID);
        mInitialChildrenListSize = 0;
        mNumberOfChildProperties = 0;
    }
    
    
    private static final class ChildComparator implements Comparator<ChildInfo>
    {
        public int compare(ChildInfo obj1, ChildInfo obj2)
        {
            // The shorts widen to int before subtracting, so the difference cannot overflow; RIDs
            // 7 and 3 give 4, which puts 3 first.
            return obj1.mInfo.getRID() - obj2.mInfo.getRID();
        }
    }

    private static final ChildComparator gChildCmpr = new ChildComparator();

    
    public MFWInfo findChildInfo(String childName)
    {
        // Maps the name to its RID through the shared resource table, then uses the sorted-array
        // lookup.
        short childRID = MFWModelRes.getInstance().getResourceID(childName);
        return findChildInfo(childRID);
    }
    
    
    @Override
    public boolean isIndexed()
    {
        return mIsIndexed;
    }
    
    void setIndexed(boolean isIndexed)
    {
        mIsIndexed = isIndexed;
    }
        
        
    public short getNumberOfChildProperties()
    {
    	return mNumberOfChildProperties;
    }
    
    
    public MFWInfo findChildInfo(short childRID)
    {
        ChildInfo anInfo = lookupChildInfo(childRID);
        if (anInfo == null) 
        	return null;
        return anInfo.mInfo;
    }

    
    public MFWInfo findChildInfoByGUID(short childGUID)
    {
        // Scans linearly because the RID array is ordered by RID, not GUID; the first match wins,
        // and null means no match.
        for(int idx = 0; idx < mChildren.size(); idx++)
        {
            ChildInfo anInfo = mChildren.get(idx);
            if(mChildren.get(idx).mInfo.getGUID() == childGUID)
            	return anInfo.mInfo;
        }
        return null;
    }


    public short findChildMultiplicity(short childRID)
    {
        ChildInfo anInfo = lookupChildInfo(childRID);
        // A missing child gives multiplicity 0, which none of the multiplicity checks here treat
        // as single or count toward the list size.
        if (anInfo == null) 
        	return 0;
        return anInfo.mMultiplicity;
    }


    public MFWInfo[] getChildrenInfo()
    {
        // Returns null rather than an empty array when there are no children, so callers must
        // check for null.
        if (mChildren.size() == 0) 
        	return null;

        MFWInfo[] infoChildren = new MFWInfo[mChildren.size()];
        for(int idx = 0; idx < mChildren.size(); idx++)
        {
            ChildInfo anInfo = mChildren.get(idx);
            infoChildren[idx] = anInfo.mInfo;
        }
        return infoChildren;
    }
    
    
    public ChildInfo findDetailedChildInfo(short childRID)
    {
        return lookupChildInfo(childRID);
    }
    

    public List<ChildInfo> getDetailedChildrenInfo()
    {
        // Hands out the internal list itself, so changes made by the caller alter this object's
        // children and their order.
        return mChildren;
    }
    
    
    public int getChildrenSize()
    {
        return mChildrenRIDs.length;
    }



    public int getChildIndex(short ridChild)
    {
        // A negative binarySearch result means the RID is absent, and the assertion reports it
        // with the RID and this object's name.
        int idx = Arrays.binarySearch(mChildrenRIDs, ridChild);
        if (idx < 0)
        {
            StringBuffer msg = new StringBuffer("Unable to locate the child ");
            msg.append(Integer.toString(ridChild));
            msg.append(" for object ");
            msg.append(getName());
            MFWException.ASSERT(false, msg.toString());
        }
        return idx;
    }
    
    
    void sortChildren()
    {
        // Sorting must come before filling the RID array so that index idx refers to the same
        // child in both.
        Collections.sort(mChildren, gChildCmpr);

        mChildrenRIDs = new short[mChildren.size()];
        for (int idx = 0; idx < mChildren.size(); idx++)
        {
        	ChildInfo anInfo = mChildren.get(idx);
            mChildrenRIDs[idx] = anInfo.mInfo.getRID();
            anInfo.mOverallIndex = (short) idx;
            // node type 1 is a property node
            if (anInfo.getInfo().getNodeType() == MFWInfo.NODE_TYPE_PROPERTY)
            {
            	// Numbers properties in sorted order: RIDs 2 (property), 5 (object) and 9
            	// (property) get property indices 0, -1 and 1, overall indices 0, 1 and 2, and a
            	// property count of 2.
            	anInfo.mPropIndex = mNumberOfChildProperties;
            	mNumberOfChildProperties++;
            }
            else
            {
            	anInfo.mPropIndex = -1;
            }
        }
    }
    

    void addChildInfo(MFWInfo childInfo, short aMultiplicity)
    {
        // Rejects a second child with the same RID, using a linear scan because the list may still
        // be unsorted.
        ensureUniqueness(childInfo);
        mChildren.add(new ChildInfo(aMultiplicity, childInfo));
        
        if(childInfo.getNodeType() == MFWInfo.NODE_TYPE_OBJECT)
        {
            updateInitialChildrenListSize(aMultiplicity);
        }

        // Registers this object as a parent of the child, so the link runs both ways.
        childInfo.addParent(this);
    }

    
    void addUnResolvedChildInfo(MFWInfo childInfo, short aMultiplicity)
    {
        // Skips the uniqueness check and the parent registration; resolveChildInfo later swaps in
        // the real info by name and registers the parent.
        mChildren.add(new ChildInfo(aMultiplicity, childInfo));
        if(childInfo.getNodeType() == MFWInfo.NODE_TYPE_OBJECT)
        {
            updateInitialChildrenListSize(aMultiplicity);
        }
    }

    
    private void updateInitialChildrenListSize(short aMultiplicity)
    {
        // Only codes 1, 3 and 4 count; code 2 and any other value leave the size unchanged.
        switch (aMultiplicity)
        {
        case 1:
        case 3:
        case 4:
            mInitialChildrenListSize++;
        }
    }
    
    public short getInitialChildrenListSize() 
    {
        return mInitialChildrenListSize;
    }


    void resolveChildInfo(String childName, MFWInfo aChildInfo)
    {
        ChildInfo unrsvldInfo = null;
        // Matches on the placeholder's name and stops at the first match.
        for (int idx = 0; unrsvldInfo == null && idx < mChildren.size(); idx++)
        {
        	ChildInfo anInfo = mChildren.get(idx);
            if (anInfo.mInfo.getName().equals(childName)) unrsvldInfo = anInfo;
        }

        MFWException.ASSERT(unrsvldInfo != null, "Unable to find child info for ", childName);  
        // Only the info is replaced; the multiplicity recorded when the child was added stays as
        // it was.
        unrsvldInfo.mInfo = aChildInfo;
        aChildInfo.addParent(this);
    }

    
    private ChildInfo lookupChildInfo(short childRID)
    {
        ChildInfo outInfo = null;
        // Requires sortChildren to have run first; the index found in mChildrenRIDs is used
        // directly in mChildren because both are in the same RID order.
        int idx = Arrays.binarySearch(mChildrenRIDs, childRID);
        if (idx >= 0) outInfo = mChildren.get(idx);
        return outInfo;
    }


    private void ensureUniqueness(MFWInfo childInfo)
    {
        for (int idx = 0; idx < mChildren.size(); idx++)
        {
            ChildInfo anInfo = mChildren.get(idx);
            if (anInfo.mInfo.getRID() == childInfo.getRID())
            {
                StringBuffer msg = new StringBuffer(getName());
                msg.append(" already contains a child prperty/object with the same name:");
                msg.append(childInfo.getName());
                MFWException.ASSERT(false, msg.toString());
            }
        }
    }
    
    
    @Override
    public String toString()
    {
        // Lists the child names in current list order, then the names of all registered parents,
        // one per tab-indented line.
        StringBuffer out = new StringBuffer("MFWObjectInfo:");
        out.append(getName());
        
        out.append("\n\tNodes:");
        for (int idx = 0; idx < mChildren.size(); idx++)
        {
            ChildInfo anInfo = mChildren.get(idx);
            out.append("\n\t\t");
            out.append(anInfo.mInfo.getName());
        }
        
        MFWInfoObject[] parents = this.getParents();
        out.append("\n\tParents:");
        for (int idx = 0; idx != parents.length; idx++)
        {
            out.append("\n\t\t");
            out.append(parents[idx].getName());
        }
        
        return out.toString();
    }
    
	
	@Override
	void destroy()
	{
		super.destroy();
		mChildren.clear();
	}
}
