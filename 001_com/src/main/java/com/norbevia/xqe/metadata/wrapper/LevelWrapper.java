package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.QueryItem;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Presents an underlying ILevel as a provider Level. Query items are wrapped through the
 * CubeWrapper, and secondary levels can be attached as dynamic properties.
 */
public class LevelWrapper extends Level {
	
	private ILevel level = null;
	//overall model string expression for the business key or name property
	private String businessKeyModelExpression = null;
	/**
	 * Exposes a secondary level as a string-typed property of the enclosing level. Hierarchy,
	 * dimension, connection and unique name all come from the owning LevelWrapper.
	 */
	public class DynamicPropertyWrapper extends QueryItem implements IProperty{
		private ILevel wrapLevel;
		
		/**
		 * get the wrap Level metadata object referenced by the dynamic property
		 * @return the level
		 */
		public ILevel getWrappedLevel()
		{
			return wrapLevel;
		}
		
		/**
		 * Get the hierarchy that the child belongs to
		 * 
		 * @return the IHierarchy object
		 */
		@Override
		public IHierarchy getHierarchy()
		{
			return LevelWrapper.this.getHierarchy();
		}
		
		/**
		 * Get the dimension that the child belongs to
		 * 
		 * @return the IDimension object
		 */
		@Override
		public IDimension getDimension()
		{
			return LevelWrapper.this.getDimension();
		}
		
		/**
		 * Get the level that owns the dynamic property
		 * 
		 * @return the ILevel object
		 */
		@Override
		public ILevel getLevel()
		{
			return LevelWrapper.this;
		}
		
		/**
		 * returns if the metadata is a property
		 * 
		 * @return is property
		 */
		@Override
		public boolean isProperty()
		{
			return true;
		}
		
		/**
		 * returns the data type name
		 * 
		 * @return the data TypeName
		 */
		@Override
		public String getDatatypeName()
		{
			return "nVarChar";
		}
		
		/** 
		 * Get the connection to the data source that metadata
		 * belongs to 
		 * 
		 * @return connection
		 */
		@Override
		public MetadataConnection getConnection()
		{
			return LevelWrapper.this.getConnection();
		}
		
		/**
		 * The unique name of the metadata object. 
		 * The property name (dimension name, referenced level name and rowset id, separated by "@")
		 * is appended to the unique name of the owning level.
		 * @return unique name
		 */
		@Override
		public String getUniqueName()
		{
			// For example, a property named "Products@Line@3" on a level with unique name U gets U
			// with "Products@Line@3" appended.
			return UniqueNameGenerator.appendUniqueName(LevelWrapper.this.getUniqueName(), name);
		}
		
		/**
		 * Dynamic properties have no roles
		 * 
		 * @return always null
		 */
		@Override
		public List<String> getRoles()
		{
			return null;
		}
		/**
		 * indicate the property is custom property or not
		 * @return boolean
		 */
		@Override
		public boolean isCustomProperty(){
			return false;
		}
	}
	
	private String applyTo;
	
	public LevelWrapper(IHierarchy parentHierarchy, ILevel wrappedLevel){
	  this.hierarchy = parentHierarchy;	
	  this.level = wrappedLevel;
	  // Properties are loaded eagerly, so the wrapped level's hierarchy default member is resolved
	  // during construction.
	  this.initialiseProperties();
	}

	@Override
	public void populateChildren() {
		if (this.initialisedChildren) {
			return;
		}
		if (this.childMetadataObjects == null){
			this.childMetadataObjects = new ArrayList<IMetadata>();
		}
		
		this.recursivePopulateChildren(this.level);
		this.initialisedChildren = true;
	}
	
	private void recursivePopulateChildren(IMetadata metadata){	
		List<IMetadata> childs = metadata.getChildMetadataObjects();
		// Folder contents are flattened into this level's children, so nesting in the wrapped
		// level is not kept.
		for(IMetadata childObj : childs){
			IMetadata wrappedfChild = null;
			if(childObj.getObjectType() == MetadataType.QUERY_ITEM){
				//wrap query item with level wrapper
				CubeWrapper cube = ((CubeWrapper)this.getHierarchy().getDimension().getCube());
				wrappedfChild = cube.createQueryItemOfLevel(this, (IQueryItem)childObj);	
			}
			else if(childObj.getObjectType() == MetadataType.FOLDER){
				//flatten the folder contents into this level
				this.recursivePopulateChildren(childObj);
			}
			else{
				this.childMetadataObjects.add(childObj);
			}
		}
	}

