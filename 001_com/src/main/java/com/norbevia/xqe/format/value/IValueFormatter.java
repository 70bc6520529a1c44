package com.norbevia.xqe.format.value;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.format.FormatPropertySet;

import java.util.Locale;

/**
 * Methods for updating the string value associated with an
 * IValue using the given FormatPropertySet.
 */
public interface IValueFormatter
{
    /**
     * Update the string value using the given format properties and locale.
     * 
     * @param value The value.
     * @param formatProperties The properties.
     * @param locale The locale.
     * 
     * @return the new string value.
     */
    String applyFormat(IValue value, FormatPropertySet formatProperties, Locale locale);
    
    /**
     * True if this formatter can work on the given value, false otherwise.
     * 
     * @param value The value.
     * @return True if this formatter can work on the value, false otherwise.
     */
    boolean canApply(IValue value);
}
