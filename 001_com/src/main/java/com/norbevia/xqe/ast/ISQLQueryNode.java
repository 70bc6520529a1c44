/*
 * Contract for SQL query nodes on top of IXQEQueryNode: a data type, a cardinality held as a
 * double, a column count, two SQLQueryItemList views, parameter and lateral-derived-table flags,
 * and a vectorizable check.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

public interface ISQLQueryNode extends IXQEQueryNode {

	public IDataType getDataType();
	
	public double getCardinality();
	
	public int getNumberColumns();
	
	public SQLQueryItemList getBaseQueryItemList();
	
	public SQLQueryItemList getQueryItemList();
	
	public boolean hasParameters();
	
	public boolean isLateralDerivedTable();
	
    /**
     * The caller supplies aFailureReasons, so the reasons land in a list the caller owns.
     */
    public boolean isVectorizable( List< String > aFailureReasons );
}
