/*
 * Holds one action's settings, its command type, command text, coordinate value and coordinate
 * type, as plain fields. Unlike its sibling metadata classes it fetches nothing from the model
 * connection: each getter returns only what a setter stored. The class reports itself as an ACTION
 * and shares one static bean property helper across all instances.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;
import com.norbevia.xqe.metadata.IAction;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public class MFWAction extends MFWMetadata implements IAction
{
	// BeanPropertySupport prepared once per class
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWAction.class);

	protected ActionTypeEnum CommandType = null;
	protected String Command = null;
	protected String CoordinateValue = null;
	/**
	 * The coordinate type starts as CUBE, while the other three fields stay null until their
	 * setters are called.
	 */
	protected ActionCoordinateTypeEnum CoordinateType = ActionCoordinateTypeEnum.CUBE;

	/**
	 * Package-private, so only code in this package can create actions; the connection and handles
	 * go straight to the base class.
	 */
	MFWAction(MFWMetadataConnection mfwConnection,
			  MFWMultiRequestHandle[]  mfwHandle)
	{
        super(mfwConnection, mfwHandle);
	}

	public ActionTypeEnum getCommandType()
	{
		return CommandType;
	}

	public void setCommandType(ActionTypeEnum theCommandType)
	{
		CommandType = theCommandType;
	}

	public String getCommand()
	{
		return Command;
	}

	public void setCommand(String theCommand)
	{
		Command = theCommand;
	}

	public String getCoordinateValue()
	{
		return CoordinateValue;
	}

	public void setCoordinateValue(String theCoordinateValue)
	{
		CoordinateValue = theCoordinateValue;
	}

	public ActionCoordinateTypeEnum getCoordinateType()
	{
		return CoordinateType;
	}

	public void setCoordinateType(ActionCoordinateTypeEnum theCoordinateType)
	{
		CoordinateType = theCoordinateType;
	}

	public MetadataType getObjectType()
	{
		return MetadataType.ACTION;
	}

	public BeanPropertySupport getBeanPropertySupport()
	{
		return BEAN_PROPERTY_SUPPORT;
	}
}
