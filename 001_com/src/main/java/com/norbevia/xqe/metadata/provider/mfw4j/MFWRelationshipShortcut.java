/*
 * Exposes a relationship shortcut model object whose ends and referenced relationship are read by
 * id from the model and bound through the connection. Expression, cardinalities and the one/many
 * checks are not stored here: each call re-binds the referenced relationship and delegates to it.
 * Name and ID are read once and cached.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IRelationshipShortcut;
import com.norbevia.xqe.metadata.MetadataType;

public class MFWRelationshipShortcut
      extends MFWMetadata
      implements IRelationshipShortcut
{
    /**
     * Cached on the first getName call; it stays null until read, so a missing name is queried
     * again on each call.
     */
    protected String name = null;
    
    private String id = null;

    MFWRelationshipShortcut(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }

    public MetadataType getObjectType()
    {
        return MetadataType.RELATIONSHIPSHORTCUT;
    }
    
    public String getRelationshipRefId()
    {
        return queryValue(MFWModelRes.getInstance().RID_relationshipRef);
    }
    
    /**
     * Binds the referenced relationship id on every call, with no caching, and casts the result,
     * so the reference must resolve to an IRelationship.
     */
    public IRelationship getRelationshipRefObject()
    {
        String left = getRelationshipRefId();
        return(IRelationship)getConnection().bindMetadataReference(left);
    }
    
    public IMetadata getLeftRefObject()
    {
        String left = getLeftRefObjectId();
        return getConnection().bindMetadataReference(left);
    }
    
    public IMetadata getRightRefObject()
    {
        String right = getRightRefObjectId();
        return getConnection().bindMetadataReference(right);
    }
    
    public String getLeftRefObjectId()
    {
        return queryValue(MFWModelRes.getInstance().RID_leftrefobj);
    }
    
    public String getRightRefObjectId()
    {
        return queryValue(MFWModelRes.getInstance().RID_rightrefobj);
    }
    
    /**
     * Like the cardinality and isMany/isOne methods below, this resolves the referenced
     * relationship anew before delegating.
     */
    public String getExpression()
    {
        return getRelationshipRefObject().getExpression();
    }
    
    public Enum<IRelationship.Cardinality> getLeftCardinality()
    {
        return getRelationshipRefObject().getLeftCardinality();
    }
    
    public Enum<IRelationship.Cardinality> getRightCardinality()
    {
        return getRelationshipRefObject().getRightCardinality();
    }
    
    public boolean isMany(Enum<IRelationship.Cardinality> card)
    {
        return getRelationshipRefObject().isMany(card);
    }
    
    public boolean isOne(Enum<IRelationship.Cardinality> card)
    {
        return getRelationshipRefObject().isOne(card);
    }
    
    public String getName()
    {
        if (name == null)
        {
            name = (String) queryValue(MFWModelRes.getInstance().RID_name);
        }
        return name;
    }
    
    public boolean isDummy()
    {
        return false;
    }
    
    /**
     * The unique name is the cached model ID.
     */
    public String getV5UniqueName()
    {
        return getID();
    }
    
    public String getID()
    {
        if (id == null)
        {
            id = (String) queryValue(MFWModelRes.getInstance().RID_ID);
        }
        return id;
    }
}
