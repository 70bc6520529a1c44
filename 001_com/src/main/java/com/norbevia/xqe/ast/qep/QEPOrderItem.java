/*
 * Plan node for one sort key. It records which source and column to order by, the direction, where
 * nulls go and the column's data type, all as named properties of the node. isSupported asks
 * whether a data source can evaluate the key: it checks the first child first, then rejects blob
 * keys that the source cannot order.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Plan operator for an ordering item.
 *
 */
public class QEPOrderItem extends QEPAbstractPlan {

    public static final String PROP_OBJECT_SOURCENO = "sourceNo";
    public static final String PROP_OBJECT_COLUMNNO = "columnNo";
    public static final String PROPERTY_BOOLEAN_IS_ASCENDING = "isAscending";
    public static final String PROPERTY_ENUM_NULL_ORDERING = "nullOrdering";
    public static final String PROP_OBJECT_DATATYPE = "dataType";

    /**
     * Direction defaults to ascending and null placement to unspecified, while source, column and
     * data type get no value here, so they must be set before their getters are relied on.
     */
    QEPOrderItem() {
        super();

        setPropertyValue(PROPERTY_BOOLEAN_IS_ASCENDING, true);
        setPropertyValue(PROPERTY_ENUM_NULL_ORDERING, SQLSortKey.NullOrdering.UNSPECIFIED);
    }

    public int getType() {
        return QEPNodeTypeEnum.QEPORDERITEM;
    }

    public void setSourceNo(int sourceNo) {
        setPropertyValue(PROP_OBJECT_SOURCENO, sourceNo);
    }

    public int getSourceNo() {
        return (Integer) getPropertyValue(PROP_OBJECT_SOURCENO);
    }

    public void setColumnNo(int columnNo) {
        setPropertyValue(PROP_OBJECT_COLUMNNO, columnNo);
    }

    public int getColumnNo() {
        return (Integer) getPropertyValue(PROP_OBJECT_COLUMNNO);
    }

    public void setAscending(boolean ascending) {
        setPropertyValue(PROPERTY_BOOLEAN_IS_ASCENDING, ascending);
    }

    public boolean isAscending() {
        return getBooleanPropertyValue(PROPERTY_BOOLEAN_IS_ASCENDING);
    }

    public SQLSortKey.NullOrdering getNullOrder() {
        return (SQLSortKey.NullOrdering) getPropertyValue(PROPERTY_ENUM_NULL_ORDERING);
    }

    public void setNullOrder(SQLSortKey.NullOrdering theNullOrder) {
        setPropertyValue(PROPERTY_ENUM_NULL_ORDERING, theNullOrder);
    }

    public IDataType getDataType() {
        return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
    }

    public void setDataType(IDataType dataType) {
        setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }

    /**
     * Returns false only when the first child is unsupported, while a blob key on a source without
     * the blob-in-order-by capability throws instead. For example, a blob key with that capability
     * off raises an XQERuntimeException, while a non-blob or untyped key passes.
     */
    public boolean isSupported(IDataSource dataSource) {
        boolean result = true;

        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        if (getNumberChildren() > 0) {
            result = getChild(0).isSupported(dataSource);
        }

        if (result == true) {
            IDataType dType = getDataType();

            // With no data type set, the blob check is skipped and the key counts as supported.
            if (dType != null) {
                result =
                    (dType.isBlob()) ? (capabilities.getBooleanValue("supports.blobsInOrderBy")) : true;
                if (result == false) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_GroupByNotAllowed);
                }
            }
        }
        return result;
    }

}
