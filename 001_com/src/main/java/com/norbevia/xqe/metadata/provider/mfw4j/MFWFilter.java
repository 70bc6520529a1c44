/*
 * Wraps a plain filter object in the MFW model. Name, ID and expression are each queried once
 * through the inherited helpers and then served from fields. The ID serves as both unique names,
 * while the expression-locale unique name is built from the parent's.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class MFWFilter extends MFWMetadata implements IFilter
{
	
   protected String name = null;
   private String id   = null;
   private String expression   = null;

	MFWFilter(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle mfwhandle[])
	{
 	  super(mfwConnection,mfwhandle);

	}
	
  public String getExpression()
  {
     if (expression == null)
 	   expression = queryExpression();
     return expression;
     
  }
  public MetadataType getObjectType()
  {
    return MetadataType.FILTER;
  }
  
  public String getName()
  {
    if (name == null)
       name = queryName();
    return name;
  }

  public String getV5UniqueName() 
  {
	return  getID();
  }

  public String getV5UniqueNameInExpressionLocale() 
  {
	
	// The parent's own expression-locale name comes first. For a parent result P and a filter name
	// N, the result is appendUniqueName(P, N).
	MFWMetadata parent = (MFWMetadata)queryParentObject(); 
	String parentName = parent.getV5UniqueNameInExpressionLocale();
	
    return UniqueNameGenerator.appendUniqueName((String)parentName,getName());
	  
  }

  public String getID()
  {
    if(id == null)
    {
      id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
    }
    return id;
  }  

  public String getUniqueName()
  {
	  return getID(); 
  }

 
 


} //end class
