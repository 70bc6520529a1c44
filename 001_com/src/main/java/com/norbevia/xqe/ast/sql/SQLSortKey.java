/*
 * Represents one ORDER BY key: its single child is either a field reference or a 1-based ordinal,
 * and its ascending, null-ordering, unrelated and generated flags live in the node's property map,
 * with defaults applied by the getters. Support checks build on the inherited expression check
 * using data source capability flags: BLOB keys, keys written by alias, ordinal or name, and
 * unrelated keys under a sort node. The two null-ordering checks accept an explicit NULLS FIRST or
 * NULLS LAST through a direct capability, or when the source's natural null placement matches the
 * key's direction.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.List;

public class SQLSortKey extends SQLExpression {

	public static final String PROPERTY_BOOLEAN_IS_ASCENDING = "isAscending";
	public static final String PROPERTY_BOOLEAN_IS_UNRELATED = "isUnrelated";
	public static final String PROPERTY_ENUM_NULL_ORDERING = "nullOrdering";
    public static final String PROPERTY_ENUM_NULL_ORDERING_IN_WINDOWS_AGGREGATE = "nullOrderingInWindowsAggregate";
    public static final String PROPERTY_GENERATED_BY_TRANSFORMATION = "isGenerated";

	public static Node jjtCreate(SQLParser p, int theId) {
		return create(p, theId, SQLNodeTypeEnum.SQLSORTKEY);
	}

	public void accept(SQLQueryNodeVisitor theVisitor, IDataSourceCapabilities theCapabilities) {
		theVisitor.visit(this, theCapabilities);
	}

	public int getType() {
		return SQLNodeTypeEnum.SQLSORTKEY;
	}
	
	/**
	 * Maps the child to a zero-based column index. A field reference yields its virtual column
	 * number. Any other child is cast to an ordinal and shifted down by one, so ORDER BY 3 gives
	 * column 2, and a child of any other type fails the cast.
	 */
	public int getColumnNo() {
		IXQEQueryNode sKey = getChild(0);
		if (sKey.getType() == SQLNodeTypeEnum.SQLFID) {
			return ((SQLFid) sKey).getVirtualColumnNo();
		}
		else {
			return ((SQLOrdinal) sKey).getValue() - 1;
		}
	}
	
	public void setAscending(boolean isAscending) {
		setPropertyValue( PROPERTY_BOOLEAN_IS_ASCENDING, isAscending);
	}
    
    public void setGenerated(boolean generated) {
        setPropertyValue( PROPERTY_GENERATED_BY_TRANSFORMATION, generated);
    }
	
	/**
	 * An unset property reads as ascending, which is SQL's default sort direction.
	 */
	public boolean isAscending(){
    	Boolean pValue = this.getBooleanPropertyValue(PROPERTY_BOOLEAN_IS_ASCENDING);
    	if( pValue == null ) {
    		return true;
    	}
    	return pValue;
    }
    
    /**
     * Keys never marked by a transformation read as false.
     */
    public boolean isGenerated() {
        Boolean pValue = this.getBooleanPropertyValue(PROPERTY_GENERATED_BY_TRANSFORMATION);
        if( pValue == null ) {
            return false;
        }
        return pValue;
    }
	   
	/**
	 * A missing property yields UNSPECIFIED, which both null-ordering checks accept without
	 * consulting any capability.
	 */
	public NullOrdering getNullOrder(){
    	NullOrdering pValue = (NullOrdering)this.getPropertyValue(PROPERTY_ENUM_NULL_ORDERING);
    	if( pValue == null ) {
    		return NullOrdering.UNSPECIFIED;
    	}
    	return pValue;
    }

	public void setNullOrder(NullOrdering theNullOrder) {
		setPropertyValue(PROPERTY_ENUM_NULL_ORDERING, theNullOrder);
	}

    public void setUnrelated(boolean isUnrelated) {
        setPropertyValue( PROPERTY_BOOLEAN_IS_UNRELATED, isUnrelated);
    }
    
    /**
     * Defaults to false, so only keys explicitly flagged face the orderByUnrelated capability
     * test.
     */
    public boolean isUnrelated(){
    	Boolean pValue = this.getBooleanPropertyValue(PROPERTY_BOOLEAN_IS_UNRELATED);
    	if( pValue == null ) {
    		return false;
    	}
    	return pValue;
    }

	@Override
	public IDataType getDataType() {
		// The key's type is its first child's type, whether that child is a field reference or an
		// ordinal.
		SQLQueryNode child = (SQLQueryNode)this.getChild(0);
		return child.getDataType();
	}
	
	@Override
    protected boolean isSupportedImpl(IDataSource theDataSource, List<String> theUnsupportedReasons) {
        // The order-by capabilities are consulted only when the inherited check passes; otherwise
        // its false result is returned as is.
        boolean result = super.isSupportedImpl(theDataSource, theUnsupportedReasons);
        
        if (result) {
            // check if order key can be position and orderByName/orderByAlias
            IDataSourceCapabilities capabilities = theDataSource.getCapabilities();
            
            // BLOB not supported in order by
            IDataType dType = this.getDataType();
            if(dType != null){
                // Non-BLOB types always pass. A BLOB passes only when the source reports
                // blobsInOrderBy; otherwise the check throws instead of recording a reason.
                result = !dType.isBlob() || capabilities.getBooleanValue("supports.blobsInOrderBy");
                if(!result){
                    throw new XQERuntimeException(XQEMessageKeys.PLN_GroupByNotAllowed);
                }
            }
            
            IXQEQueryNode sortKeyNode = this.getChild(0);
            if( sortKeyNode.getType() == SQLNodeTypeEnum.SQLFID )
            {
                // Check if order by alias/ordinal/name is supported.
                SQLFid fid = (SQLFid)sortKeyNode;
                // A field reference without a name is written by alias, ordinal or name, so at
                // least one of those three syntaxes must be available.
                if( fid.getName() == null )
                    result = capabilities.getBooleanValue("supports.orderByAlias") || capabilities.getBooleanValue("supports.orderByOrdinal") || capabilities.getBooleanValue("supports.orderByName");
                
                // If the order by is in a SELECT AST check for support of not related order by
                IXQEQueryNode grandParent = this.getGrandParent();
                // The unrelated test applies only when the grandparent is a sort node, and it is
                // skipped once result is already false.
                if ( result && (grandParent.getType() == SQLNodeTypeEnum.SQLSORT) ) {
                    result = !this.isUnrelated() || capabilities.getBooleanValue("supports.orderByUnrelated");
                }
            }
        
            if (!result) {
                // A single reason covers both the alias/ordinal/name failure and the unrelated
                // failure.
                this.addUnsupportedReason(theUnsupportedReasons, "Unsupported Order by alias or ordinal", this);
            }
        }

        return result;
    }

	public boolean isNullOrderingSupported(IDataSource theDataSource) {
		boolean result = false;
		IDataSourceCapabilities capabilities = theDataSource.getCapabilities();
		NullOrdering nullOrdering = this.getNullOrder();
        // A source with general null-ordering syntax, or a key with no requested null placement,
        // is accepted outright.
        result = capabilities.isSupported("general.nullsOrdering") || (nullOrdering == NullOrdering.UNSPECIFIED);
		if (!result) {
			if (nullOrdering == NullOrdering.NULLS_FIRST){				
				// Without that syntax, NULLS FIRST can still be met by natural placement: nulls
				// sorted at start, nulls sorted high with a descending key, or nulls sorted low
				// with an ascending key. For example, a source with nulls sorted high passes only
				// when isAscending is false.
				result = capabilities.isSupported("general.nullsAreSortedAtStart") || (capabilities.isSupported("general.nullsAreSortedHigh") && !this.isAscending()) || (capabilities.isSupported("general.nullsAreSortedLow") && this.isAscending());
			}
			if (nullOrdering == NullOrdering.NULLS_LAST){								
				// NULLS LAST mirrors the rule above: nulls sorted at end, high with an ascending
				// key, or low with a descending key.
				result = capabilities.isSupported("general.nullsAreSortedAtEnd") || (capabilities.isSupported("general.nullsAreSortedHigh") && this.isAscending()) || (capabilities.isSupported("general.nullsAreSortedLow") && !this.isAscending());
			}
		}
		return result;
	}
    
    public boolean isNullOrderingSupportedInWindowSpecification(IDataSource theDataSource) {
        boolean result = false;
        IDataSourceCapabilities capabilities = theDataSource.getCapabilities();
        NullOrdering nullOrdering = this.getNullOrder();
        // Same decision as isNullOrderingSupported, but the direct capability is the
        // window-specification variant; the fallbacks on natural null placement are identical.
        result =  capabilities.isSupported("general.nullsOrderingInWindowSpecification") || (nullOrdering == NullOrdering.UNSPECIFIED);
        if (!result) {
            if (nullOrdering == NullOrdering.NULLS_FIRST){              
                result = capabilities.isSupported("general.nullsAreSortedAtStart") || (capabilities.isSupported("general.nullsAreSortedHigh") && !this.isAscending()) || (capabilities.isSupported("general.nullsAreSortedLow") && this.isAscending());
            }
            if (nullOrdering == NullOrdering.NULLS_LAST){                               
                result = capabilities.isSupported("general.nullsAreSortedAtEnd") || (capabilities.isSupported("general.nullsAreSortedHigh") && this.isAscending()) || (capabilities.isSupported("general.nullsAreSortedLow") && !this.isAscending());
            }
        }
        return result;
    }

	@Override
	public boolean isSameExpression(IXQEQueryNode node,
			boolean compareCalcDefiniton) {
		boolean status = super.isSameExpression(node, compareCalcDefiniton);
		if(status){
			// Direction and null ordering must also agree, so ASC and DESC keys that otherwise
			// compare equal are different expressions.
			status = (this.isAscending() == ((SQLSortKey)node).isAscending() && this.getNullOrder() == ((SQLSortKey)node).getNullOrder());
		}
		return status;
	}
	
	/**
	 * UNSPECIFIED means no NULLS FIRST or NULLS LAST was requested, leaving null placement to the
	 * source.
	 */
	public enum NullOrdering{
        UNSPECIFIED,
        NULLS_FIRST,
        NULLS_LAST;
    }
}
