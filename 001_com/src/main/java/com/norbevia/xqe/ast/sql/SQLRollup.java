/*
 * Represents a ROLLUP grouping element; it has no data type, cannot be projected, and is supported
 * only when the data source's rollup capability holds a non-empty string.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

public class SQLRollup extends SQLExpression {

	private static final String CAPABILITY_KEY = "operators.groupBy.Rollup";
	
    /**
     * Parser factory hook: builds the node through the shared create helper, tagged with the
     * SQLROLLUP type code.
     */
    public static Node jjtCreate(SQLParser p, int id) {
        return create(p,id, SQLNodeTypeEnum.SQLROLLUP);
    }

	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCapabilities) {
		visitor.visit(this, dsCapabilities);
	}
    
    @Override
    public int getType(){
        return SQLNodeTypeEnum.SQLROLLUP;
    }

    
	@Override
	public IDataType getDataType() {
		return null;
	}
	

	@Override
    public boolean isProjectable(){
    	return false;
    }

	@Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> unsupportedReasons) {
		// Example: a missing or empty capability string makes isSupported false and records an
		// "Unsupported operators.groupBy.Rollup" reason.
		String capabilityString = dataSource.getCapabilities().getStringValue(getKey(), null);
		
		boolean isSupported = (capabilityString != null && capabilityString.length() > 0);
		if (! isSupported)
			addUnsupportedReason(unsupportedReasons, "Unsupported " + getKey(), this);		
		return isSupported;
    }

    
	@Override
	protected String getKey() {
		return CAPABILITY_KEY;
	}   
}
