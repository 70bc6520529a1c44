/*
 * Every FormatService operation is answered with an inert result: lookups, formatting and
 * registration return null, formatResult returns the invalid format id, and initialize and release
 * do nothing. No state is kept, so calls may come in any order and always give the same answers.
 * Code that uses this service must handle null at each call site.
 */
package com.norbevia.xqe.format;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.format.formatter.ResultFormatter;
import com.norbevia.xqe.format.string.IFormatInfo;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This class is a format service which provides no functionality.
 */
public class CSFormatService extends FormatService
{

	/**
	 * Returns null rather than an empty value, so the caller gets no property to add.
	 */
	@Override
	public FormatPropertyValue createFormatPropertyValue(String propertyName, String value)
	{
		// Not implemented
		return null;
	}

	/**
	 * The shared invalid id is returned instead of null, so callers can call isInvalid() on the
	 * result without a null check.
	 */
	@Override
	public FormatId formatResult(String expressionKeyword, List<FormatId> operandFormatIds)
	{
		// Not implemented
		return FormatId.INVALID_FORMAT_FID;	
	}

	@Override
	public FormatId formatResult(String expressionKeyword, List<FormatId> operandFormatIds, Properties externalParameters)
	{
		// Not implemented
		return FormatId.INVALID_FORMAT_FID;
	}

	/**
	 * Callers receive null, not an empty string, for every value and format id.
	 */
	@Override
	public String formatValue(IValue value, FormatId fid)
	{
		// Not implemented
		return null;
	}

	@Override
	public String formatValue(IValue value, FormatId fid, Locale locale)
	{
		// Not implemented
		return null;
	}

	@Override
	public String getCurrencyCode(FormatId fid)
	{
		// Not implemented
		return null;
	}

	@Override
	public ResultFormatter getCurrentFormatter() throws IllegalStateException
	{
		// Not implemented
		return null;
	}

	/**
	 * A null definition sends FormatPropertyDefinition.createPropertyValue down its
	 * unrecognized-name path for every name, which logs a warning and wraps the value as a
	 * TextFormatPropertyValue.
	 */
	@Override
	public FormatPropertyDefinition getFormatPropertyDefinition(String propertyName)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatPropertySet getFormatPropertySet(FormatId formatId)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatPropertyValue getFormatPropertyValue(FormatId formatId, String propertyName)
	{
		// Not implemented
		return null;
	}

	@Override
	public String getFormatStringId(FormatId fmtid)
	{
		// Not implemented
		return null;
	}

	/**
	 * FormatPropertySet.setFormatType logs its unrecognized-type warning for any name when WARN is
	 * on, yet still stores the formatType property.
	 */
	@Override
	public FormatType getFormatType(String formatTypeName)
	{
		// Not implemented
		return null;
	}

	@Override
	public String getFormatTypeName(FormatId fid)
	{
		// Not implemented
		return null;
	}

	@Override
	public String getUnitOfMeasure(FormatId fmt)
	{
		// Not implemented
		return null;
	}

	@Override
	protected void initialize()
	{
		// Not implemented

	}

	@Override
	public FormatId registerXmlaMsasFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}

	/**
	 * Unlike formatResult, the register methods return null and not INVALID_FORMAT_FID, so their
	 * results cannot be checked with isInvalid().
	 */
	@Override
	public FormatId registerV5Format(String formatString, Locale curLocale)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatId registerMSASFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatId registerQFWResultFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}
	
	@Override
	public FormatId registerSBWODPCellFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}
	
	@Override
	public FormatId registerSNWODPCellFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}
	
	@Override
	public FormatId registerEssbaseCellFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatId registerTM1CellFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatId registerTMRCellFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatId registerNeoCellFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}

	@Override
	public FormatId registerNeoICUFormat(IFormatInfo fInfo, Locale curLocale)
	{
		// Not implemented
		return null;
	}
	
	@Override
	protected void release()
	{
		// Not implemented
	}

	/**
	 * FormatId.getFormatStringId maps a null result here to its invalid string id "0" and caches
	 * it.
	 */
	@Override
	public String retrieveFormatString(FormatId fmtid)
	{
		// Not implemented
		return null;
	}

	@Override
	public String retrieveFormatString(FormatId fmtid, boolean expandLegacyId)
	{
		// Not implemented
		return null;
	}

}
