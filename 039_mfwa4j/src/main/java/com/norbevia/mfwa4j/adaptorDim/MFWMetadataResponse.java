package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Metadata Response marshalling.
 * Utility class marshalling metadata response values to model strings.
 *
 */
final class MFWMetadataResponse {
    
    /**
     * Marshall DataType enumeration to model string
     * 
     * @param dataType
     * @return the model string, or null
     */
    static String toModelString(IDataType dataType) {
        // Every toModelString overload except the primitive boolean one maps null input to null
        // rather than to an empty string.
        String dataTypeString = null;
        if (null != dataType) {
            dataTypeString = dataType.toModelType();
        }
        return dataTypeString;
    }

    /**
     * Marshall AggregateType enumeration to model string
     * 
     * @param aggregateType
     * @return the model string, or null
     */
    static String toModelString(AggregateTypeEnum aggregateType) {
        String aggregateTypeString = null;
        if (null != aggregateType) {
            aggregateTypeString = aggregateType.getModelName();
        }
        return aggregateTypeString;
    }
    
    /**
     * Marshall CubeSuppressionType enumeration to model string
     * 
     * @param suppressionType
     * @return the model string, or null
     */
    static String toModelString(ICube.CubeSuppressionTypeEnum suppressionType) {
        String suppressionTypeString = null;
        if (null != suppressionType) {
            suppressionTypeString = suppressionType.toMDDSType();
        }
        return suppressionTypeString;
    }
    
    /**
     * Marshall DateTimeValue to model string
     * 
     * @param dateTimeValue
     * @return the model string, or null
     */
    static String toModelString(DateTimeValue dateTimeValue) {
        String dateTimeString = null;
        if (null != dateTimeValue && null != dateTimeValue.getDate()) {
            // SSS writes milliseconds as three digits, so 12:00:00.5 becomes 12:00:00.500Z. Times
            // are always formatted in GMT with a literal Z. A new formatter is made per call
            // because SimpleDateFormat is not thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));  // UTC
            dateTimeString = formatter.format(dateTimeValue.getDate());
        }
        return dateTimeString;
    }

    /**
     * Marshall boolean value to model string
     * MDDS uses "true", "false" strings
     * @param booleanValue
     * @return the model string
     */
    static String toModelString(boolean booleanValue) {
        // Always lowercase, matching the strings MDDS expects.
        return (booleanValue) ? "true" : "false";
    }
    
    /**
     * Marshall Boolean value to model string
     * MDDS uses "true", "false" strings
     * null value is marshalled to null
     * @param booleanValue
     * @return the model string, or null
     */
    static String toModelString(Boolean booleanValue) {
        String booleanString = null;
        if (null != booleanValue) {
            booleanString = toModelString(booleanValue.booleanValue());
        }
        return booleanString;
    }
    
    /**
     * Marshall the role type
     * @param roleType
     * @return the model string, or null
     */
    static String toModelString(RoleTypeEnum roleType) {
        String roleTypeString = null;
        if (null != roleType) {
            roleTypeString = roleType.toRoleValue();
        }
        return roleTypeString;
    }

    /**
     * Marshall RollupType enumeration to model string
     * 
     * @param rollupType
     * @return the model string, or null
     */
    static String toModelString(RollupTypeEnum rollupType) {
        String roleTypeString = null;
        if (null != rollupType) {
            roleTypeString = rollupType.toMDDSType();
        }
        return roleTypeString;
    }
}
