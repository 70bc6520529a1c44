package com.ibm.bi.platform.datasetutils.parquet;

import java.text.Normalizer;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * How the values of a dataset Parquet file are laid out, as recorded in its key/value metadata.
 */
public class ParquetOptions
{
    public static final String VERSION_KEY = "parquet.ca.version";
    public static final String SCHEMA_KEY = "parquet.ca.schema";
    public static final String TIME_ZONE_KEY = "parquet.ca.timeZoneId";
    public static final String UNICODE_NORMALIZER_KEY = "parquet.ca.unicodeNormalizerForm";

    private final ParquetVersionEnum version;
    private final ZoneId timeZoneId;
    private final Normalizer.Form unicodeNormalizerForm;

    public ParquetOptions(ParquetVersionEnum version, ZoneId timeZoneId, Normalizer.Form unicodeNormalizerForm)
    {
        this.version = version;
        this.timeZoneId = timeZoneId;
        this.unicodeNormalizerForm = unicodeNormalizerForm;
    }

    /**
     * The options recorded in a file's key/value metadata.
     */
    public static ParquetOptions fromKeyValueMetadata(Map<String, String> kvMetadata)
    {
        String zone = kvMetadata.get(TIME_ZONE_KEY);
        String form = kvMetadata.get(UNICODE_NORMALIZER_KEY);
        // A missing version means LEGACY and an unknown one throws IllegalArgumentException. A bad
        // zone ID throws from ZoneId.of, and an unknown form name throws IllegalArgumentException.
        return new ParquetOptions(ParquetVersionEnum.fromValue(kvMetadata.get(VERSION_KEY)),
                zone == null ? null : ZoneId.of(zone),
                form == null ? null : Normalizer.Form.valueOf(form));
    }

    /**
     * The key/value metadata entries that record these options.
     */
    public Map<String, String> toKeyValueMetadata()
    {
        // A new map on every call, which callers may add to.
        Map<String, String> kv = new HashMap<String, String>();
        // version must not be null. It is always recorded, so files written here never fall back
        // to the LEGACY default.
        kv.put(VERSION_KEY, version.getValue());
        if (timeZoneId != null)
        {
            kv.put(TIME_ZONE_KEY, timeZoneId.getId());
        }
        if (unicodeNormalizerForm != null)
        {
            kv.put(UNICODE_NORMALIZER_KEY, unicodeNormalizerForm.name());
        }
        return kv;
    }

    public ParquetVersionEnum getVersion()
    {
        return version;
    }

    /**
     * Zone in which values with a time zone are stored (as local times of that zone); UTC when
     * none is recorded.
     */
    public ZoneId getTimeZoneId()
    {
        // A null zone is left out of the metadata, and so it also reads back as UTC.
        return timeZoneId == null ? ZoneId.of("UTC") : timeZoneId;
    }

    public boolean isDecimalAsStringEnabled()
    {
        // The decimal, date and timestamp layouts all follow the version, so they switch together
        // and never mix.
        return version == ParquetVersionEnum.LEGACY;
    }

    public boolean isDateAsEpochMillisEnabled()
    {
        return version == ParquetVersionEnum.LEGACY;
    }

    /**
     * Whether times and timestamps are stored as a group of two fields, ms (epoch milliseconds,
     * INT64) and ns (nanosecond of second, INT32), instead of INT96.
     */
    public boolean isTimestampAsGroupEnabled()
    {
        return version == ParquetVersionEnum.LEGACY;
    }

    public boolean isUnicodeNormalizeEnabled()
    {
        // Normalization is on only when a form is recorded.
        return unicodeNormalizerForm != null;
    }

    public Normalizer.Form getUnicodeNormalizerForm()
    {
        return unicodeNormalizerForm;
    }
}
