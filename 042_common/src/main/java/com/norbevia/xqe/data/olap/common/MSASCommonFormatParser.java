/*
 * Implements the MSAS format parser by delegating the work to MSASCommonFormatter.
 * getFormatCacheKey builds a key from the parser type, a validity check, the format info and the
 * locale. parseFormat casts the info, builds a formatter for the locale and unknown-currency
 * symbol, and returns the property set that the formatter produces.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.format.string.IFormatParser;
import com.norbevia.xqe.trace.LogLevel;

import java.util.Locale;

public class MSASCommonFormatParser implements IFormatParser
{
    private final FormatService  mService;

    public MSASCommonFormatParser(FormatService service)
    {
        mService    = service;
    }

	@Override
	public Object getFormatCacheKey(IFormatInfo formatInfo, Locale locale)
	{
        // The validity flag is part of the key, so info that is missing required fields is keyed
        // apart from complete info.
        return FormatServiceUtils.generateFormatCacheKey(
                                        FormatParserType.MSAS,
                                        isFormatInfoValid(formatInfo),
                                        formatInfo,
                                        locale);
	}
	
	private boolean isFormatInfoValid(IFormatInfo info)
	{
		if (null == info)
		{
			return false;
		}

		// Passing any other IFormatInfo implementation throws ClassCastException here; a null info
		// was already rejected above.
		MSASCommonFormatInfo msasInfo = (MSASCommonFormatInfo) info;
	
		// The format string, type group and unknown-currency symbol must all be non-null for the
		// info to count as valid; language and the currency flag are not checked.
		if (null == msasInfo.getFormatString())
		{
			return false;
		}

		if (null == msasInfo.getTypeGroupEnum())
		{
			return false;
		}

		if (null == msasInfo.getUnknownCurrency())
		{
			return false;
		}

        // The level check comes first, so the message string is only built when trace logging is
        // on.
        if (XQEFormatService.FSLOGGER_STRING_PARSING.isOn(LogLevel.TRACE))
        {
            XQEFormatService.FSLOGGER_STRING_PARSING.log(LogLevel.TRACE,
                    "MSASFormatString:" +  msasInfo.getFormatString());
        }
        
		
		return true;
	}

	/**
	 * main function for parsing MSAS format information.
	 * 
	 * @param info     the information about a format
	 * @param locale   the locale used
	 * @return         result the Format information object
	 */
	@Override
	public FormatPropertySet parseFormat(IFormatInfo info, Locale locale)
			throws Exception
	{
		// A null info returns null without creating a formatter.
		if (null == info)
		{
			return null;
		}

		MSASCommonFormatInfo msasInfo = (MSASCommonFormatInfo)info;
		
			// A new formatter is built on each call, using the caller's locale and the info's own
			// fallback currency symbol.
			MSASCommonFormatter commonFormatter = new MSASCommonFormatter(
				locale, msasInfo.getUnknownCurrency());
		
		FormatPropertySet set = commonFormatter.constructFormatString(
				msasInfo.getTypeGroupEnum(),
				msasInfo.getIncludeCurrency(),
				msasInfo.getFormatString(),
				msasInfo.getLanguage());
		if (null == set)
		{
			return null;
		}

		return set;
	}

	
}
