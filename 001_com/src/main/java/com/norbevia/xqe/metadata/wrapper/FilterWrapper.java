/*
 * Presents an IFilter as Metadata. Expression, properties and object type are asked of the filter
 * on each call, while descriptive fields and the child list are copied from it once, guarded by
 * their initialisation flags. Unlike CalculationWrapper, the constructor copies nothing, so
 * copying happens only when initialiseProperties or populateChildren is called.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;

/**
 * Wraps a filter.
 * 
 */
public class FilterWrapper extends Metadata implements IFilter {

	private IFilter filter;
	/**
	 * @param newFilter the wrapped filter
	 */
	public FilterWrapper(IFilter newFilter) {
		super();
		filter = newFilter;
	}

	/**
	 * @see com.norbevia.xqe.metadata.IFilter#getExpression()
	 */
	public String getExpression() {
		return filter.getExpression();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.provider.Metadata#populateChildren()
	 */
	public void populateChildren() {
		// Unlike initialiseProperties, this method is not synchronized, so only the flag check
		// prevents a repeat.
		if (initialisedChildren) return;
		childMetadataObjects = filter.getChildMetadataObjects();
		initialisedChildren = true;
	}


    protected synchronized void initialiseProperties() {
        if (initialisedProperties)
            return;
        setConnection(filter.getConnection());
        this.dataType = filter.getDataType();
        this.caption = filter.getCaption();
        this.description = filter.getDescription();
        this.v5UniqueName = filter.getV5UniqueName();
        initialised = true;
        
        this.name = filter.getName();
        this.uniqueID = filter.getUniqueID();
        this.uniqueName = filter.getUniqueName();
    
        initialisedProperties = true;
    }
    
    public String toString() {
        return getUniqueName();
    }

    public Object getProperty(String name) {
        return filter.getProperty(name);
    }

    public MetadataType getObjectType() {
        return filter.getObjectType();
    }

	/**
	 * Returns the same filter that was passed to the constructor.
	 */
	public IFilter getWrappedFilter() {
		return filter;
	}

}
