/*
 * Represents a time period definition as a metadata object of function type. It carries its period
 * kind, the query item that owns it, a target period and an expression. These are set through
 * plain setters after construction and read back through getters, and nothing here checks that
 * they agree with each other. Ordering is delegated to the base class's doCompareTo.
 */
package com.norbevia.xqemoser.time;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.norbevia.xqemoser.MoserQueryItem;

import java.util.List;
import java.util.Set;

public class MoserTimePeriod extends MoserBaseMetadata implements IMetadata
{
    /**
     * One of the TimePeriodType kinds, fixed at construction; there is no setter for it.
     */
    protected TimePeriodType type;
    protected MoserQueryItem ownerQueryItem;
    /**
     * Typed as the base metadata class, so any such metadata object, not only another time period,
     * can be set as the target.
     */
    protected MoserBaseMetadata targetPeriod;
    protected String expression;

    /**
     * Returned by getUniqueID, and null until setUniqueID is called.
     */
    protected String uniqueID;

    /**
     * Passes -1 as the third base-class argument, then sets objectType to FUNCTION, so the object
     * is classed as a function whatever the base constructor set.
     */
    public MoserTimePeriod(long id, String name, TimePeriodType t)
    {
        super(id, name, -1);
        type = t;
        objectType = MetadataType.FUNCTION;
    }

    public TimePeriodType getType()
    {
        return type;
    }

    public void setExpression(String expr)
    {
        expression = expr;
    }

    public void setOwnerQueryItem(MoserQueryItem qi)
    {
        ownerQueryItem = qi;
    }

    public MoserQueryItem getOwnerQueryItem()
    {
        return ownerQueryItem;
    }

    public MoserBaseMetadata getTargetPeriod()
    {
        return targetPeriod;
    }

    public void setTargetPeriod(MoserBaseMetadata t)
    {
        targetPeriod = t;
    }

    public void setUniqueID(String u)
    {
        uniqueID = u;
    }

    @Override
    public String getUniqueID()
    {
        return uniqueID;
    }

    @Override
    public int compareTo(Object o)
    {
        return doCompareTo(o);
    }

    // ---------------------------
    // IMetadata required methods
    // ---------------------------
    @Override
    public String getUniqueName()
    {
        return null;
    }

    @Override
    public Set<String> getAvailableProperties()
    {
        return null;
    }

    @Override
    public Object getProperty(String propertyName)
    {
        return null;
    }

    @Override
    public IDataType getDataType()
    {
        return null;
    }

    @Override
    public MetadataConnection getConnection()
    {
        return null;
    }

    @Override
    public IMetadata getParentObject()
    {
        return null;
    }

    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders()
    {
        return null;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects()
    {
        return null;
    }

    @Override
    public String getV5UniqueName()
    {
        return null;
    }

    @Override
    public String getID()
    {
        return null;
    }

    @Override
    public boolean hasChildMetadataObjects()
    {
        return false;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return null;
    }

    @Override
    public void setParentMetadataObject(IMetadata parent)
    {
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
    public IMetadata getParentObjectSkipFolders()
    {
        return null;
    }

    @Override
    public boolean isAccessible()
    {
        return false;
    }

    @Override
    public IMultiRequestHandle[] getHandles()
    {
        return null;
    }

}
