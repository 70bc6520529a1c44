/*
 * Represents an alias table as a list of alias entries, built one of two ways. The handle-based
 * constructor leaves the list unset, and the first call to getAliasEntries queries the model for
 * this handle's parameterMapEntry children and caches them. The list-based constructor passes no
 * handles and instead merges the entries of several alias tables up front. Either way the list is
 * unmodifiable, and toString prints it one entry per line.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MFWAlias extends MFWMetadata implements IAlias
{
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWAlias.class);

    MFWAlias(MFWMetadataConnection mfwConnection,
    		 MFWMultiRequestHandle[] mfwHandle) 
	{
		super(mfwConnection, mfwHandle);
	}  
    
    /**
     * Entries are concatenated in the order of the given tables, duplicates kept; an empty table
     * list gives an empty, non-null entry list, so the lazy query never runs.
     */
    public MFWAlias( MFWMetadataConnection mfwConnection, List<IAlias>  aliasTables )     
    {
        super( mfwConnection, null );
        List<IAliasEntry> aliasEntryList = new ArrayList<IAliasEntry>();
        for( IAlias aliasTable : aliasTables )
        {
            aliasEntryList.addAll( aliasTable.getAliasEntries() );
        }
        aliasEntries =  Collections.unmodifiableList( aliasEntryList );       
    }

    /**
     * Its null initializer runs before any constructor body, so the merged list set by the
     * list-based constructor is not overwritten.
     */
    private List<IAliasEntry> aliasEntries = null;
    
    /**
     * @return aliasEntries
     */
    public List<IAliasEntry> getAliasEntries() {
        if ( aliasEntries == null ) {
            // Child metadata is downcast from IMetadata to IAliasEntry and wrapped read-only
            // before caching.
            aliasEntries = Collections.unmodifiableList( CollectionCast.downcast(    
                getConnection().queryMetadata (    
                    getHandle(),
                    MFWModelRes.getInstance().RID_parameterMapEntry
                ),
                IMetadata.class, IAliasEntry.class )
            );        
        }
        return aliasEntries;
    }
	
    @Override
	public MetadataType getObjectType()
    {
		return MetadataType.ALIAS;
    }
	
    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    /**
     * With no entries the result is an empty string.
     */
    @Override
    public String toString()
    {
    	StringBuilder buffer = new StringBuilder();
    	for (IAliasEntry aliasEntry:getAliasEntries())
    	{
    		buffer.append(aliasEntry.toString()).append(MFWConstant.LINE_SEPARATOR);
    	}
    	return buffer.toString();
    }
}
