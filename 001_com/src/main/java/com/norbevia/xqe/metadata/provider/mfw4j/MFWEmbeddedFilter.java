/*
 * Wraps one embedded-filter object in the MFW model and reads its properties through the inherited
 * handle and connection. Scalar properties come from queryValue with a resource id, and the ID and
 * expression are fetched once and then kept in fields. Related objects come back from the
 * connection as IMetadata lists, which are narrowed to the security interfaces. Child objects are
 * built from the gateway's child handles and cached as an unmodifiable list.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.ISecurityFilterBasedOn;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MFWEmbeddedFilter extends MFWMetadata implements IEmbeddedFilter
{
   private String id   = null;
   /**
    * Null means not yet fetched. A null result from queryExpression leaves it null, so the next
    * call queries again; id behaves the same way.
    */
   private String expression   = null;

   public static final String PROP_STRING_AS_NEEDED = "asNeeded";

	static final long serialVersionUID = 7647274105530911872L;
 
	
	MFWEmbeddedFilter(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle mfwhandle[])
	{
 	  super(mfwConnection,mfwhandle);

	}
  public MetadataType getObjectType()
  {
    return MetadataType.EMBEDDED_FILTER;
  }

  public String getApplyAttribute()
  {
    // Not cached: the apply property is queried again on each call.
    return queryValue( MFWModelRes.getInstance().RID_apply, new short[0]);
   
  }
  
  public String getExpression()
  {
    if (expression == null)
		   expression = queryExpression();
	  return expression;

  }
  
  public List<ISecurityFilterBasedOn> getSecurityFilterBasedOn()
  {
    List<IMetadata> tempList;
    List<ISecurityFilterBasedOn> securityFilterBasedOns;
    
  	// Both this list and the security-object list are queried fresh on each call, and downcast
  	// narrows the element type from IMetadata.
  	tempList =  getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_basedOn, new short[0]); 
  	securityFilterBasedOns   = CollectionCast.downcast(tempList,IMetadata.class,ISecurityFilterBasedOn.class);
  	return securityFilterBasedOns;
  	
	  
  }

  public List<ISecurityObject> getSecurityObject()
  {
    List<ISecurityObject> securityObjects;
    List<IMetadata> temp;
    
    temp = getConnection().queryMetadata(getHandle(),  MFWModelRes.getInstance().RID_securityObject, new short[0]);
    
    securityObjects = CollectionCast.downcast(temp,IMetadata.class,ISecurityObject.class);
    
	  
    return securityObjects;
  }  
  public String toString()
  {
	   String cn= getClass().getName() + ".0x" + "unknown";

	   return cn; 
  }  

  public String getID()
  {
    if(id == null)
    {
      id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]); 
    }
    return id;
  }

  
  public List<IMetadata> getChildMetadataObjects()
  {
	  if(childMetadataObjects == null)
	  {
	     List<IMetadata> children = new ArrayList<IMetadata>();
	     
         // With no handle, the empty list is still cached, so later calls do not retry the
         // gateway.
         if (getHandle() != null)
         {
                     //traverse all children of the object
	 	             MFWMultiRequestHandle[] childrenHandles = getConnection().getGateway().getAllObjectChildren(getHandle());


		             for (int i=0; i < childrenHandles.length; i++)
		             {
		            	 MFWMultiRequestHandle childHandle = childrenHandles[i];
		            	 // A child that the connection cannot map to a metadata object comes back
		            	 // null and is skipped, so the list can be shorter than childrenHandles.
		            	 IMetadata childObj = getConnection().mfwObjectToMetadataObject(childHandle);
		            	 if(childObj != null)
		            	 {
		            	    children.add(childObj);
		            	 }            	 

		             }	  
         }
         

	     // Wrapping the list keeps callers from changing the shared cached list.
	     childMetadataObjects = Collections.unmodifiableList(children); //create unmodifiable list;
	  
	  }
	  return childMetadataObjects;
  }
  
 

  public IMetadata getRefObject()
  {
    // A missing reference gives null without touching the connection; otherwise
    // bindMetadataReference resolves the stored reference string to a metadata object.
    String refObj =  queryValue(MFWModelRes.getInstance().RID_refobj, new short[0]);	
	
    if (refObj == null)
       return null;
    
    return getConnection().bindMetadataReference(refObj);
  }

}
