/*
 * Wraps one alias record as an alias metadata object tied to the cube it was built for. The record
 * holds a dimension unique name, and getDimension resolves it through the owning cube, which may
 * load that cube's dimensions from the provider on first use. Data type, object type, parent and
 * child list are fixed, and the alias reports no children.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of an OLAP Alias.
 */
@BeanClassIntrospection(enabled=false)
public class NativeAlias 
    extends NativeMetadata 
    implements IAlias 
{
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
        new BeanPropertySupport(NativeAlias.class);
    
    /**
     * The owning cube, used only to resolve the record's dimension name; it is not reported as the
     * parent.
     */
    private final NativeCube cube;
    private final AliasRecord record;
    
    /**
     * Constructs a new NativeAlias based on a AliasRecord.
     * 
     * @param theMDConnection The metadata connection being used.
     * @param theRecord The Alias record for the Alias.
     * @param theCube The Cube the Alias belongs to.
     */
    NativeAlias(NativeMetadataConnection theMDConnection,
        AliasRecord theRecord, NativeCube theCube) 
    {
        super(theMDConnection);
        record = theRecord;
        cube = theCube;
    }
    
    @Override
    protected MetadataRecord getRecord() {
        return record;
    }
    
    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    public IDimension getDimension() {
        // A null or empty name means the alias names no dimension, so null is returned without
        // asking the cube.
        String dun = record.getDimensionUniqueName();
        if (null != dun && dun.length() != 0)
        {
            // The cube checks its dimension cache first, then falls back to its full dimension
            // list.
            return cube.getDimension(dun);
        }

        return null;    
    }

    @Override
    public List<IAliasEntry> getAliasEntries() {
        return null; //TODO: figure out how this work
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public IDataType getDataType() {
        return DataTypeFactory.getStringType();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public MetadataType getObjectType() {
        return MetadataType.ALIAS;
    }

    @Override
    public IMetadata getParentObject() {
        return null;
    }

    @Override
    public boolean hasChildMetadataObjects() {
        return false;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects() {
        // Immutable empty list, matching hasChildMetadataObjects returning false.
        return Collections.emptyList();
    }

}
