/*
 * Reads a sort item's direction, null placement and referenced object from the model, each through
 * a child handle and then its value, caching each result after the first non-null read.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.ISortItem;

public class MFWSortItem
    extends MFWMetadata
    implements ISortItem
{
    private NullPlacementType nullPlacement;
    private SortType sort;
    private String refObject;
    
    public MFWSortItem(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) 
    {
        
        super(mfwConnection, mfwHandles);
    }

    public SortType getSort() 
    {
        // Maps "ascending" and "descending" exactly; a missing or other value leaves sort null, so
        // null is returned and the model is queried again on the next call.
        if (sort == null)
        {
            MFWMultiRequestHandle sortHandle = queryHandle(MFWModelRes.getInstance().RID_sort);
            String sortString = queryValue(sortHandle);
            if (sortString == null)
            {
                return null;
            }
            
            if (sortString.equals("ascending"))
            {
                sort = SortType.ASCENDING;
            }
            else if (sortString.equals("descending"))
            {
                sort = SortType.DESCENDING;
            }
        }           
        return sort;
    }

    public NullPlacementType getNullPlacement() 
    {
        // Same scheme as getSort: "nullsFirst" gives NULL_FIRST, "nullsLast" gives NULL_LAST, and
        // anything else returns null without caching.
        if (this.nullPlacement == null)
        {
            MFWMultiRequestHandle nullPlacementHandle = queryHandle(MFWConstant.RID_NULLPLACEMENT);
            String nullPlacementString = queryValue(nullPlacementHandle);
            if (nullPlacementString == null)
            {
                return null;
            }
            
            if (nullPlacementString.equals("nullsFirst"))
            {
                this.nullPlacement = NullPlacementType.NULL_FIRST;
            }
            else if (nullPlacementString.equals("nullsLast"))
            {
                this.nullPlacement = NullPlacementType.NULL_LAST;
            }
        }
        return this.nullPlacement;
    }

    public String getRefObject() 
    {
        // A null value is not cached, so it is looked up again on each call.
        if (this.refObject == null)
        {
            MFWMultiRequestHandle refObjectHandle = queryHandle(MFWModelRes.getInstance().RID_refobj);
            refObject = queryValue(refObjectHandle);
        }
        return refObject;
    }
}
