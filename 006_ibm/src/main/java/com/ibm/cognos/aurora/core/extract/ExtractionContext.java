/*
 * Keeps the shared state of one data extraction: the locale and null tokens used to turn cell text
 * into typed values, the data source name, type and properties, and the named datasets created so
 * far. Extracters call createDataset for each table and fill it, using parseValue to turn raw text
 * into values through a per-thread parser set, while the static helpers clean label and data text.
 * Datasets stay owned here until removeDataset or dispose discards them, or detachDataset hands
 * them to the caller.
 */
package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.core.bvt.IBVTable;
import com.ibm.cognos.aurora.core.bvt.hybrid.HybridBVTable;
import com.ibm.cognos.aurora.core.extract.parser.BooleanParser;
import com.ibm.cognos.aurora.core.extract.parser.CurrencyParser;
import com.ibm.cognos.aurora.core.extract.parser.DateParser;
import com.ibm.cognos.aurora.core.extract.parser.NumberParser;
import com.ibm.cognos.aurora.core.extract.parser.ParseResult;
import com.ibm.cognos.aurora.core.extract.parser.PercentParser;
import com.ibm.cognos.aurora.core.extract.parser.TimeParser;
import com.ibm.cognos.aurora.core.extract.parser.TimestampParser;
import com.ibm.cognos.aurora.core.extract.parser.UberParser;
import com.ibm.cognos.aurora.core.io.TempFile;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds state used for data extraction.
 */
public class ExtractionContext {
	/**
	 * Parent directory under which createDataset makes a separate temporary subdirectory for each
	 * dataset.
	 */
	private final String mTempDirPath;
	private final ULocale mLocale;
	private final List<String> mNullTokens;
	/**
	 * Each thread lazily gets its own parser set built for mLocale, so threads calling parseValue
	 * never share parser instances.
	 */
	private final ThreadLocal<UberParser> mUberParser;
	/**
	 * Insertion-ordered, so getAllDatasets returns datasets in the order they were created.
	 */
	private final LinkedHashMap<String, TabularDataset> mDatasetsByName = new LinkedHashMap<String, TabularDataset>();
	private String mDataSourceName;
	private String mDataSourceType;
	private final Map<String, IValue> mDataSourceProperties = new HashMap<String, IValue>();
	private boolean mNeedsISO6801Reconciliation = false;
	private final static ILogger logger;

	static {
		// Runs each parser once on a sample English value when the class loads; the results are
		// discarded.
		ParseResult warmUp = new ParseResult();
		new BooleanParser(ULocale.ENGLISH).parse("true", warmUp);
		new NumberParser(ULocale.ENGLISH).parse("10", warmUp);
		new CurrencyParser(ULocale.ENGLISH).parse("$10", warmUp);
		new PercentParser(ULocale.ENGLISH).parse("10%", warmUp);
		new DateParser(ULocale.ENGLISH).parse("01/01/2013", warmUp);
		new TimeParser(ULocale.ENGLISH).parse("12:00:00", warmUp);
		new TimestampParser(ULocale.ENGLISH).parse("01/01/2013 12:00:00", warmUp);
		logger = LoggerManager.getLogger("ATHENA.core.aurora_core");
	}

	/**
	 * The debug level is sampled once at construction, so later logger level changes do not affect
	 * parseValue.
	 */
	private final boolean mDebugEnabled;

	/**
	 * The time zone argument is not used; construction is delegated to the three-argument
	 * constructor.
	 */
	public ExtractionContext(String tempDirPath, ULocale locale, TimeZone defaultTimeZone, List<String> nullTokens) {
		this(tempDirPath, locale, nullTokens);
	}

	public ExtractionContext(final String tempDirPath, final ULocale locale, final List<String> nullTokens) {
		mTempDirPath = tempDirPath;
		mLocale = locale;
		mNullTokens = nullTokens;
		mUberParser = new ThreadLocal<UberParser>() {
			@Override
			public UberParser initialValue() {
				// Every parser is built with mLocale and added in this fixed order.
				UberParser result = new UberParser();
				result.addParser(new BooleanParser(mLocale));
				result.addParser(new NumberParser(mLocale));
				result.addParser(new CurrencyParser(mLocale));
				result.addParser(new PercentParser(mLocale));
				result.addParser(new DateParser(mLocale));
				result.addParser(new TimeParser(mLocale));
				result.addParser(new TimestampParser(mLocale));
				return result;
			}
		};
		mDebugEnabled = logger.isDebugEnabled();
	}

	public ULocale getLocale() {
		return mLocale;
	}

	public List<String> getNullTokens() {
		return mNullTokens;
	}

	public String getDataSourceName() {
		return mDataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		mDataSourceName = dataSourceName;
	}

	public String getDataSourceType() {
		return mDataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		mDataSourceType = dataSourceType;
	}

	/**
	 * Returns the live map, so callers record properties by mutating it directly.
	 */
	public Map<String, IValue> getDataSourceProperties() {
		return mDataSourceProperties;
	}

	public boolean getNeedsISO6801Reconciliation() {
		return mNeedsISO6801Reconciliation;
	}

	public void setNeedsISO6801Reconciliation(boolean value) {
		mNeedsISO6801Reconciliation = value;
	}

	public int numDatasets() {
		return mDatasetsByName.size();
	}

	public TabularDataset[] getAllDatasets() {
		return mDatasetsByName.values().toArray(new TabularDataset[0]);
	}

	/**
	 * Callers cannot modify this view, but it still reflects datasets added or removed later.
	 */
	public Set<String> getAllDatasetNames() {
		return Collections.unmodifiableSet(mDatasetsByName.keySet());
	}

