/*
 * Represents a call node. Its settings (data source, an optional built-in procedure, query items
 * and an update flag) are kept in the node's generic property map under the string keys declared
 * below, and the typed getters read them back with casts. Whether a data source can run the call
 * depends on one capability string, and vector execution is always refused.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

public class SQLCall extends SQLIdentifier {
	public static final String PROP_OBJECT_QUERYITEMS = "queryItems"; // SQLQueryItemList
	public static final String PROP_OBJECT_ARGUMENTS = "procArguments";
	public static final String PROP_OBJECT_DATASOURCE = "dataSource";
	public static final String PROP_OBJECT_FUNCTION = "function";
	public static final String PROP_OBJECT_UPDATE = "update";
	/**
	 * Capability key whose string value must be non-empty for a data source to accept the call.
	 */
	public static final String CAPABILITITES_CALL = "commands.Call";
    public static final String PROP_OBJECT_QUERYSUBJECT = "querySubject";

	public static Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLCALL);
	}

	public void accept(SQLQueryNodeVisitor visitor,
			IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	public void setDataSource(IDataSource dataSource) {
		setPropertyValue(PROP_OBJECT_DATASOURCE, dataSource);
	}

	@Override
	public IDataSource getDataSource() {
		return (IDataSource) getPropertyValue(PROP_OBJECT_DATASOURCE);
	}

	public void setFunction(IProcedure function) {
		setPropertyValue(PROP_OBJECT_FUNCTION, function);
	}

	public IProcedure getFunction() {
		return (IProcedure) getPropertyValue(PROP_OBJECT_FUNCTION);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLCALL;
	}
	
	public void setQueryItemList(SQLQueryItemList qItems) {
		setPropertyValue(PROP_OBJECT_QUERYITEMS, qItems);
	}

	public SQLQueryItemList getQueryItemList() {
		return (SQLQueryItemList)getPropertyValue(PROP_OBJECT_QUERYITEMS);
	}

	public SQLQueryItemList getArguments() {
		return (SQLQueryItemList) getPropertyValue(PROP_OBJECT_ARGUMENTS);
	}

	/**
	 * The reasons list is not touched here. An absent key yields the null default, so a missing
	 * capability string and an empty one both give false.
	 */
	@Override
	protected boolean isSupportedImpl(IDataSource dataSource,
			List<String> reasons) {
		String pattern = dataSource.getCapabilities().getStringValue(CAPABILITITES_CALL,
				null);
		return pattern != null && pattern.length()>0;
	}

    public void setUpdateSubject(Boolean updateSubject) {
        setPropertyValue(PROP_OBJECT_UPDATE, updateSubject);
    }

    /**
     * An unset flag reads as false, so callers need not call setUpdateSubject first.
     */
    public boolean isUpdateSubject() {
        Boolean temp = (Boolean) getPropertyValue(PROP_OBJECT_UPDATE);
        if (temp == null) {
            return false;
        } else {
            return temp.booleanValue();
        }
    }

    /**
     * True exactly when no procedure has been stored with setFunction.
     */
    public boolean isDatabaseStoredProcedure() {
        return (null == getPropertyValue(PROP_OBJECT_FUNCTION));
    }

	/**
	 * Fixed row estimate, returned whatever the arguments or data source.
	 */
	@Override
	public double getCardinality() {
		return 1000.0;
	}

	/**
	 * Always false. The reason is appended so callers can report why vector execution was not
	 * chosen.
	 */
	@Override
    public boolean isVectorizable(final List<String> reasons) {
        addUnsupportedReasonForVQE(reasons, "Stored procedure is not supported");
        return false;
    }
}
