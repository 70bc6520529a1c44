/*
 * Connects the Parquet record reader to dataset records. init narrows the file schema to the
 * projected fields; prepareForRead rebuilds the full row schema from the file schema and key/value
 * metadata, finds each requested field's column by name, reads the file's options and hands both
 * to a Materializer. Its RootConverter holds one converter per requested field by position; for
 * each row Parquet calls start, the converters write decoded values into the shared root.record,
 * and getCurrentRecord returns that record once the row ends.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.TemporalType;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Reads dataset records from Parquet. With a projection, the records hold only the requested
 * fields, in the requested order; otherwise all fields in file order. Each record read is a new
 * {@link ArrayRecord}.
 */
class DatasetReadSupport extends ReadSupport<ReadableRecord>
{
    private final List<String> projection;

    DatasetReadSupport(List<String> projection)
    {
        this.projection = projection;
    }

    /**
     * Offset a time of day with a time zone is stored in: the zone's offset at 1970-01-01.
     */
    static ZoneOffset timeOffset(ZoneId zone)
    {
        // One fixed date keeps the offset independent of daylight saving: Europe/Paris gives
        // +01:00 and America/New_York gives -05:00 for every time read.
        return zone.getRules().getOffset(DateTimeUtils.EPOCH_ZERO_DATE.atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    @Override
    public ReadContext init(InitContext context)
    {
        MessageType fileSchema = context.getFileSchema();
        // Without a projection the whole file schema is requested, so fields come in file order.
        if (projection == null)
        {
            return new ReadContext(fileSchema);
        }
        // Fields are added in projection order, which the record's positions will follow; an
        // unknown name fails here, before any row is read.
        List<Type> fields = new java.util.ArrayList<Type>(projection.size());
        for (String name : projection)
        {
            if (!fileSchema.containsField(name))
            {
                throw new IllegalArgumentException("No field " + name + " in dataset file");
            }
            fields.add(fileSchema.getType(name));
        }
        return new ReadContext(new MessageType(fileSchema.getName(), fields));
    }

    @Override
    public RecordMaterializer<ReadableRecord> prepareForRead(Configuration configuration, Map<String, String> keyValueMetaData,
            MessageType fileSchema, ReadContext readContext)
    {
        // The full file schema, not the requested one, is converted, so each column keeps the type
        // information stored for the file; the map then lets each requested field find its column
        // by name.
        RowSchema fullSchema = DatasetSchemaConverter.toRowSchema(fileSchema, keyValueMetaData);
        Map<String, ColumnMetadata> columnsByName = new HashMap<String, ColumnMetadata>();
        for (int i = 0; i < fullSchema.getNumOfColumns(); i++)
        {
            columnsByName.put(fullSchema.getColumnMetadata(i).getName(), fullSchema.getColumnMetadata(i));
        }
        // These options from the file's metadata decide below how decimals, times and timestamps
        // are decoded.
        ParquetOptions options = ParquetOptions.fromKeyValueMetadata(keyValueMetaData);
        MessageType requested = readContext.getRequestedSchema();
        ColumnMetadata[] columns = new ColumnMetadata[requested.getFieldCount()];
        for (int i = 0; i < columns.length; i++)
        {
            // Position i must match field index i of the requested schema, because Parquet asks
            // RootConverter for converters by that index.
            columns[i] = columnsByName.get(requested.getType(i).getName());
        }
        return new Materializer(columns, options);
    }

    private static final class Materializer extends RecordMaterializer<ReadableRecord>
    {
        private final RootConverter root;

        Materializer(ColumnMetadata[] columns, ParquetOptions options)
        {
            root = new RootConverter(columns, options);
        }

        @Override
        public ReadableRecord getCurrentRecord()
        {
            // Called after a row ends, this returns the record that start created for that row and
            // the converters filled.
            return root.record;
        }

        @Override
        public GroupConverter getRootConverter()
        {
            return root;
        }
    }

    private static final class RootConverter extends GroupConverter
    {
        private final Converter[] converters;
        private final int size;
        ArrayRecord record;

        RootConverter(ColumnMetadata[] columns, ParquetOptions options)
        {
            size = columns.length;
            converters = new Converter[size];
            for (int i = 0; i < size; i++)
            {
                converters[i] = createConverter(this, i, columns[i], options);
            }
        }

        @Override
        public Converter getConverter(int fieldIndex)
        {
            return converters[fieldIndex];
        }

        @Override
        public void start()
        {
            // A new record per row keeps records already returned from being overwritten; a null
            // value produces no add call, so its slot is never set.
            record = new ArrayRecord(size);
        }

        @Override
        public void end()
        {
        }
    }

    private abstract static class FieldConverter extends PrimitiveConverter
    {
        final RootConverter root;
        final int field;

        FieldConverter(RootConverter root, int field)
        {
            this.root = root;
            this.field = field;
        }
    }

    /**
     * Each converter captures root, not a record, and writes to root.record, so it always fills
     * the record of the row being read.
     */
    private static Converter createConverter(final RootConverter root, final int field, ColumnMetadata column, final ParquetOptions options)
    {
        switch (column.getType().getIntrinsicType())
        {
            case BOOLEAN:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addBoolean(boolean value) { root.record.setBoolean(field, value); }
                };
            // Parquet stores bytes and shorts as 32-bit ints and the casts keep only the low bits,
            // so 300 read into a BYTE column becomes 44.
            case BYTE:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addInt(int value) { root.record.setByte(field, (byte) value); }
                };
            case SHORT:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addInt(int value) { root.record.setShort(field, (short) value); }
                };
            case INT:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addInt(int value) { root.record.setInt(field, value); }
                };
            case LONG:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addLong(long value) { root.record.setLong(field, value); }
                };
            case FLOAT:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addFloat(float value) { root.record.setFloat(field, value); }
                };
            case DOUBLE:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addDouble(double value) { root.record.setDouble(field, value); }
                };
            case STRING:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addBinary(Binary value) { root.record.setString(field, value.toStringUsingUTF8()); }
                };
            case BINARY:
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addBinary(Binary value) { root.record.setBinary(field, value.getBytes()); }
                };
            case DECIMAL:
            {
                // The scale is read once from the column type; int and long values are unscaled,
                // so 12345 with scale 2 becomes 123.45.
                final int scale = ((DecimalType) column.getType()).getScale();
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addInt(int value) { root.record.setDecimal(field, BigDecimal.valueOf(value, scale)); }

                    @Override
                    public void addLong(long value) { root.record.setDecimal(field, BigDecimal.valueOf(value, scale)); }

                    @Override
                    public void addBinary(Binary value)
                    {
                        // With decimal-as-string the bytes are UTF-8 text such as 123.45, which
                        // carries its own scale; otherwise they are a big-endian two's complement
                        // integer, so bytes 0x30 0x39 with scale 2 also give 123.45.
                        if (options.isDecimalAsStringEnabled())
                            root.record.setDecimal(field, new BigDecimal(value.toStringUsingUTF8()));
                        else
                            root.record.setDecimal(field, new BigDecimal(new BigInteger(value.getBytes()), scale));
                    }
                };
            }
            case DATE:
                return new FieldConverter(root, field)
                {
                    // An int is a day count from 1970-01-01, so 0 is 1970-01-01 and -1 is
                    // 1969-12-31.
                    @Override
                    public void addInt(int value) { root.record.setDate(field, LocalDate.ofEpochDay(value)); }

                    @Override
                    public void addLong(long value)
                    {
                        // A long is milliseconds since the epoch; floorDiv rounds toward negative
                        // infinity, so -1 ms falls on 1969-12-31, where plain division would give
                        // 1970-01-01.
                        root.record.setDate(field, LocalDate.ofEpochDay(Math.floorDiv(value, 86400000L)));
                    }
                };
            case TIME:
            case TIMESTAMP:
            {
                // Kind, zone flag and zone are fixed per column, so the sink only chooses among
                // the four cases for each value.
                final boolean time = column.getType().getIntrinsicType() == com.ibm.bi.platform.datasetutils.metadata.types.EIntrinsicType.TIME;
                final boolean timeZone = ((TemporalType) column.getType()).hasTimeZone();
                final ZoneId zone = options.getTimeZoneId();
                final DateTimeSink sink = new DateTimeSink()
                {
                    public void set(LocalDateTime value)
                    {
                        // A time with zone gets the fixed offset from timeOffset; a timestamp with
                        // zone resolves the wall time in the zone itself, so its offset follows
                        // daylight saving on that date.
                        if (time && timeZone)
                            root.record.setOffsetTime(field, value.toLocalTime().atOffset(timeOffset(zone)));
                        else if (time)
                            root.record.setTime(field, value.toLocalTime());
                        else if (timeZone)
                            root.record.setOffsetDateTime(field, value.atZone(zone).toOffsetDateTime());
                        else
                            root.record.setDateTime(field, value);
                    }
                };
                // The group form is a MillisNanosConverter, which is not a FieldConverter and
                // reaches the record only through the sink; otherwise each value is a single INT96
                // binary.
                if (options.isTimestampAsGroupEnabled())
                {
                    return new MillisNanosConverter(sink);
                }
                return new FieldConverter(root, field)
                {
                    @Override
                    public void addBinary(Binary value) { sink.set(DateTimeUtils.fromInt96(value)); }
                };
            }
            default:
                throw new IllegalArgumentException("Unsupported column type: " + column);
        }
    }

    private interface DateTimeSink
    {
        void set(LocalDateTime value);
    }

    /**
     * The ms/ns group of a time or timestamp: epoch milliseconds and nanosecond of second.
     */
    private static final class MillisNanosConverter extends GroupConverter
    {
        private final DateTimeSink sink;
        private long millis;
        private int nanos;
        /**
         * Field 0 of the group is the millisecond count and field 1 the nanosecond of second,
         * matched by the index getConverter receives.
         */
        private final Converter[] converters = new Converter[] {
            new PrimitiveConverter()
            {
                @Override
                public void addLong(long value) { millis = value; }
            },
            new PrimitiveConverter()
            {
                @Override
                public void addInt(int value) { nanos = value; }
            }
        };

        MillisNanosConverter(DateTimeSink sink)
        {
            this.sink = sink;
        }

        @Override
        public Converter getConverter(int fieldIndex)
        {
            return converters[fieldIndex];
        }

        @Override
        public void start()
        {
            // Reset at each row, so a part missing from the group reads as 0.
            millis = 0;
            nanos = 0;
        }

        @Override
        public void end()
        {
            // Only whole seconds come from millis and the fraction comes from nanos, which must
            // lie in 0 to 999,999,999 or ofEpochSecond throws DateTimeException; millis 1500 with
            // nanos 500,000,000 gives 1970-01-01T00:00:01.5, and millis -1 with nanos 999,000,000
            // gives 1969-12-31T23:59:59.999.
            sink.set(LocalDateTime.ofEpochSecond(Math.floorDiv(millis, 1000L), nanos, ZoneOffset.UTC));
        }
    }
}
