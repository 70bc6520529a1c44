/*
 * Converts between a dataset row schema and Parquet schemas, in both directions. On write,
 * toMessageType turns each column, in order, into one Parquet field whose physical layout follows
 * the options' flags, and toJson records the same columns as a JSON array for the file's metadata.
 * On read, toRowSchema uses that JSON when present and only otherwise derives types from the
 * Parquet fields. physicalDecimalType is shared with the writer, so a decimal field's type and its
 * written value pick the same width from the same precision. MS_FIELD and NS_FIELD tie the group
 * layout built here to the writer and to deriveType.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.EIntrinsicType;
import com.ibm.bi.platform.datasetutils.metadata.types.TemporalType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;

import java.io.IOException;
import java.util.Map;

import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type.Repetition;
import org.apache.parquet.schema.Types;

/**
 * Maps a dataset row schema to the Parquet schema of its file (per {@link ParquetOptions}) and
 * back. The row schema itself is also kept, as JSON, in the file's key/value metadata
 * ({@link ParquetOptions#SCHEMA_KEY}), since the Parquet types alone don't tell a time from a
 * timestamp or a decimal kept as text from a string.
 */
final class DatasetSchemaConverter
{
    /**
     * Root message name given to every built schema; derive reads the fields without checking this
     * name.
     */
    static final String MESSAGE_NAME = "dataset";
    /**
     * Child names of the two-field time/timestamp group; the writer's writeDateTime and
     * deriveType's group check must use the same names.
     */
    static final String MS_FIELD = "ms";
    static final String NS_FIELD = "ns";

    /**
     * Shared mapper, used here only to create array nodes and to parse metadata JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static helpers only; never instantiated.
     */
    private DatasetSchemaConverter()
    {
    }

    /**
     * Fields are added in column order, so Parquet field i is column i; DatasetWriteSupport relies
     * on this by passing the column index to startField.
     */
    static MessageType toMessageType(RowSchema schema, ParquetOptions options)
    {
        Types.MessageTypeBuilder builder = Types.buildMessage();
        for (int i = 0; i < schema.getNumOfColumns(); i++)
        {
            builder.addField(toParquetField(schema.getColumnMetadata(i), options));
        }
        return builder.named(MESSAGE_NAME);
    }

