/*
 * Represents an alias table in one of two ways. One constructor merges the entries of other alias
 * tables up front, and the other leaves the entries to be fetched lazily from the metadata
 * connection as parameter map entries. toString prints one entry per line.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MFWAlias extends MFWMetadata implements IAlias {

    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWAlias.class);

    MFWAlias(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }

    /**
     * Combines the entries of the given alias tables.
     *
     * @param aliasTables
     */
    MFWAlias(MFWMetadataConnection mfwConnection, List<IAlias> aliasTables) {
        // The handle is null here, but because aliasEntries is filled below, getAliasEntries never
        // reaches its query that uses getHandle.
        super(mfwConnection, null);
        List<IAliasEntry> aliasEntryList = new ArrayList<IAliasEntry>();
        // Entries keep the order of the tables and then each table's own order, and duplicate keys
        // are kept. An empty list gives no entries, and a null list throws NullPointerException.
        for ( IAlias aliasTable : aliasTables ) {
            aliasEntryList.addAll(aliasTable.getAliasEntries());
        }
        // The field's "= null" initializer runs before this constructor body, so this assignment
        // is the value that survives.
        aliasEntries = Collections.unmodifiableList(aliasEntryList);
    }

    private List<IAliasEntry> aliasEntries = null;

    @Override
    public List<IAliasEntry> getAliasEntries() {
        // On the first call for a handle-based instance, the result is downcast from IMetadata to
        // IAliasEntry and cached as a read-only list that later calls reuse.
        if (aliasEntries == null) {
            List<IAliasEntry> aliasentries = Collections.unmodifiableList(
                    CollectionCast.downcast(
                            this.getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_parameterMapEntry),
                            IMetadata.class, IAliasEntry.class));
            aliasEntries = aliasentries;
        }
        return aliasEntries;
    }

    @Override
    public MetadataType getObjectType() {
        return MetadataType.ALIAS;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    @Override
    public String toString(){
        StringBuilder buffer = new StringBuilder();
        // Calling getAliasEntries here may trigger the lazy fetch. Every entry is followed by
        // LINE_SEPARATOR, so the output ends with a separator and is empty when there are no
        // entries.
        for(IAliasEntry aliasEntry: this.getAliasEntries())
        {
        	
            buffer.append(aliasEntry.toString()).append(MetadataConstants.LINE_SEPARATOR);
        }
        return buffer.toString();
    }
}
