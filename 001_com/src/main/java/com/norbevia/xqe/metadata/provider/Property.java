package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;

/**
 * Property metadata object with roles, a data type and the dimension,
 * hierarchy and level it belongs to.
 */
public class Property extends Metadata implements IProperty
{
	/**
	 * A separate instance bound to Property.class, so bean introspection covers the fields of the
	 * subclass.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport( Property.class );
    /**
	 * The roles performed by this property.
	 */
	protected List<String> roles = null;
	/**
	 * The datatype of this property
	 */
	protected IDataType dataType = null;
	
    // The Dimension, Hierarchy and Level that this Property belongs to.
    protected IDimension dimension = null;
    protected IHierarchy hierarchy = null;
    protected ILevel level = null;
    
    /**
     * Construct a simple PropertyMetadata with name.
     */
    public Property( String objectName )
    {
        super( objectName );
    }    
    public Property()
    {
    }
    @Override
    public IDimension getDimension()
    {
        return dimension;
    }
    public void setDimension( IDimension theDimension)
    {
        this.dimension = theDimension;
    }   
    @Override
    public IHierarchy getHierarchy()
    {
        return hierarchy;
    }
    public void setHierarchy( IHierarchy theHierarchy)
    {
        this.hierarchy = theHierarchy;
    } 
    @Override
    public ILevel getLevel()
    {
        return level;
    }
    public void setLevel( ILevel theLevel)
    {
        this.level = theLevel;
    }
    /**
	 * Get the data type of this property.
	 */
    @Override
	public IDataType getDataType()
	{
		return dataType;
	}
	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.PROPERTY;
	}
	/**
	 * Set the data type of this property.
	 * @param theDataType
	 */
    @Override
	public void setDataType(IDataType theDataType)
	{
		this.dataType = theDataType;
	}

	 /**
     * getRoles 
     * This method returns the roles of this property.
     * @return list of strings, may be null.
     */
    @Override
    public List<String> getRoles()
    {
        return this.roles;
    }
    public void setRoles(List<String> theRoles)
    {
        this.roles = theRoles;
    }
    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
    	return BEAN_PROPERTY_SUPPORT; 
    }
    @Override
    public boolean isCustomProperty()
	{
    	// Throws NullPointerException when roles is null. A property counts as intrinsic only if
    	// it has exactly one role and that role is intrinsic; no roles, or several, makes it
    	// custom.
    	boolean intrinsic = getRoles().size() == 1 && RoleTypeEnum.isIntrinsic(getRoles().get(0));
		return !intrinsic;
	}
	
	public static final String XQE_CUSTOM_PROPERTY_NAME = "XQE_CUSTOM_PROPERTY_NAME";
}
