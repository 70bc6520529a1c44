/*
 * Supplies Parquet's writer with the file schema, its metadata and the per-record write calls for
 * dataset records. The constructor builds the MessageType once; init returns it with the options'
 * metadata plus the JSON row schema; prepareForWrite stores the RecordConsumer, which every later
 * write call uses, so writes must follow prepareForWrite. Each record is written column by column,
 * null fields left out, each value encoded by the same layout flags that picked its field type.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.TemporalType;
import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;

/**
 * Writes dataset records to Parquet in the layout of the file's {@link ParquetOptions}. Values
 * with a time zone are stored as local times of the options' zone.
 */
class DatasetWriteSupport extends WriteSupport<ReadableRecord>
{
    private final RowSchema schema;
    private final ParquetOptions options;
    private final MessageType messageType;
    /**
     * Unset until prepareForWrite; write uses it without a check.
     */
    private RecordConsumer consumer;

    DatasetWriteSupport(RowSchema schema, ParquetOptions options)
    {
        this.schema = schema;
        this.options = options;
        // Built once here so init and every written value follow the same options.
        this.messageType = DatasetSchemaConverter.toMessageType(schema, options);
    }

    @Override
    public WriteContext init(Configuration configuration)
    {
        // toKeyValueMetadata returns a fresh map, so adding the schema entry changes nothing
        // shared; every file gets the version key and the schema key.
        Map<String, String> extraMetadata = options.toKeyValueMetadata();
        extraMetadata.put(ParquetOptions.SCHEMA_KEY, DatasetSchemaConverter.toJson(schema));
        return new WriteContext(messageType, extraMetadata);
    }

    @Override
    public void prepareForWrite(RecordConsumer recordConsumer)
    {
        this.consumer = recordConsumer;
    }

    @Override
    public void write(ReadableRecord record)
    {
        // The index given to startField is the column index, which matches the field order
        // toMessageType used.
        consumer.startMessage();
        for (int field = 0; field < schema.getNumOfColumns(); field++)
        {
            ColumnMetadata column = schema.getColumnMetadata(field);
            // A null is written by emitting nothing for the field, which Parquet reads back as
            // null in an OPTIONAL field; for a REQUIRED column it throws instead.
            if (record.isNull(field))
            {
                if (!column.isNullable())
                {
                    throw new IllegalArgumentException("Null value for column " + column.getName() + ", which is not nullable");
                }
                continue;
            }
            consumer.startField(column.getName(), field);
            writeValue(column, record, field);
            consumer.endField(column.getName(), field);
        }
        consumer.endMessage();
    }

