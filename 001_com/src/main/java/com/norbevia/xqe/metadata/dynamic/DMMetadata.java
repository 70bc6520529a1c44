/*
 * Supplies a base for metadata objects built in memory from just a unique name, where most
 * IMetadata getters answer a fixed null or false and subclasses override the few that carry data.
 * The name given to the constructor is stored once and drives identity: getID returns
 * getV5UniqueName, and both equals and compareTo compare two DMMetadata instances by that ID
 * alone. Against other IMetadata objects the comparison falls back to object type first and then
 * to the ID or unique name that getValueForCompare picks. No further state is shared and no call
 * order is required.
 */
package com.norbevia.xqe.metadata.dynamic;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;

abstract public class DMMetadata
    implements IMetadata
{
    /** 
     * Variable:  mV5UniqueName 
     * Definition:  unique name
     */
    protected String mV5UniqueName = null;
    
    /**
     * constructor
     */
    public DMMetadata(String uniqueName) 
    {
    	// Stored as given, null included; it becomes the ID and the first choice for hashCode.
    	mV5UniqueName = uniqueName;
    } // end constructor

    @Override
    public MetadataConnection getConnection()
    {
        return null;
    }

    @Override
    public String getV5UniqueName()
    {
    	return mV5UniqueName;
    } // end getV5UniqueName()
    
    @Override
    public String getUniqueName()
    {
        // Null here, so getValueForCompare yields null for subclasses that are not query subjects,
        // items or relationships unless they override this.
        return null;
    }

    @Override
    public boolean isVisible(boolean inShortcut)
    {
    	return false;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
    	return null;
    }

    @Override
    public IMetadata getParentObject()
    {
    	return null;
    }

    @Override
    public IMetadata getParentObjectSkipFolders()
    {
    	return null;
    }

    @Override
    public void setParentMetadataObject(IMetadata parent) {

    }

    @Override
    public Object getProperty( String name )
    {
        return null;
    }

    @Override
    public boolean isAccessible()
    {
        return false;
    }

    @Override
    public Set<String> getAvailableProperties( )
    {
        return null;
    }

    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders()
    {
        return null;
    }

    @Override
    public IDataType getDataType()
    {
    	return null;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects()
    {
    	return null;
    }

    @Override
    public boolean hasChildMetadataObjects()
    {
    	return false;
    }

    @Override
    public String getScreenTip()
    {
        return null;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public int hashCode()
    {
	// Hashes the V5 unique name first, then the name, and uses identity hashing only when both are
	// null, so two instances with the same V5 name share a hash.
	if (getV5UniqueName() != null)
	    return getV5UniqueName().hashCode();
	else if (getName() != null)
	    return getName().hashCode();
	else
	    return super.hashCode();
    }

    /**
     * @return - the V5 unique name of this object
     */
    @Override
    public String getID()
    {
	return getV5UniqueName();
    }

    @Override
    public boolean equals(Object other)
    {
	// the null case
	if (null == other)
	{
	    return false;
	} // end if

	// the reflective case
	if (this == other)
	{
	    return true;
	} // end if

	// simple type check
	if (false == (other instanceof IMetadata))
	{
	    return false;
	} // end if

	// CompareToBuilder treats two nulls as equal and a null as less than a non-null, so two
	// DMMetadata objects whose IDs are both null count as equal here.
	CompareToBuilder ctb = new CompareToBuilder();

	// DMMetadata objects are compared by ID
	if (other instanceof DMMetadata)
	{
	    DMMetadata metadata = (DMMetadata) other;
	    // Only IDs matter when both sides are DMMetadata; object type is not compared, so a
	    // DMQueryItem and a DMQuerySubject built from the same name are equal.
	    ctb.append(metadata.getID(), getID());
	} // end if
	else
	{
	    IMetadata otherMetadata = (IMetadata) other;
	    // Object type is appended first, so the compare values decide only when both types match.
	    ctb.append(getObjectType(), otherMetadata.getObjectType());
	    ctb.append(getValueForCompare(this), getValueForCompare(otherMetadata));
	} // end else

	return ctb.toComparison() == 0; 
    }

    @Override
    public int compareTo(Object other)
    {
	// the null case
	if (null == other)
	{
	    // A null or non-IMetadata argument returns -1, placing this object before it.
	    return -1;
	} // end if

	// the reflective case
	if (this == other)
	{
	    return 0;
	} // end if

	if (false == (other instanceof IMetadata))
	{
	    return -1;
	} // end if

	CompareToBuilder ctb = new CompareToBuilder();

	// DMMetadata objects are compared by ID
	if (other instanceof DMMetadata)
	{
	    DMMetadata metadata = (DMMetadata) other; // validated above
	    // The other object's ID is appended before this one's, so the sign follows other against
	    // this: other ID "a" and this ID "b" give a negative result.
	    ctb.append(metadata.getID(), getID());
	} // end if
	else
	{
	    IMetadata otherMetadata = (IMetadata) other;
	    ctb.append(getObjectType(), otherMetadata.getObjectType());
	    // In this branch this object is appended first, the same order equals uses.
	    ctb.append(getValueForCompare(this), getValueForCompare(otherMetadata));
	} // end else

	return ctb.toComparison();
    }

    @Override
    public String getUniqueID()
    {
	return null;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    @Override
    public String getName()
    {
	return null;
    }

    @Override
    public String getCaption()
    {
	return null;
    }

    @Override
    public boolean isDMR()
    {
	return false;
    }

    @Override
    public boolean isMFW()
    {
	return false;
    }

	@Override
	public IMultiRequestHandle[] getHandles()
	{
		return null;
	}

    /**
     * Query subjects, query items and relationships are
     * compared by ID; all other objects by unique name.
     */
    private static String getValueForCompare(IMetadata meta)
    {
        if ((meta instanceof IQuerySubject) ||
            (meta instanceof IQueryItem)    ||
            (meta instanceof IRelationship)
        )
        {
            return meta.getID();
        }
        // Any other kind is compared by unique name, which the base getUniqueName leaves null.
        return meta.getUniqueName();
    }
}
