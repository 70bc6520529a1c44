package com.ibm.bi.predict.dataaccess;

import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;

/**
 * The fields of a {@link DataAccessProvider}: identifiers, labels, types and, for categorical
 * fields, their categories.
 */
public interface MetaData {
    /**
     * Column indexes run from 0 to fieldCount - 1 in every method here.
     */
    int fieldCount();

    String getFieldDisplayLabel(int columnIndex);

    /**
     * categoryIndex runs from 0 to getFieldCategories(columnIndex) - 1, matching the values
     * DataRow gives.
     */
    String getFieldCategoryLabel(int columnIndex, int categoryIndex);

    /** @return the number of categories of a categorical field */
    int getFieldCategories(int columnIndex);

    String getFieldIdentifier(int columnIndex);

    FieldType getFieldType(int columnIndex);

    StatisticStatus getStatisticStatus(String statisticName, int columnIndex);

    int rowCount();
}