	@Override
	protected synchronized void initialiseProperties() {
		

		if (initialisedProperties) 
			return;

		setConnection(level.getConnection());
		dataType = level.getDataType();
		caption = level.getCaption();
		description = level.getDescription();
		isUnique = level.isUnique();
		autoGenerated = level.isAutoGenerated();
		v5UniqueName = level.getV5UniqueName();
		autoGenerated = level.isAutoGenerated();
		this.initialised = true;
		this.orderOfMagnitude = level.getOrderOfMagnitude();
		//in Powerplay Normal (MDL) Modeler - multiple-level all members have same names in CDN modeler they will have different names,
		//because getName() is called in the Member class when initializing the members of this level, we have to make sure that
		//member unique name return unique names that are going to point to correct member
		//In PP CDN Model and higher the above problem will not exist
		String levelName = level.getName();
		// A level named like the hierarchy's default member gets the hierarchy name and "_" as a
		// prefix. For example, level "Years" in hierarchy "Time" becomes "Time_Years", so member
		// unique names stay distinct.
		IMember defaultMember = level.getHierarchy().getDefaultMember();
		if (defaultMember != null){
			String defaultMemberName = defaultMember.getName();
			if (levelName.equals(defaultMemberName)){
				StringBuilder sb = new StringBuilder(getHierarchy().getName());
				sb.append("_");
				sb.append(levelName);
				this.name = sb.toString();
			}
			else {
				this.name = level.getName();
			}
		}
		else {
			this.name = level.getName();
		}
			
		this.uniqueName = UniqueNameGenerator.appendUniqueName(this.getHierarchy().getUniqueName(), name); 
		//Override the non-calculated members
		members = level.getMembers();
		
		
		this.initialisedProperties = true;
	}
	
    @Override
    public String toString() {
    	return getUniqueName();
    }

    @Override
    public Object getProperty(String propertyName) {
    	//the "expression" property is hidden; it is not part of the property list
		if (propertyName.compareTo("expression") == 0){
			return null;
		}
		return level.getProperty(propertyName);	
    }
    @Override
	public List<IProperty> getMemberProperties() {
        // Static properties are collected once into an unmodifiable list. Dynamic properties are
        // appended on each call in a new mutable list.
        if (memberProperties.size() == 0) {
            // Only get members if it isn't already populated.
            populateChildren();
            List<IProperty> propertyList = new ArrayList<IProperty> ();
            Iterator<IMetadata> it = childMetadataObjects.iterator();
            while( it.hasNext() ) {
            	IMetadata item = it.next();
            	if( item instanceof IProperty )
            	{
            		propertyList.add( (IProperty) item );
            	}
            }
            memberProperties =  Collections.unmodifiableList(propertyList);
        }
        if (this.hasDynamicProperty()){
        	List<IProperty> rt = new ArrayList<IProperty>();
        	rt.addAll(memberProperties);
        	Collection<Object> dynamic = dynamicProperties.values();
        	for (Object o: dynamic){
        		rt.add((IProperty)o);
        	}
        	return rt;
        }else{
        	return memberProperties;
        }

    }
    
    public boolean hasDynamicProperty(){
    	return dynamicProperties != null && !dynamicProperties.isEmpty();
    }


	@Override
	public ISortItem[] getSortItems(){
		return level.getSortItems();
	}

    // Find the query item of this level that has the given role
    public IQueryItem getQueryItemWithRole(String role, boolean returnFirstIfNull) {
    	return this.getQueryItemWithRole(this.level,role,returnFirstIfNull);
    }
    
    /**
     * Returns the first query item whose roles contain the role, searching folders depth-first in
     * order. Nested calls never fall back to their first item.
     */
    private IQueryItem getQueryItemWithRole(IMetadata metadata, String role, boolean returnFirstIfNull){
    	IQueryItem result = null;
    	
    	List<IMetadata> items = metadata.getChildMetadataObjects();
    	// An empty list returns null even when returnFirstIfNull is set.
    	if (items.size() <= 0) {
		  return null;
	    } 
    	
		IQueryItem firstQI = null;

		Iterator<IMetadata> it = items.iterator();
		while(result == null && it.hasNext()) {
			IMetadata item = it.next();
			if(item instanceof IQueryItem) {
				if ((firstQI == null)) {
					firstQI = (IQueryItem)item;
				}
				// Check if this qi matches the role param
				if (item instanceof IProperty) {
					IProperty qItem = (IProperty)item;
					List<String> roles = qItem.getRoles();
					if (roles != null && roles.contains(role)) {
						result = (IQueryItem)item;
					}
				}
			}
			else if(item instanceof IFolder){
				//look up the folder that has the associated role
				IQueryItem folderRes = getQueryItemWithRole(item, role, false);
				if(folderRes != null){
					result = folderRes;
				}
			}

		}

		// The fallback is the first query item found directly under this metadata, not one inside
		// a folder.
		if( returnFirstIfNull ) {
			// We didn't find a matching role so use the first one
			if (result == null) {
				result = firstQI;
			}
		}

		return result;  
    }
    
