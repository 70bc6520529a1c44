/*
 * Turns each record of a dataset Parquet file into an Object[] whose cells are typed by the row
 * type stored in the file's key-value metadata. init picks the requested schema. prepareForRead
 * then builds one RowConverter with a converter for each requested column and hands it to the
 * Parquet reader through a RecordMaterializer. For each record the reader calls start, which
 * allocates a fresh array, and feeds each stored value to its column's converter, which writes the
 * converted cell into that array by position. Primitive columns go through CellConverter and group
 * columns through MillisNanosConverter, and both build time values with the shared timestamp
 * helper.
 */
package com.norbevia.xqe.runtree.relational.dataset.parquet;

import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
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
import org.apache.parquet.schema.MessageTypeParser;

/**
 * Reads the rows of a dataset Parquet file as arrays of cell values, typed by the dataset's row type
 * (the "rowType" key-value metadata entry): Short, Integer, Long, Float, Double, BigDecimal, byte[],
 * String, Boolean; a date as a Long of epoch milliseconds, a time or timestamp as a
 * {@link TimestampColumnVector.UnixTimestamp}. The requested columns are the schema set as
 * {@link #PROJECTION} in the configuration, else every column of the file.
 */
public class ParquetDatasetReadSupport extends ReadSupport<Object[]>
{
    public static final String PROJECTION = "parquet.dq.projection";
    public static final String ROW_TYPE = "rowType";

    /**
     * 24 * 60 * 60 * 1000, used to turn a day count into epoch milliseconds.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * The row type the dataset file was written with.
     */
    public static RowType getRowType(Map<String, String> keyValueMetaData) throws ParseException
    {
        // The metadata entry holds the row type as SQL type text, which the parser turns back into
        // a type; unparseable text raises ParseException.
        return (RowType) SQLProcessor.parseDataType(keyValueMetaData.get(ROW_TYPE));
    }

    @Override
    public ReadContext init(InitContext context)
    {
        String projection = context.getConfiguration().get(PROJECTION);
        // With no projection configured, every column of the file is read.
        return new ReadContext(projection == null ? context.getFileSchema() : MessageTypeParser.parseMessageType(projection));
    }

    @Override
    public RecordMaterializer<Object[]> prepareForRead(Configuration configuration, Map<String, String> keyValueMetaData,
            MessageType fileSchema, ReadContext readContext)
    {
        RowType rowType;
        try
        {
            rowType = getRowType(keyValueMetaData);
        }
        catch (ParseException e)
        {
            // prepareForRead cannot throw the checked ParseException, so it is wrapped in an
            // unchecked exception.
            throw new IllegalArgumentException("Invalid row type of dataset file", e);
        }
        MessageType requested = readContext.getRequestedSchema();
        final RowConverter root = new RowConverter(requested.getFieldCount());
        for (int i = 0; i < requested.getFieldCount(); i++)
        {
            // The row type lists fields in file order, so the requested column is found by name in
            // the file schema to get its row-type index; requested position i need not equal file
            // position.
            IDataType type = rowType.getFieldDataType(fileSchema.getFieldIndex(requested.getFieldName(i)));
            // Any non-primitive requested column is treated as a millis/nanos group.
            root.converters[i] = requested.getType(i).isPrimitive() ? new CellConverter(root, i, type) : new MillisNanosConverter(root, i, type);
        }
        return new RecordMaterializer<Object[]>()
        {
            @Override
            public Object[] getCurrentRecord()
            {
                // start allocates a new array for each record, so an array returned here is not
                // overwritten by later records.
                return root.row;
            }

            @Override
            public GroupConverter getRootConverter()
            {
                return root;
            }
        };
    }

    private static final class RowConverter extends GroupConverter
    {
        final Converter[] converters;
        Object[] row;

        RowConverter(int size)
        {
            converters = new Converter[size];
        }

        @Override
        public Converter getConverter(int fieldIndex)
        {
            return converters[fieldIndex];
        }

        @Override
        public void start()
        {
            row = new Object[converters.length];
        }

        @Override
        public void end()
        {
        }
    }

    /**
     * One column: turns the value as stored into the value of the column's type (CCL type code).
     */
    private static final class CellConverter extends PrimitiveConverter
    {
        private final RowConverter root;
        private final int field;
        private final IDataType type;
        /**
         * Cached once per column, since every add call switches on it.
         */
        private final int code;

        CellConverter(RowConverter root, int field, IDataType type)
        {
            this.root = root;
            this.field = field;
            this.type = type;
            this.code = type.getCCLTypeCode();
        }

        private void set(Object value)
        {
            root.row[field] = value;
        }

        @Override
        public void addBoolean(boolean value)
        {
            set(value);
        }

