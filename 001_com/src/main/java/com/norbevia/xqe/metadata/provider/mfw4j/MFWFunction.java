/*
 * Wraps a function object in the MFW model. Name and canonical name are read fresh as properties
 * on each call. The data source is resolved from a reference property through the gateway. The
 * result type and the parameters are derived by scanning the child metadata objects for procedure
 * results and parameters.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IFunction;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.MetadataType;

import java.util.ArrayList;
import java.util.List;

/*************************************
 * Java wrapper class for MFWFunction  metadata 
 */
public class MFWFunction extends MFWMetadata implements IFunction
{
	protected IDataType dataType = null;

	MFWFunction(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle mfwhandle[])
	{
 	  super(mfwConnection,mfwhandle);

	}

    public String getName()
    {
    	  return queryValue(MFWModelRes.getInstance().RID__Value, new short[0]);
    }
    
    public String getCanonicalName()
    {
    	return queryValue(MFWModelRes.getInstance().RID_canonicalName, new short[0]);
    }


  
  public IDatasource getDataSource()
  {

    MFWMultiRequestGateway gw = getConnection().getGateway();
    // The reference property is read as a handle and converted to metadata by the connection. The
    // cast requires the converted object to be an IDatasource.
    MFWMultiRequestHandle dsRefHandle = gw.getObjectReferencePropertyValue(this.getHandle(), MFWModelRes.getInstance().RID_dataSourceRef);

    return (IDatasource)getConnection().mfwObjectToMetadataObject(dsRefHandle);
  
  }
  
  	
	public IDataType getDataType()
	{
	          // Only a type that was found is cached. When no child is an MFWProcResult, null is
	          // returned and the children are scanned again on the next call.
	          if (dataType != null)
	            return dataType;
	          
	          List<IMetadata> tempList = getChildMetadataObjects(); 
	          for (IMetadata metadata : tempList) {    
	              if(metadata instanceof MFWProcResult)
	              {
	                 dataType = ((MFWProcResult)metadata).getDataType();             
	                 break; //use the first result
	              }
	          }

		return dataType;  
	}
	
	  public List<IProcParameter> getProcParameters()
	  {
		  // A new list is built on each call. It keeps the parameters in child order and skips
		  // children of any other type.
		  List<IProcParameter> funcParams = new ArrayList<IProcParameter>();
		  List<IMetadata> tempList = getChildMetadataObjects(); 
		  

	      for (IMetadata metadata : tempList) {    
	              if(metadata instanceof MFWProcParameter)
	              {
	            	  funcParams.add((IProcParameter)metadata);
	              }      
	      }
	    	  
		return funcParams;
	  
	  }
    
    

   public MetadataType getObjectType()
   {
     return MetadataType.FUNCTION;
   }
   

}
