package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MemberStringPropertyValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberProxy;
import com.ibm.icu.text.Collator;

/**
 * Compares two rows represented by RowValue objects using a given set of
 * sort keys.  When a row object contains a column of IMember values, it
 * compares the values part of the members' properties.
 * 
 *
 */
public class RowComparator extends ValueComparator {
	
	private final OrderBy[] sorts;	// columns to use in sorting
	private final IRowsetInfo rowsetInfo; // information about each column 
	private Collator collator = null; // when not null, use collator to compare strings
	private boolean sortMemberByCaption = true; /* for either member or string property, 
	if true, will compare using caption property of string type, otherwise compare using UNIQUE_NAME*/
	
	public RowComparator(IRowsetInfo pRowsetInfo, OrderBy[] pSorts) {
		sorts = pSorts;
		rowsetInfo = pRowsetInfo;
	}
	
	public RowComparator(IRowsetInfo pRowsetInfo, OrderBy[] pSorts, Collator pCollator, boolean pSortMemberByCaption) {
		sorts = pSorts;
		rowsetInfo = pRowsetInfo;
		collator = pCollator;
		sortMemberByCaption = pSortMemberByCaption;
	}
	
	/**
	 * Both values must be RowValue instances; the cast fails otherwise. Sort keys are tried in
	 * order until one gives a non-zero result.
	 */
	public int compare(IValue o1, IValue o2) {
		RowValue r1 = (RowValue)o1;
		RowValue r2 = (RowValue)o2;
		
		int result = 0;
		
		// sort over set of sort keys, if they are not equal result will be non-zero
		for( int i = 0; i < sorts.length && result == 0; ++i )
		{
			OrderBy orderBy = sorts[i];
			int position = orderBy.getPosition();
			IColumnInfo columnInfo = rowsetInfo.getColumnInfo( position );
			if( columnInfo instanceof DimensionColumnInfo ) {
				// The level is taken from the sort key, so each member is walked up to that level
				// before names are compared.
				ILevel l = orderBy.getLevel( (DimensionColumnInfo)columnInfo );
				IMember m1 = (IMember)r1.getColumn(position);
				IMember m2 = (IMember)r2.getColumn(position);
				
				if( l != null ) {// can be on a measure
					
					// get the appropriate member for this comparison
					while( m1 != null && m1.getLevel() != l ) {
						if(m1.isContextMember()) {
							// resolve up to underlying member
							m1 = ((ContextMember)m1).getContextMember();
						} else {
							m1=m1.getParent();
						}
					}
					while( m2 != null && m2.getLevel() != l ) {
						if(m2.isContextMember()) {
							// resolve up to underlying member
							m2 = ((ContextMember)m2).getContextMember();
						} else {
							m2=m2.getParent();
						}
					}
				}
				
				// If either member is null the result stays 0, so that key treats the rows as
				// equal and the next key decides.
				if( m1 != null && m2 != null ) {
					if (collator != null)
						result = collator.compare( m1.getName(), m2.getName() );
					else
						result = m1.getName().compareTo( m2.getName() );
				}
				
				// Reversing 0 leaves it 0, so descending order only affects non-equal pairs.
				if( !orderBy.isAscending() ) {
					result *= -1;
				}
				
			} else {
			
				IValue v1 = r1.getColumn(position);
				IValue v2 = r2.getColumn(position);
				
				// Nulls are placed by the null ordering alone and are then still flipped for
				// descending keys; with NULLS_FIRST on a descending key the null ends up last.
				if( v1.isNull() && v2.isNull() ) { // this column matches (all the same :)
					result = 0; // explicitly stating the obvious so that it is easier to read.
				} else if( v1.isNull() ) {
					// take nulls FIRST or nulls LAST into account, if orderBy has an associated direction
					if(orderBy.getNullOrdering() == SQLSortKey.NullOrdering.NULLS_FIRST) {
						result = -1;
					} else {
						// otherwise treat null as > real value
						result = 1;
					} 
				} else if( v2.isNull() ) {
					if(orderBy.getNullOrdering() == SQLSortKey.NullOrdering.NULLS_FIRST) {
						// the null v2 should come first in the list
						result = 1;
					} else {
						// v1 should come first in the list
						result = -1;
					}
				} else {
					// Only v1 is type-checked; v2 is cast on the assumption that both values in
					// one column share a type.
					if (v1 instanceof IMember) {
						String c1 = null;
						String c2 = null;
						if (this.sortMemberByCaption) {
							c1 = ((IMember)v1).getCaptionValue().getString();
							c2 = ((IMember)v2).getCaptionValue().getString();
						} else {
							c1 = ((IMember)v1).getUniqueName();
							c2 = ((IMember)v2).getUniqueName();
						}
						if (collator != null)
							result = collator.compare( c1, c2 );
						else
							result = c1.compareTo( c2 );
					} else if (v1 instanceof MemberStringPropertyValue && ((MemberStringPropertyValue)v1).getMember() instanceof DMRMemberProxy) {
						String c1 = ((MemberStringPropertyValue)v1).getMember().getCaptionValue().getString();
						String c2 = ((MemberStringPropertyValue)v2).getMember().getCaptionValue().getString();
						if (collator != null)
							result = collator.compare( c1, c2 );
						else 
							result = c1.compareTo( c2 );
					} else {
						// The collator applies only when both values are text; mixed types fall
						// back to IValue.compareTo.
						if (v1 instanceof TextValue && v2 instanceof TextValue) {
							if (collator != null)
								result = ((TextValue)v1).compareTo(v2, collator);
							else 
								result = v1.compareTo( v2 );
						}
						else
							result = v1.compareTo( v2 );
	                }
	                if(!orderBy.isAscending()) {
	                  result *= -1;
	                }
                }
            }
        }

		return result;
	}

	public OrderBy[] getSorts() {
		return sorts;
	}



	public Collator getCollator() {
		return collator;
	}

}