    /**
     * Nullable columns become OPTIONAL and others REQUIRED, which lets the writer leave a null
     * field out entirely; any intrinsic type not handled below throws.
     */
    private static org.apache.parquet.schema.Type toParquetField(ColumnMetadata column, ParquetOptions options)
    {
        Repetition repetition = column.isNullable() ? Repetition.OPTIONAL : Repetition.REQUIRED;
        String name = column.getName();
        Type type = column.getType();
        switch (type.getIntrinsicType())
        {
            case BOOLEAN:
                return Types.primitive(PrimitiveTypeName.BOOLEAN, repetition).named(name);
            case BYTE:
                // BYTE and SHORT are physically INT32 but carry a signed 8- or 16-bit int
                // annotation, which is what lets deriveType narrow them back.
                return Types.primitive(PrimitiveTypeName.INT32, repetition).as(LogicalTypeAnnotation.intType(8, true)).named(name);
            case SHORT:
                return Types.primitive(PrimitiveTypeName.INT32, repetition).as(LogicalTypeAnnotation.intType(16, true)).named(name);
            case INT:
                return Types.primitive(PrimitiveTypeName.INT32, repetition).named(name);
            case LONG:
                return Types.primitive(PrimitiveTypeName.INT64, repetition).named(name);
            case FLOAT:
                return Types.primitive(PrimitiveTypeName.FLOAT, repetition).named(name);
            case DOUBLE:
                return Types.primitive(PrimitiveTypeName.DOUBLE, repetition).named(name);
            case STRING:
                return Types.primitive(PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.stringType()).named(name);
            case BINARY:
                return Types.primitive(PrimitiveTypeName.BINARY, repetition).named(name);
            case DECIMAL:
            {
                // In this layout a decimal is stored exactly like a STRING column, so only the
                // JSON schema can tell the two apart on read.
                if (options.isDecimalAsStringEnabled())
                {
                    return Types.primitive(PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.stringType()).named(name);
                }
                DecimalType decimal = (DecimalType) type;
                // decimalType takes scale first, then precision: a column of precision 12 and
                // scale 2 gives decimalType(2, 12) on an INT64 field.
                LogicalTypeAnnotation annotation = LogicalTypeAnnotation.decimalType(decimal.getScale(), decimal.getPrecision());
                return Types.primitive(physicalDecimalType(decimal.getPrecision()), repetition).as(annotation).named(name);
            }
            case DATE:
                // Bare INT64 with no annotation; a file read without its JSON schema gets this
                // column back as LONG.
                if (options.isDateAsEpochMillisEnabled())
                {
                    return Types.primitive(PrimitiveTypeName.INT64, repetition).named(name);
                }
                return Types.primitive(PrimitiveTypeName.INT32, repetition).as(LogicalTypeAnnotation.dateType()).named(name);
            case TIME:
            case TIMESTAMP:
                // TIME and TIMESTAMP share one layout; the group takes the column's repetition
                // while its two children are always REQUIRED.
                if (options.isTimestampAsGroupEnabled())
                {
                    return Types.buildGroup(repetition)
                            .required(PrimitiveTypeName.INT64).named(MS_FIELD)
                            .required(PrimitiveTypeName.INT32).named(NS_FIELD)
                            .named(name);
                }
                // deriveType maps INT96 back to TIMESTAMP, so a TIME column in a file without JSON
                // metadata reads as a timestamp.
                return Types.primitive(PrimitiveTypeName.INT96, repetition).named(name);
            default:
                throw new IllegalArgumentException("Unsupported column type: " + column);
        }
    }

    /**
     * Decimals of up to 9 digits are kept in INT32, up to 18 in INT64, longer ones as the bytes of
     * their unscaled value.
     */
    static PrimitiveTypeName physicalDecimalType(int precision)
    {
        // An int holds every 9-digit number and a long every 18-digit one: precision 9 gives
        // INT32, 10 gives INT64, 19 gives BINARY.
        if (precision <= 9)
        {
            return PrimitiveTypeName.INT32;
        }
        if (precision <= 18)
        {
            return PrimitiveTypeName.INT64;
        }
        return PrimitiveTypeName.BINARY;
    }

    /**
     * One JSON object per column, in column order, with name, the intrinsic type's constant name
     * and nullable, plus precision and scale for decimals and timeZone for temporal types, e.g.
     * {"name":"amt","type":"DECIMAL","nullable":true,"precision":12,"scale":2}.
     */
    static String toJson(RowSchema schema)
    {
        ArrayNode columns = MAPPER.createArrayNode();
        for (int i = 0; i < schema.getNumOfColumns(); i++)
        {
            ColumnMetadata column = schema.getColumnMetadata(i);
            Type type = column.getType();
            ObjectNode node = columns.addObject();
            node.put("name", column.getName());
            node.put("type", type.getIntrinsicType().name());
            node.put("nullable", column.isNullable());
            if (type instanceof DecimalType)
            {
                node.put("precision", ((DecimalType) type).getPrecision());
                node.put("scale", ((DecimalType) type).getScale());
            }
            if (type instanceof TemporalType)
            {
                node.put("timeZone", ((TemporalType) type).hasTimeZone());
            }
        }
        return columns.toString();
    }

    /**
     * The row schema of a file: the one recorded in its metadata, or, for a file written without
     * it, one derived from the Parquet schema.
     */
    static RowSchema toRowSchema(MessageType fileSchema, Map<String, String> kvMetadata)
    {
        // A file without the schema key falls back to derive, which can't recover every type the
        // writer mapped.
        String json = kvMetadata.get(ParquetOptions.SCHEMA_KEY);
        return json != null ? fromJson(json) : derive(fileSchema);
    }

