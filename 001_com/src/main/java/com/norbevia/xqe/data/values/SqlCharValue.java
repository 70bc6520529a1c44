package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.TextType;
import com.ibm.icu.text.Collator;

/**
 * Models a string of chars in SQL.
 */
public abstract class SqlCharValue extends TextValue
{
	private static final long serialVersionUID = 3208507010236014212L;  ///< Generated serial ID.

	/**
	 * The collator passes straight through to TextValue. This class adds no state of its own.
	 */
	SqlCharValue(TextType aDataType, Collator theCollator)
	{ 
		super(aDataType, theCollator); 
	}
}
