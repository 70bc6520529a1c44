/*
 * Concrete property definition that stores its data type, default value and flags, plus an
 * optional list of enum code and label pairs. setDataType, and for enums addEnumeratedValue, must
 * run before setDefaultValue, because that setter checks the value against the current type and
 * labels. Enum lookups scan the pair list linearly in both directions, label to code and code to
 * label. When nothing matches, they fall back to the default value.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;

public final class MFWInfoPropertyImpl extends MFWInfoProperty
{
	private static class EnumerationInfo
	{
		private String mEnumLabel;
		private int    mEnumNum;
		
		private EnumerationInfo(int enumNum, String enumLabel)
		{
			mEnumNum = enumNum;
			mEnumLabel = enumLabel.intern();
		}
	}
	
	private short mDataType = DATA_TYPE_UNKNOWN;
	private String	mDefaultValue = null;
	private boolean mIsIndexed = false;
	private boolean mIsDynamic = false; 
	private ArrayList<EnumerationInfo> mEnumerations = null;
	
	MFWInfoPropertyImpl(String aName, short aGUID)
	{
		super(aName, aGUID);
		// New properties are strings with an empty default until the setters change them.
		mDataType = MFWInfoProperty.DATA_TYPE_STRING;
		mDefaultValue = "";
		
 	}

	
    @Override
    public short getDataType()
    {
    	return mDataType;
    }
   
    
    @Override
    public String getDefaultValue() 
    {
    	return mDefaultValue;
    }
   
    
    @Override
    public boolean getDefaultBooleanValue()
    {
    	// Only the exact lowercase string true yields true; any other default, including an empty
    	// one, yields false.
    	return "true".equals(mDefaultValue);
    }
    
    
    @Override
    public boolean isIndexed()
    {
    	return mIsIndexed;
    }
    
    
    @Override
    public boolean isDynamic()
    {
    	return mIsDynamic;
    }

    
	void setDataType(short aDataType)
	{
		mDataType = aDataType;
	}
	
	
	void setDefaultValue(String aDefaultValue)
	{
		if(mDataType == MFWInfoProperty.DATA_TYPE_BOOLEAN)
		{
			MFWException.ASSERT("true".equals(aDefaultValue) || "false".equals(aDefaultValue), "Invalid default boolean value", aDefaultValue);
		}
		else if(mDataType == MFWInfoProperty.DATA_TYPE_ENUM)
		{
			// Called only for its check: an unknown label falls back to getDefaultEnumValue, which
			// asserts unless the current default, not yet replaced, is a known label.
			getEnumCode(aDefaultValue);
		}
		
		mDefaultValue = aDefaultValue;
	}
	
	
	void setIndexed(boolean bIsIndexed)
	{
		mIsIndexed = bIsIndexed;
	}


	void setDynamic(boolean bIsDynamic)
	{
		mIsDynamic = bIsDynamic;
	}


	@Override
	public int getDefaultEnumValue()
	{
		MFWException.ASSERT(mDataType == DATA_TYPE_ENUM, "getDefaultEnumValue method is only supported for enum properties");
		EnumerationInfo enumInfo = findEnumerationInfo(mDefaultValue);
		MFWException.ASSERT(enumInfo != null, "Unable to find enumeration info for default value :", mDefaultValue);
		
		return enumInfo.mEnumNum;
	}
	
	
	void addEnumeratedValue(int enumNum, String enumLabel)
	{
		if(mEnumerations == null)
			mEnumerations = new ArrayList<EnumerationInfo>();
		
		mEnumerations.add(new EnumerationInfo(enumNum, enumLabel));
	}
	
	
	@Override
	public int getEnumCode(String enumLabel)
	{
		EnumerationInfo eInfo = findEnumerationInfo(enumLabel);
		if(eInfo == null)
			return getDefaultEnumValue();
		
		return eInfo.mEnumNum;
	}
	
	
	public String validateEnumeratedValue(int enumNum)
	{
		EnumerationInfo eInfo = findEnumerationInfo(enumNum);
		// With pairs (0, low) and (1, high) and default low, code 5 returns low and code 1 returns
		// high.
		if(eInfo == null)
			return getDefaultValue();
		
		return eInfo.mEnumLabel;
	}
	
	
	private EnumerationInfo findEnumerationInfo(String enumLabel)
	{
		EnumerationInfo outEnumInfo = null;
		if(mEnumerations == null)
			return outEnumInfo;
		// Stops at the first match, so when labels repeat, the pair added earliest wins.
		for(int idx = 0; outEnumInfo == null && idx < mEnumerations.size(); idx++)
		{
			EnumerationInfo anEnumInfo = mEnumerations.get(idx);
			if(anEnumInfo.mEnumLabel.equals(enumLabel))
				outEnumInfo = anEnumInfo;
		}
		
		return outEnumInfo;
	}
	
	
	private EnumerationInfo findEnumerationInfo(int enumCode)
	{
		EnumerationInfo outEnumInfo = null;
		if(mEnumerations == null)
			return outEnumInfo;
		for(int idx = 0; outEnumInfo == null && idx < mEnumerations.size(); idx++)
		{
			EnumerationInfo anEnumInfo = mEnumerations.get(idx);
			if(anEnumInfo.mEnumNum == enumCode)
				outEnumInfo = anEnumInfo;
		}
		
		return outEnumInfo;
	}

	@Override
	void destroy()
	{
		super.destroy();
		if(mEnumerations != null)
		{
			mEnumerations.clear();
		}
	}
}
