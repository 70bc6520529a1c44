package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * Interface which represents a property object in the metadata.
 * 
 * Plural properties of this type can in turn be used as the starting point
 * to return a list of the neighbor member objects that take their value from
 * this property.
 */
public interface IProperty extends IMetadata {
    // Gets the dimension this property is defined on.
    IDimension getDimension();
    
    // Gets the hierarchy this property is defined on.
    IHierarchy getHierarchy();
    
    // Gets the level this property is defined on.
    ILevel getLevel();
    
    // Gets the property unique name.
    @Override
	String getUniqueName();
    
    // Gets the property data type.
    @Override
	IDataType getDataType();

    // Returns an array of roles for this property
    List<String> getRoles();
    
    // Return true if this is a property generated for CmImportedDMRCustomProperties
    boolean isCustomProperty();
    
    /**
     * Plain property name, which getMemberProperty on a level looks up.
     */
    @Override
	String getName();
}
