/*
 * Builds a rowset of four string data items and a row whose two member columns each point at one
 * extra data item. It then reads the data item list that a V5RowWrapper reports for that rowset.
 * The edge wrapper is subclassed to serve the prepared rowset value and row directly.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.norbevia.xqe.resultsdk.IDataItemInfo;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rows of an edge as the result SDK hands them to an external result update. */
class V5RowWrapperMendsTest
{
    /** Each member column's additional data item is listed once, after the rowset's own columns. */
    @Test
    void listsTheAdditionalDataItemsOfEveryMemberColumn()
    {
        RSAPIEdgeRowset rowset = new RSAPIEdgeRowset();
        rowset.setRowsetId(0);
        String[] names = {"Years", "Products", "Revenue", "Quantity"};
        // Data item i gets names[i], and all of them use the default string type.
        for (int i = 0; i < names.length; i++) {
            RSAPIDataItem dataItem = new RSAPIDataItem();
            dataItem.setName(names[i]);
            dataItem.setDataType(StringType.DEFAULTSTRINGTYPE);
            rowset.setDataItem(i, dataItem);
        }
        final RowsetValue rowsetValue = new RowsetValue();
        IValue[] columns = new IValue[2];
        // Member i sits on data item i and names item i + 2 as its additional one, so Years adds
        // Revenue and Products adds Quantity.
        for (int i = 0; i < 2; i++) {
            ContextMember member = new ContextMember();
            member.setDataItemIndex(i);
            member.setRowset(rowset);
            member.setAdditionalDataItemIndices(Collections.singletonList(i + 2));
            columns[i] = member;
            rowsetValue.addColumn(i);
        }
        // An empty anonymous subclass builds the row from the two members.
        final RowValue row = new RowValue(columns) {};
        V5EdgeWrapper edge = new V5EdgeWrapper(new V5ResultSetWrapper(new long[] {1}), new RSAPIEdge()) {
            @Override
            RowsetValue[] getCurrentRowsetValues() {
                return new RowsetValue[] {rowsetValue};
            }

            @Override
            RowValue getCurrentRow() {
                return row;
            }
        };

        List<String> listed = new ArrayList<String>();
        for (IDataItemInfo info : new V5RowWrapper(edge, rowset, 0, 0).getRowsetInfo().getDataItemInfo()) {
            // Null entries stay as null, so a gap in the list shows up in the comparison.
            listed.add(info == null ? null : info.getName());
        }
        // Expects the two own columns and then the two additional items, each once and in this
        // order.
        assertEquals(List.of("Years", "Products", "Revenue", "Quantity"), listed);
    }
}
