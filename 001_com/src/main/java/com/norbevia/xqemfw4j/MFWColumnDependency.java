/*
 * Models a column dependency read through the metadata connection: a list of key query items, one
 * referenced query item and an operator between them. Each getter resolves its value on first
 * call, from child handles or a property value, and caches it in a field so later calls skip the
 * query. getKeyRefs and getRef share getChildObjects, which turns reference strings into bound
 * metadata objects.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

public class MFWColumnDependency extends MFWMetadata implements IColumnDependency {

    /**
     * a list of IQueryItems which are related to ref
     */
    List<IQueryItem> keyRefs = null;
    /**
     * a IQueryItem which is a parent column of keyRefs
     */
    IQueryItem ref = null;
    /**
     * the ColumnDependencyOperator represents the operation between keyRefs and ref
     */
    IColumnDependency.ColumnDependencyOperator operator = null;

    MFWColumnDependency(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);

    }

    @Override
    public List<IQueryItem> getKeyRefs() {
        if (keyRefs == null) {
            // Binding yields IMetadata, so the list is downcast to IQueryItem; entries keep the
            // order of the returned handles, one per handle.
            List<IQueryItem> columnKeyRefs = CollectionCast.downcast(getChildObjects(MFWModelRes.getInstance().RID_columnDependencyKeyRef, MFWModelRes.getInstance().RID_refobj), IMetadata.class, IQueryItem.class);
            keyRefs = columnKeyRefs;
        }
        return keyRefs;
    }

    @Override
    public IQueryItem getRef() {
        if (ref == null) {
            List<IQueryItem> refs = CollectionCast.downcast(getChildObjects(MFWModelRes.getInstance().RID_columnDependencyRef, MFWModelRes.getInstance().RID_refobj), IMetadata.class, IQueryItem.class);
             // Only the first bound reference is kept as ref; any further ones are ignored.
             ref = refs.get(0);
        }
        return ref;
    }

    @Override
    public IColumnDependency.ColumnDependencyOperator getOperator() {
        if (operator == null) {
             // GROUPBY is set first, so a missing property or an unmatched value such as "sum"
             // leaves GROUPBY. Matching ignores case, so "Minimum" gives MINIMUM.
             operator = IColumnDependency.ColumnDependencyOperator.GROUPBY;
             String value = queryValue(MFWModelRes.getInstance().RID_columnDependencyOperator, new short[0]);
             if (value != null) {
                 if (value.equalsIgnoreCase("groupby")) {  //NOI18N
                     operator = IColumnDependency.ColumnDependencyOperator.GROUPBY;
                 } else if (value.equalsIgnoreCase("minimum")) {  //NOI18N
                     operator = IColumnDependency.ColumnDependencyOperator.MINIMUM;
                 } else if (value.equalsIgnoreCase("maximum")) {  //NOI18N
                     operator = IColumnDependency.ColumnDependencyOperator.MAXIMUM;
                 } else if (value.equalsIgnoreCase("average")) {  //NOI18N
                     operator = IColumnDependency.ColumnDependencyOperator.AVERAGE;
                 }
             }

        }
        return operator;
    }

    /**
     * Reads each matching handle's value as a reference string and binds it through the
     * connection, keeping handle order.
     */
    private List<IMetadata> getChildObjects(short ridChild, short... ridDescendants) {
        List<IMetadata> childObjs = new ArrayList<IMetadata>();
        MFWMultiRequestHandle[] resultantHandles = queryHandles(ridChild, ridDescendants);
        for (MFWMultiRequestHandle handle : resultantHandles) {
            String child = queryValue(handle);
            childObjs.add(getConnection().bindMetadataReference(child));
        }
        return childObjs;
    }
}
