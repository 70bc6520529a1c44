/*
 * Holds an action's command, command type and coordinate in mutable fields that are filled only
 * through the setters and returned unchanged by the IAction getters. The object type is fixed to
 * ACTION.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;
import com.norbevia.xqe.metadata.IAction;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

class MFWAction extends MFWMetadata implements IAction {

    /**
     * A single BeanPropertySupport built from this class is shared by all instances and returned
     * by getBeanPropertySupport.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWAction.class);

    /**
     * commandType, command and coordinateValue stay null until their setters run, because nothing
     * in this class reads them from the metadata connection.
     */
    protected ActionTypeEnum commandType = null;
    protected String command = null;
    protected String coordinateValue = null;
    /**
     * getCoordinateType returns CUBE unless setCoordinateType is called, and passing null to that
     * setter replaces the default with null.
     */
    protected ActionCoordinateTypeEnum coordinateType = ActionCoordinateTypeEnum.CUBE;

    MFWAction(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }

    @Override
    public ActionTypeEnum getCommandType() {
        return commandType;
    }
    
    public void setCommandType(ActionTypeEnum theCommandType) {
        commandType = theCommandType;
    }
 
   @Override
    public String getCommand() {
        return command;
    }
    
    public void setCommand(String theCommand) {
        command = theCommand;
    }
    
    @Override
    public String getCoordinateValue() {
        return coordinateValue;
    }
    
    public void setCoordinateValue(String theCoordinateValue) {
        coordinateValue = theCoordinateValue;
    }
    
    @Override
    public ActionCoordinateTypeEnum getCoordinateType() {
        return coordinateType;
    }
 
    public void setCoordinateType(ActionCoordinateTypeEnum theCoordinateType) {
        coordinateType = theCoordinateType;
    }

    @Override
    public MetadataType getObjectType() {
        return MetadataType.ACTION;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }
}
