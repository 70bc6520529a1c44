package com.norbevia.xqe.runtree.v5.listupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.v5.V5MappedEdgeIterator;
import com.norbevia.xqe.runtree.v5.V5ResultSet;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedEdgeIterator;

import java.util.Iterator;

/**
 * XV5ErrorCellListUpdateResultSet
 *
 */
public class XV5ErrorCellListUpdateResultSet extends V5ResultSet {

	public XV5ErrorCellListUpdateResultSet(XDataContext dataContext,
			XNode node, IV5ResultSet sourceResult) {
		super(dataContext, node, sourceResult);
		
		//need to propagate the tabular rowset info up.
		super.setTabularRowsetInfo(((XResultSetBase)sourceResult).getTabularRowsetInfo());	
	}


	@Override
	public XIterator getV5EdgeIterator(RSAPIEdge edge) {
		return new V5MappedEdgeIterator(getDataContext(), mThisV5ResultSet, edge, 
				getBaseResultSet().getV5EdgeIterator(edge), mNode.getId());
	}
	
    @Override
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge) {
		return new V5ScrollableMappedEdgeIterator(getDataContext(), mThisV5ResultSet, edge, 
		getBaseResultSet().getScrollableV5EdgeIterator(edge), mNode.getId());
    }

	@Override
	public RowValue processV5Row(RSAPIEdge edge, long iRow, RowValue rowValue)
	{
	   
	    // we are not interested in cross tabs, because they are processed 
	    //by other function
	    if ((rowValue != null) && 
	        (! edge.getDataset().isCrossTabReport()))
	    {
	        checkForRowUpdates(rowValue);
	    }
	    
		// The same row object is returned, since updates are made to its columns in place.
		return rowValue;
	}


	/**
	 * Applies every matching update rule to the columns of the row.
	 *
	 * @param aRow RowValue
	 */
	private void checkForRowUpdates(RowValue aRow)
	{
		if (aRow == null){
			return;
		}
		//Replace current XValue object with a clone object for error state and new value
		Iterator<XV5ErrorCellUpdateRule> itRule = ((XV5ErrorCellListUpdate)mNode).colValueUpdateRuleList.iterator();
		while (itRule.hasNext()){
			XV5ErrorCellUpdateRule aRule = itRule.next();
			// Every column is tested against every rule, so the cost is rules times columns per
			// row.
			IValue[] columns = aRow.getColumns();
			for (int i = 0; i < columns.length; i++){
				if (aRule.isMatchingRule(columns[i]))
				{
					aRule.apply(columns[i]);
				}
			}

		}
	}

}
