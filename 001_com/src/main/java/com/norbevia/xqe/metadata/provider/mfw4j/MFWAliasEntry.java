/*
 * Represents one key and value pair of an alias table, each read lazily from the model by resource
 * id and cached. It reports the ALIAS object type, the same as the table that holds it.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public class MFWAliasEntry extends MFWMetadata implements IAliasEntry
{
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWAliasEntry.class);

    MFWAliasEntry(MFWMetadataConnection mfwConnection,
    		 MFWMultiRequestHandle[] mfwHandle) 
	{
		super(mfwConnection, mfwHandle);
	}  
    
    /**
     * Null marks a value not yet loaded; a null answer from the model means the query repeats on
     * the next call.
     */
    private String key = null;
    private String value = null;   
	
    @Override
	public MetadataType getObjectType()
    {
		return MetadataType.ALIAS;
    }
	
    /**
     * @return the key
     */
    public String getKey() {
        if (key == null) {
            key = queryValue(MFWModelRes.getInstance().RID_key);
        }
        return key;
    }

    /**
     * @return the value
     */
    public String  getValue() {
        if (value == null) {
            value = queryValue(MFWModelRes.getInstance().RID_value);
        }
        return value;
    }
    
    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    /**
     * Builds "key=K;value=V;", so key "a" and value "b" give "key=a;value=b;", and calling it may
     * trigger both lazy queries.
     */
    @Override
    public String toString()
    {
    	StringBuilder toString = new StringBuilder();
    	toString.append("key=").append(getKey()).append(";")
    			.append("value=").append(getValue()).append(";");
    	return toString.toString();
    }
}
