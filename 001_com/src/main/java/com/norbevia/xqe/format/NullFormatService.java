/*
 * Implements FormatService as a no-op: lookups return null, most register and result methods
 * return FormatId.EMPTY_FORMAT_FID, and initialize and release do nothing.
 */
package com.norbevia.xqe.format;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.format.formatter.ResultFormatter;
import com.norbevia.xqe.format.string.IFormatInfo;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A format service that registers no formats and formats no values.
 */
public class NullFormatService extends FormatService {

    /**
     * Both arguments are ignored. Callers get null and must handle it in place of a property
     * value.
     */
    @Override
    public FormatPropertyValue createFormatPropertyValue(final String propertyName, final String value) {
        return null;
    }

    /**
     * Every keyword and operand list collapses to the empty format id, so expression results carry
     * no format.
     */
    @Override
    public FormatId formatResult(final String expressionKeyword, final List<FormatId> operandFormatIds) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId formatResult(final String expressionKeyword, final List<FormatId> operandFormatIds,
                    final Properties externalParameters) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public String getCurrencyCode(final FormatId id) {
        return null;
    }

    @Override
    public FormatPropertyDefinition getFormatPropertyDefinition(final String propertyName) {
        return null;
    }

    /**
     * Returns null for any id, including the predefined ones, because nothing is ever registered
     * here.
     */
    @Override
    public FormatPropertySet getFormatPropertySet(final FormatId id) {
        return null;
    }

    @Override
    public String getUnitOfMeasure(final FormatId id) {
        return null;
    }

    @Override
    public FormatPropertyValue getFormatPropertyValue(final FormatId id, final String propertyName) {
        return null;
    }

    @Override
    public String getFormatStringId(final FormatId id) {
        return null;
    }

    @Override
    public String getFormatTypeName(final FormatId id) {
        return null;
    }

    @Override
    public String retrieveFormatString(final FormatId id) {
        return null;
    }

    @Override
    public FormatId registerV5Format(final String formatString, final Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public String retrieveFormatString(FormatId id, boolean includeHidden) {
        return null;
    }

    @Override
    public FormatType getFormatType(String name) {
        return null;
    }

    /**
     * Nothing is loaded, so there is nothing to set up. Unlike ICUFormatService, no check on
     * XQEService is made.
     */
    @Override
    protected void initialize() {
    }

    @Override
    protected void release() {
    }

    @Override
    public FormatId registerMSASFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerXmlaMsasFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    /**
     * Returns null whatever the value or id.
     */
    @Override
    public String formatValue(IValue value, FormatId id) {
        return null;
    }

    @Override
    public FormatId registerQFWResultFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerSBWODPCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerSNWODPCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }    

    /**
     * Declared to throw IllegalStateException, but it never does here; it always returns null.
     */
    @Override
    public ResultFormatter getCurrentFormatter() throws IllegalStateException {
        return null;
    }

    /**
     * Unlike ICUFormatService, which falls back to the value's own text, this returns null, so
     * callers must handle a null string.
     */
    @Override
    public String formatValue(IValue value, FormatId id, Locale locale) {
        return null;
    }

    @Override
    public FormatId registerNeoCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }
    
    @Override
    public FormatId registerNeoICUFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerEssbaseCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerTM1CellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    /**
     * Returns null rather than the empty format id that the other register methods here return, so
     * callers must check for null.
     */
    @Override
    public FormatId registerTMRCellFormat(IFormatInfo info, Locale locale) {
        return null;
    }
}