    private void writeValue(ColumnMetadata column, ReadableRecord record, int field)
    {
        switch (column.getType().getIntrinsicType())
        {
            case BOOLEAN:
                consumer.addBoolean(record.getBoolean(field));
                break;
            case BYTE:
                // Bytes and shorts widen to int to fill their INT32 fields.
                consumer.addInteger(record.getByte(field));
                break;
            case SHORT:
                consumer.addInteger(record.getShort(field));
                break;
            case INT:
                consumer.addInteger(record.getInt(field));
                break;
            case LONG:
                consumer.addLong(record.getLong(field));
                break;
            case FLOAT:
                consumer.addFloat(record.getFloat(field));
                break;
            case DOUBLE:
                consumer.addDouble(record.getDouble(field));
                break;
            case STRING:
                // Binary.fromString stores the string's UTF-8 bytes.
                consumer.addBinary(Binary.fromString(record.getString(field)));
                break;
            case BINARY:
                consumer.addBinary(Binary.fromConstantByteArray(record.getBinary(field)));
                break;
            case DECIMAL:
                writeDecimal((DecimalType) column.getType(), record.getDecimal(field));
                break;
            case DATE:
                writeDate(record.getDate(field));
                break;
            case TIME:
                // A zoned time is shifted to the same instant at the offset for the options' zone,
                // keeps only its local time, and is anchored on EPOCH_ZERO_DATE so it goes through
                // the timestamp encoding.
                if (((TemporalType) column.getType()).hasTimeZone())
                {
                    ZoneOffset offset = DatasetReadSupport.timeOffset(options.getTimeZoneId());
                    writeDateTime(DateTimeUtils.EPOCH_ZERO_DATE.atTime(record.getOffsetTime(field).withOffsetSameInstant(offset).toLocalTime()));
                }
                else
                {
                    writeDateTime(DateTimeUtils.EPOCH_ZERO_DATE.atTime(record.getTime(field)));
                }
                break;
            case TIMESTAMP:
                if (((TemporalType) column.getType()).hasTimeZone())
                {
                    // A zoned timestamp is moved to the same instant in the options' zone and
                    // stored as that local value: 10:00+02:00 with the UTC default is stored as
                    // 08:00.
                    ZoneId zone = options.getTimeZoneId();
                    writeDateTime(record.getOffsetDateTime(field).atZoneSameInstant(zone).toLocalDateTime());
                }
                else
                {
                    writeDateTime(record.getDateTime(field));
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported column type: " + column);
        }
    }

    /**
     * The legacy layout writes toPlainString text with no rescaling, so 1.5 in a scale-2 column
     * stays "1.5". Otherwise the value is rounded HALF_UP to the column's scale, 1.235 at scale 2
     * giving 1.24 with unscaled value 124, and intValueExact or longValueExact throw
     * ArithmeticException if it exceeds the chosen width. BigInteger.toByteArray gives the
     * big-endian two's-complement bytes Parquet expects for binary decimals.
     */
    private void writeDecimal(DecimalType type, BigDecimal value)
    {
        if (options.isDecimalAsStringEnabled())
        {
            consumer.addBinary(Binary.fromString(value.toPlainString()));
            return;
        }
        BigInteger unscaled = value.setScale(type.getScale(), RoundingMode.HALF_UP).unscaledValue();
        switch (DatasetSchemaConverter.physicalDecimalType(type.getPrecision()))
        {
            case INT32:
                consumer.addInteger(unscaled.intValueExact());
                break;
            case INT64:
                consumer.addLong(unscaled.longValueExact());
                break;
            default:
                consumer.addBinary(Binary.fromConstantByteArray(unscaled.toByteArray()));
                break;
        }
    }

    private void writeDate(LocalDate date)
    {
        // Legacy dates are milliseconds at UTC midnight, so the day after the epoch gives
        // 86,400,000; otherwise the epoch day count, which toIntExact rejects if it doesn't fit an
        // int.
        if (options.isDateAsEpochMillisEnabled())
        {
            consumer.addLong(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        }
        else
        {
            consumer.addInteger(Math.toIntExact(date.toEpochDay()));
        }
    }

    /**
     * In the group layout, ms reads the local value as if in UTC and ns is the full nanosecond of
     * second, so 1.5 seconds after the epoch gives ms 1500 and ns 500,000,000. Child indexes 0 and
     * 1 follow the group's field order in toMessageType.
     */
    private void writeDateTime(LocalDateTime dateTime)
    {
        if (options.isTimestampAsGroupEnabled())
        {
            consumer.startGroup();
            consumer.startField(DatasetSchemaConverter.MS_FIELD, 0);
            consumer.addLong(dateTime.toInstant(ZoneOffset.UTC).toEpochMilli());
            consumer.endField(DatasetSchemaConverter.MS_FIELD, 0);
            consumer.startField(DatasetSchemaConverter.NS_FIELD, 1);
            consumer.addInteger(dateTime.getNano());
            consumer.endField(DatasetSchemaConverter.NS_FIELD, 1);
            consumer.endGroup();
        }
        else
        {
            consumer.addBinary(DateTimeUtils.toInt96(dateTime));
        }
    }
}
