/*
 * Represents a shortcut whose target is named by its refobj property and bound through the
 * connection. It keeps two targets: a plain binding from getTarget, which setTarget can replace,
 * and one from getTargetWithShortcut, bound with this shortcut's handles and linked back to it
 * when the target accepts a shortcut. Name and ID are read once and cached.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class MFWShortcut
    extends MFWMetadata
    implements IShortcut
{
    private static final String REFOBJ = "refobj";

    protected String name = null;
    
    static final long serialVersionUID = 7647274105530911872L;

    MFWShortcut(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }
    
    private IMetadata target = null;
    private IMetadata asTarget = null;
    private String id = null;
        
    public MetadataType getObjectType()
    {
        return MetadataType.SHORTCUT;
    }

    public IMetadata getTarget()
    {        
        if(target == null)
        {
            String refObjStr = (String)getProperty(REFOBJ);
            target = getConnection().bindMetadataReference(refObjStr);
        }
        return target;
    }
    
    /**
     * Delegates to the plain target, which must be an MFWMetadata.
     */
    public boolean isDMR() 
    {
      return ((MFWMetadata)getTarget()).isDMR();
    }

    /**
     * Cached separately from target, so setTarget does not change what this returns.
     */
    public IMetadata getTargetWithShortcut()
    {
        if(asTarget == null)
        {
            String refObjStr = (String)getProperty(REFOBJ);
            IMetadata tempTarget = getConnection().bindMetadataReference(refObjStr, null, getHandles());
            
            if(tempTarget instanceof IAccessedViaShortcut)
            {            
                ((IAccessedViaShortcut)tempTarget).setShortcut(this);
            }
            asTarget = tempTarget;
        }
        return asTarget;    
    }
    
    public void setTarget(IMetadata targetObj)
    {
        this.target = targetObj;
    }
            
    public String getName()  
    {
        if (name == null)
        {
            name = (String)queryName();
        }
        return name;
    }
    
    /**
     * The V5 unique name is the cached model ID.
     */
    public String getV5UniqueName()
    {     
        return getID();
    }
    
    /**
     * A namespace target gives a root unique name built from this shortcut's name alone. Otherwise
     * the name is appended to the parent object's unique name in the expression locale, e.g. a
     * shortcut named S under parent P yields P's unique name extended by S.
     */
    public String getV5UniqueNameInExpressionLocale()
    {
        if(getTarget() instanceof INamespace)
        {
            return UniqueNameGenerator.createUniqueName(getName());
        }

        String parentName = ((MFWMetadata)this.queryParentObject()).getV5UniqueNameInExpressionLocale();        
        return UniqueNameGenerator.appendUniqueName(parentName, getName());            
    }
    
    public String getTreatAs()
    {
        return (String)getProperty("treatAs");
    }
    
    public String getID()
    {
        if (id == null)
        {
            id = queryValue(MFWModelRes.getInstance().RID_ID);
        }
        return id;
    }
}
