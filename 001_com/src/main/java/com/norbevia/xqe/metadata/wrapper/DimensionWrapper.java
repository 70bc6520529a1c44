/*
 * Wraps a source dimension inside a CubeWrapper, copying its properties and rebuilding its
 * hierarchies through the cube. On initialisation the wrapped default hierarchy, or the first
 * hierarchy when there is no default, is wrapped on this dimension. Every other hierarchy the cube
 * has not yet wrapped gets its own single-hierarchy dimension from createMonoDimension.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.Iterator;

/**
 * Represents a dimension in a cube.
 * 
 */
public class DimensionWrapper extends AbstractDimensionWrapper 
{
    /**
     * Constructs a dimension wrapper
     * @param cCube
     * @param dim
     */
    public DimensionWrapper(CubeWrapper cCube, IDimension dim)
    {
        super(cCube, dim);
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.Dimension#getCube()
     */
    public CubeWrapper getCube() {
        return (CubeWrapper)super.getCube();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getDefaultHierarchy()
     */
    public IHierarchy getDefaultHierarchy()
    {
        // Reads the field without triggering initialiseChildren; a null is reported as an internal
        // error rather than returned.
        if (null == defaultHierarchy)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_InternalException);
        }
        return defaultHierarchy;
    }

    public String getName() {
        return name;
    }
    
    protected synchronized void initialiseChildren()
    {
        if (initialisedChildren)
            return;
        // The flag is set before any work, so a call back into this method from the same thread,
        // which the reentrant lock allows, returns at once instead of rebuilding hierarchies.
        initialisedChildren = true;
        initialised = initialisedProperties && initialisedChildren;
        boolean mustCreateFirstHierarchy = true;
        IHierarchy wrappedDefHierarchy = wrappedDimension.getDefaultHierarchy();
        if (wrappedDefHierarchy != null)
        {
            //the first one will always be on the existing dimension
            defaultHierarchy = getCube().createHierarchy(this, wrappedDefHierarchy);
            //once we have created the first one, we will create new dimensions for the others
            mustCreateFirstHierarchy = false;
        }
        else if (wrappedDimension.getHierarchies().size()<=0){
              // With neither a default nor any hierarchies, the superclass creates a default
              // hierarchy named after the wrapped dimension.
              super.createDefaultHierarchy(wrappedDimension.getName());
        }
        
        // Example: with no wrapped default and hierarchies A, B and C, A goes on this dimension as
        // the default, while B and C each get a mono dimension unless already wrapped.
        for (IHierarchy hierarchy : wrappedDimension.getHierarchies())
        {
            HierarchyWrapper hierarchyWrapper = null;
            if (mustCreateFirstHierarchy)
            {
                //the first one will always be on the existing dimension
                hierarchyWrapper = getCube().createHierarchy(this, hierarchy);
                mustCreateFirstHierarchy = false;
            }
            else
            {
                // Hierarchies the cube already wraps are skipped and leave hierarchyWrapper null,
                // so they never become the default.
                boolean isCreated = getCube().getWrapper(hierarchy) != null;
                //but all the rest will require their own dimension
                if (!isCreated){
                  IDimension monoDimension = getCube().createMonoDimension(this, hierarchy);
                  hierarchyWrapper = (HierarchyWrapper) monoDimension.getHierarchy(0);
                }
            }

            // Only the first non-null wrapper becomes the default.
            if (defaultHierarchy == null)
            {
                defaultHierarchy = hierarchyWrapper;
            }
        }
    }

    protected synchronized void initialiseProperties() {
        if (initialisedProperties) return;
        
        setConnection(wrappedDimension.getConnection());
        this.dataType = wrappedDimension.getDataType();
        this.caption = wrappedDimension.getCaption();
        this.description = wrappedDimension.getDescription();
        this.membersRollup = wrappedDimension.getMembersRollup();
        
        // Time is checked before measures, so a dimension reporting both is treated as time.
        if (wrappedDimension.isTimeDimension())
            dimensionType = DimensionTypeEnum.TIME;
        else if (wrappedDimension.isMeasuresDimension())
            dimensionType = DimensionTypeEnum.MEASURE;
        else
            dimensionType = DimensionTypeEnum.REGULAR;
        this.v5UniqueName = wrappedDimension.getV5UniqueName();
        // Built from this wrapper's own name field, not copied from the wrapped dimension's unique
        // name.
        uniqueName = UniqueNameGenerator.createUniqueName(getName());

        initialisedProperties = true;
        orderOfMagnitude = wrappedDimension.getOrderOfMagnitude();
        
    }
        
    public String toString() {
        return getUniqueName();
    }

    public Hierarchy addHierarchy(String name) {
        IHierarchy hierarchy = wrappedDimension.getHierarchy(name);
        // The hierarchy is wrapped on this dimension and also given its own mono dimension; only
        // the former is returned.
        HierarchyWrapper hierWrapper = getCube().createHierarchy(this, hierarchy);
        getCube().createMonoDimension(this, hierarchy);
        return hierWrapper;
    }

    public IHierarchy getHierarchy(String name) 
    {
        if (null == name || name.length() == 0) 
            return null;
        // Before initialisation the list may be partly built, so it is scanned under the read lock
        // by exact unique name; the finally block releases the lock even on the early return.
        if (!isInitialised())
        {
            getHierarchiesReadLock().lock();
            try
            {
                for (Iterator<IHierarchy> iterator = hierarchies.iterator(); iterator.hasNext();)
                {
                    IHierarchy aHierarchy = iterator.next();
                    
                    if(name.equals( aHierarchy.getUniqueName())) {
                    	return aHierarchy;
                    }                   
                }
            }
            finally
            {
                getHierarchiesReadLock().unlock();
            }
        }
        return super.getHierarchy(name);
    }           
    
    public boolean isDirectWrapping(String uniqueName) {
    	// Exact, case-sensitive match against the wrapped dimension's ID only, unlike
    	// isDefiningMFWDimension, which also accepts the target dimension's ID.
    	return wrappedDimension.getID().equals(uniqueName);
    }
}
