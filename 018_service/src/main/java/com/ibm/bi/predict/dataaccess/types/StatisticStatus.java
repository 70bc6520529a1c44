package com.ibm.bi.predict.dataaccess.types;

/** Whether a provider holds a statistic of a field. */
public enum StatisticStatus {
    /**
     * Returned by MetaData.getStatisticStatus for one statistic of one field.
     */
    AVAILABLE,
    UNAVAILABLE
}
