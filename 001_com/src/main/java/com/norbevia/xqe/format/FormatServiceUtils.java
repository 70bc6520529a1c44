package com.norbevia.xqe.format;

import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.util.ArrayWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This set of static helper functions for the FormatService class.
 */
public class FormatServiceUtils
{
  /**
   * NUM_KEYS counts only the always-present slots (parser type, validity, locale); the optional
   * format info slot is added on top when it is non-null.
   */
  private static final int NUM_KEYS = 3;    // Whenever a new value is added to the cache key the NUM_KEYS needs to be updated.

  /**
   * Iterate through the list of operand property sets, and create a list of all
   * properties that match the passed in property name.
   * 
   * @param propName The name of the property to extract.
   * @param operandList List of the operand property sets.
   * @return A list of all the properties with the passed in name, from all the
   * operand sets, in the order of the operands from left to right.
   */
  public static List<FormatPropertyValue> extractPropertyFromOperandList(String propName,
                                                                         List<FormatPropertySet> operandList)
  {
    // Extract all the properties into a list.
    List<FormatPropertyValue> properties = new LinkedList<FormatPropertyValue>();
    // Operands without the property are skipped, so the result may be shorter than the operand
    // list and is empty when no operand has it.
    for (FormatPropertySet formatPropertySet : operandList)
    {
      FormatPropertyValue setProperty = formatPropertySet.getPropertyValue(propName);
      if (null != setProperty)
      {
        properties.add(setProperty);
      }
    }

    return properties;
  }
  
  
  /**
   * Generates a cache key for caching the compiled formatting information.  The result is a generated
   * ArrayWrapper object which takes an array of objects.  IMPORTANT: Remember to update the NUM_KEYS 
   * constant when a new entry is added to the cache_key object array.
   * 
   * @param parserType type of the format parser.
   * @param isValid true if the string is valid otherwise false.
   * @param formatInfo format info object.
   * @param locale the locale.
   * @return The created ArrayWrapper.
   */
  public static Object generateFormatCacheKey(FormatParserType parserType,
                                              boolean isValid,
                                              IFormatInfo formatInfo,
                                              Locale locale)
  {
    // The array is sized exactly, e.g. 3 slots without format info and 4 with it, so a new
    // always-present entry needs NUM_KEYS raised or the writes below overflow the array.
    int numKeys = NUM_KEYS;
    if (null != formatInfo)
    {
      numKeys++;
    }
    Object[] cacheKey = new Object[numKeys];
    
    int i = 0;
    // Slot order is part of the key's identity; reordering these writes changes every generated
    // key.
    cacheKey[i++] = parserType;
    cacheKey[i++] = isValid;
    cacheKey[i++] = locale;
    if (null != formatInfo)
    {
      cacheKey[i++] = formatInfo;
    }

    return new ArrayWrapper<Object>(cacheKey);
  }

}