	public TabularDataset getDataset(String datasetName) {
		return mDatasetsByName.get(datasetName);
	}

	/**
	 * Removes and disposes the dataset; returns false, doing nothing, when no dataset has that
	 * name.
	 */
	public boolean removeDataset(String datasetName) {
		TabularDataset dataset = mDatasetsByName.remove(datasetName);

		if (null != dataset) {
			dataset.dispose();
			return true;
		}

		return false;
	}

	public TabularDataset createDataset(final String datasetName, String datasetType) {
		// Checked before any directory is made, so a rejected name leaves no temporary
		// subdirectory behind.
		if (mDatasetsByName.containsKey(datasetName)) {
			throw new ImportException("Duplicate dataset: " + datasetName);
		}
		File dataDir = null;
		try {
			dataDir = TempFile.createTempSubDirectory(new File(mTempDirPath), "dataSet_");
			IBVTable table = new HybridBVTable(dataDir.getAbsolutePath());
			TabularDataset ds = new TabularDataset(table, datasetName, datasetType);
			// The dataset is registered only after its directory and table exist; an IOException
			// leaves the map unchanged and is rethrown wrapped in ImportException.
			mDatasetsByName.put(datasetName, ds);
			return ds;
		} catch (IOException ex) {
			throw new ImportException(ex);
		}

	}

	/**
	 * Removes without disposing, so the caller takes over disposal of the returned dataset, or
	 * gets null if none matched.
	 */
	public TabularDataset detachDataset(String datasetName) {
		return mDatasetsByName.remove(datasetName);
	}

	public boolean isNullValue(String text) {
		// The match ignores case, so tokens ["NULL"] match "null"; null text or an empty token
		// list gives false.
		for (int i = 0; i < mNullTokens.size(); i++) {
			if (mNullTokens.get(i).equalsIgnoreCase(text)) {
				return true;
			}
		}
		return false;
	}

	public void parseValue(String text, ParseResult result) {
		parseValue(text, null, result);
	}

	public void parseValue(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result) {
		// Clears any leftover value and decorations so a reused ParseResult carries nothing over
		// from the previous call.
		result.setValue(null);
		result.getDecorations().clear();

		// Check for Null
		if (isNullValue(text)) {
			// A null token yields a string value holding null, and no other parser is tried.
			result.setValue(ValueFactory.createString(null));

			return;
		}

		// If not Null then try to extract something other than a string
		mUberParser.get().parse(text, tabooTypes, result);

		//
		// If we could not extract anything just treat it as a string
		//
		if (null == result.getValue()) {
			// Fallback when no parser produced a value, so text such as "abc" becomes the string
			// "abc".
			result.setValue(ValueFactory.createString(text));

			if(mDebugEnabled) {
				logger.debug("Could not parse non-string value from: '" + text + "'", getClass().getName()
					+ "::parseValue");
			}
		}
	}

	public static String sanitizeLabelText(String text) {

		// Trimming comes first, so leading and trailing line breaks or control characters are
		// dropped rather than turned into spaces or '?'; "\tName\n" becomes "Name", while "A\nB"
		// becomes "A B".
		String result = text.trim();
		result = substituteControlChars(result);
		result = substituteLineBreaks(result);

		return result;
	}

	public static String sanitizeDataText(String text) {
		// Data text keeps its whitespace and line breaks; only control characters are replaced.
		String result = text;
		result = substituteControlChars(result);
		return result;
	}

	private static String substituteLineBreaks(String text) {
		int length = text.length();

		if (length == 0) {
			return text;
		}

		char[] chars = new char[length + 1];
		int newLen = 0;

		text.getChars(0, length, chars, 0);
		chars[length] = '\0';

		for (int i = 0; i < length; ++i) {
			char ch = chars[i];

			switch (ch) {
			case '\n':
			case '\r':
			case '\u0085':
				// Each break becomes exactly one space, so "a\r\nb" becomes "a  b" with two spaces
				// and the length never changes.
				chars[newLen++] = ' ';
				break;
			default:
				chars[newLen++] = ch;
				break;
			}
		}

		return new String(chars, 0, newLen);
	}

	private static String substituteControlChars(String text) {
		int length = text.length();

		if (length == 0) {
			return text;
		}

		char[] chars = new char[length + 1];
		// Starts at -1 so the pre-increment in the scan below first reads index 0.
		int newLen = -1;

		text.getChars(0, length, chars, 0);
		// The 0 sentinel is below 0x20 and ends the scan at the string's end when no control
		// character appears, leaving the copy loop nothing to do.
		chars[length] = '\0';

		// skip the leading run of non-control characters; the trailing '\0' stops the scan
		while (chars[++newLen] >= 0x20) {
		}

		for (int i = newLen; i < length; ++i) {
			char ch = chars[i];

			boolean keepControlChar;

			switch (ch) {
			case '\t':
			case '\n':
			case '\f':
			case '\r':
			case '\u0085':
				keepControlChar = true;
				break;
			default:
				keepControlChar = false;
				break;
			}

			if (keepControlChar || ch >= 0x20) {
				chars[newLen++] = ch;
			} else {
				chars[newLen++] = '?';
			}
		}

		return new String(chars, 0, newLen);
	}

	/**
	 * Disposes the datasets still held and empties the map; datasets already detached are not
	 * touched.
	 */
	public void dispose() {
		// dispose datasets
		for (TabularDataset ds : mDatasetsByName.values()) {
			ds.dispose();
		}
		mDatasetsByName.clear();
	}

}