    /**
     * Each entry needs name, type and nullable; precision and scale default to 0 and timeZone to
     * false, so plain types pass zeros to TypeFactory.getType. An unknown type name makes valueOf
     * throw; only unparseable JSON is wrapped below.
     */
    private static RowSchema fromJson(String json)
    {
        TabularRowSchema schema = new TabularRowSchema();
        try
        {
            for (JsonNode node : MAPPER.readTree(json))
            {
                EIntrinsicType intrinsic = EIntrinsicType.valueOf(node.get("type").asText());
                Type type = TypeFactory.getType(intrinsic, node.path("precision").asInt(0), node.path("scale").asInt(0),
                        node.path("timeZone").asBoolean(false));
                schema.appendColumn(new Column(node.get("name").asText(), node.get("nullable").asBoolean(), type));
            }
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("Invalid dataset schema in file metadata", ex);
        }
        return schema;
    }

    /**
     * Columns come out in field order; both OPTIONAL and REPEATED fields count as nullable.
     */
    private static RowSchema derive(MessageType fileSchema)
    {
        TabularRowSchema schema = new TabularRowSchema();
        for (org.apache.parquet.schema.Type field : fileSchema.getFields())
        {
            boolean nullable = field.getRepetition() != Repetition.REQUIRED;
            schema.appendColumn(new Column(field.getName(), nullable, deriveType(field)));
        }
        return schema;
    }

    /**
     * A group is accepted only in the two-field ms/ns shape and becomes TIMESTAMP. The decimal
     * annotation is checked before the physical type, so INT32, INT64 and BINARY decimals all
     * yield DecimalType, while legacy text decimals and epoch-millisecond dates come back as
     * STRING and LONG.
     */
    private static Type deriveType(org.apache.parquet.schema.Type field)
    {
        if (!field.isPrimitive())
        {
            GroupType group = field.asGroupType();
            if (group.getFieldCount() == 2 && group.containsField(MS_FIELD) && group.containsField(NS_FIELD))
            {
                return TypeFactory.TIMESTAMP_TYPE;
            }
            throw new IllegalArgumentException("Unsupported Parquet field: " + field);
        }
        PrimitiveType primitive = field.asPrimitiveType();
        LogicalTypeAnnotation annotation = primitive.getLogicalTypeAnnotation();
        if (annotation instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation)
        {
            LogicalTypeAnnotation.DecimalLogicalTypeAnnotation decimal = (LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) annotation;
            return new DecimalType(decimal.getPrecision(), decimal.getScale());
        }
        switch (primitive.getPrimitiveTypeName())
        {
            case BOOLEAN:
                return TypeFactory.BOOLEAN_TYPE;
            case INT32:
                if (annotation instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation)
                {
                    return TypeFactory.DATE_TYPE;
                }
                if (annotation instanceof LogicalTypeAnnotation.IntLogicalTypeAnnotation)
                {
                    // Width 8 gives BYTE, 16 gives SHORT, and any other width gives INT.
                    int width = ((LogicalTypeAnnotation.IntLogicalTypeAnnotation) annotation).getBitWidth();
                    return width == 8 ? TypeFactory.BYTE_TYPE : width == 16 ? TypeFactory.SHORT_TYPE : TypeFactory.INT_TYPE;
                }
                return TypeFactory.INT_TYPE;
            case INT64:
                return TypeFactory.LONG_TYPE;
            case INT96:
                return TypeFactory.TIMESTAMP_TYPE;
            case FLOAT:
                return TypeFactory.FLOAT_TYPE;
            case DOUBLE:
                return TypeFactory.DOUBLE_TYPE;
            case BINARY:
            // Without a string annotation, variable and fixed-length byte arrays both read as
            // BINARY.
            case FIXED_LEN_BYTE_ARRAY:
                return annotation instanceof LogicalTypeAnnotation.StringLogicalTypeAnnotation ? TypeFactory.STRING_TYPE : TypeFactory.BINARY_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported Parquet field: " + field);
        }
    }
}
