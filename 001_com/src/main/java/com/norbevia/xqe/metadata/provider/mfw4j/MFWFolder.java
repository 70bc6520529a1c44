/*
 * Wraps a folder object in the MFW model and exposes only its type, name and ID. Name and ID are
 * fetched once through the inherited query helpers and then kept in fields. A null result leaves
 * the field null, so that query repeats on the next call.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.MetadataType;

/***********************************
 * Java wrapper of MFW Folder metadata object.
 */
public class MFWFolder extends MFWMetadata  implements IFolder
{
   protected String name	= null;
   private String id   = null;

	static final long serialVersionUID = 7647274105530911872L;
   
   
   MFWFolder(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle mfwhandle[])
   {
 	  super(mfwConnection,mfwhandle);

   }
   
   public MetadataType getObjectType()
   {
     return MetadataType.FOLDER;
   }
   public String getName()
   {
     if (name == null)
 	   name = queryName();
     return name;
   }
   public String getID()
   {
     if(id == null)
     {
   	  
       id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]); 
     }
     return id;
   }   

 
   

} //end class
