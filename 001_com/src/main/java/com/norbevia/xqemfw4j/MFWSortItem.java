/*
 * Exposes one sort item of the model: its sort direction, null placement and referenced object are
 * each read from the item's handle on first request. Text values are mapped to enums, and each
 * result is cached in a field.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.ISortItem;

/**
 * MFW Implementation of ISortItem
 * 
 */
class MFWSortItem extends MFWMetadata implements ISortItem {
    private NullPlacementType nullPlacement = null;
    private SortType sort = null;
    private String refObject = null;

    MFWSortItem(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
        super(mfwConnection, mfwHandles);
    }

    public SortType getSort() {
        if (sort == null) {
            MFWMultiRequestHandle sortHandle = queryHandle(MFWModelRes.getInstance().RID_sort);
            String sortString = queryValue(sortHandle);

            SortType sortType = null;
            // Only the exact strings ascending and descending are recognized; any other value
            // leaves sort null, so the handle is queried again on the next call.
            if ("ascending".equals(sortString)) {
                sortType = SortType.ASCENDING;
            } else if ("descending".equals(sortString)) {
                sortType = SortType.DESCENDING;
            }
            sort = sortType;
        }
        return sort;
    }

    public NullPlacementType getNullPlacement() {
        if (nullPlacement == null) {
            MFWMultiRequestHandle nullPlacementHandle = queryHandle(MFWModelRes.getInstance().getResourceID("nullPlacement"));
            String nullPlacementString = queryValue(nullPlacementHandle);

            NullPlacementType nullPlacementEnum = null;
            // Same rule as getSort: only nullsFirst and nullsLast map to enums, and anything else
            // stays null and is re-queried each time.
            if ("nullsFirst".equals(nullPlacementString)) {
                nullPlacementEnum = NullPlacementType.NULL_FIRST;
            }
            else if ("nullsLast".equals(nullPlacementString)) {
                nullPlacementEnum = NullPlacementType.NULL_LAST;
            }

            nullPlacement = nullPlacementEnum;
        }
        return nullPlacement;
    }

    public String getRefObject() {
        if (refObject == null) {
            MFWMultiRequestHandle refObjectHandle = queryHandle(MFWModelRes.getInstance().RID_refobj);
            refObject = queryValue(refObjectHandle);
        }
        return refObject;
    }
}
