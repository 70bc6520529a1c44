/*
 * Shared base for TM1 currency formats, plus a class-wide table that maps currency codes to
 * symbols and is loaded once from a UTF-8 properties resource when the class initializes. The
 * constructor replaces the numeric formatter with the locale's ICU currency instance. Subclass
 * constructors then adjust that formatter and fill currencySymbol and useTrailingSymbol.
 * createInstance picks the subclass from the pattern info's custom flag. If the resource cannot be
 * read, a warning is logged and the code, symbol and map collections stay empty, so code lookups
 * find nothing.
 */
package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.cognos.aurora.api.format.ICurrencyValueFormat;
import com.ibm.cognos.aurora.api.format.IValueFormatCategory;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1NumericPatternInfo;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class TM1CurrencyValueFormat extends TM1NumericValueFormat
        implements ICurrencyValueFormat {

    protected String currencySymbol;
    protected String useTrailingSymbol;

    static final String MAPPING_FILE_LOCATION = "/ccli18n_currency_code_symbol_mapping.properties";

    /**
     * Filled only by the static block: the mapping's keys become the code set and its values the
     * symbol set, so two codes that share a symbol add one symbol entry.
     */
    protected static final Set<String> allCurrencyCodes = new HashSet<String>();
    protected static final Set<String> allCurrencySymbols = new HashSet<String>();
    protected static final Map<String, String> currencyCodeSymbolMap = new HashMap<String, String>();

    static {
        try {

            Properties props = TM1CurrencyValueFormat
                    .loadProperties(MAPPING_FILE_LOCATION);

            Set<Map.Entry<Object, Object>> entrySet = props.entrySet();

            for (Map.Entry<Object, Object> entry : entrySet) {
                currencyCodeSymbolMap.put((String) entry.getKey(),
                        (String) entry.getValue());
            }

            allCurrencyCodes.addAll(currencyCodeSymbolMap.keySet());
            allCurrencySymbols.addAll(currencyCodeSymbolMap.values());

        } catch (IOException ioe) {
            if (logger.isWarnEnabled()) {
                logger.warn(ioe.getLocalizedMessage(),
                        TM1CurrencyValueFormat.class.getName(), ioe);
            }
        } catch (Exception ex) {
            if (logger.isWarnEnabled()) {
                logger.warn(ex.getLocalizedMessage(),
                        TM1CurrencyValueFormat.class.getName(), ex);
            }
        }

    }

    /**
     * Read-only views over the shared collections, so callers cannot change the table loaded at
     * class initialization.
     */
    public static Map<String, String> getCurrencyCodeSymbolMap() {
        return Collections.unmodifiableMap(currencyCodeSymbolMap);
    }

    public static Set<String> getAllI18nCurrencySymbols() {
        return Collections.unmodifiableSet(allCurrencySymbols);
    }

    public static Set<String> getAllI18nCurrencyCodes() {
        return Collections.unmodifiableSet(allCurrencyCodes);
    }

    /**
     * Looks the resource up relative to this class first, then through the system class loader,
     * and throws IOException when neither finds it.
     */
    static Properties loadProperties(String location) throws IOException {

        Properties props = new Properties();

        InputStream in = null;
        BufferedReader inReader = null;
        try {
            in = TM1CurrencyValueFormat.class.getResourceAsStream(location);
            if (in == null) {
                in = ClassLoader.getSystemResourceAsStream(location);
            }
            if (in == null) {
                throw new IOException(String.format("%s is missing.", location));
            }

            // Reading through a UTF-8 reader, rather than passing the raw stream to
            // Properties.load, keeps non-Latin-1 currency symbols intact.
            inReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            props.load(inReader);

        } finally {
            // Closing the reader also closes the wrapped stream; a close failure is swallowed so
            // that it cannot hide the loaded properties or an earlier exception.
            if (inReader != null) {
                try {
                    inReader.close();
                } catch (Throwable ignore) {
                }
            }
        }

        return props;

    }

    protected TM1CurrencyValueFormat(String inFormatString, IDataType inDataType,
            Locale inLocale, TM1NumericPatternInfo patternInfo) {

        super(inFormatString, inDataType, inLocale, patternInfo);

        // Replaces whatever formatter the parent left, so subclass constructors, which run after
        // this one, start from the locale's currency layout.
        format = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setZeroDigit('0');
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getUseTrailingSymbol() {
        return useTrailingSymbol;
    }

    public IValueFormatCategory getValueFormatCategory() {
        return IValueFormatCategory.ICurrencyValueFormat;
    }

    public static ICurrencyValueFormat createInstance(String inFormatString,
            IDataType dataType, Locale locale, TM1NumericPatternInfo patternInfo) {

        // Non-custom info goes to the build-in subclass, which treats it as build-in pattern info.
        if (patternInfo.isCustom()) {
            return new TM1CurrencyValueCustomFormat(inFormatString, dataType,
                    locale, patternInfo);
        } else {
            return new TM1CurrencyValueBuildInFormat(inFormatString, dataType,
                    locale, patternInfo);
        }
    }

}
