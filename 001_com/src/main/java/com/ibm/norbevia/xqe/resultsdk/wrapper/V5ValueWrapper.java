/*
 * Wraps a Value behind IValue and translates between the engine's ValueState and the SDK's
 * ValueStateEnum in both directions. Each typed getter returns null unless the value is OK. The
 * static converters can be used without an instance, and trace writes one Value element that shows
 * either the content or the failure state.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.IDataType;
import com.ibm.norbevia.xqe.resultsdk.IValue;
import com.ibm.norbevia.xqe.resultsdk.ValueStateEnum;

import java.math.BigDecimal;

class V5ValueWrapper implements IValue 
{
	private Value mValue;

	V5ValueWrapper( Value value )
	{
		mValue = value;
	}
	
	public IDataType getDataType() 
	{
		return new DataTypeWrapper(mValue.getDataType());
	}

	public ValueStateEnum getValueState() 
	{
		return toValueStateEnum(mValue.getState());
	}

	/**
	 * Any non-OK state yields null here, so callers can tell a real NULL from an error or a
	 * security violation only through getValueState.
	 */
	public String getString() 
	{
		return mValue.isOK() ? mValue.getString() : null;
	}

	public Double getDouble() 
	{
		return mValue.isOK() ? mValue.getDouble() : null;
	}

	public BigDecimal getBigDecimal()
	{
		return mValue.isOK() ? mValue.getBigDecimal() : null;
	}

	public Integer getInteger()
	{
		return mValue.isOK() ? mValue.getInteger() : null;
	}

	static ValueStateEnum toValueStateEnum(ValueState valueState)
	{
		switch (valueState)
		{
		case OK:
			return ValueStateEnum.OK;
		case NULL:
			return ValueStateEnum.NULL;
		case SECURITY_VIOLATION:
			return ValueStateEnum.SECURITY_VIOLATION;
		// Every engine state other than the three above collapses to ERROR, so converting to the
		// SDK enum and back cannot restore the original state.
		default:
			return ValueStateEnum.ERROR;
		}
	}

	static ValueState toValueState(ValueStateEnum valueStateEnum)
	{
		switch (valueStateEnum)
		{
		case OK:
			return ValueState.OK;
		case NULL:
			return ValueState.NULL;
		case SECURITY_VIOLATION:
			return ValueState.SECURITY_VIOLATION;
		default:
			return ValueState.ERROR;
		}
	}

	void trace(XQETrace trace)
	{
		ValueStateEnum state = getValueState();

		trace.beginElement("Value");

		if (state == ValueStateEnum.OK)
		{
			trace.attribute("value",    getString());
			trace.attribute("dataType", getDataType().toString());
		}
		else
		{
			trace.attribute("state", state.toString());
		}
		trace.endElement();		
	}
}
