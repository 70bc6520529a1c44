/*
 * Holds one TM1 cube, the root of the metadata tree with no parent, together with its dimensions
 * keyed by unique name in the order they were added. populate fills in the name, the unique names
 * of the measures and time dimensions, the under-fed flag and the captions from the server's cube
 * JSON. It must run before the dimensions are populated, because each dimension compares its own
 * unique name with those two values. The timestamps, package locale tags and run locale come in
 * through the constructor and are only handed back out.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocalizedString;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TM1Cube extends TM1RESTMetadata {

	/**
	 * Stays 0.0 in the code shown; getUndefVal and dump report it.
	 */
	private double mUndefVal = 0.0;

	private String mMeasureDUN;
	private String mTimeDUN;
	private final TM1CubeTimestamps mTimestamps;
	/**
	 * LinkedHashMap keeps the order in which dimensions were added, which getDimensions and dump
	 * follow; adding a second dimension with the same unique name replaces the first.
	 */
	private final Map<String, TM1Dimension> mDimensionsByDUN = new LinkedHashMap<String, TM1Dimension>();
	private boolean mIsUnderFed;
	private final List<String> mPackageLocaleTags;
	private final String mRunLocale;

	public TM1Cube(TM1CubeTimestamps timestamps,
			List<String> packageLocaleTags, Locale runLocale) {
		super(null);
		mTimestamps = timestamps;
		mPackageLocaleTags = packageLocaleTags;
		// Stored as a BCP 47 language tag string, so a US English locale becomes en-US.
		mRunLocale = runLocale.toLanguageTag();
		mIsUnderFed = false;
	}

	@Override
	public TM1RESTMetadataType getType() {
		return TM1RESTMetadataType.CUBE;
	}

	@Override
	public String getUniqueName() {
		return getProviderUniqueName();
	}

	public void setMeasureDUN(String measureDUN) {
		mMeasureDUN = measureDUN;
	}

	public void setTimeDUN(String timeDUN) {
		mTimeDUN = timeDUN;
	}

	public String getMeasureDUN() {
		return mMeasureDUN;
	}

	public String getTimeDUN() {
		return mTimeDUN;
	}

	public TM1CubeTimestamps getTimestamps() {
		return mTimestamps;
	}

	public Date getLastSchemaUpdate() {
		if (null != mTimestamps) {
			return mTimestamps.getLastSchemaUpdate();
		}
		return null;
	}

	public Date getLastDataUpdate() {
		if (null != mTimestamps) {
			return mTimestamps.getLastDataUpdate();
		}
		return null;
	}

	public double getUndefVal() {
		return mUndefVal;
	}

	/**
	 * Only the value T, in any letter case, marks the cube under-fed and is logged at INFO. Any
	 * other value, or a missing one, leaves the flag false and is logged at TRACE. A null
	 * attributes object skips both.
	 */
	private void setUnderFedState(IJsonObject jsonAttributes) {
		if (null != jsonAttributes) {
			String sUnderFed = jsonAttributes.getStringValue("IsUnderFed");
			if (null != sUnderFed
					&& sUnderFed.equalsIgnoreCase("T")) {
				mIsUnderFed = true;
				TM1RESTLog.TM1RESTLogWrapper
						.log(TM1RESTLog.META_CUBE,
								LogLevel.INFO,
								"The cube attribute %s is set to \"%s\" for [CUBE_NAME=%s]. The cube is under-fed.",
								"IsUnderFed", sUnderFed, mName);
			} else {
				TM1RESTLog.TM1RESTLogWrapper
						.log(TM1RESTLog.META_CUBE,
								LogLevel.TRACE,
								"The cube attribute %s is set to \"%s\" for [CUBE_NAME=%s]. The cube is properly fed.",
								"IsUnderFed", sUnderFed, mName);
			}
		}
	}

	public void populate(IJsonObject cube, Locale defaultLocale) {
		mName = cube.getStringValue("Name");
		mProviderUniqueName = mName;
		mCaption = mName;
		mProviderCaption = mName;

		IJsonObject jsonMeasureDim = cube
				.getJsonObject("MeasuresDimension");
		if (null != jsonMeasureDim) {
			setMeasureDUN(jsonMeasureDim.getStringValue("UniqueName"));
		}

		IJsonObject jsonTimeDim = cube.getJsonObject("TimeDimension");
		if (null != jsonTimeDim) {
			setTimeDUN(jsonTimeDim.getStringValue("UniqueName"));
		}

		IJsonObject jsonAttributes = cube.getJsonObject("Attributes");
		setUnderFedState(jsonAttributes);
		// If the JSON supplies no localized caption, a single-locale caption holding the plain
		// name is created, so mLocalizedCaption is non-null once populate returns.
		setLocalizedCaption(cube, defaultLocale);
		if (null == mLocalizedCaption) {
			mLocalizedCaption = new LocalizedString(defaultLocale, mCaption);
		}

	}

	@Override
	public void dump(PrintWriter writer, int indent) {
		printHeader(writer, indent, "TM1Cube");
		printField(writer, indent, "name", getName());
		printField(writer, indent, "caption", getCaption());
		printField(writer, indent, "measureDUN", getMeasureDUN());
		printField(writer, indent, "timeDUN", getTimeDUN());
		printField(writer, indent, "lastSchemaUpdate", getLastSchemaUpdate()
				.toString());
		printField(writer, indent, "lastDataUpdate", getLastDataUpdate()
				.toString());
		printField(writer, indent, "undefVal", Double.toString(getUndefVal()));
		for (TM1Dimension dimension : getDimensions()) {
			dimension.dump(writer, indent + 2);
		}
	}

	/**
	 * Keyed by getUniqueName, which the dimension takes from its provider unique name, so the
	 * dimension must be populated before it is added.
	 */
	void addDimension(TM1Dimension dimension) {
		mDimensionsByDUN.put(dimension.getUniqueName(), dimension);
	}

	public Collection<TM1Dimension> getDimensions() {
		return Collections.unmodifiableCollection(mDimensionsByDUN.values());
	}

	/**
	 * Returns null until setMeasureDUN has been called and the matching dimension has been added.
	 */
	public TM1Dimension getMeasureDimension() {
		return findDimension(mMeasureDUN);
	}

	public TM1Dimension findDimension(String dun) {
		return mDimensionsByDUN.get(dun);
	}

	public boolean isUnderFed() {
		return mIsUnderFed;
	}

	public List<String> getPackageLocaleTags() {
		return mPackageLocaleTags;
	}

	public String getRunLocale() {
		return mRunLocale;
	}

}
