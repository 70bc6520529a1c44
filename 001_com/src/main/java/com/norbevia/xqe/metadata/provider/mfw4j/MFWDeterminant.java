/*
 * Exposes a determinant read from the model. Its key and attribute query items are resolved from
 * references stored under child nodes, and its name and ID are read once and cached in fields. The
 * two boolean flags are read again on every call and are true only for the exact text "true".
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

public class MFWDeterminant extends MFWMetadata implements IDeterminant{
    
    private String id = null;
    /**
     * Lazily filled caches: null means not yet read, and after the first read the same value is
     * returned even if the model changes.
     */
    List<IQueryItem> detAttrs = null;
    String name = null;
    List<IQueryItem> detKeys = null;
    
    MFWDeterminant(MFWMetadataConnection mfwConnection,
            MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
        
    }
    
    public List<IQueryItem> getKeys(){
        // Keys are resolved on the first call only, through getChildObjects, and are typed as
        // query items.
        if (detKeys == null){
            detKeys = CollectionCast.downcast(getChildObjects(MFWModelRes.getInstance().RID_key,MFWModelRes.getInstance().RID_refobj), 
                IMetadata.class, IQueryItem.class);
        }
        return detKeys;
    }
    
    public  List<IQueryItem> 	getAttributes(){
        if(detAttrs == null){
            detAttrs = CollectionCast.downcast(getChildObjects(MFWModelRes.getInstance().RID_attributes,MFWModelRes.getInstance().RID_refobj), 
                IMetadata.class, IQueryItem.class);
        }
        return detAttrs;
    }
    
    /**
     * This flag is not cached, so each call queries the model again.
     */
    public  boolean getCanGroup(){
        return "true".equals(queryValue(MFWModelRes.getInstance().RID_canGroup));
    }
    
    public  boolean getIdentifiesRow(){
        return "true".equals(queryValue(MFWModelRes.getInstance().RID_identifiesRow));
    }
    
    public String getName(){
        if(name == null ){
            name =  queryValue(MFWModelRes.getInstance().RID_name);
        }
        return name;
     }
    
    public MetadataType getObjectType(){
        return MetadataType.DETERMINANT;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private List<IMetadata> getChildObjects(short ridChild, short ... ridDescendants){
        List<IMetadata> childObjs = new ArrayList<IMetadata>();
        MFWMultiRequestHandle [] resultantHandles = queryHandles(ridChild, ridDescendants);
        for(MFWMultiRequestHandle handle : resultantHandles){
            String child = queryValue(handle);
            childObjs.add(getConnection().bindMetadataReference(child));
        }
        return (List)childObjs;
    }
    
    public String getID() {
        if (id == null) {
            id = queryValue(MFWModelRes.getInstance().RID_ID);
        }

        return id;
    }
}
