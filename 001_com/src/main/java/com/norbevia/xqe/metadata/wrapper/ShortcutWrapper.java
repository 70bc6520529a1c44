package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.Metadata;

/**
 * Wrapper for a IShortcut object provided by the metadata providers. Targets are resolved
 * through the CubeWrapper so that they are returned as wrapped metadata objects.
 */
public class ShortcutWrapper extends Metadata implements IShortcut {
    /**
     *  A reference to the IShortcut object which this wrapper wraps
     */
    private IShortcut shortcut;
    
    /**
     *  A reference to the CubeWrapper object which contains this ShortcutWrapper.  This is used for
     *  metadata object wrapping.
     */
    private CubeWrapper cubeWrapper;
    
    /**
     *  A reference to the metadata object wrapper for the object targeted by this shortcut.
     */
    private IMetadata target;
    
    /**
     * <p>Constructor for creating a ShortcutWrapper object from an existing IShortcut object</p>
     * @param sc a IShortcut object to be wrapped by this ShortcutWrapper object
     * @param cube the CubeWrapper used to wrap the target
     */
    public ShortcutWrapper(IShortcut sc, CubeWrapper cube) {
        this.shortcut = sc;
        this.cubeWrapper = cube;
        initialiseProperties();
    }
    
    /**
     *  <p>Sets up the basic properties that describe this shortcut based on the Metadata object given in the
     *  constructor call</p> 
     */
    protected synchronized void initialiseProperties() {
        if (this.initialisedProperties) {
            return;
        }
        
        setConnection(shortcut.getConnection());
        dataType = shortcut.getDataType();
        caption = shortcut.getCaption();
        description = shortcut.getDescription();
        v5UniqueName = shortcut.getV5UniqueName();
        name = shortcut.getName();
        uniqueName = shortcut.getUniqueName();
        uniqueID = shortcut.getUniqueID();
        // Fields are copied, but initialisedProperties is never set, so a later call copies them
        // again.
        initialised = true;
    }

    /**
     *  <p>Returns the target of this shortcut.</p> 
     * 
     * @return  The metadata object targeted by this Shortcut.
     */
    public IMetadata getTarget() {
        // The wrapped target is cached after the first lookup; setTarget replaces the cache.
        if (target != null) {
            return target;
        }
        
        IMetadata t = shortcut.getTarget();
        target = cubeWrapper.getWrapper(t);
        return target;
    }
    
    /**
     *  <p>Returns the "treat as" property of this shortcut.</p> 
     * 
     * @return  a String containing the "treat as" property of this shortcut.
     */
    public String getTreatAs() {
        return shortcut.getTreatAs();
    }
    
    /**
     * <p>Sets the target of this IShortcut object.</p>
     * 
     * @param targetObj  The target object for this IShortcut object.
     */
    public void setTarget(IMetadata targetObj) {
        // The new target is stored in its cube-wrapped form, like targets from getTarget.
        IMetadata t = cubeWrapper.getWrapper(targetObj);
        target = t;
    }
    
    /**
     *  Returns the object_type of the wrapped shortcut.
     */
    public MetadataType getObjectType() {
        return shortcut.getObjectType();
    }

    @Override
    public boolean isShorcutTreatedAsAlias(boolean explicitShortcutProcessing) {
        if (explicitShortcutProcessing) {
            // With explicit processing, only a treat-as value of exactly "alias" counts; otherwise
            // a shared utility decides.
            return "alias".equals(getTreatAs());
        }

        return MetadataUtil.shortcutTreatedAsAlias(this);
    }

    @Override
    public IMetadata getTargetWithShortcut() {
        // Always null for this wrapper.
        return null;
    }

	@Override
	public boolean getUseInJoinPath() {
		return false;
	}
}
