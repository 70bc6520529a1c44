package com.ibm.bi.predict.dataaccess.types;

/** Whether a field's values are categories or numbers. */
public enum FieldType {
    /**
     * ExploreService treats every type other than CATEGORICAL as numeric.
     */
    CATEGORICAL,
    NUMERICAL
}
