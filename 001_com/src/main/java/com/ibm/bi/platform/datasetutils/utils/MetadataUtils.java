package com.ibm.bi.platform.datasetutils.utils;

import com.ibm.bi.platform.datasetutils.converters.ConverterOptions;
import com.ibm.bi.platform.datasetutils.converters.DecimalPolicy;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;
import com.norbevia.xqe.data.DataTypeCode;

/**
 * Builds dataset column metadata from the query engine's column descriptions.
 */
public final class MetadataUtils
{
    private MetadataUtils()
    {
    }

    /**
     * Column metadata for a column of a query result, from its CCL type code, precision, scale
     * and nullability (1 nullable, 0 not). Character, text, XML and JSON columns become STRING,
     * binary and BLOB columns BINARY.
     * 
     * @throws IllegalArgumentException for a type code a dataset can't store (intervals,
     *         structured or metadata types)
     */
    public static ColumnMetadata generateColumnFromRSVPMasterDataset(String name, int cclTypeCode, int precision, int scale, int nullable)
    {
        // Any nonzero value counts as nullable, not only 1.
        return new Column(name, nullable != 0, typeOf(name, cclTypeCode, precision, scale));
    }

    private static Type typeOf(String name, int cclTypeCode, int precision, int scale)
    {
        // Type codes not listed below, including those that share a storage form with a listed
        // one, reach the default and fail.
        switch (cclTypeCode)
        {
            case DataTypeCode.CCLDTYPESTRING:   // char
            case DataTypeCode.CCLDTYPEEXTERNALBUFFER:  // varchar
            case DataTypeCode.CCLDTYPETEXTBLOB:  // clob
            case DataTypeCode.CCLDTYPENCHAR:  // nchar
            case DataTypeCode.CCLDTYPENVARCHAR:  // nvarchar
            case DataTypeCode.CCLDTYPEXML: // xml
            case DataTypeCode.CCLDTYPEJSON: // json
                return TypeFactory.STRING_TYPE;
            case DataTypeCode.CCLDTYPEINT8:
                return TypeFactory.BYTE_TYPE;
            case DataTypeCode.CCLDTYPEINT16:
                return TypeFactory.SHORT_TYPE;
            case DataTypeCode.CCLDTYPEINT32:
                return TypeFactory.INT_TYPE;
            case DataTypeCode.CCLDTYPEINT64:
                return TypeFactory.LONG_TYPE;
            case DataTypeCode.CCLDTYPEFLOAT:
                return TypeFactory.FLOAT_TYPE;
            case DataTypeCode.CCLDTYPEDOUBLE:
                return TypeFactory.DOUBLE_TYPE;
            case DataTypeCode.CCLDTYPEDECIMAL:
            case DataTypeCode.CCLDTYPENUMERIC:
                // The scale is clamped into 0..precision. For example, precision 5 with scale 7
                // gives DECIMAL(5,5), and scale -2 gives DECIMAL(5,0).
                return new DecimalType(precision, Math.max(0, Math.min(scale, precision)));
            case DataTypeCode.CCLDTYPEBLOB: // blob
            case DataTypeCode.CCLDTYPEBINARY: // binary
            case DataTypeCode.CCLDTYPEVARBINARY: // varbinary
                return TypeFactory.BINARY_TYPE;
            case DataTypeCode.CCLDTYPEBOOLEAN:
                return TypeFactory.BOOLEAN_TYPE;
            case DataTypeCode.CCLDTYPEDATE2:
                return TypeFactory.DATE_TYPE;
            case DataTypeCode.CCLDTYPETIME2:
                return TypeFactory.TIME_TYPE;
            case DataTypeCode.CCLDTYPETIMETZ:
                return TypeFactory.TIME_TZ_TYPE;
            case DataTypeCode.CCLDTYPETIMESTAMP2:
                return TypeFactory.TIMESTAMP_TYPE;
            case DataTypeCode.CCLDTYPETIMESTAMPTZ:
                return TypeFactory.TIMESTAMP_TZ_TYPE;
            default:
                // The message names the column, so the failing column of a wide result can be
                // found.
                throw new IllegalArgumentException("Column " + name + ": data type " + cclTypeCode + " can't be stored in a dataset");
        }
    }

    /**
     * Returns the type itself when its precision fits a dataset file ({@link DecimalUtils#MAX_PRECISION}
     * digits); otherwise a narrower type, by the options' decimal policy: removing least
     * significant digits keeps the integer digits and lowers the scale, removing most significant
     * digits keeps the scale.
     */
    public static DecimalType adjustDecimalType(String columnName, DecimalType type, ConverterOptions options)
    {
        int precision = type.getPrecision();
        // A precision equal to the limit is kept as it is.
        if (precision <= DecimalUtils.MAX_PRECISION)
        {
            return type;
        }
        int scale = type.getScale();
        if (options.getDecimalPolicy() == DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL)
        {
            // The excess digits come off the scale, floored at 0. With 2 excess digits, scale 10
            // becomes 8. Scale 1 becomes 0, so one integer digit is lost as well.
            return new DecimalType(DecimalUtils.MAX_PRECISION, Math.max(0, scale - (precision - DecimalUtils.MAX_PRECISION)));
        }
        // The scale is kept, capped at the limit, so the integer part loses the excess digits
        // instead.
        return new DecimalType(DecimalUtils.MAX_PRECISION, Math.min(scale, DecimalUtils.MAX_PRECISION));
    }
}
