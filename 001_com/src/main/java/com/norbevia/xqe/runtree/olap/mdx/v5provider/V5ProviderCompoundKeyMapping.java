package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMember;

import java.util.List;

/**
 * Maps the members of a compound key to query columns and builds members back from result rows.
 */
public abstract class V5ProviderCompoundKeyMapping
{

	
	public abstract void addMemberSelection(IMember selection);
	
	public void addMemberSelections(List<IMember> selections) {
		for (IMember member : selections) {
			addMemberSelection(member);
		}
	}
	
	/**
	 * This method adds the required column(s) for this member to the specified V5Query object.
	 * 
	 * @param query The query to which the relevant columns are to be added.
	 */
	public abstract void addToQuery(V5ProviderQuery query);
	
	
	/**
	 * Generates the member for a given row of query results.
	 * 
	 * @param row A single row of the result set of a query. 
	 * @return the member for the row.
	 */
	public abstract <T> IMember getMemberForRowResult(List<T> row);

	public List<V5ProjectedColumnAttributes> getProjectedColumns() {
		return mProjectedColumns;
	}

	
	/**
	 * Inner class, so every instance is tied to an enclosing mapping. The data type stays null
	 * until it is set.
	 */
	public abstract class V5ProjectedColumnAttributes 
	{
		public IDataType getDataType() {
			return dataType;
		}

		public void setDataType(IDataType theDataType) {
			this.dataType = theDataType;
		}
		
		public abstract void setQueryItem(String reference);
		public abstract String getQueryItem();
		
		private IDataType dataType = null;
	}
	
	/**
	 * Left to subclasses to set; until then getProjectedColumns returns null.
	 */
	protected List<V5ProjectedColumnAttributes> mProjectedColumns;
}
