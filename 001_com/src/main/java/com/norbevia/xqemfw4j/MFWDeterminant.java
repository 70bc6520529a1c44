package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a determinant; keys, attributes, flags, name and ID are each read once and then cached.
 */
class MFWDeterminant extends MFWMetadata implements IDeterminant{

	private String id = null;
	List<IQueryItem> detAttrs = null;
	String name=null;
	List<IQueryItem> detKeys = null;
	private Boolean identifiesRow = null;
	private Boolean canGroup =null;
	
	MFWDeterminant(MFWMetadataConnection mfwConnection,MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection,mfwHandle);
	}
/**
 *  @return List of IQueryItems that represent Keys in this determinant.  
 */
	@Override
	public List<IQueryItem> getKeys(){
		// Keys and attributes are stored as references, so each one is resolved to its metadata
		// object through the connection.
		if (detKeys ==null){		
			List<IQueryItem> determinantKeys = CollectionCast.downcast(
					getChildObjects(MFWModelRes.getInstance().RID_key, 
							MFWModelRes.getInstance().RID_refobj), 
					IMetadata.class, 
					IQueryItem.class);	
			detKeys = determinantKeys;
		}
		return detKeys;	
	}
	/**
	*  @return List of IQueryItems that represent Attributes in this determinant.  
 	*/
	@Override
	public List<IQueryItem> getAttributes(){
		if (detAttrs==null){
			List<IQueryItem> determinantAttributes = CollectionCast.downcast(
					getChildObjects(MFWModelRes.getInstance().RID_attributes, 
						MFWModelRes.getInstance().RID_refobj), 
						IMetadata.class, 
						IQueryItem.class);
			detAttrs = determinantAttributes;
		}
		return detAttrs;
	}
	/**
	* @return cache/returns determinants "canGroup" property 
	*/
	@Override
	public boolean getCanGroup(){
		if (this.canGroup==null){
			// Only the exact string "true" counts as true; null, "TRUE" or any other value gives
			// false. The Boolean field keeps null as "not yet read".
			this.canGroup = "true".equals(queryValue(MFWModelRes.getInstance().RID_canGroup));
		}
		return this.canGroup;
	}
	
	/**
	* @return cache/returns determinants "IdentifiesRow" property
	*/
	@Override
	public boolean getIdentifiesRow(){
		if (this.identifiesRow==null){
			this.identifiesRow = "true".equals(queryValue(MFWModelRes.getInstance().RID_identifiesRow));
		}
		return this.identifiesRow;
	}
	/**
	* @return cache/returns determinants "name" property
	*/
	@Override
	public String getName(){
		// A null property is never cached, so it is queried again on each call.
		if (this.name==null){
			this.name = queryValue(MFWModelRes.getInstance().RID_name);
		}
		return this.name;		
		}
	@Override
	public MetadataType getObjectType() 
	{
		return MetadataType.DETERMINANT;
	}
	
	/**
	 * This method will call queryHandles with the specified properties and return the list of bound IMetadata.
	 * 
	 * @param ridChild , ridDescendants
	 * @return List of wrapper IMetadataObjects referenced by the resulting handles.
	 */
	private List<IMetadata> getChildObjects(short ridChild, short... ridDescendants)
	{
		// Each handle holds a reference string. That string is bound to its metadata object,
		// keeping handle order, and an empty handle array gives an empty list.
		List<IMetadata> childObjs = new ArrayList<IMetadata>(); 
		
		MFWMultiRequestHandle[] resultantHandles = queryHandles(ridChild, ridDescendants);
		for (MFWMultiRequestHandle handle  : resultantHandles)
		{
			String child = queryValue(handle);
			childObjs.add(getConnection().bindMetadataReference(child));
		}
		
		return childObjs;
	}
	@Override
	public String getID()
	{
		if (this.id == null)
		{
			this.id  = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		
		return this.id;
	}
	
}