        /**
         * Physical INT32 values that are not dates go through addLong, so they get the same
         * mapping by type code as INT64 values; for example, date day 2 becomes 2 * 86400000 =
         * 172800000 ms.
         */
        @Override
        public void addInt(int value)
        {
            // a date stored as INT32 counts days, as INT64 epoch milliseconds
            if (code == DataTypeCode.CCLDTYPEDATE2)
                set(value * MILLIS_PER_DAY);
            else
                addLong(value);
        }

        @Override
        public void addLong(long value)
        {
            switch (code)
            {
                // INT8 and INT16 columns both come out as Short.
                case DataTypeCode.CCLDTYPEINT8:
                case DataTypeCode.CCLDTYPEINT16:
                    set((short) value);
                    break;
                case DataTypeCode.CCLDTYPEINT32:
                    set((int) value);
                    break;
                // The long is the unscaled value: 12345 with scale 2 gives 123.45.
                case DataTypeCode.CCLDTYPEDECIMAL:
                    set(BigDecimal.valueOf(value, type.getScale()));
                    break;
                case DataTypeCode.CCLDTYPETIMETZ:
                case DataTypeCode.CCLDTYPETIMESTAMPTZ:
                case DataTypeCode.CCLDTYPETIME2:
                case DataTypeCode.CCLDTYPETIMESTAMP2:
                    set(timestamp(type, value, (int) Math.floorMod(value, 1000L) * 1000000));
                    break;
                // Other codes, such as 64-bit integers, keep the Long.
                default:
                    set(value);
            }
        }

        @Override
        public void addFloat(float value)
        {
            set(code == DataTypeCode.CCLDTYPEDOUBLE ? (Object) (double) value : (Object) value);
        }

        @Override
        public void addDouble(double value)
        {
            set(code == DataTypeCode.CCLDTYPEFLOAT ? (Object) (float) value : (Object) value);
        }

        @Override
        public void addBinary(Binary value)
        {
            switch (code)
            {
                case DataTypeCode.CCLDTYPEDECIMAL:
                    set(new BigDecimal(new BigInteger(value.getBytes()), type.getScale()));
                    break;
                case DataTypeCode.CCLDTYPEBINARY:
                    set(value.getBytes());
                    break;
                case DataTypeCode.CCLDTYPETIMETZ:
                case DataTypeCode.CCLDTYPETIMESTAMPTZ:
                case DataTypeCode.CCLDTYPETIME2:
                case DataTypeCode.CCLDTYPETIMESTAMP2:
                    // INT96 timestamps are decoded to a LocalDateTime, read as UTC for the epoch
                    // millis, with the nanosecond of second taken separately.
                    LocalDateTime dt = DateTimeUtils.fromInt96(value);
                    set(timestamp(type, dt.toInstant(ZoneOffset.UTC).toEpochMilli(), dt.getNano()));
                    break;
                // Any other code is treated as text decoded as UTF-8.
                default:
                    set(value.toStringUsingUTF8());
            }
        }
    }

    /**
     * A time or timestamp stored as a group of epoch milliseconds and nanosecond of second.
     */
    private static final class MillisNanosConverter extends GroupConverter
    {
        private final RowConverter root;
        private final int field;
        private final IDataType type;
        private long millis;
        private int nanos;
        /**
         * Slot 0 takes the long millis and slot 1 the int nanos, so the stored group must list its
         * fields in that order.
         */
        private final Converter[] converters = new Converter[] {
            new PrimitiveConverter()
            {
                @Override
                public void addLong(long value)
                {
                    millis = value;
                }
            },
            new PrimitiveConverter()
            {
                @Override
                public void addInt(int value)
                {
                    nanos = value;
                }
            }
        };

        MillisNanosConverter(RowConverter root, int field, IDataType type)
        {
            this.root = root;
            this.field = field;
            this.type = type;
        }

        @Override
        public Converter getConverter(int fieldIndex)
        {
            return converters[fieldIndex];
        }

        @Override
        public void start()
        {
            // Reset so that a record missing a sub-field gets 0 rather than the previous record's
            // value.
            millis = 0;
            nanos = 0;
        }

        @Override
        public void end()
        {
            // The cell is written only when the group ends, once both parts have arrived.
            root.row[field] = timestamp(type, millis, nanos);
        }
    }

    private static TimestampColumnVector.UnixTimestamp timestamp(IDataType type, long millis, int nanos)
    {
        // The CCL type code travels with the value so the timestamp keeps whether it is a time or
        // a timestamp and whether it has a time zone.
        return new TimestampColumnVector.UnixTimestamp(type.getCCLTypeCode(), millis, nanos);
    }
}
