package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * The SQLPeriodValueConstructor class represents an SQL
 * 'SQLPeriodValueConstructor' node.
 * 
 */
public class SQLPeriodValueConstructor extends SQLExpression {

	/**
	 * Factory method.
	 * 
	 * @param p
	 *            The parser
	 * @param jjtid
	 *            The node id
	 * @return The node
	 */
	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR);
	}

	@Override
	public void accept(SQLQueryNodeVisitor visitor,
			IDataSourceCapabilities targetCapabilities) {
		visitor.visit(this, targetCapabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR;
	}

	@Override
	public IDataType getDataType() {
		// The period type is built from the type of the first child, so the node needs at least
		// one child.
		return DataTypeFactory.getPeriodType(((IValueExpression)getChild(0)).getDataType());
	}

	protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
		// The data source must flag "constructors.period" as true before the base checks even run.
		if (!dataSource.getCapabilities().getBooleanValue(getKey())) {
			addUnsupportedReason(ul, "Unsupported " + getKey(), this);
			return false;
		}

		return super.isSupportedImpl(dataSource, ul);
	}

	/**
	 * @return Returns the capability key.
	 */
	protected String getKey() {
		return "constructors.period";
	}

	/**
	 * Returns true if the expression can be used within Vector Query Engine.
	 * Should be overridden by classes which can be vectorized.
	 */
	public boolean isVectorizable(List<String> ul) {
		// Period constructors are never vectorized.
		addUnsupportedReasonForVQE(ul, "Unsupported node: " + getNodeTypeName());
		return false;
	}
	
}
