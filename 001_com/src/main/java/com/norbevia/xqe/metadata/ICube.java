/*
 * Exposes a cube's dimensions, hierarchies, measures, variables, catalog, namespace and data
 * source, along with its type and its timestamps. Dimensions can be looked up by name, by unique
 * name or by position, and getDimensionIndex maps a dimension back to its position.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.values.DateTimeValue;

import java.util.List;

public interface ICube extends IMetadata {

    public enum CubeTypeEnum {DMR, ESSBASE, MICROSOFT, POWERCUBE, ROLAP, SAP, TM1, TMR};

    public enum CubeSuppressionTypeEnum {
        NONE("none"),
        NULL("null"),
        ZERO("zero"),
        NULL_AND_ZERO("nullAndZero");

        /**
         * Spelling used on the MDDS side; toMDDSType and fromMDDSTypeString convert through this
         * value.
         */
        private final String mddsStringType;

        private CubeSuppressionTypeEnum(String theMDDSString) {
            this.mddsStringType = theMDDSString;
        }

        public String toMDDSType() {
            return this.mddsStringType;
        }

        /**
         * Matching is exact and case-sensitive and runs in declaration order. A string that
         * matches no value, including null, yields NONE, so "nullAndZero" gives NULL_AND_ZERO but
         * "NullAndZero" gives NONE.
         */
        public static CubeSuppressionTypeEnum fromMDDSTypeString(String mddsType) {
            for (CubeSuppressionTypeEnum e : values()) {
                if (e.toMDDSType().equals(mddsType)) {
                    return e;
                }
            }
            return NONE;
        }
    }

    CubeTypeEnum getType();

    String getUniqueName();

    DateTimeValue getCreatedDate();
    DateTimeValue getUpdatedDate();
    DateTimeValue getSchemaUpdatedDate();

    List<IDimension> getDimensions();

    int getDimensionCount();

    IDimension getDimension(String dimensionName);

    IHierarchy getHierarchy(String path);

    IHierarchy getMeasuresHierarchy();

    int getDimensionIndex(IDimension dimension);

    IDimension getDimension(int index);

    boolean getPropagateNulls();

    ICatalog getCatalog();

    IMeasure getDefaultMeasure();

    CubeSuppressionTypeEnum getSuppressionType();

    INamespace getNamespace();

    IModelDataSource getModelDataSource();

    List<IVariable> getVariables();

    IDimension getMeasureDimension();

    IDimension queryDimension(String dimensionUniqueName);

    boolean hasSAPReplacementVariable();

    boolean isReplacementVariableUsed(IDimension dim);

    String getCubeCurrentPeriod();

}
