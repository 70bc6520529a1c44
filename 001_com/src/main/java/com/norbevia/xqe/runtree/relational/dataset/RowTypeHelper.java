package com.norbevia.xqe.runtree.relational.dataset;

import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.TemporalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides helper functions to enable code sharing for resolving the rowType and inferring the rowType from
 * the schema for the various dataset readers.
 */
public final class RowTypeHelper {
    /**
     * Static helpers only; not instantiable.
     */
    private RowTypeHelper() { }

    /**
     * Resolves the {@link RowType} of a dataset using the {@code kvMetadata} and the {@code recordSchema} provided.
     *
     * This methods should be called to obtain the {@link RowType} of a dataset as it will choose whether to either:
     *  - Use the {@link #inferRowType} method to infer the data types for the dataset when 'rowType' is missing
     *  - Parse the data type of 'rowType' metadata entry from the datasets persisted metadata
     *
     * @param kvMetadata the key value pair of metadata objects defined by the dataset
     * @param recordSchema the record schema from the inputstream
     * @return the {@link RowType} of the dataset
     * @throws ParseException if an error occurs parsing the 'rowType' metadata entry
     */
    public static RowType resolveRowType(Map<String, String> kvMetadata, RowSchema recordSchema)
        throws ParseException {

        RowType rowType;

        // A persisted "rowType" entry always wins over the physical schema, even when both are
        // present. Its text must parse as a row type, or the cast throws ClassCastException.
        if (kvMetadata.containsKey("rowType")) {
            rowType = (RowType) SQLProcessor.parseDataType(kvMetadata.get("rowType"));
        } else {
            rowType = inferRowType(recordSchema);
        }

        return rowType;
    }

    /**
     * Infers the {@link RowType} of a dataset from the column metadata of its record schema, for datasets
     * that carry no 'rowType' metadata entry.
     */
    public static RowType inferRowType(RowSchema recordSchema) {
        // Names and types are added at the same index so the two arrays stay aligned for
        // getRowType.
        List<String> colNames = new ArrayList<>(recordSchema.getNumOfColumns());
        List<IDataType> colTypes = new ArrayList<>(recordSchema.getNumOfColumns());

        // Columns keep the schema's order, and their names are copied without checks for
        // duplicates or nulls.
        for (int fieldIndex = 0; fieldIndex < recordSchema.getNumOfColumns(); fieldIndex++) {
            ColumnMetadata fieldMeta = recordSchema.getColumnMetadata(fieldIndex);
            colNames.add(fieldMeta.getName());
            switch (fieldMeta.getType().getIntrinsicType()) {
                case BINARY:
                    colTypes.add(DataTypeFactory.getBinaryType());
                    break;

                case BOOLEAN:
                    colTypes.add(DataTypeFactory.getBooleanType());
                    break;

                case BYTE:
                    colTypes.add(DataTypeFactory.getTinyintType());
                    break;

                case DATE:
                    colTypes.add(DataTypeFactory.getDateType());
                    break;

                case DECIMAL:
                    // A DECIMAL column must carry a DecimalType so its precision and scale carry
                    // over.
                    colTypes.add(DataTypeFactory.getDecimalType(((DecimalType) fieldMeta.getType()).getPrecision(),
                            ((DecimalType) fieldMeta.getType()).getScale()));
                    break;

                case DOUBLE:
                    colTypes.add(DataTypeFactory.getDoubleType());
                    break;

                case FLOAT:
                    colTypes.add(DataTypeFactory.getFloatType());
                    break;

                case INT:
                    colTypes.add(DataTypeFactory.getIntegerType());
                    break;

                case LONG:
                    colTypes.add(DataTypeFactory.getLongType());
                    break;

                case SHORT:
                    colTypes.add(DataTypeFactory.getSmallintType());
                    break;

                case STRING:
                    colTypes.add(DataTypeFactory.getStringType());
                    break;

                case TIME:
                    // The time zone flag on the TemporalType picks between the WITH TZ and plain
                    // variants.
                    if (((TemporalType) fieldMeta.getType()).hasTimeZone()) {
                        colTypes.add(DataTypeFactory.getTimeWithTZType());
                    } else {
                        colTypes.add(DataTypeFactory.getTimeType());
                    }
                    break;

                case TIMESTAMP:
                    if (((TemporalType) fieldMeta.getType()).hasTimeZone()) {
                        colTypes.add(DataTypeFactory.getTimestampWithTZType());
                    } else {
                        colTypes.add(DataTypeFactory.getTimestampType());
                    }
                    break;

                default:
                    // Any intrinsic type not listed, for example a nested type, fails inference of
                    // the whole row type.
                    throw new IllegalArgumentException("Unsupported type: "
                        + fieldMeta.getType().toString());
            }
        }

        return DataTypeFactory.getRowType(colNames.toArray(new String[colNames.size()]),
                colTypes.toArray(new IDataType[colTypes.size()]));
    }
}
