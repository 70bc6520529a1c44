/*
 * A format service for the cube server that performs no formatting. Every registration and lookup
 * returns null, both formatResult overloads return FormatId.INVALID_FORMAT_FID, and initialize and
 * release do nothing. Callers therefore receive no FormatId, format string, property definition or
 * formatter from it and must cope with null results. Anything that asks for a combined result
 * format gets the invalid id.
 */
package com.norbevia.xqe.format;

import com.norbevia.xqe.data.providers.qfwbridge.QFWResultIterator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.format.formatter.ResultFormatter;
import com.norbevia.xqe.format.string.FormatParserType;

import java.util.List;
import java.util.Properties;

public class CSFormatService extends FormatService {
	public FormatPropertyValue createFormatPropertyValue(String propertyName, Object value) {return null;}
	/**
	 * Both overloads ignore the keyword, operand ids and external parameters, so combining operand
	 * formats always yields the invalid id.
	 */
	public FormatId formatResult(String expressionKeyword, List<FormatId> operandFormatIds) {return FormatId.INVALID_FORMAT_FID;}
	public FormatId formatResult(String expressionKeyword, List<FormatId> operandFormatIds, Properties externalParameters) {return FormatId.INVALID_FORMAT_FID;}
	/**
	 * Returns null for every value and id, so no formatted text is ever produced here.
	 */
	public String formatValue(IValue value, FormatId id) {return null;}
	public String getCurrencyCode(FormatId id) {return null;}
	/**
	 * Declares IllegalStateException but never throws it; the result is always null.
	 */
	public ResultFormatter getCurrentFormatter() throws IllegalStateException{return null;}
	public FormatPropertyDefinition getFormatPropertyDefinition(String propertyName) {return null;}
	public FormatPropertySet getFormatPropertySet(FormatId id) {return null;	}
	public FormatPropertyValue getFormatPropertyValue(FormatId id, String propertyName) {return null;}
	public String getFormatStringId(FormatId id) {return null;}
	public FormatType getFormatType(String formatType) {return null;}
	public String getFormatTypeName(FormatId id) {return null;}
	public String getUnitOfMeasure(FormatId id) {return null;}
	protected void initialize() {}
	/**
	 * Every register method ignores its arguments and returns null rather than a FormatId, so
	 * nothing is recorded for later lookups.
	 */
	public FormatId registerEssbaseCellFormat(String essbaseFormatString) {return null;}
	public FormatId registerFormatString(String formatString, FormatParserType providerType) {return null;}
	public FormatId registerMSASFormat(Object formatType, boolean includeCurrencyUnit, String unknownCurrency, String cellFormatString, int language, IDataType dataType) {return null;}
	public FormatId registerQFWResultFormat(QFWResultIterator iterator) {return null;}
	public FormatId registerSBWODPCellFormat(String currencyCode, String unitOfMeasure, int scale, int sapFormatType, String sapFormatString) {return null;}
	public FormatId registerXmlaMsasFormat(Object valueFormatInfo) {return null;	}
	protected void release() {}
	public String retrieveFormatString(FormatId id) {return null;}

}
