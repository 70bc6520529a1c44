package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.DataType;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.LogicalTypes;
import org.apache.avro.SchemaBuilder;

/**
 * The Avro form of a flint row: a record with one field per schema field, in schema order, named
 * by position (f0, f1, ...), since flint field names need not be Avro names. Nullable fields are a
 * union of null and the value. BYTE and SHORT travel as int, DATE as days since the epoch,
 * TIMESTAMP as microseconds since the epoch, DECIMAL as the unscaled bytes at the field's scale,
 * UNKNOWN as null.
 */
final class AvroSchemas {
    private AvroSchemas() { }

    static org.apache.avro.Schema toAvro(Schema schema) {
        List<org.apache.avro.Schema.Field> fields = new ArrayList<>();
        int index = 0;
        for (SchemaField field : schema.getFields()) {
            org.apache.avro.Schema type = valueType(field);
            // UNKNOWN is already the null type, and Avro rejects a union of null with null, so
            // such fields stay plain null.
            if (field.isNullable() && type.getType() != org.apache.avro.Schema.Type.NULL) {
                type = org.apache.avro.Schema.createUnion(org.apache.avro.Schema.create(org.apache.avro.Schema.Type.NULL), type);
            }
            // Named by position, with the flint name kept only as the doc. Renaming a flint field
            // therefore leaves the Avro layout unchanged.
            fields.add(new org.apache.avro.Schema.Field("f" + index++, type, field.getName(), (Object) null));
        }
        // The name and namespace are fixed, so every flint schema gives a record with the same
        // full name.
        return org.apache.avro.Schema.createRecord("Row", null, "com.ibm.ba.flint.avro", false, fields);
    }

    private static org.apache.avro.Schema valueType(SchemaField field) {
        switch (field.getType()) {
        case BINARY:
            return SchemaBuilder.builder().bytesType();
        case BOOLEAN:
            return SchemaBuilder.builder().booleanType();
        case BYTE:
        case SHORT:
        case INT:
            return SchemaBuilder.builder().intType();
        case DATE:
            return LogicalTypes.date().addToSchema(SchemaBuilder.builder().intType());
        case DECIMAL:
            // Avro rejects a precision below 1, so 0 becomes 1. The scale must still not exceed
            // the precision, or addToSchema throws.
            return LogicalTypes.decimal(Math.max(1, field.getPrecision()), field.getScale())
                    .addToSchema(SchemaBuilder.builder().bytesType());
        case DOUBLE:
            return SchemaBuilder.builder().doubleType();
        case FLOAT:
            return SchemaBuilder.builder().floatType();
        case LONG:
            return SchemaBuilder.builder().longType();
        case STRING:
            return SchemaBuilder.builder().stringType();
        case TIMESTAMP:
            return LogicalTypes.timestampMicros().addToSchema(SchemaBuilder.builder().longType());
        case UNKNOWN:
            return SchemaBuilder.builder().nullType();
        default:
            // A new DataType needs a case here, and one in toAvroValue and fromAvroValue if its
            // value form differs.
            throw new IllegalArgumentException("Unsupported type: " + field.getType());
        }
    }

    /** A row value (as in ArrayRowAccessor) to its Avro value. */
    static Object toAvroValue(SchemaField field, Object value) {
        // UNKNOWN fields have the Avro null type, so any value given for them is written as null.
        if (null == value || field.getType() == DataType.UNKNOWN) {
            return null;
        }
        switch (field.getType()) {
        case BINARY:
            // Avro's generic writer takes bytes as a ByteBuffer; a value already in that form
            // passes through.
            return value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value;
        case BYTE:
        case SHORT:
            // Widened to int here; fromAvroValue narrows the value back by field type.
            return ((Number) value).intValue();
        case DATE:
            // Days since 1970-01-01 for the date's local calendar day. For example, 1970-01-02
            // gives 1.
            return (int) ((Date) value).toLocalDate().toEpochDay();
        case DECIMAL:
            // Rounds to the field's scale so the unscaled bytes mean the same number on reading.
            // For example, 1.235 at scale 2 becomes 1.24 and is stored as 124, the single byte
            // 0x7C.
            BigDecimal decimal = ((BigDecimal) value).setScale(field.getScale(), RoundingMode.HALF_UP);
            return ByteBuffer.wrap(decimal.unscaledValue().toByteArray());
        case TIMESTAMP:
            Instant instant = ((Timestamp) value).toInstant();
            // Exact arithmetic throws ArithmeticException instead of wrapping for instants about
            // 292,000 years from the epoch. Sub-microsecond nanos are dropped. For example, 1.5 s
            // gives 1,500,000, and 0.5 s before the epoch gives -1,000,000 + 500,000 = -500,000.
            return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), 1_000_000L), instant.getNano() / 1000);
        default:
            return value;
        }
    }

    /** An Avro value to the row value a ReadableRow hands out for the field's type. */
    static Object fromAvroValue(SchemaField field, Object value) {
        // UNKNOWN needs no case here, since the Avro null type only ever yields null.
        if (null == value) {
            return null;
        }
        switch (field.getType()) {
        case BYTE:
            return ((Number) value).byteValue();
        case SHORT:
            return ((Number) value).shortValue();
        case DATE:
            // Date.valueOf gives local midnight of the day, the reverse of toLocalDate on writing.
            return Date.valueOf(LocalDate.ofEpochDay(((Number) value).longValue()));
        case DECIMAL:
            // duplicate leaves the record's buffer position untouched, so the value can be read
            // again.
            ByteBuffer bytes = ((ByteBuffer) value).duplicate();
            byte[] unscaled = new byte[bytes.remaining()];
            bytes.get(unscaled);
            // Uses the flint field's scale, not the scale stored in the file. For example,
            // unscaled 124 at scale 2 gives 1.24.
            return new BigDecimal(new BigInteger(unscaled), field.getScale());
        case STRING:
            // Avro's generic reader returns strings as Utf8, not String.
            return value.toString();
        case TIMESTAMP:
            long micros = ((Number) value).longValue();
            // floorDiv and floorMod keep the nanosecond part non-negative before the epoch. For
            // example, -500,000 micros gives second -1 and 500,000,000 nanos.
            return Timestamp.from(Instant.ofEpochSecond(Math.floorDiv(micros, 1_000_000L),
                    Math.floorMod(micros, 1_000_000L) * 1000));
        default:
            return value;
        }
    }
}
