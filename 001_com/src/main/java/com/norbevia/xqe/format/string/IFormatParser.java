/*
 * Turns format info plus a locale into a FormatPropertySet, and gives a key under which that
 * parsed result can be cached.
 */
package com.norbevia.xqe.format.string;

import com.norbevia.xqe.format.FormatPropertySet;

import java.util.Locale;

public interface IFormatParser
{
  public FormatPropertySet parseFormat(IFormatInfo info, Locale locale) throws Exception;
  
  public Object getFormatCacheKey(IFormatInfo info, Locale locale);
}
