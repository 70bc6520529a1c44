/*
 * Represents one key/value entry of an alias table, reading the key and value lazily from the
 * metadata connection and caching them, and prints them as key=...;value=...;.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

class MFWAliasEntry extends MFWMetadata implements IAliasEntry {

    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWAliasEntry.class);

    private String key = null;

    private String value = null;

    MFWAliasEntry(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }

    @Override
    public MetadataType getObjectType() {
        // Reports the same ALIAS type that MFWAlias uses.
        return MetadataType.ALIAS;
    }


    @Override
    public String getKey() {
        // A null from queryValue is not remembered, so a missing key is queried again on every
        // call; the same holds for value.
        if (key == null){
            key = this.queryValue(MFWModelRes.getInstance().RID_key);
        }
        return key;
    }

    @Override
    public String getValue() {
        if (value == null) {
            value = this.queryValue(MFWModelRes.getInstance().RID_value);
        }
        return value;
    }
    
    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        // For example, key "a" and value "b" give "key=a;value=b;", and a null from either getter
        // prints as "null".
        toString.append("key=").append(getKey()).append(";") //$NON-NLS-1$ //$NON-NLS-2$
                .append("value=").append(getValue()).append(";"); //$NON-NLS-1$ //$NON-NLS-2$
        return toString.toString();
    }
}
