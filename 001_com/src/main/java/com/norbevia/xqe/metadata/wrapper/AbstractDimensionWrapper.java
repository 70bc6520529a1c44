/*
 * Base class for dimension wrappers owned by a CubeWrapper. It keeps the wrapped IDimension and
 * forwards shortcut questions and identity checks to it, while each subclass decides through
 * isDirectWrapping whether a unique name refers to the wrapped object itself. The wrapper is
 * itself a dimension implementing IAccessedViaShortcut, so wrappers can wrap other wrappers, and
 * shortcut calls then pass down the chain.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;

/**
 * Represents a dimension in a cube.
 * 
 */
abstract public class AbstractDimensionWrapper extends Dimension implements IAccessedViaShortcut
{
    /**
     * Set once by the constructor; subclasses read it to copy properties and hierarchies.
     */
    protected IDimension wrappedDimension;
    private MetadataContext metadataContext = null;
   
    /**
     * Constructs a dimension wrapper
     * @param cCube
     * @param dim
     */
    public AbstractDimensionWrapper(CubeWrapper cCube, IDimension dim)
    {
        this.wrappedDimension = dim;
        this.cube = cCube;
    }
    
    /**
     * True when the name equals the ID of the wrapped dimension or of the dimension
     * MetadataUtil.getTargetDim resolves it to; a null wrapped dimension fails the instanceof test
     * and yields false.
     */
    public boolean isDefiningMFWDimension(String dimUniqueName) 
    {
        if (wrappedDimension instanceof IDimension) {
            IDimension dim = wrappedDimension;
            if (dim.getID().compareTo(dimUniqueName) == 0) 
            {
                return true;
            }
            IDimension target = MetadataUtil.getTargetDim(dim);
            // Reference comparison: the target is checked only when getTargetDim returned a
            // different object.
            if (target != dim) {
                return target.getID().compareTo(dimUniqueName) == 0;
            }
        }
        return false;
    }

    public IDimension getWrappedDimension(){
    	return (this.wrappedDimension);
    }
    
	public IShortcut getShortcut() {
		// A wrapped dimension without shortcut support gives null here, gives false from
		// isAccessedViaShortcut, and is left untouched by setShortcut.
		if (wrappedDimension instanceof IAccessedViaShortcut) {
		IAccessedViaShortcut scObj = (IAccessedViaShortcut)wrappedDimension;
		return scObj.getShortcut();
	    } else return null;
	}

	public boolean isAccessedViaShortcut() {
		if (wrappedDimension instanceof IAccessedViaShortcut) {
			IAccessedViaShortcut scObj = (IAccessedViaShortcut)wrappedDimension;
			return scObj.isAccessedViaShortcut();
		} 
		
		return false;
	}

	public void setShortcut(IShortcut scObj) {
		if (wrappedDimension instanceof IAccessedViaShortcut) {
			IAccessedViaShortcut shortcutObj = (IAccessedViaShortcut)wrappedDimension;
			shortcutObj.setShortcut(scObj);
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.provider.Dimension#isDMR()
	 */
	public boolean isDMR() {
		return true;
	}
	
	abstract public boolean isDirectWrapping(String uniqueName);
	
	public MetadataContext getMetadataContext() {
		return metadataContext;
	}

	public void setMetadataContext(MetadataContext cont) {
		metadataContext = cont;
	}
	
	/**
	 * Get the V5 UniqueName of the shortcut target.
	 */
	public String getShortcutTargetV5UniqueName(){
		IDimension dim = wrappedDimension.getShortcutTarget(wrappedDimension);
		return dim.getV5UniqueName();
	}
}