    public String getQueryItemExpressionForKey() {
    	if (this.businessKeyModelExpression != null) {
    		return this.businessKeyModelExpression;
    	} else {

    		// The result is cached after the first call, so later changes to the level's
    		// expression are not seen.
    		String expr = (String)level.getProperty("expression");

    		if (expr == null) {
    			//use business key or the first property
    			IQueryItem key = this.getBusinessKeyQueryItem();
    			expr = key.getExpression();
    			if( expr == null ) {
    				// When a query item has no expression, its "ID" property is used as the model
    				// string.
    				expr = (String) key.getProperty("ID");
    			}
    		}
    		this.businessKeyModelExpression = MetadataUtil.extractExpressionFromModelString(expr);
    		return this.businessKeyModelExpression;
    	}
	}
    
    public String getQueryItemExpressionForCaption(){
    	String expr = (String)level.getProperty("expression");
    	
    	if( expr == null ) {
    		// A missing caption-role item falls back to the business key item, which itself falls
    		// back to the first query item.
    		IQueryItem caption = this.getMemberCaptionQueryItem();
    		if( caption == null ) {
    			caption = this.getBusinessKeyQueryItem();
    		}
    		expr = caption.getExpression();
    		if( expr == null ) {
    			expr = (String) caption.getProperty("ID");
    		}
    	}
    	
    	return MetadataUtil.extractExpressionFromModelString(expr);
    }
    
    public IQueryItem getBusinessKeyQueryItem() {   	
        return getQueryItemWithRole(this.level, DMRLevel.BUSINESS_KEY, true);
    }   

    public IQueryItem getMemberCaptionQueryItem() {  	
    	IQueryItem qi = getQueryItemWithRole(this.level, DMRLevel.MEMBER_CAPTION, false);	    
        return qi;	
    }   
    
    @Override
    public boolean isDMR(){
    	return true;
    }
    
    public String getV5Name(){
    	return level.getName();
    }
    
    public ILevel getWrappedLevel(){
    	return this.level;
    }
    
    /**
     * Wraps a secondary level as a dynamic property of this level.
     * @param secondaryLevel the level the property refers to
     * @param rowsetId the rowset id used in the property name
     * @return the dynamic property
     */
    public IProperty wrapToDynamicProperty(ILevel secondaryLevel, int rowsetId){
    	if (this.dynamicProperties == null){
    		this.dynamicProperties = new TreeMap<String, Object>();
    	}
    	DynamicPropertyWrapper rt = new DynamicPropertyWrapper();
    	final String atSign = "@";
    	// The name has the form dimension@level@rowsetId, for example "Products@Line@3". Wrapping
    	// the same level and rowset again replaces the entry in the sorted map.
    	String name = secondaryLevel.getDimension().getName() + atSign + secondaryLevel.getName() + atSign + rowsetId;
    	rt.setName(name);
    	rt.wrapLevel = secondaryLevel;
    	this.dynamicProperties.put(rt.getName(), rt);
    	return rt;
    }
    
    /**
     * get the secondary level metadata object as part of the dynamic property of the level wrapper
     * with the property name.
     * @param name the dynamic property name
     * @return the secondary level, or null if not found
     */
    public ILevel getSecondaryLevelByDynamicPropertyName(String name){
    	if (this.dynamicProperties == null){
    		return null;
    	}
    	Object obj = this.dynamicProperties.get(name);
    	// Returns null for unknown names and for entries that are not DynamicPropertyWrapper.
    	if (obj != null && obj instanceof DynamicPropertyWrapper){
    		return ((DynamicPropertyWrapper)obj).getWrappedLevel();
    	}
    	return null;
    }
	public String getApplyTo() {
		return this.applyTo;
	}
	
	public void setApplyTo(String applyToValue) {
		this.applyTo = applyToValue;
	}	
}
