/*
 * Pass-through format that the factory returns when no real format applies. One lazily created
 * instance prints each value's own string form. It reports empty format strings and patterns, no
 * custom or zero handling, and the null value format category.
 */
package com.ibm.cognos.qls.format.impl;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.format.IValueFormatCategory;
import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * 
 * The null value format. This format is used when the format string is null or empty,
 * or the data type is not numeric.
 */
public class NullValueFormat implements IValueFormat {
	  private static NullValueFormat nullValueFormatter;
	  
	  
	  private NullValueFormat(){
	
	  }
	  

	  
	  /**
	   * The instance is built on the first call and the same object is returned afterwards.
	   */
	  public static NullValueFormat getInstance() {
		  if(nullValueFormatter == null){
			  nullValueFormatter = new NullValueFormat();
		  }
		return nullValueFormatter;
	}
	  
	  /**
	   * Returns value.stringValue() unchanged. The value is dereferenced directly, so callers must
	   * pass a non-null value.
	   */
	  public String format(IValue value){
		  return value.stringValue();
	  }


	@Override
	public boolean isCustom() {
		return false;
	}

	@Override
	public boolean isBlankWhenZero() {
		return false;
	}

	@Override
	public String getWhenZero() {
		return null;
	}

	/**
	 * Null values count as blank, and the matching when-null text is the empty string.
	 */
	@Override
	public boolean isBlankWhenNull() {
		return true;
	}

	@Override
	public String getWhenNull() {
		return "";
	}

	@Override
	public String getDsFormatString() {
		return "";
	}
	@Override
	public String getICUFormatPattern() {
		return "";
	}


	@Override
	public IValueFormatCategory getValueFormatCategory() {
		return IValueFormatCategory.NullValueFormat;
	}


	/**
	 * Reports that no digit shaping is applied.
	 */
	@Override
	public String getDigitShaping() {
		return "none";
	}

}
