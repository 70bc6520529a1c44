package com.ibm.bi.predict.dataaccess;

/**
 * One row: a numeric field's value, or a categorical field's category index (see
 * {@link MetaData#getFieldCategories}); NaN for a missing value.
 */
public interface DataRow {
    /**
     * ExploreService casts category indexes to int, so they must be whole numbers from 0.
     */
    double getValue(int columnIndex);

    /**
     * Whether a statistic is held can be checked with MetaData.getStatisticStatus.
     */
    double getStatistic(String statisticName, int columnIndex);

    int getColumnCount();
}
