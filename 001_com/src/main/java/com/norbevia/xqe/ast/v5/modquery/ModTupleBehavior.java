/*
 * Represents a modTupleBehavior node whose capture always throws XQERuntimeException. As a result,
 * any modTuple that contains this element fails while it is being captured, unless the factory
 * yields no node for it. Its type code and names let the factory create it and let other nodes
 * recognise it by type.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

/**
 * 
 * <P>
 * ModTupleBehavior placholder  not implemented yet
 * 
 */
public class ModTupleBehavior extends V5QueryNode
{
    /***************************************************************************
     * Constants
     **************************************************************************/
    // node name
    public final static String NODE_TYPE_NAME = "ModTupleBehavior";
    /**
     * ModTuple matches this name when deciding which child elements it accepts.
     */
    public final static String V5_NODE_NAME   = "modTupleBehavior";

    /***************************************************************************
     * Inherited methods
     **************************************************************************/

    public int getType()
    {
        return V5NodeTypeEnum.MODTUPLEBEHAVIOR;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void capture( PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, 
    	V5InvalidElementException
    {
        // The message is built from getNodeTypeName, giving "ModTupleBehavior is not supported
        // yet". The declared checked exceptions are never thrown.
        throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
        		getNodeTypeName() + " is not supported yet");
    }

}
