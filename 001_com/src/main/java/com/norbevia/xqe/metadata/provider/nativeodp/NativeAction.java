/*
 * Wraps one action record from the native metadata provider as an action metadata object. The
 * command, command type and coordinate getters read straight from the record given to the
 * constructor. Data type, object type, parent and children are fixed values that ignore the
 * record.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;
import com.norbevia.xqe.metadata.IAction;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

/**
 * Implementation of an OLAP Action.
 */
@BeanClassIntrospection(enabled=false)
public class NativeAction
    extends NativeMetadata
    implements IAction 
{
    /**
     * One instance shared by the whole class, and getBeanPropertySupport returns it for every
     * object.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = 
        new BeanPropertySupport(NativeAction.class);
    
    /**
     * Set once in the constructor and never replaced, so every getter reflects the same provider
     * row.
     */
    private final ActionRecord record;
    
    /**
     * Constructs a new NativeAction based on the Action record.
     * 
     * @param theMDConnection The metadata connection being used.
     * @param theRecord The Action record for the Action.
     */
    NativeAction(NativeMetadataConnection theMDConnection, 
        ActionRecord theRecord) 
    {
        super(theMDConnection);
        record = theRecord;
    }
    
    @Override
    protected MetadataRecord getRecord() {
        return record;
    }
        
    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    @Override
    @BeanMethodIntrospection(enabled=true)
    public String getCommand() {
        return record.getCommand();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public ActionTypeEnum getCommandType() {
        return record.getCommandType();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public ActionCoordinateTypeEnum getCoordinateType() {
        return record.getCoordinateType();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public String getCoordinateValue() {
        return record.getCoordinateValue();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public IDataType getDataType() {
        // Reported as the string type whatever the record holds.
        return DataTypeFactory.getStringType();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public MetadataType getObjectType() {
        return MetadataType.ACTION;
    }

    @Override
    public IMetadata getParentObject() {
        // An action has no parent here, so a walk up the tree stops at this object.
        return null;
    }

    @Override
    public boolean hasChildMetadataObjects() {
        // Always false, because the action is a leaf of the metadata tree.
        return false;
    }

}
