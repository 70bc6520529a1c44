/*
 * Wraps a shortcut in the metadata model: each attribute is read on first request through
 * queryValue with a model resource ID and kept in a field, so later calls reuse it without another
 * query. The shortcut's target is resolved by binding its refobj reference through the connection,
 * and the data type and DMR flag are answered by that target. The v5 unique name joins this
 * shortcut's name either to nothing or to the parent's unique name, depending on whether the
 * target is a namespace. Alias treatment is decided either from the treatAs attribute or by
 * MetadataUtil.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.util.UniqueNameGenerator;

class MFWShortcut extends MFWMetadata implements IShortcut {
	
    protected String name = null;
    protected String treatAs = null;
    protected String targetType = null;
    
    static final long serialVersionUID = 7647274105530911872L;

    MFWShortcut(MFWMetadataConnection mfwConnection,
               MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }
    
    /**
     * Cached result of getTarget; setTarget can fill it directly, so no reference is bound.
     */
    private IMetadata target = null;
    /**
     * Kept apart from target because it is bound with this shortcut's handles, so the two lookups
     * never share a cache.
     */
    private IMetadata asTarget = null;
    
    private String id = null;
    private String v5UniqueName;
    /**
     * Null means not yet computed; only the non-explicit branch of isShorcutTreatedAsAlias fills
     * it.
     */
    private Boolean treatedAsAlias;
    
    @Override
    public MetadataType getObjectType() {
        return MetadataType.SHORTCUT;
    }
    
    public IDataType getDataType() {
        return getTarget().getDataType();
    }

	public IMetadata getTarget() {
		// A null binding result is not cached, so the reference is queried and bound again on the
		// next call.
		if(target == null) {
			String refObj = queryValue(MFWModelRes.getInstance().RID_refobj);
			target = getConnection().bindMetadataReference(refObj);
		}
		return target;
	}
	
	public boolean isDMR() {
		// Assumes the target is an MFWMetadata; any other IMetadata makes the cast throw
		// ClassCastException.
		return ((MFWMetadata)getTarget()).isDMR();
	}
	
	public IMetadata getTargetWithShortcut() {
		if(asTarget == null) {
			String refObj = queryValue(MFWModelRes.getInstance().RID_refobj);
            asTarget = getConnection().bindMetadataReference(refObj, null, getHandles());
		}
		return asTarget;
	}
	public void setTarget(IMetadata targetObj) {
		// Replaces only the plain target; getTargetWithShortcut keeps its own cached value.
		target = targetObj;
	}

    public String getName() {
        if (name == null) {
            name = queryName();
        }
        return name;
    }
    public String getDescription() {
        if (description == null) {
            description = queryDescription();
        }
        return description;
    }
    public String getScreenTip() {
        if (screenTip == null) {
            screenTip = queryScreenTip();
        }
        return screenTip;
    }
    
    /**
     * Create a v5UniqueName.  If the shortcut points directly to a namespace
     * then the unique name is built from the shortcut name alone, otherwise
     * it is appended to the unique name of the parent.
     *
     * @return the v5 unique name.
     */
    public String getV5UniqueName() {
        if (v5UniqueName == null) {
            String uniqueName;
            if (this.getTarget() instanceof INamespace) {
                uniqueName = UniqueNameGenerator.createUniqueName(this.getName());
            }
            else {
                // Folders are skipped, so a shortcut inside a folder takes the unique name of its
                // nearest non-folder ancestor, which must be an MFWMetadata for the cast to
                // succeed.
                String parentName = ((MFWMetadata)getParentObjectSkipFolders()).getV5UniqueName();
                uniqueName = UniqueNameGenerator.appendUniqueName(parentName, this.getName());
            }
            
            v5UniqueName = uniqueName;
        }
        return v5UniqueName;
    }
    
    /**
     * Returns the treatAs attribute of a shortcut.
     * @return the treatAs attribiute of Shortcut.
     */
    public String getTreatAs() {
        if(treatAs == null) {
            treatAs = queryValue(MFWModelRes.getInstance().getResourceID("treatAs"));
        }
        return treatAs;
    }

    /**
     * Returns the ID of a shortcut.
     * @return the ID.
     */
    public String getID() {
        if (id == null) {
        	id = queryValue(MFWModelRes.getInstance().RID_ID);
        }
        return id;
    }

    /**
     * Returns the targetType of a shortcut.
     * @return the targetType.
     */
    public String getTargetType() {
        if (targetType == null) {
        	targetType = queryValue(MFWModelRes.getInstance().RID_targetType);
        }
        return targetType;
    }

    /**
     * Returns true if this shortcut is connected in join
     */
    public boolean getUseInJoinPath() {
        // Read on every call without caching; a missing value or any text other than exactly true
        // yields false.
        return "true".equals(queryValue(MFWModelRes.getInstance().getResourceID("useInJoinPath")));
    }
    
    
    public boolean isShorcutTreatedAsAlias(boolean explicitShortcutProcessing) {
    	// The explicit branch uses only the treatAs attribute and leaves treatedAsAlias untouched,
    	// so the two modes can give different answers for the same shortcut.
    	if (explicitShortcutProcessing) {
    		return "alias".equals(getTreatAs());
    	} else {
    		if (treatedAsAlias == null) {
    			treatedAsAlias = MetadataUtil.shortcutTreatedAsAlias(this);
    		}
    		return treatedAsAlias;    		
    	}
    }
}
